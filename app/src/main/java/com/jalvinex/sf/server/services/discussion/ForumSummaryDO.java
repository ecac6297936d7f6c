package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.FolderDO;

/**
 * The summary of a forum: the folder properties of the forum with its numbers of topics, posts and
 * participants (distinct posters of active posts).
 */
public class ForumSummaryDO extends FolderDO {

    private static final long serialVersionUID = 3408621928928984375L;

    private int mTopicCount;

    private int mPostCount;

    private int mParticipantCount;

    /**
     * @return the number of topics
     */
    public int getTopicCount() {
        return mTopicCount;
    }

    /**
     * @param topicCount the number of topics
     */
    public void setTopicCount(int topicCount) {
        mTopicCount = topicCount;
    }

    /**
     * @return the number of posts
     */
    public int getPostCount() {
        return mPostCount;
    }

    /**
     * @param postCount the number of posts
     */
    public void setPostCount(int postCount) {
        mPostCount = postCount;
    }

    /**
     * @return the number of distinct posters
     */
    public int getParticipantCount() {
        return mParticipantCount;
    }

    /**
     * @param participantCount the number of distinct posters
     */
    public void setParticipantCount(int participantCount) {
        mParticipantCount = participantCount;
    }
}
