package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * ActionForm for the create authenticated user page.
 *
 */
public class CreateAuthenticatedUserForm extends SfValidatorForm {

    //
    //  Private Properties
    //

    private static final long serialVersionUID = -4934935777316870868L;

    private String mEmail;
    private String mUsername;
    private String mFullName;
    private String mCompanyName;
    private String mPassword;
    private int mVersion;
    private String mLocaleString; 
    private String mLicenseType;
    private String mTimeZone;

    //
    //  Public Methods
    //

    /**
     * Get the username.
     *
     * @return a <code>String</code> value
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Set the username.
     *
     * @param username The username to set.
     */
    public void setUsername(final String username) {
        mUsername = username;
    }

    /**
     * Get the password.
     *
     * @return a <code>String</code> value
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Set the password.
     *
     * @param password The password to set.
     */
    public void setPassword(final String password) {
        mPassword = password;
    }

    /**
     * Get full name.
     *
     * @return a <code>String</code> value
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * Set full name.
     *
     * @param fullName The fullName to set.
     */
    public void setFullName(final String fullName) {
        mFullName = fullName;
    }

    /**
     * Get the company name.
     *
     * @return a <code>String</code> value
     */
    public String getCompanyName() {
        return mCompanyName;
    }

    /**
     * Set the company name.
     *
     * @param companyName The companyName to set.
     */
    public void setCompanyName(final String companyName) {
        mCompanyName = companyName;
    }

    /**
     * Get the email.
     *
     * @return a <code>String</code> value
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Set the email.
     *
     * @param email The email to set.
     */
    public void setEmail(final String email) {
        mEmail = email;
    }

    /** {@inheritDoc} */
    @Override
    public int getVersion() {
        return mVersion;
    }

    /** {@inheritDoc} */
    @Override
    public void setVersion(final int version) {
        mVersion = version;
    }

    public String getLocaleString() {
        return mLocaleString;
    }

    public void setLocaleString(final String localeString) {
        mLocaleString = localeString;
    }

    public String getLicenseType() {
        return mLicenseType;
    }

    public void setLicenseType(final String licenseType) {
        mLicenseType = licenseType;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(final String timeZone) {
        mTimeZone = timeZone;
    }

    /** {@inheritDoc} */
    @Override
    public void reset(final ActionMapping actionMapping, final HttpServletRequest request) {
        // Version and license type are not cleared here, so they keep whatever value the form
        // already holds.
        setEmail(null);
        setUsername(null);
        setPassword(null);
        setFullName(null);
        setCompanyName(null);
        // The system default locale is applied only when a request is present. A null request
        // leaves the locale string null.
        if (request != null) {
            final Locale locale = SfConfiguration.getConfiguration().getSystemDefaultLocale();
            // The configured default may be null. The locale string then stays null rather than
            // calling toString on it.
            if (locale == null) {
                setLocaleString(null);
            } else {
                // Stored in Locale.toString form, e.g. Locale.US gives "en_US".
                setLocaleString(locale.toString());
            }
        } else {
            setLocaleString(null);
        }

        // The time zone is set whether or not a request is present. It holds the zone ID string,
        // e.g. "America/New_York", not a display name.
        setTimeZone(DateUtil.getDisplayTimezone().getID());
    }
}
