package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a forum: a folder of the discussion tool holding topics. Besides the folder
 * properties it has its type, its privacy, its mailing list settings and who may post by web and by
 * email and monitor it by email (see {@link DiscussionConstants}).
 */
public class ForumDO extends FolderDO {

    private static final long serialVersionUID = 685733802138861060L;

    private String mForumType;

    private boolean mPrivateForum;

    private boolean mListEnabled;

    private String mListName;

    private String mPrefix;

    private String mFooter;

    private String mReplyTo;

    private int mMessageSize;

    private int mEmailPosting;

    private int mEmailMonitoring;

    private int mWebPosting;

    private String mCaptcha;

    /**
     * @return the key of the forum
     */
    @Override
    public ForumKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof ForumKey ? (ForumKey) id
            : new ForumKey(id.getGuid());
    }

    /**
     * @return the type of the forum, e.g. "MF" for a moderated forum
     */
    public String getForumType() {
        return mForumType;
    }

    /**
     * @param forumType the type of the forum, e.g. "MF" for a moderated forum
     */
    public void setForumType(String forumType) {
        mForumType = forumType;
    }

    /**
     * @return true if only users with the permission to view private forums see the forum
     */
    public boolean getPrivateForum() {
        return mPrivateForum;
    }

    /**
     * @param privateForum true if only users with the permission to view private forums see the
     *        forum
     */
    public void setPrivateForum(boolean privateForum) {
        mPrivateForum = privateForum;
    }

    /**
     * @return true if the forum can be used as a mailing list
     */
    public boolean getListEnabled() {
        return mListEnabled;
    }

    /**
     * @param listEnabled true if the forum can be used as a mailing list
     */
    public void setListEnabled(boolean listEnabled) {
        mListEnabled = listEnabled;
    }

    /**
     * @return the name of the mailing list of the forum, null if none
     */
    public String getListName() {
        return mListName;
    }

    /**
     * @param listName the name of the mailing list of the forum, null if none
     */
    public void setListName(String listName) {
        mListName = listName;
    }

    /**
     * @return the prefix of the subjects of mails of the forum, null if none
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @param prefix the prefix of the subjects of mails of the forum, null if none
     */
    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    /**
     * @return the footer of mails of the forum, null if none
     */
    public String getFooter() {
        return mFooter;
    }

    /**
     * @param footer the footer of mails of the forum, null if none
     */
    public void setFooter(String footer) {
        mFooter = footer;
    }

    /**
     * @return whom replies to mails of the forum go to, e.g. "REPLYTOLIST"
     */
    public String getReplyTo() {
        return mReplyTo;
    }

    /**
     * @param replyTo whom replies to mails of the forum go to, e.g. "REPLYTOLIST"
     */
    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    /**
     * @return the largest size of a post with its attachments, 0 for no limit
     */
    public int getMessageSize() {
        return mMessageSize;
    }

    /**
     * @param messageSize the largest size of a post with its attachments, 0 for no limit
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
}
