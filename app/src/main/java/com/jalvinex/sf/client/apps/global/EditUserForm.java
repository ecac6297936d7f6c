/*
 * Carries the user edit page's fields between the browser and its action: identity, email
 * addresses, password and confirmation, status, license type, flags, locale, time zone, date and
 * time patterns, an uploaded picture and a version number. Struts calls reset before filling the
 * form, so it clears most fields and seeds locale and time zone with defaults.
 */
package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class EditUserForm extends SfValidatorForm {
    private static final long serialVersionUID = 4826615181943793550L;

    private String mEmail;

    private String mUsername;

    private String mFullName;

    private String mCompanyName;

    private boolean mSuperUser;

    private String mPassword;

    private String mConfirmPassword;

    private String mStatus;

    private String mLicenseType;

    /**
     * Backs the overridden getVersion and setVersion of SfValidatorForm; reset leaves it
     * untouched.
     */
    private int mVersion;

    private boolean mRestrictedUser;

    /**
     * Separate from mPicture, so a request can ask to drop the current picture without uploading a
     * new one.
     */
    private boolean mRemovePicture;

    private String mLocaleString;
    
    private String mDetail;
    
    private String mTimeZone;
    
    private String userDatePattern;
    
    private String userTimePattern;
    
    public FormFile getPicture() {
        return mPicture;
    }

    public void setPicture(FormFile file) {
        mPicture = file;
    }

    /**
     * The uploaded file, declared after its accessors; it is null after reset until an upload
     * fills it.
     */
    private FormFile mPicture;
    
    private String mAlternateEmail1;
    
    private String mAlternateEmail2;
    
    private String mAlternateEmail3;
   
    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String mDetail) {
        this.mDetail = mDetail;
    }



    public boolean isRemovePicture() {
        return mRemovePicture;
    }

    public void setRemovePicture(boolean removePicture) {
        mRemovePicture = removePicture;
    }

    
    public String getUserDatePattern() {
        return userDatePattern;
    }

    public void setUserDatePattern(String userDatePattern) {
        this.userDatePattern = userDatePattern;
    }

    public String getUserTimePattern() {
        return userTimePattern;
    }

    public void setUserTimePattern(String userTimePattern) {
        this.userTimePattern = userTimePattern;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAlternateEmail1() {
		return mAlternateEmail1;
	}

	public void setAlternateEmail1(String mAlternateEmail1) {
		this.mAlternateEmail1 = mAlternateEmail1;
	}

	public String getAlternateEmail2() {
		return mAlternateEmail2;
	}

	public void setAlternateEmail2(String mAlternateEmail2) {
		this.mAlternateEmail2 = mAlternateEmail2;
	}

	public String getAlternateEmail3() {
		return mAlternateEmail3;
	}

	public void setAlternateEmail3(String mAlternateEmail3) {
		this.mAlternateEmail3 = mAlternateEmail3;
	}
    
	public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public boolean isSuperUser() {
        return mSuperUser;
    }

    public void setSuperUser(boolean isSuperUser) {
        mSuperUser = isSuperUser;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getConfirmPassword() {
        return mConfirmPassword;
    }

    public void setConfirmPassword(String password) {
        mConfirmPassword = password;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getLicenseType() {
        return mLicenseType;
    }

    public void setLicenseType(String licenseType) {
        mLicenseType = licenseType;
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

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

    public String getLocaleString() {
        return mLocaleString;
    }

    public void setLocaleString(String localeString) {
        mLocaleString = localeString;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * Company name, license type, version, detail and the date and time patterns are not reset, so
     * a reused form instance keeps their earlier values.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setEmail(null);
        setUsername(null);
        setPassword(null);
        setConfirmPassword(null);
        setStatus(null);
        // Unchecked HTML checkboxes send nothing, so these flags must start false each time;
        // otherwise an earlier true would stick.
        setSuperUser(false);
        setRestrictedUser(false);
        setRemovePicture(false);
        setFullName(null);
        // Defaults to the request's locale as a string, e.g. Locale.US gives "en_US", so a form
        // without a locale field still has one.
        setLocaleString(RequestUtil.getUserLocale(httpServletRequest).toString());
        setPicture(null);
        setAlternateEmail1(null);
        setAlternateEmail2(null);
        setAlternateEmail3(null);
        // Defaults to the ID of DateUtil's display time zone, such as "UTC", when the page sends
        // none.
        setTimeZone(DateUtil.getDisplayTimezone().getID());
    }
}
