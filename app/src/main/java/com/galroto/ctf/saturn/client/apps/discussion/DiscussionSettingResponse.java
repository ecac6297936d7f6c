/*
 * Result of reading a project's discussion settings: an error type, or the three settings as
 * decimal strings after DiscussionSettingsCommand has defaulted them and capped them at the site
 * limits.
 */
package com.galroto.ctf.saturn.client.apps.discussion;

public class DiscussionSettingResponse {
    /**
     * Set in DiscussionSettingsCommand only on the permission-denied and invalid-username paths.
     */
    private DiscussionResponseType mType;
    private String mEmailMonitoring;
    private String mEmailPosting;
    private String mWebPosting;

    public DiscussionResponseType getType() {
        return mType;
    }

    public void setType(DiscussionResponseType type) {
        this.mType = type;
    }

    public String getEmailMonitoring() {
        return mEmailMonitoring;
    }

    public void setEmailMonitoring(String emailMonitoring) {
        this.mEmailMonitoring = emailMonitoring;
    }

    public String getEmailPosting() {
        return mEmailPosting;
    }

    public void setEmailPosting(String emailPosting) {
        this.mEmailPosting = emailPosting;
    }

    public String getWebPosting() {
        return mWebPosting;
    }

    public void setWebPosting(String webPosting) {
        this.mWebPosting = webPosting;
    }
}
