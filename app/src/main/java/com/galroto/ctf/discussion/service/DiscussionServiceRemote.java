package com.galroto.ctf.discussion.service;

/**
 * Remote business interface of the DiscussionServiceImpl session bean; it offers the same methods as the
 * local view {@link DiscussionService}.
 */
public interface DiscussionServiceRemote extends DiscussionService {
}
