package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.TopicKey;

import java.util.Date;

/**
 * Data object of a topic: a folder of a forum holding the posts of one discussion. Besides the
 * folder properties it has its view count and the id, poster, date and status of its last post.
 */
public class TopicDO extends FolderDO {

    private static final long serialVersionUID = 1161770602577572145L;

    private int mViewCount;

    private PostKey mLastPostId;

    private String mLastPostBy;

    private Date mLastPostDate;

    private String mStatus;

    /**
     * @return the key of the topic
     */
    @Override
    public TopicKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof TopicKey ? (TopicKey) id
            : new TopicKey(id.getGuid());
    }

    /**
     * @return how often the topic was viewed
     */
    public int getViewCount() {
        return mViewCount;
    }

    /**
     * @param viewCount how often the topic was viewed
     */
    public void setViewCount(int viewCount) {
        mViewCount = viewCount;
    }

    /**
     * @return the last post of the topic
     */
    public PostKey getLastPostId() {
        return mLastPostId;
    }

    /**
     * @param lastPostId the last post of the topic
     */
    public void setLastPostId(PostKey lastPostId) {
        mLastPostId = lastPostId;
    }

    /**
     * @return the username of the poster of the last post
     */
    public String getLastPostBy() {
        return mLastPostBy;
    }

    /**
     * @param lastPostBy the username of the poster of the last post
     */
    public void setLastPostBy(String lastPostBy) {
        mLastPostBy = lastPostBy;
    }

    /**
     * @return when the last post was made
     */
    public Date getLastPostDate() {
        return mLastPostDate;
    }

    /**
     * @param lastPostDate when the last post was made
     */
    public void setLastPostDate(Date lastPostDate) {
        mLastPostDate = lastPostDate;
    }

    /**
     * @return the status of the last post
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the last post
     */
    public void setStatus(String status) {
        mStatus = status;
    }
}
