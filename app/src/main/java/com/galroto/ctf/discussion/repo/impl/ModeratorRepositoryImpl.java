package com.galroto.ctf.discussion.repo.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.discussion.model.Moderator;
import com.galroto.ctf.discussion.repo.ModeratorRepository;

import java.util.Collection;

import javax.persistence.TypedQuery;

/**
 *
 * @see BaseRepositoryImpl
 */
public class ModeratorRepositoryImpl extends BaseRepositoryImpl<Moderator>
        implements ModeratorRepository {
  /**
   * Constructor of the repository
   */
  public ModeratorRepositoryImpl() {
    super(Moderator.class);
  }

  /**
   * {@inheritDoc}
   */
  public Moderator findByForumUser(String forumId,String userId) {
    // getSingleResult throws NoResultException if the user is not a moderator of the forum, and
    // NonUniqueResultException if the pair is stored more than once.
    final TypedQuery<Moderator> query = getEntityManager()
            .createNamedQuery("Moderator.findByForumUser", Moderator.class);

    query.setParameter("forumId", forumId);
    query.setParameter("userId", userId);
    return query.getSingleResult();
  }

  /**
   * {@inheritDoc}
   */
  public Moderator create(final String forumId,final String userId) {
    final Moderator moderator = new Moderator();

    moderator.setForumId(forumId);
    moderator.setUserId(userId);

    super.create(moderator);
    return moderator;
  }

  /**
   * This method retrieve all the moderators for the forum given its id
   *
   * @param forumId The forum id
   *
   * @return A list of moderators for the forum
   */
  public Collection<Moderator> findByForum(String forumId) {
    final TypedQuery<Moderator> query = getEntityManager()
            .createNamedQuery("Moderator.findByForum", Moderator.class);

    query.setParameter("forumId", forumId);
    // Returns an empty list, not null, when the forum has no moderators.
    return query.getResultList();
  }
}
