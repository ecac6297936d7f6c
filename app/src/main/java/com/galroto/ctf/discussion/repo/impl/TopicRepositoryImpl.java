/*
 * Creates forum topics with a view count of 0 and saves them through the inherited base create.
 */
package com.galroto.ctf.discussion.repo.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.discussion.model.Topic;
import com.galroto.ctf.discussion.repo.TopicRepository;
import com.jalvinex.sf.server.types.FolderPath;

/**
 *
 * @see BaseRepositoryImpl
 */
public class TopicRepositoryImpl extends BaseRepositoryImpl<Topic> implements TopicRepository {
  /**
   * Constructor of the repository
   */
  public TopicRepositoryImpl() {
    super(Topic.class);
  }

  /**
   * {@inheritDoc}
   */
  public Topic create(final FolderPath forumPath, final String title) {
    Topic topic = new Topic();
    // A new topic has no views yet, so the counter is set to 0 before the entity is persisted.
    topic.setViewCount(0);
    super.create(topic);
    return topic;
  }
}
