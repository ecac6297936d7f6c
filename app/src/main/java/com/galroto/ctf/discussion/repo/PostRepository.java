package com.galroto.ctf.discussion.repo;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.discussion.model.Post;

/**
 *
 * @see BaseRepository
 */
public interface PostRepository extends BaseRepository<Post> {
  /**
   * Create the post
   *
   * @param messageId The message id
   * @param content The email message content
   * @param replyToPost Reply to the Post
   * @param status The post status
   * @param posterId The poster id
   * @param posterType The poster type
   *
   * @return The {@link Post} created
   */
  public Post create(final String messageId, final String content, final Post replyToPost,
                     final String status, final String posterId, final String posterType);

  /**
   * This method retrieve post with the given message id and the parent folder id
   *
   * @param messageId the message id of the email message
   * @param forumId parent forum id
   *
   * @return The {@link Post} retrieved
   */
  public Post findByMessageIdAndForumId(String messageId, String forumId);

  /**
   * This method remove a post from the DB
   *
   * @param post the {@link Post} to remove
   */
  public void remove(final Post post);
}
