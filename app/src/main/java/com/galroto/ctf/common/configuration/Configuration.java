package com.galroto.ctf.common.configuration;

import java.util.Locale;

/**
 * The site configuration as the newer service layer reads it: mail and host settings, login and
 * username rules, and the password policy.
 */
public interface Configuration {

    /**
     * @return the address system mail is sent from
     */
    String getSystemEmail();

    /**
     * @return the host name of the site's mail addresses
     */
    String getEmailFqdn();

    /**
     * @return the root URL of the site
     */
    String getRootUrl();

    String getApplicationHost();

    String getAdminEmail();

    Locale getSystemDefaultLocale();

    boolean getDisableProfilePicture();

    boolean getRequireRandomAdminPassword();

    boolean getRequireUserPasswordChange();

    /**
     * @return the encrypted password of the built-in SCM user
     */
    String getScmUserEncryptedPassword();

    String getScmAdminPassword();

    /**
     * @return the users whose passwords do not expire, comma separated
     */
    String getUsersWithNoExpiryPassword();

    /**
     * @return the number of failed logins after which an account is locked
     */
    int getLoginAttemptLock();

    boolean getRequirePasswordSecurity();

    /**
     * @return how many days before expiry users are warned about their password
     */
    int getPasswordWarningPeriod();

    String getInitialPasswordChangeActivationCodeTimeout();

    String getActivationCodeTimeout();

    boolean getIsRelaxedUsernameMode();

    boolean getIsLinuxUsernameMode();

    boolean getIsUsingExternalUserAuthentication();

    /**
     * @return whether new user accounts wait for approval
     */
    boolean getApproveNewUserAccounts();

    boolean getNotifySiteAdminsForSiteActivities();

    boolean getPasswordRequiresMixedCase();

    boolean getPasswordRequiresNonAlphaNum();

    boolean getPasswordRequiresNumber();

    /**
     * @return passwords not allowed
     */
    String getForbiddenPassword();

    int getMinimumPasswordLength();

    int getMaxPasswordLength();

    boolean getAllowPasswordDictionaryWord();

    boolean getAllowUsernameInPassword();

    int getMinimumUsernameLength();

    boolean getIsAllowNoPasswordOnUserCreation();

    boolean getAllowCaseInsensitiveLogin();
}
