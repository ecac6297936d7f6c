/*
 * Adapts a ConfigurationDO to the common configuration interface, exposing system settings such as
 * email addresses, URLs, username rules and password policy. Each getter forwards straight to the
 * wrapped object and returns its value unchanged, so the wrapper adds no state or logic of its own
 * beyond holding that object.
 */
package com.galroto.ctf.ejb.configuration;

import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;

/**
 * The class shares its simple name with the interface it implements, which FindBugs flags; the
 * interface is therefore named by its full package in the implements clause.
 */
@SuppressFBWarnings(
    value="NM_SAME_SIMPLE_NAME_AS_INTERFACE",
    justification="API Compatibility"
)
public class Configuration implements com.galroto.ctf.common.configuration.Configuration {
    
    /**
     * The single source for every value returned; it is set once in the constructor and not
     * reassigned afterwards.
     */
    private ConfigurationDO configurationDO;

    /**
     * No null check is made here, so a null argument only surfaces as a NullPointerException on
     * the first getter call.
     */
    public Configuration(ConfigurationDO configurationDO) {
        this.configurationDO = configurationDO;
    }

    @Override
    public String getSystemEmail() {
        return configurationDO.getSystemEmail();
    }

    @Override
    public String getEmailFqdn() {
        return configurationDO.getEmailFqdn();
    }

    @Override
    public String getRootUrl() {
        return configurationDO.getRootUrl();
    }

    @Override
    public boolean getDisableProfilePicture() {
        return configurationDO.getDisableProfilePicture();
    }

    @Override
    public String getAdminEmail() {
        return configurationDO.getAdminEmail();
    }
    
    @Override
    public Locale getSystemDefaultLocale() {
        return configurationDO.getSystemDefaultLocale();
    }

    @Override
    public boolean getRequireRandomAdminPassword() {
        return configurationDO.getRequireRandomAdminPassword();
    }

    @Override
    public boolean getRequireUserPasswordChange() {
        return configurationDO.getRequireUserPasswordChange();
    }

    @Override
    public String getScmUserEncryptedPassword() {
        return configurationDO.getScmUserEncryptedPassword();
    }

    @Override
    public String getScmAdminPassword() {
        return configurationDO.getScmAdminPassword();
    }

    @Override
    public String getUsersWithNoExpiryPassword() {
        return configurationDO.getUsersWithNoExpiryPassword();
    }

    /**
     * Returns the lock threshold as stored; no range check or default is applied here, so zero or
     * negative values pass through unchanged.
     */
    @Override
    public int getLoginAttemptLock() {
        return configurationDO.getLoginAttemptLock();
    }

    @Override
    public boolean getRequirePasswordSecurity() {
        return configurationDO.getRequirePasswordSecurity();
    }

    public String getPasswordControlEffectiveDate() {
        return configurationDO.getPasswordControlEffectiveDate();
    }

    public int getPasswordDisablePeriod() {
        return configurationDO.getPasswordDisablePeriod();
    }

    public int getPasswordDeletePeriod() {
        return configurationDO.getPasswordDeletePeriod();
    }

    public int getPasswordExpiryPeriod() {
        return configurationDO.getPasswordExpiryPeriod();
    }

    @Override
    public int getPasswordWarningPeriod() {
        return configurationDO.getPasswordWarningPeriod();
    }

    public String getDisableTypeRestricted() {
        return configurationDO.getDisableTypeRestricted();
    }

    public String getDisableTypeUnrestricted() {
        return configurationDO.getDisableTypeUnrestricted();
    }

    @Override
    public String getInitialPasswordChangeActivationCodeTimeout() {
        return configurationDO.getInitialPasswordChangeActivationCodeTimeout();
    }

    @Override
    public String getActivationCodeTimeout() {
        return configurationDO.getActivationCodeTimeout();
    }

    @Override
    public boolean getIsRelaxedUsernameMode() {
        return configurationDO.getIsRelaxedUsernameMode();
    }

    @Override
    public boolean getIsLinuxUsernameMode() {
        return configurationDO.getIsLinuxUsernameMode();
    }

    @Override
    public boolean getIsUsingExternalUserAuthentication() {
        return configurationDO.getIsUsingExternalUserAuthentication();
    }

    @Override
    public boolean getApproveNewUserAccounts() {
        return configurationDO.getApproveNewUserAccounts();
    }

    @Override
    public boolean getNotifySiteAdminsForSiteActivities() {
        return configurationDO.getNotifySiteAdminsForSiteActivities();
    }

    @Override
    public boolean getPasswordRequiresMixedCase() {
        return configurationDO.getPasswordRequiresMixedCase();
    }

    @Override
    public boolean getPasswordRequiresNonAlphaNum() {
        return configurationDO.getPasswordRequiresNonAlphaNum();
    }

    @Override
    public boolean getPasswordRequiresNumber() {
        return configurationDO.getPasswordRequiresNumber();
    }

    @Override
    public String getForbiddenPassword() {
        return configurationDO.getForbiddenPassword();
    }

    /**
     * Minimum and maximum password lengths are returned independently; this wrapper does not check
     * that the minimum is not above the maximum.
     */
    @Override
    public int getMinimumPasswordLength() {
        return configurationDO.getMinimumPasswordLength();
    }

    @Override
    public int getMaxPasswordLength() {
        return configurationDO.getMaxPasswordLength();
    }

    @Override
    public boolean getAllowPasswordDictionaryWord() {
        return configurationDO.getAllowPasswordDictionaryWord();
    }

    @Override
    public boolean getAllowUsernameInPassword() {
        return configurationDO.getAllowUsernameInPassword();
    }

    /**
     * The only getter whose name differs from the method it forwards to: it returns the data
     * object's pagination batch size.
     */
    public int getBatchSize() {
        return configurationDO.getPaginationBatchSize();
    }

    @Override
    public int getMinimumUsernameLength() {
        return configurationDO.getMinimumUsernameLength();
    }

    @Override
    public boolean getIsAllowNoPasswordOnUserCreation() {
        return configurationDO.getIsAllowNoPasswordOnUserCreation();
    }

    /**
     * Reads the data object on every call; no value is cached in this wrapper.
     */
    @Override
    public String  getApplicationHost(){
        return configurationDO.getApplicationHost();
    }

    /**
     * Returned as-is; any case folding of login names is left to callers.
     */
    @Override
    public boolean getAllowCaseInsensitiveLogin(){
        return configurationDO.getAllowCaseInsensitiveLogin();

    }
}
