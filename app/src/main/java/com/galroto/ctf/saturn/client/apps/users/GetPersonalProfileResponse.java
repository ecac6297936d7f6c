/*
 * A plain data holder for a user's personal profile: photo, full name, current and original email,
 * alternate emails, organization, a detail text and an email blacklist flag. It has no logic. Each
 * getter returns exactly what its setter last stored, and every field stays null (or false for the
 * flag) until it is set.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public class GetPersonalProfileResponse {

    private String mPhoto;
    private String mFullName;
    private String mEmail;
    /**
     * This flag is read through isEmailAddressBlacklisted but written through setEmailBlacklisted,
     * so bean-style tools that pair accessors by name see two different property names.
     */
    private boolean mEmailAddressBlacklisted;
    private String mDetail;
    private String mOriginalEmail;
    /**
     * The setter keeps the passed list by reference and the getter hands back that same instance,
     * so a change made by either side shows through to the other.
     */
    private List<String> mAlternateEmails;
    private String mOrganization;

    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String photo) {
        mPhoto = photo;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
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

    public boolean isEmailAddressBlacklisted() {
        return mEmailAddressBlacklisted;
    }

    public void setEmailBlacklisted(boolean emailAddressBlacklisted) {
        this.mEmailAddressBlacklisted = emailAddressBlacklisted;
    }

    public String getOriginalEmail() {
        return mOriginalEmail;
    }

    public void setOriginalEmail(String originalEmail) {
        mOriginalEmail = originalEmail;
    }

    public List<String> getAlternateEmails() {
        return mAlternateEmails;
    }

    public void setAlternateEmails(List<String> alternateEmails) {
        mAlternateEmails = alternateEmails;
    }

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(String organization) {
        this.mOrganization = organization;
    }
}
