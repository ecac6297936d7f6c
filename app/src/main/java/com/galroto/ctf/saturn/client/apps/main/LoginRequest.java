package com.galroto.ctf.saturn.client.apps.main;

/**
 * Login input: the credentials, optionally a new password (replacing an expired one, the
 * password then being the current one), the site mode to set first, and whether the user accepts
 * the end user license agreement.
 */
public class LoginRequest {

    private String mUsername;

    private String mPassword;

    private String mNewPassword;

    private SiteMode mSiteMode;

    private boolean mEULA;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * @return the new password, or null to keep the current one
     */
    public String getNewPassword() {
        return mNewPassword;
    }

    public void setNewPassword(String newPassword) {
        mNewPassword = newPassword;
    }

    /**
     * @return the site mode to set before the login, or null to leave it
     */
    public SiteMode getSiteMode() {
        return mSiteMode;
    }

    public void setSiteMode(SiteMode siteMode) {
        mSiteMode = siteMode;
    }

    /**
     * @return true if the user accepts the end user license agreement
     */
    public boolean getEULA() {
        return mEULA;
    }

    public void setEULA(boolean eula) {
        mEULA = eula;
    }
}
