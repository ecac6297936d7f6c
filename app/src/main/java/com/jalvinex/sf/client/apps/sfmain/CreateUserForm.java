package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * <code>CreateUserForm</code> holds the data entered to create a new user.
 */
public class CreateUserForm extends SfValidatorForm {

    /** default serialization id */
    private static final long serialVersionUID = 4155855262054983431L;

    /** User account primary email address */
    private String mEmail;

    /** User account username */
    private String mUsername;

    private String mFullName;

    private String mCompanyName;

    /** Super User or not? */
    private boolean mSuperUser;

    /** Password for the user account */
    private String mPassword;

    /** Confirm password * */
    private String mConfirmPassword;

    /** will send the created user a welcome email. * */
    private boolean mSendWelcome;

    /** Object version * */
    private int mVersion;

    /** Whether the user account is restricted */
    private boolean mRestrictedUser;

    /** Preferred locale */
    private String mLocaleString;

    /** Preferred time zone */
    private String mTimeZone;

    /** User Account default License Type */
    private String mLicenseType;

    /**
     * Gets the username.
     * 
     * @return The username
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Sets the username.
     * 
     * @param username The username to set
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Gets the password.
     * 
     * @return The password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Sets the password.
     * 
     * @param password The password
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Gets the confirmPassword.
     * 
     * @return The confirmPassword
     */
    public String getConfirmPassword() {
        return mConfirmPassword;
    }

    /**
     * Sets the confirm password.
     * 
     * @param password The password
     */
    public void setConfirmPassword(String password) {
        mConfirmPassword = password;
    }

    /**
     * Get the fullName.
     * 
     * @return The fullName
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * Set the fullName.
     * 
     * @param fullName to set.
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * Get the companyName.
     * 
     * @return The companyName
     */
    public String getCompanyName() {
        return mCompanyName;
    }

    /**
     * Set the companyName.
     * 
     * @param companyName to set.
     */
    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    /**
     * Get the Email Address.
     * 
     * @return Email Address
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Set the Email Address.
     * 
     * @param email Email Address
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Get the superuser indication.
     * 
     * @return superuser
     */
    public boolean isSuperUser() {
        return mSuperUser;
    }

    /**
     * Set the superuser indication.
     * 
     * @param isSuperUser indicates the user is a superuser
     */
    public void setSuperUser(boolean isSuperUser) {
        mSuperUser = isSuperUser;
    }

    /**
     * @return Returns the mSendWelcome.
     */
    public boolean isSendWelcome() {
        return mSendWelcome;
    }

    /**
     * @param sendWelcome The mSendWelcome to set.
     */
    public void setSendWelcome(boolean sendWelcome) {
        mSendWelcome = sendWelcome;
    }

    /** Get the object version. */
    @Override
    public int getVersion() {
        return mVersion;
    }

    /** Set the object version. */
    @Override
    public void setVersion(int version) {
        mVersion = version;
    }

    public boolean isRestrictedUser() {
        return mRestrictedUser;
    }

    public void setRestrictedUser(boolean restrictedUser) {
        mRestrictedUser = restrictedUser;
    }

    /**
     * Get the users preferred locale.
     * 
     * @return user's preferred locale.
     */
    public String getLocaleString() {
        return mLocaleString;
    }

    /**
     * Set the user's preferred locale
     * 
     * @param localeString
     */
    public void setLocaleString(String localeString) {
        mLocaleString = localeString;
    }

    /**
     * Get the users preferred time zone.
     * 
     * @return user's preferred time zone.
     */
    public String getTimeZone() {
        return mTimeZone;
    }

    /**
     * Set the user's preferred time zone
     * 
     * @param timeZone
     */
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * Resets values.
     * 
     * @param mapping maps request
     * @param request HTTP servlet request
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls reset before populating, so unticked checkboxes come back as false. License
        // type and version are left as they are.
        setEmail(null);
        setUsername(null);
        setPassword(null);
        setConfirmPassword(null);
        setSuperUser(false);
        setFullName(null);
        setCompanyName(null);
        setSendWelcome(false);
        setRestrictedUser(false);

        // The system default locale is preselected only when there is a request. A null request or
        // a null default leaves the locale unset.
        if (request != null) {
            Locale systemDefaultLocale = SfConfiguration.getConfiguration().getSystemDefaultLocale();

            if (systemDefaultLocale == null) {
                setLocaleString(null);
            } else {
                setLocaleString(systemDefaultLocale.toString());
            }
        } else {
            setLocaleString(null);
        }

        // The time zone always defaults to the display time zone's ID.
        setTimeZone(DateUtil.getDisplayTimezone().getID());
    }

    /**
     * Set the licenseType
     * 
     * @param licenseType
     */
    public void setLicenseType(String licenseType) {
        mLicenseType = licenseType;
    }

    /**
     * Get the licenseType
     * 
     * @return License Type
     */
    public String getLicenseType() {
        return mLicenseType;
    }

    /**
     * Validates user supplied data.
     * 
     * @param actionMapping maps request
     * @param httpServletRequest HTTP servlet request
     * @return ActionErrors
     */
    @Override
    public ActionErrors validate(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // The authenticated-user shortcut below returns this result as is, which may be null.
        ActionErrors errors = super.validate(actionMapping, httpServletRequest);
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(httpServletRequest.getSession());
        ConfigurationDO configDO = SfConfiguration.getConfiguration();

        // Set on every validation, because a failed validation redisplays the page without running
        // the action.
        httpServletRequest.setAttribute("includeOrganization", configDO.getIncludeOrganizationField());
        String authenticatedKey = "isCreatingAuthenticatedUser";
        // When this attribute is Boolean.TRUE, the password comparison and the password clearing
        // are both skipped.
        if (Boolean.TRUE.equals(httpServletRequest.getAttribute(authenticatedKey))) {
            // creating an account for an already authenticated user skips the checks below
            return errors;
        }

        if (errors == null) {
            errors = new ActionErrors();
        }
        // Same Users-Create check as the action, made against the root project path for the
        // session's key.
        boolean hasUserCreatePermission = this.getAccessControlService().hasGeneralPermission(
            ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_CREATE.CREATE,
            new UserSessionKey[] {userSessionKey});

        if (RequestProcessor.isSubmitted(httpServletRequest)) {
            // compare password with confirm password (checked if password isn't empty)
            if (getPassword() != null && !getPassword().equals(getConfirmPassword())) {
                errors.add("confirmPassword", new ActionMessage("error.sfmain.resetpassword.password_mismatch"));
            }

            // empty passwords are not rejected here
            if (StringUtils.isEmpty(getPassword()) && StringUtils.isEmpty(getConfirmPassword()) && hasUserCreatePermission) {
            }

            // keep the permission flag for redisplaying the form with errors
            if (errors.size() > 0) {
                // Struts returns to the input page without calling the action when errors are
                // reported, so the page needs this flag from here.
                httpServletRequest.setAttribute("hasUserCreatePermission", new Boolean(hasUserCreatePermission));
            }
        }

        // never fill in the passwords into form fields due to security issues
        if (errors.size() > 0) {
            // Cleared on any error, including errors from super.validate on a request that was not
            // submitted.
            setPassword(null);
            setConfirmPassword(null);
        }
        return errors;
    }

    /**
     * @return <code>AccessControlService</code> instance.
     */
    protected static com.galroto.ctf.access.service.AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }
}
