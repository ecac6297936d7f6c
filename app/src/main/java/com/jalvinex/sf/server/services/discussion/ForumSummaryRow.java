package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Date;

/**
 * One row of a {@link ForumSummaryList}: a forum with its numbers of topics, posts, participants
 * and waiting posts, its creator and its last post.
 */
public class ForumSummaryRow extends CustomDataRow {

    private static final long serialVersionUID = -1713437931596966741L;

    private ForumKey mId;

    private String mTitle;

    private String mDescription;

    private String mProjectPathString;

    private String mFolderName;

    private Integer mTopicCount;

    private Integer mPostCount;

    private Integer mParticipantCount;

    private Integer mPendingPostCount;

    private String mLastPostByPosterId;

    private String mLastPostByUserName;

    private String mLastPostByFullName;

    private Date mLastPostDate;

    private String mCreatedByUserName;

    private String mCreatedByFullName;

    private Date mCreatedDate;

    private String mSubscriptionType;

    private UserKey mMonitoringUserId;

    /**
     * @return the forum
     */
    public ForumKey getId() {
        return mId;
    }

    /**
     * @param id the forum
     */
    public void setId(ForumKey id) {
        mId = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the path of the forum within its project
     */
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * @param folderName the path of the forum within its project
     */
    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }

    /**
     * @return the number of topics
     */
    public Integer getTopicCount() {
        return mTopicCount;
    }

    /**
     * @param topicCount the number of topics
     */
    public void setTopicCount(Integer topicCount) {
        mTopicCount = topicCount;
    }

    /**
     * @return the number of posts
     */
    public Integer getPostCount() {
        return mPostCount;
    }

    /**
     * @param postCount the number of posts
     */
    public void setPostCount(Integer postCount) {
        mPostCount = postCount;
    }

    /**
     * @return the number of distinct posters of active posts
     */
    public Integer getParticipantCount() {
        return mParticipantCount;
    }

    /**
     * @param participantCount the number of distinct posters of active posts
     */
    public void setParticipantCount(Integer participantCount) {
        mParticipantCount = participantCount;
    }

    /**
     * @return the number of posts waiting for approval, null for users who do not moderate the
     *         forum
     */
    public Integer getPendingPostCount() {
        return mPendingPostCount;
    }

    /**
     * @param pendingPostCount the number of posts waiting for approval, null for users who do not
     *        moderate the forum
     */
    public void setPendingPostCount(Integer pendingPostCount) {
        mPendingPostCount = pendingPostCount;
    }

    /**
     * @return the poster of the last post (an email address for a guest)
     */
    public String getLastPostByPosterId() {
        return mLastPostByPosterId;
    }

    /**
     * @param lastPostByPosterId the poster of the last post (an email address for a guest)
     */
    public void setLastPostByPosterId(String lastPostByPosterId) {
        mLastPostByPosterId = lastPostByPosterId;
    }

    /**
     * @return the username of the poster of the last post
     */
    public String getLastPostByUserName() {
        return mLastPostByUserName;
    }

    /**
     * @param lastPostByUserName the username of the poster of the last post
     */
    public void setLastPostByUserName(String lastPostByUserName) {
        mLastPostByUserName = lastPostByUserName;
    }

    /**
     * @return the full name of the poster of the last post
     */
    public String getLastPostByFullName() {
        return mLastPostByFullName;
    }

    /**
     * @param lastPostByFullName the full name of the poster of the last post
     */
    public void setLastPostByFullName(String lastPostByFullName) {
        mLastPostByFullName = lastPostByFullName;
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
     * @return the username of the creator
     */
    public String getCreatedByUserName() {
        return mCreatedByUserName;
    }

    /**
     * @param createdByUserName the username of the creator
     */
    public void setCreatedByUserName(String createdByUserName) {
        mCreatedByUserName = createdByUserName;
    }

    /**
     * @return the full name of the creator
     */
    public String getCreatedByFullName() {
        return mCreatedByFullName;
    }

    /**
     * @param createdByFullName the full name of the creator
     */
    public void setCreatedByFullName(String createdByFullName) {
        mCreatedByFullName = createdByFullName;
    }

    /**
     * @return when the forum was created
     */
    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * @param createdDate when the forum was created
     */
    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    /**
     * @return the kind of the current user's subscription to the forum
     */
    public String getSubscriptionType() {
        return mSubscriptionType;
    }

    /**
     * @param subscriptionType the kind of the current user's subscription to the forum
     */
    public void setSubscriptionType(String subscriptionType) {
        mSubscriptionType = subscriptionType;
    }

    /**
     * @return the user who monitors the forum, null if the current user does not
     */
    public UserKey getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the user who monitors the forum, null if the current user does not
     */
    public void setMonitoringUserId(UserKey monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }
}
