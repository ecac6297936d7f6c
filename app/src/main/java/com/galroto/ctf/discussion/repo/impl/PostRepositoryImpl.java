/*
 * Stores forum posts and finds one by message id within a forum. Creation persists the post first
 * and then derives its reply path from its own id, forming a dot-separated chain from the thread
 * root down to this post.
 */
package com.galroto.ctf.discussion.repo.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.discussion.model.Post;
import com.galroto.ctf.discussion.repo.PostRepository;

import javax.persistence.TypedQuery;

/**
 *
 * @see BaseRepositoryImpl
 */
public class PostRepositoryImpl extends BaseRepositoryImpl<Post> implements PostRepository {
  /**
   * Constructor of the repository
   */
  public PostRepositoryImpl() {
    super(Post.class);
  }

  /**
   * {@inheritDoc}
   */
  public Post findByMessageIdAndForumId(String messageId, String forumId) {
    final TypedQuery<Post> query = getEntityManager()
            .createNamedQuery("Post.findByMessageIdAndForumId", Post.class);

    query.setParameter("messageId", messageId);
    query.setParameter("parentFolder", forumId);
    // getSingleResult throws NoResultException when no post matches and NonUniqueResultException
    // when several do.
    return query.getSingleResult();
  }

  /**
   * {@inheritDoc}
   */
  public Post create(final String messageId, final String content, final Post replyToPost,
                     final String status, final String posterId, final String posterType) {
    final Post post = new Post();

    post.setMessageId(messageId);
    post.setContent(content);
    post.setStatus(status);
    post.setReplyPath("temp");
    post.setPosterType(posterType);
    post.setPosterId(posterId);
    // super.create runs before the reply path is computed because the path embeds post.getId(),
    // which this method never sets itself.
    super.create(post);

    final String replyPath;
    // Example: a root post with id "p1" gets path "p1"; a reply to it with id "p7" gets "p1.p7"; a
    // reply to that with id "p9" gets "p1.p7.p9".
    if (replyToPost == null) {
      replyPath = post.getId();
    } else {
      replyPath = replyToPost.getReplyPath() + "." + post.getId();
    }
    post.setReplyPath(replyPath);
    post.setReplyToPost(replyToPost);

    return post;
  }
}
