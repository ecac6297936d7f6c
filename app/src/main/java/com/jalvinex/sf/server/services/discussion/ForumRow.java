package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.UserKey;

/**
 * One row of a {@link ForumList}: a forum (a folder row, whose key is a forum key) with its type,
 * privacy and mailing list settings.
 */
public class ForumRow extends FolderRow {

    private static final long serialVersionUID = -1048746622733440362L;

    private String mForumType;

    private boolean mPrivateForum;

    private Boolean mIsListEnabled;

    private String mListName;

    private String mPrefix;

    private String mFooter;

    private String mReplyTo;

    private String mCaptcha;

    private int mMessageSize;

    private int mEmailPosting;

    private int mEmailMonitoring;

    private int mWebPosting;

    private UserKey mMonitoringUserId;

    /**
     * @return the type of the forum
     */
    public String getForumType() {
        return mForumType;
    }

    /**
     * @param forumType the type of the forum
     */
    public void setForumType(String forumType) {
        mForumType = forumType;
    }

    /**
     * @return true if the forum is private
     */
    public boolean getPrivateForum() {
        return mPrivateForum;
    }

    /**
     * @param privateForum true if the forum is private
     */
    public void setPrivateForum(boolean privateForum) {
        mPrivateForum = privateForum;
    }

    /**
     * @return true if the forum can be used as a mailing list
     */
    public Boolean getIsListEnabled() {
        return mIsListEnabled;
    }

    /**
     * @param isListEnabled true if the forum can be used as a mailing list
     */
    public void setIsListEnabled(Boolean isListEnabled) {
        mIsListEnabled = isListEnabled;
    }

    /**
     * @return the name of the mailing list
     */
    public String getListName() {
        return mListName;
    }

    /**
     * @param listName the name of the mailing list
     */
    public void setListName(String listName) {
        mListName = listName;
    }

    /**
     * @return the prefix of the subjects of mails
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @param prefix the prefix of the subjects of mails
     */
    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    /**
     * @return the footer of mails
     */
    public String getFooter() {
        return mFooter;
    }

    /**
     * @param footer the footer of mails
     */
    public void setFooter(String footer) {
        mFooter = footer;
    }

    /**
     * @return whom replies go to (a code, translated for display)
     */
    public String getReplyTo() {
        return mReplyTo;
    }

    /**
     * @param replyTo whom replies go to (a code, translated for display)
     */
    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    /**
     * @return when posters must answer a captcha
     */
    public String getCaptcha() {
        return mCaptcha;
    }

    /**
     * @param captcha when posters must answer a captcha
     */
    public void setCaptcha(String captcha) {
        mCaptcha = captcha;
    }

    /**
     * @return the largest size of a post
     */
    public int getMessageSize() {
        return mMessageSize;
    }

    /**
     * @param messageSize the largest size of a post
     */
    public void setMessageSize(int messageSize) {
        mMessageSize = messageSize;
    }

    /**
     * @return who may post by email
     */
    public int getEmailPosting() {
        return mEmailPosting;
    }

    /**
     * @param emailPosting who may post by email
     */
    public void setEmailPosting(int emailPosting) {
        mEmailPosting = emailPosting;
    }

    /**
     * @return who may monitor the forum by email
     */
    public int getEmailMonitoring() {
        return mEmailMonitoring;
    }

    /**
     * @param emailMonitoring who may monitor the forum by email
     */
    public void setEmailMonitoring(int emailMonitoring) {
        mEmailMonitoring = emailMonitoring;
    }

    /**
     * @return who may post by web
     */
    public int getWebPosting() {
        return mWebPosting;
    }

    /**
     * @param webPosting who may post by web
     */
    public void setWebPosting(int webPosting) {
        mWebPosting = webPosting;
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
