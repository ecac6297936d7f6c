/*
 * Holds the values of one account to create as four strings and a flag, set and read through plain
 * accessors. The accessors neither check nor trim their values, so the strings stay null and the
 * flag false until set.
 */
package com.galroto.ctf.saturn.client.apps.users;

/**
 * A user to create in a bulk user creation.
 */
public class UserCandidate {

    private String mUsername;

    private String mFullName;

    private String mEmail;

    private String mOrganization;

    /** whether the new account is restricted */
    private boolean mRestricted;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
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

    /**
     * Uses the "is" prefix, unlike User's getHasPermission; because the flag defaults to false, a
     * candidate whose flag was never set reads as not restricted.
     */
    public boolean isRestricted() {
        return mRestricted;
    }

    public void setRestricted(boolean restricted) {
        mRestricted = restricted;
    }
}
