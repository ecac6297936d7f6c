package com.jalvinex.sf.server.services.user;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.UserKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A row of a {@link UserList}: a user.
 */
public class UserRow extends CustomDataRow {

    private static final long serialVersionUID = -6545550124064526868L;

    private UserKey mId;

    private Integer mSurrogateId;

    private String mUsername;

    private String mFullName;

    private String mEmail;

    private String mAlternateEmail1;

    private String mAlternateEmail2;

    private String mAlternateEmail3;

    private String mCompanyName;

    private String mStatus;

    private boolean mIsSuperUser;

    private boolean mIsRestrictedUser;

    private boolean mIsSpecialUser;

    private String mLocale;

    private String mTimeZone;

    private Integer mVersion;

    private boolean mIsEulaAccepted;

    private Date mDateCreated;

    private Date mLastLogin;

    private List<String> mLicenseType = new ArrayList<String>();

    private String mPassword;

    /**
     * @return the user
     */
    public UserKey getId() {
        return mId;
    }

    /**
     * @param id the user
     */
    public void setId(UserKey id) {
        mId = id;
    }

    /**
     * @return the numeric id of the user
     */
    public Integer getSurrogateId() {
        return mSurrogateId;
    }

    /**
     * @param surrogateId the numeric id of the user
     */
    public void setSurrogateId(Integer surrogateId) {
        mSurrogateId = surrogateId;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param username the username
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * @return the full name
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @param fullName the full name
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * @return the e-mail address
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @param email the e-mail address
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * @return the first alternate e-mail address
     */
    public String getAlternateEmail1() {
        return mAlternateEmail1;
    }

    /**
     * @param alternateEmail1 the first alternate e-mail address
     */
    public void setAlternateEmail1(String alternateEmail1) {
        mAlternateEmail1 = alternateEmail1;
    }

    /**
     * @return the second alternate e-mail address
     */
    public String getAlternateEmail2() {
        return mAlternateEmail2;
    }

    /**
     * @param alternateEmail2 the second alternate e-mail address
     */
    public void setAlternateEmail2(String alternateEmail2) {
        mAlternateEmail2 = alternateEmail2;
    }

    /**
     * @return the third alternate e-mail address
     */
    public String getAlternateEmail3() {
        return mAlternateEmail3;
    }

    /**
     * @param alternateEmail3 the third alternate e-mail address
     */
    public void setAlternateEmail3(String alternateEmail3) {
        mAlternateEmail3 = alternateEmail3;
    }

    /**
     * @return the organization
     */
    public String getCompanyName() {
        return mCompanyName;
    }

    /**
     * @param companyName the organization
     */
    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    /**
     * @return the status of the account
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the account
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return true for a site administrator
     */
    public boolean getIsSuperUser() {
        return mIsSuperUser;
    }

    /**
     * @param isSuperUser true for a site administrator
     */
    public void setIsSuperUser(boolean isSuperUser) {
        mIsSuperUser = isSuperUser;
    }

    /**
     * @return true for a restricted user
     */
    public boolean getIsRestrictedUser() {
        return mIsRestrictedUser;
    }

    /**
     * @param isRestrictedUser true for a restricted user
     */
    public void setIsRestrictedUser(boolean isRestrictedUser) {
        mIsRestrictedUser = isRestrictedUser;
    }

    /**
     * @return true for a special (system) account
     */
    public boolean getIsSpecialUser() {
        return mIsSpecialUser;
    }

    /**
     * @param isSpecialUser true for a special (system) account
     */
    public void setIsSpecialUser(boolean isSpecialUser) {
        mIsSpecialUser = isSpecialUser;
    }

    /**
     * @return the locale
     */
    public String getLocale() {
        return mLocale;
    }

    /**
     * @param locale the locale
     */
    public void setLocale(String locale) {
        mLocale = locale;
    }

    /**
     * @return the time zone id
     */
    public String getTimeZone() {
        return mTimeZone;
    }

    /**
     * @param timeZone the time zone id
     */
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * @return the version of the user
     */
    public Integer getVersion() {
        return mVersion;
    }

    /**
     * @param version the version of the user
     */
    public void setVersion(Integer version) {
        mVersion = version;
    }

    /**
     * @return true if the user accepted the licence agreement
     */
    public boolean getIsEulaAccepted() {
        return mIsEulaAccepted;
    }

    /**
     * @param isEulaAccepted true if the user accepted the licence agreement
     */
    public void setIsEulaAccepted(boolean isEulaAccepted) {
        mIsEulaAccepted = isEulaAccepted;
    }

    /**
     * @return when the user was created
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the user was created
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return when the user logged in last
     */
    public Date getLastLogin() {
        return mLastLogin;
    }

    /**
     * @param lastLogin when the user logged in last
     */
    public void setLastLogin(Date lastLogin) {
        mLastLogin = lastLogin;
    }

    /**
     * @return the licence types the user holds
     */
    public List<String> getLicenseType() {
        return mLicenseType;
    }

    /**
     * @param licenseType the licence types the user holds
     */
    public void setLicenseType(List<String> licenseType) {
        mLicenseType = licenseType;
    }

    /**
     * Sets the licence types from their names joined with commas, e.g. "ALM,SCM".
     *
     * @param licenseTypes the licence type names, joined with commas; empty or null for none
     */
    public void setLicenseType(String licenseTypes) {
        List<String> names = new ArrayList<String>();
        if (licenseTypes != null && licenseTypes.length() != 0) {
            names.addAll(Arrays.asList(licenseTypes.split(",")));
        }
        setLicenseType(names);
    }

    /**
     * @return the stored password of the user, where the list carries it
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * @param password the stored password of the user, where the list carries it
     */
    public void setPassword(String password) {
        mPassword = password;
    }
}
