/*
 * Stores links between a forum and a user it trusts as a pair of plain id strings. It creates such
 * links, and through named JPA queries finds either the link for one forum and user or every link
 * for a forum.
 */
package com.galroto.ctf.discussion.repo.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.discussion.model.TrustedUser;
import com.galroto.ctf.discussion.repo.TrustedUserRepository;

import java.util.Collection;

import javax.persistence.TypedQuery;

/**
 *
 * @see BaseRepositoryImpl
 */
public class TrustedUserRepoImpl extends BaseRepositoryImpl<TrustedUser>
        implements TrustedUserRepository {
  /**
   * Constructor of the repository
   */
  public TrustedUserRepoImpl() {
    super(TrustedUser.class);
  }

  /**
   * {@inheritDoc}
   */
  public TrustedUser create(final String forumId,final String userId) {
    final TrustedUser tUser=new TrustedUser();

    tUser.setForumId(forumId);
    tUser.setUserId(userId);

    // The entity holds only the two ids, and the same instance passed to the base create is
    // returned.
    super.create(tUser);
    return tUser;
  }

  /**
   * {@inheritDoc}
   */
  public TrustedUser findByForumUser(String forumId, String userId) {
    final TypedQuery<TrustedUser> query = getEntityManager()
            .createNamedQuery("TrustedUser.findByForumUser", TrustedUser.class);

    query.setParameter("forumId", forumId);
    query.setParameter("userId", userId);
    // getSingleResult throws NoResultException when the user has no link to the forum, and
    // NonUniqueResultException when the pair is stored more than once.
    return query.getSingleResult();
  }

  /**
   * {@inheritDoc}
   */
  public Collection<TrustedUser> findByForum(String forumId) {
    final TypedQuery<TrustedUser> query = getEntityManager()
            .createNamedQuery("TrustedUser.findByForum", TrustedUser.class);

    query.setParameter("forumId", forumId);
    // getResultList returns an empty list, not null, when the forum has no trusted users.
    return query.getResultList();
  }
}
