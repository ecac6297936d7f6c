package com.galroto.ctf.discussion.repo;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.discussion.model.TrustedUser;

import java.util.Collection;

/**
 *
 * @see BaseRepository
 */
public interface TrustedUserRepository extends BaseRepository<TrustedUser> {
  /**
   * This method retrieves a trusted user given its forum and user ids
   *
   * @param forumId the forum id
   * @param userId the user id
   *
   * @return the trusted user
   */
  public TrustedUser findByForumUser(String forumId, String userId);

  /**
   * This method retrieves all the trusted users for the given forum id
   *
   * @param forumId The forum id
   *
   * @return A collection of trusted users for a forum
   */
  public Collection<TrustedUser> findByForum(String forumId);

  /**
   * This method creates the trusted user entity
   *
   * @param forumId the forum id
   * @param userId The user id
   *
   * @return The created trusted user
   */
  public TrustedUser create(String forumId,String userId);

  /**
   * Remove the trusted user
   * @param trustedUser
   */
  @Override
  void remove(final TrustedUser trustedUser);
}
