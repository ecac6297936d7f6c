package com.galroto.ctf.discussion.repo;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.discussion.model.Moderator;

import java.util.Collection;

/**
 *
 * @see BaseRepository
 */
public interface ModeratorRepository extends BaseRepository<Moderator> {

  /**
   * Create a moderator for the forum
   *
   * @param forumId The forum id
   * @param userId the user id
   *
   * @return The {@link Moderator} created
   */
  public Moderator create(final String forumId,final String userId);

  /**
   * This method retrieve a moderator for the forum given its id and the user id
   *
   * @param forumId The forum id
   * @param userId The user id
   * @return The moderator found
   */
  public Moderator findByForumUser(String forumId,String userId);

  /**
   * This method retrieve all the moderators for the forum given its id
   *
   * @param forumId The forum id
   *
   * @return A list of moderators for the forum
   */
  public Collection<Moderator> findByForum(String forumId);

  /**
   * Remove the moderator
   * @param moderator
   */
  public void remove(final Moderator moderator);
}
