package com.galroto.ctf.discussion.repo;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.discussion.model.Topic;
import com.jalvinex.sf.server.types.FolderPath;

/**
 *
 * @see BaseRepository
 */
public interface TopicRepository extends BaseRepository<Topic> {
  /**
   * Create the topic
   *
   * @param forumPath the forum path
   * @param title the title
   *
   * @return Topic
   */
  public Topic create(final FolderPath forumPath, final String title);

  /**
   * Remove the topic
   * @param topic
   */
  public void remove(final Topic topic);
}
