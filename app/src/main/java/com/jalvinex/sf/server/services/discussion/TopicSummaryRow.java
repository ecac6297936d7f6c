package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Date;

/**
 * One row of a {@link TopicSummaryList}: a topic with its creator, first poster, view and post
 * counts, last post and status (filled by the post processor of the query).
 */
public class TopicSummaryRow extends CustomDataRow {

    private static final long serialVersionUID = 2467120315836909110L;

    private TopicKey mId;

    private String mTitle;

    private String mPathString;

    private ProjectKey mProjectId;

    private String mProjectPathString;

    private String mPosterId;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private Date mCreatedDate;

    private Integer mViewCount;

    private Integer mPostCount;

    private Date mLastPostDate;

    private String mLastPostByPosterId;

    private String mLastPostByUserName;

    private String mLastPostByFullName;

    private String mStatus;

    private UserKey mMonitoringUserId;

    /**
     * @return the topic
     */
    public TopicKey getId() {
        return mId;
    }

    /**
     * @param id the topic
     */
    public void setId(TopicKey id) {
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
     * @return the path of the topic within its project
     */
    public String getPathString() {
        return mPathString;
    }

    /**
     * @param pathString the path of the topic within its project
     */
    public void setPathString(String pathString) {
        mPathString = pathString;
    }

    /**
     * @return the project
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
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
     * @return the poster of the first post (an email address for a guest)
     */
    public String getPosterId() {
        return mPosterId;
    }

    /**
     * @param posterId the poster of the first post (an email address for a guest)
     */
    public void setPosterId(String posterId) {
        mPosterId = posterId;
    }

    /**
     * @return the username of the creator
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    /**
     * @param createdByUsername the username of the creator
     */
    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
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
     * @return when the topic was created
     */
    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * @param createdDate when the topic was created
     */
    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    /**
     * @return how often the topic was viewed
     */
    public Integer getViewCount() {
        return mViewCount;
    }

    /**
     * @param viewCount how often the topic was viewed
     */
    public void setViewCount(Integer viewCount) {
        mViewCount = viewCount;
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
     * @return the poster of the last post
     */
    public String getLastPostByPosterId() {
        return mLastPostByPosterId;
    }

    /**
     * @param lastPostByPosterId the poster of the last post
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
     * @return the status of the topic ("A" when no post waits for approval)
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the topic ("A" when no post waits for approval)
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the user who monitors the topic, null if the current user does not
     */
    public UserKey getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the user who monitors the topic, null if the current user does not
     */
    public void setMonitoringUserId(UserKey monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }

    /**
     * @return the path of the topic, null if its paths were not selected
     */
    public FolderPath getPath() {
        if (getProjectPathString() == null || getPathString() == null) {
            return null;
        }
        return new FolderPath(getProjectPathString(), getPathString());
    }
}
