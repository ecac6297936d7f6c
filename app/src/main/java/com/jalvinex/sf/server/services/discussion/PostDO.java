package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;

/**
 * Data object of a post: an item of a topic. Besides the item properties it has the content, the
 * post it replies to (none for the first post of a topic), the poster (a username, or the email
 * address of a guest who posted by mail), the message id and reply path of a post made by mail, its
 * status (e.g. "W" while it waits for approval) and the title of its forum.
 */
public class PostDO extends ItemDO {

    private static final long serialVersionUID = -2032188330031274015L;

    private String mContent;

    private PostKey mReplyToId;

    private String mReplyPath;

    private String mStatus;

    private String mPosterId;

    private String mPosterType;

    private String mMessageId;

    private String mForumTitle;

    /**
     * @return the key of the post
     */
    @Override
    public PostKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof PostKey ? (PostKey) id
            : new PostKey(id.getGuid());
    }

    /**
     * @return the text of the post
     */
    public String getContent() {
        return mContent;
    }

    /**
     * @param content the text of the post
     */
    public void setContent(String content) {
        mContent = content;
    }

    /**
     * @return the post this post replies to, null for the first post of a topic
     */
    public PostKey getReplyToId() {
        return mReplyToId;
    }

    /**
     * @param replyToId the post this post replies to, null for the first post of a topic
     */
    public void setReplyToId(PostKey replyToId) {
        mReplyToId = replyToId;
    }

    /**
     * @return the path of replies from the first post of the topic to this post
     */
    public String getReplyPath() {
        return mReplyPath;
    }

    /**
     * @param replyPath the path of replies from the first post of the topic to this post
     */
    public void setReplyPath(String replyPath) {
        mReplyPath = replyPath;
    }

    /**
     * @return the status of the post
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the post
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the username of the poster, or the email address of a guest poster
     */
    public String getPosterId() {
        return mPosterId;
    }

    /**
     * @param posterId the username of the poster, or the email address of a guest poster
     */
    public void setPosterId(String posterId) {
        mPosterId = posterId;
    }

    /**
     * @return "SfUser" for a poster who is a user, "String" for a guest
     */
    public String getPosterType() {
        return mPosterType;
    }

    /**
     * @param posterType "SfUser" for a poster who is a user, "String" for a guest
     */
    public void setPosterType(String posterType) {
        mPosterType = posterType;
    }

    /**
     * @return the message id of the mail the post came in, null for a web post
     */
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * @param messageId the message id of the mail the post came in, null for a web post
     */
    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    /**
     * @return the title of the forum of the post
     */
    public String getForumTitle() {
        return mForumTitle;
    }

    /**
     * @param forumTitle the title of the forum of the post
     */
    public void setForumTitle(String forumTitle) {
        mForumTitle = forumTitle;
    }
}
