package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TopicKey;

import java.util.Date;

/**
 * One row of a {@link PostList}: a post with its topic, forum, project and poster.
 */
public class PostRow extends CustomDataRow {

    private static final long serialVersionUID = -4043310511950612528L;

    private PostKey mId;

    private String mName;

    private String mTitle;

    private String mContent;

    private String mStatus;

    private PostKey mReplyToId;

    private String mReplyPath;

    private String mPosterId;

    private String mCreatedByUserName;

    private String mCreatedByFullName;

    private Date mCreatedDate;

    private boolean mDeleted;

    private TopicKey mTopicId;

    private String mTopicTitle;

    private String mFolderPathString;

    private ForumKey mForumId;

    private String mForumTitle;

    private ProjectKey mProjectId;

    private String mProjectTitle;

    private String mProjectPathString;

    /**
     * @return the post
     */
    public PostKey getId() {
        return mId;
    }

    /**
     * @param id the post
     */
    public void setId(PostKey id) {
        mId = id;
    }

    /**
     * @return the name of the post item
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the post item
     */
    public void setName(String name) {
        mName = name;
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
     * @return the text
     */
    public String getContent() {
        return mContent;
    }

    /**
     * @param content the text
     */
    public void setContent(String content) {
        mContent = content;
    }

    /**
     * @return the status ("A" approved, "W" waiting for approval)
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status ("A" approved, "W" waiting for approval)
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the post this post replies to, null for the first post
     */
    public PostKey getReplyToId() {
        return mReplyToId;
    }

    /**
     * @param replyToId the post this post replies to, null for the first post
     */
    public void setReplyToId(PostKey replyToId) {
        mReplyToId = replyToId;
    }

    /**
     * @return the path of replies from the first post of the topic
     */
    public String getReplyPath() {
        return mReplyPath;
    }

    /**
     * @param replyPath the path of replies from the first post of the topic
     */
    public void setReplyPath(String replyPath) {
        mReplyPath = replyPath;
    }

    /**
     * @return the poster (an email address for a guest)
     */
    public String getPosterId() {
        return mPosterId;
    }

    /**
     * @param posterId the poster (an email address for a guest)
     */
    public void setPosterId(String posterId) {
        mPosterId = posterId;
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
     * @return when the post was made
     */
    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * @param createdDate when the post was made
     */
    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    /**
     * @return true if the post is deleted
     */
    public boolean getDeleted() {
        return mDeleted;
    }

    /**
     * @param deleted true if the post is deleted
     */
    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    /**
     * @return the topic
     */
    public TopicKey getTopicId() {
        return mTopicId;
    }

    /**
     * @param topicId the topic
     */
    public void setTopicId(TopicKey topicId) {
        mTopicId = topicId;
    }

    /**
     * @return the title of the topic
     */
    public String getTopicTitle() {
        return mTopicTitle;
    }

    /**
     * @param topicTitle the title of the topic
     */
    public void setTopicTitle(String topicTitle) {
        mTopicTitle = topicTitle;
    }

    /**
     * @return the path of the topic within its project
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the path of the topic within its project
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    /**
     * @return the forum
     */
    public ForumKey getForumId() {
        return mForumId;
    }

    /**
     * @param forumId the forum
     */
    public void setForumId(ForumKey forumId) {
        mForumId = forumId;
    }

    /**
     * @return the title of the forum
     */
    public String getForumTitle() {
        return mForumTitle;
    }

    /**
     * @param forumTitle the title of the forum
     */
    public void setForumTitle(String forumTitle) {
        mForumTitle = forumTitle;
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
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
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
     * @return the path of the post, null if its paths were not selected
     */
    public ItemPath getItemPath() {
        if (getProjectPathString() == null || getFolderPathString() == null || getName() == null) {
            return null;
        }
        return new ItemPath(getProjectPathString(), getFolderPathString(), getName());
    }
}
