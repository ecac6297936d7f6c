/*
 * Mutable bean for one user in a listing: id, names, email, organization, client Status, platform
 * license types, and the restricted and site-admin flags. SimpleUserField reads it through its
 * getters for sorting and field access; unset fields stay null or false.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public class SimpleUser {

    /**
     * Not exposed through SimpleUserField, so it cannot be named as a sort or lookup field.
     */
    private String mUserId;

    private String mFullName;

    private String mUsername;

    private String mEmail;

    private String mOrganization;

    /**
     * Client-side Status, not the platform UserStatus it wraps.
     */
    private Status mStatus;

    /**
     * A list of the platform LicenseType, distinct from the client LicenseType in this package;
     * SimpleUserField reads only its first element.
     */
    private List<com.galroto.ctf.common.server.types.LicenseType> mLicenseType;

    private boolean mRestrictedUser;

    /**
     * Paired with the super-user filter and field in SimpleUserField.
     */
    private boolean mSiteAdmin;

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(String organization) {
        mOrganization = organization;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public List<com.galroto.ctf.common.server.types.LicenseType> getLicenseType() {
        return mLicenseType;
    }

    public void setLicenseType(List<com.galroto.ctf.common.server.types.LicenseType> licenseType) {
        mLicenseType = licenseType;
    }

    public boolean isRestrictedUser() {
        return mRestrictedUser;
    }

    public void setRestrictedUser(boolean restrictedUser) {
        mRestrictedUser = restrictedUser;
    }

    public boolean isSiteAdmin() {
        return mSiteAdmin;
    }

    public void setSiteAdmin(boolean siteAdmin) {
        mSiteAdmin = siteAdmin;
    }
}
