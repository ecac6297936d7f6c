/*
 * Mutable input bean for CreateUser. CreateUser reads every field and may overwrite the license
 * type and site-admin flag before creating the account. Booleans default to false and strings to
 * null.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class CreateUserRequest {

    private String mUsername;
    /**
     * Null and empty are treated differently. A null password is rejected unless no-password
     * creation is allowed, and an empty one turns off message suppression.
     */
    private String mPassword;
    private String mFullName;
    private String mEmail;
    private String mOrganization;
    /**
     * Parsed by Localizer. When it yields no Locale, the configured system locale is used.
     */
    private String mLocale;
    /**
     * CreateUser replaces this with SCM when new accounts need approval and the caller lacks
     * create permission. It must be non-null when createUser is called.
     */
    private LicenseType mLicenseType;
    /**
     * Honoured only for callers with create permission; other callers get the configured default.
     */
    private boolean mRestrictedUser;
    /**
     * Forced to false when there is no current user, or when a non-superuser asks for it.
     */
    private boolean mSiteAdmin;
    /**
     * Triggers the welcome email only for administrator callers. When it is false and a non-empty
     * password is given, createUser's messages are suppressed.
     */
    private boolean mSendWelcomeMessage;

    public CreateUserRequest() {}

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(final String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(final String password) {
        mPassword = password;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(final String fullName) {
        mFullName = fullName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(final String email) {
        mEmail = email;
    }

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(final String organization) {
        mOrganization = organization;
    }

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(final String locale) {
        mLocale = locale;
    }

    public LicenseType getLicenseType() {
        return mLicenseType;
    }

    public void setLicenseType(final LicenseType licenseType) {
        mLicenseType = licenseType;
    }

    public boolean isRestrictedUser() {
        return mRestrictedUser;
    }

    public void setRestrictedUser(final boolean restrictedUser) {
        mRestrictedUser = restrictedUser;
    }

    public boolean isSiteAdmin() {
        return mSiteAdmin;
    }

    public void setSiteAdmin(final boolean siteAdmin) {
        mSiteAdmin = siteAdmin;
    }

    public boolean isSendWelcomeMessage() {
        return mSendWelcomeMessage;
    }

    public void setSendWelcomeMessage(final boolean sendWelcomeMessage) {
        mSendWelcomeMessage = sendWelcomeMessage;
    }
}
