/*
 * Holds the settings of one discussion forum as a Struts form bean, bound from request parameters
 * and read back by pages and actions through plain getters and setters. The web posting, email
 * posting and email monitoring values use -1 to mean "not set". Forum type and captcha use null to
 * mean "not set". Their getters replace an unset value with a default the first time they are read
 * and store it, so later reads return the same value. reset clears only the title, description,
 * list flag, list name and message size.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for a discussion forum.
 *
 */
public class ForumForm extends SfValidatorForm {
    private static final long serialVersionUID = -5748409768980402791L;

    private String mTitle;

    private String mDescription;

    private boolean mListEnabled;

    private String mListName;

    /**
     * -1 marks "not set": getWebPosting swaps it for DiscussionConstants.FORUM_POSTERS on first
     * read, so passing -1 to the setter also brings back the default.
     */
    private int mWebPosting = -1;

    private int mEmailPosting = -1;

    /**
     * Defaults to DiscussionConstants.FORUM_VIEWERS rather than FORUM_POSTERS once read while
     * still -1.
     */
    private int mEmailMonitoring = -1;

    private String mPrefix;

    private String mFooter;
    
    private String mReplyTo;
    
    private boolean mForumModerated;
    
    private String mForumType;
    
    private String mModerators;
    
    private String mModeratorsPrivate;
    
    private String mTrustedUsers;
    
    private String mTrustedUsersPrivate;
    
    /**
     * Left at 0 by reset until the request supplies a value.
     */
    private int mMessageSize;
    
    private String mCaptcha;

    /**
     * Struts calls reset before copying request parameters in, so these five fields start empty or
     * zero. Every other field keeps what it held, which includes a default that a getter has
     * already written into it.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setTitle(null);
        setDescription(null);
        setListEnabled(false);
        setListName(null);
        setMessageSize(0);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean isListEnabled() {
        return mListEnabled;
    }

    public void setListEnabled(boolean listEnabled) {
        mListEnabled = listEnabled;
    }

    public String getListName() {
        return mListName;
    }

    public void setListName(String listName) {
        mListName = listName;
    }

    public int getWebPosting() {
        // The getter writes the field as well as reading it. On a new form the first call stores
        // FORUM_POSTERS and returns it, and every later call returns that stored value.
        if (mWebPosting == -1) {
            mWebPosting = DiscussionConstants.FORUM_POSTERS;
        }
        return mWebPosting;
    }

    public void setWebPosting(int webPosting) {
        mWebPosting = webPosting;
    }

    public int getEmailPosting() {
        if (mEmailPosting == -1) {
            mEmailPosting = DiscussionConstants.FORUM_POSTERS;
        }
        return mEmailPosting;
    }

    public void setEmailPosting(int emailPosting) {
        mEmailPosting = emailPosting;
    }

    public int getEmailMonitoring() {
        if (mEmailMonitoring == -1) {
            mEmailMonitoring = DiscussionConstants.FORUM_VIEWERS;
        }
        return mEmailMonitoring;
    }

    public void setEmailMonitoring(int emailMonitoring) {
        mEmailMonitoring = emailMonitoring;
    }

    public String getFooter() {
        return mFooter;
    }

    public void setFooter(String footer) {
        mFooter = footer;
    }
    
    public String getReplyTo() {
        return mReplyTo;
    }
    
    public void setReplyTo(String replyTo) {
        this.mReplyTo = replyTo;
    }
    
    /**
     * get the prefix
     * @return prefix
     */
    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }
    
    public boolean isForumModerated() {
        return this.mForumModerated;
    }

    public void setForumModerated(boolean forumModerated) {
        this.mForumModerated = forumModerated;
    }
    
    public String getModerators() {
        return this.mModerators;
    }
    
    public void setModerators(String moderators) {
        this.mModerators = moderators;
    }
    
    public String getModeratorsPrivate() {
        return this.mModeratorsPrivate;
    }

    public void setModeratorsPrivate(String moderators) {
        this.mModeratorsPrivate = moderators;
    }
    
    public String getTrustedUsers() {
        return this.mTrustedUsers;
    }
    
    public void setTrustedUsers(String trustedUsers) {
        this.mTrustedUsers = trustedUsers;
    }
    
    public String getTrustedUsersPrivate() {
        return this.mTrustedUsersPrivate;
    }
    
    public void setTrustedUsersPrivate(String trustedUsers) {
        this.mTrustedUsersPrivate = trustedUsers;
    }
    
    public void setForumType(String forumType) {
        mForumType = forumType;
    }
    
    public String getForumType() {
        // A null type is read as "public", and that value is kept from then on.
        if (mForumType == null) {
            mForumType = "public";
        }
        return mForumType;
    }
    
    public void setMessageSize(int size) {
        this.mMessageSize = size;
    }
    
    public int getMessageSize() {
        return this.mMessageSize;
    }
    
    public void setCaptcha(String captcha) {
        this.mCaptcha = captcha;
    }
    
    public String getCaptcha() {
        // An unset captcha falls back to the fixed value "AN", which is kept after the first read.
        if (mCaptcha == null) {
            mCaptcha = "AN";
        }
        return this.mCaptcha;
    }
}
