package com.jalvinex.sf.server.services.user;

import com.jalvinex.sf.customization.IUserData;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Data object of a user account: the user's names and e-mail addresses, status, licence types,
 * site roles (site administrator, restricted user), locale and time zone, and profile picture.
 */
public class UserDO extends ObjectDO implements IUserData {

    private static final long serialVersionUID = -5565298718713644977L;

    private String mUsername;

    private String mFullName;

    private String mEmail;

    private String mAlternateEmail1;

    private String mAlternateEmail2;

    private String mAlternateEmail3;

    private String mCompanyName;

    private UserStatus mStatus;

    private List<LicenseType> mLicenseType;

    private Locale mLocale;

    private TimeZone mTimeZone;

    private boolean mIsSuperUser;

    private boolean mIsRestrictedUser;

    private boolean mIsSpecialUser;

    private boolean mIsEulaAccepted;

    private String mDetail;

    private Date mLastPasswordChange;

    private Date mLastLogin;

    private int mUserSurrogateId;

    private GuidKey mProfileFileKey;

    private String mProfileMimeType;

    private long mProfileFileSize;

    private String mProfilePictureLink;

    private boolean mIsRemovePicture;

    /**
     * @return the key of the user
     */
    @Override
    public UserKey getId() {
        return (UserKey) super.getId();
    }

    /**
     * @return the key of the user
     */
    @Override
    public UserKey key() {
        return getId();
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
     * @return the full name of the user
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @param fullName the full name of the user
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * @return the e-mail address of the user
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @param email the e-mail address of the user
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
     * @return the organization of the user
     */
    public String getCompanyName() {
        return mCompanyName;
    }

    /**
     * @param companyName the organization of the user
     */
    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    /**
     * @return the status of the account
     */
    public UserStatus getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the account
     */
    public void setStatus(UserStatus status) {
        mStatus = status;
    }

    /**
     * @return the licence types the user holds
     */
    public List<LicenseType> getLicenseType() {
        return mLicenseType;
    }

    /**
     * @param licenseType the licence types the user holds
     */
    public void setLicenseType(List<LicenseType> licenseType) {
        mLicenseType = licenseType;
    }

    /**
     * @return the locale of the user
     */
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * @param locale the locale of the user
     */
    public void setLocale(Locale locale) {
        mLocale = locale;
    }

    /**
     * @return the time zone of the user
     */
    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * @param timeZone the time zone of the user
     */
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * @return true if the user is a site administrator
     */
    public boolean getIsSuperUser() {
        return mIsSuperUser;
    }

    /**
     * @param isSuperUser true if the user is a site administrator
     */
    public void setIsSuperUser(boolean isSuperUser) {
        mIsSuperUser = isSuperUser;
    }

    /**
     * @return true if the user is a restricted user
     */
    public boolean getIsRestrictedUser() {
        return mIsRestrictedUser;
    }

    /**
     * @param isRestrictedUser true if the user is a restricted user
     */
    public void setIsRestrictedUser(boolean isRestrictedUser) {
        mIsRestrictedUser = isRestrictedUser;
    }

    /**
     * @return true if the account is a special (system) account
     */
    public boolean getIsSpecialUser() {
        return mIsSpecialUser;
    }

    /**
     * @param isSpecialUser true if the account is a special (system) account
     */
    public void setIsSpecialUser(boolean isSpecialUser) {
        mIsSpecialUser = isSpecialUser;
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
     * @return the details the user gave about himself or herself
     */
    public String getDetail() {
        return mDetail;
    }

    /**
     * @param detail the details the user gave about himself or herself
     */
    public void setDetail(String detail) {
        mDetail = detail;
    }

    /**
     * @return when the password was changed last
     */
    public Date getLastPasswordChange() {
        return mLastPasswordChange;
    }

    /**
     * @param lastPasswordChange when the password was changed last
     */
    public void setLastPasswordChange(Date lastPasswordChange) {
        mLastPasswordChange = lastPasswordChange;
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
     * @return the numeric id of the user
     */
    public int getUserSurrogateId() {
        return mUserSurrogateId;
    }

    /**
     * @param userSurrogateId the numeric id of the user
     */
    public void setUserSurrogateId(int userSurrogateId) {
        mUserSurrogateId = userSurrogateId;
    }

    /**
     * @return the stored file of the profile picture, or null
     */
    public GuidKey getProfileFileKey() {
        return mProfileFileKey;
    }

    /**
     * @param profileFileKey the stored file of the profile picture, or null
     */
    public void setProfileFileKey(GuidKey profileFileKey) {
        mProfileFileKey = profileFileKey;
    }

    /**
     * @return the MIME type of the profile picture
     */
    public String getProfileMimeType() {
        return mProfileMimeType;
    }

    /**
     * @param profileMimeType the MIME type of the profile picture
     */
    public void setProfileMimeType(String profileMimeType) {
        mProfileMimeType = profileMimeType;
    }

    /**
     * @return the size of the profile picture, in bytes
     */
    public long getProfileFileSize() {
        return mProfileFileSize;
    }

    /**
     * @param profileFileSize the size of the profile picture, in bytes
     */
    public void setProfileFileSize(long profileFileSize) {
        mProfileFileSize = profileFileSize;
    }

    /**
     * @return the link to the profile picture
     */
    public String getProfilePictureLink() {
        return mProfilePictureLink;
    }

    /**
     * @param profilePictureLink the link to the profile picture
     */
    public void setProfilePictureLink(String profilePictureLink) {
        mProfilePictureLink = profilePictureLink;
    }

    /**
     * @return true if the profile picture is to be removed
     */
    public boolean getIsRemovePicture() {
        return mIsRemovePicture;
    }

    /**
     * @param isRemovePicture true if the profile picture is to be removed
     */
    public void setIsRemovePicture(boolean isRemovePicture) {
        mIsRemovePicture = isRemovePicture;
    }
}
