/*
 * Persists and looks up discussion forums through the JPA entity manager inherited from
 * BaseRepositoryImpl. Lookup by list name runs the named query "Forum.findByListName" within one
 * project path. Creation builds a Forum from the given settings, gives it a newly generated forum
 * GUID and zeroed counters, and saves it with the base create.
 */
package com.galroto.ctf.discussion.repo.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.discussion.model.Forum;
import com.galroto.ctf.discussion.repo.ForumRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;

import javax.persistence.TypedQuery;

/**
 *
 * @see BaseRepositoryImpl
 */
public class ForumRepositoryImpl extends BaseRepositoryImpl<Forum> implements ForumRepository {
  /**
   * Constructor of the repository
   */
  public ForumRepositoryImpl() {
    // Binds the inherited repository operations to the Forum entity class.
    super(Forum.class);
  }

  /**
   * This method find a discussion forum given its list name
   *
   * @param listName The list name
   * @param projectPath The project path
   * @return The {@link Forum} found
   */
  public Forum findByListName(String listName, String projectPath) {
    final TypedQuery<Forum> query = getEntityManager()
            .createNamedQuery("Forum.findByListName", Forum.class);

    query.setParameter("listName", listName);
    query.setParameter("path", projectPath);
    // getSingleResult throws NoResultException when no forum under this path has the list name,
    // and NonUniqueResultException when more than one does, so callers that want "not found" must
    // catch these.
    return query.getSingleResult();
  }

  /**
   * {@inheritDoc}
   */
  public Forum create(final FolderPath parentFolderPath, final String name, final String listName,
                      final String title, final String description,
                      final boolean listEnabled, final String prefix, final int messageSize,
                      final String footer, final String type, final boolean isPrivate,
                      final String replyTo,
                      final int emailPosting, final int emailMonitoring, final int webPosting,
                      final String captcha) {
    final Forum forum = new Forum();

    // TfKeyGenerator produces a ForumKey and only its GUID string is stored; the id is set here,
    // before super.create persists the forum.
    forum.setId((TfKeyGenerator.generateOldWay(ForumKey.class)).getGuid());
    forum.setListName(listName);
    forum.setListEnabled(listEnabled);
    forum.setPrefix(prefix);
    forum.setMessageSize(messageSize);
    forum.setFooter(footer);
    forum.setForumType(type);
    forum.setPrivateForum(isPrivate);
    forum.setReplyTo(replyTo);
    forum.setEmailPosting(emailPosting);
    forum.setEmailMonitoring(emailMonitoring);
    forum.setWebPosting(webPosting);
    // A new forum starts with no topics and no posts, so both counters begin at 0.
    forum.setTopicCount(0);
    forum.setPostCount(0);
    forum.setCaptcha(captcha);

    super.create(forum);
    return forum;
  }
}
