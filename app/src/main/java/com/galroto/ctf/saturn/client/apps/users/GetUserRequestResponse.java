package com.galroto.ctf.saturn.client.apps.users;

/**
 * Holds user request data.
 */
public class GetUserRequestResponse {
	private String mUsername;
	private String mFullName;
	private String mEmailAddress;
	/**
	 * Unlike the site profile response, the admin flag is always set here, taken straight from the
	 * request data.
	 */
	private boolean mSiteAdmin;
	private boolean mRestrictedUser;
	/**
	 * The site-wide license type, set to ALM when no site mode is set.
	 */
	private LicenseType mLicenseType;
	/**
	 * Mapped by constant name from the stored request status.
	 */
	private UserRequestStatus mRequestStatus;
	private String mLastModifiedBy;
	/**
	 * Holds the getTime() value of the request's last modified date.
	 */
	private long mLastModifiedDate;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getFullName() {
		return mFullName;
	}

	public void setFullName(String fullName) {
		this.mFullName = fullName;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.mEmailAddress = emailAddress;
	}

	public LicenseType getLicenseType() {
		return mLicenseType;
	}

	public void setLicenseType(LicenseType licenseType) {
		this.mLicenseType = licenseType;
	}

	public boolean isSiteAdmin() {
		return mSiteAdmin;
	}

	public void setSiteAdmin(boolean siteAdmin) {
		this.mSiteAdmin = siteAdmin;
	}

	/**
	 * Returns the mRestrictedUser.
	 * 
	 * @return true/false :Return true if this is a restricted user.
	 */
	public boolean isRestrictedUser() {
		return mRestrictedUser;
	}

	/**
	 * @param restrictedUser
	 *            to set mRestrictedUser.
	 */
	public void setRestrictedUser(boolean restrictedUser) {
		this.mRestrictedUser = restrictedUser;
	}

	/**
	 * Returns the current state of the request.
	 * 
	 * @return current request state
	 */
	public UserRequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	public void setRequestStatus(UserRequestStatus requestStatus) {
		mRequestStatus = requestStatus;
	}

	/**
	 * Returns the last modified user of the request data.
	 * 
	 * @return last modified user
	 */
	public String getLastModifiedBy() {
		return mLastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		mLastModifiedBy = lastModifiedBy;
	}

	/**
	 * Returns the last modified date of the request data.
	 * 
	 * @return returns last modified date
	 */
	public long getLastModifiedDate() {
		return mLastModifiedDate;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		mLastModifiedDate = lastModifiedDate;
	}

}
