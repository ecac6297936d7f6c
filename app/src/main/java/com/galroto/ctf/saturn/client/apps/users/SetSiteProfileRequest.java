/*
 * Mutable input bean for SetSiteProfile: target username, license type, status, and the site-admin
 * and restricted flags; unset fields stay null or false.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class SetSiteProfileRequest {

    /**
     * Used for both permission checks and for loading the user to update.
     */
    private String mUsername;

    private LicenseType mLicenseType;

    /**
     * Read only when the special permission holds, then mapped to the platform status.
     */
    private Status mStatus;

    private boolean mSiteAdmin;

    private boolean mRestrictedUser;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public LicenseType getLicenseType() {
        return mLicenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        mLicenseType = licenseType;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public void setSiteAdmin(boolean siteAdmin) {
        mSiteAdmin = siteAdmin;
    }

    public boolean isSiteAdmin() {
        return mSiteAdmin;
    }

    public void setRestrictedUser(boolean restrictedUser) {
        mRestrictedUser = restrictedUser;
    }

    public boolean isRestrictedUser() {
        return mRestrictedUser;
    }
}
