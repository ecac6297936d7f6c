/*
 * Carries the profile values set by GetSiteProfile as a plain bean; the boxed fields may be null,
 * while the primitive ones default to false and zero.
 */
package com.galroto.ctf.saturn.client.apps.users;

/**
 * Holds the site profile data of a user.
 */
public class GetSiteProfileResponse {
	private Status mStatus;
	private LicenseType mLicenseType;
	/**
	 * Null when the requester lacks full-profile permission, so callers must tell null apart from
	 * false.
	 */
	private Boolean mSiteAdmin;
	private boolean mRestrictedUser;
	private long mDateCreated;
	/**
	 * Null when no last login is known; otherwise the long from the login record's getTime().
	 */
	private Long mLastLogin;

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		this.mStatus = status;
	}

	public LicenseType getLicenseType() {
		return mLicenseType;
	}

	public void setLicenseType(LicenseType licenseType) {
		this.mLicenseType = licenseType;
	}

	public Boolean getSiteAdmin() {
		return mSiteAdmin;
	}

	public void setSiteAdmin(Boolean isSuperUser) {
		this.mSiteAdmin = isSuperUser;
	}

	public boolean isRestrictedUser() {
		return mRestrictedUser;
	}

	public void setRestrictedUser(boolean isRestrictedUser) {
		this.mRestrictedUser = isRestrictedUser;
	}

	public long getDateCreated() {
		return mDateCreated;
	}

	public void setDateCreated(long dateCreated) {
		this.mDateCreated = dateCreated;
	}

	public Long getLastLogin() {
		return mLastLogin;
	}

	public void setLastLogin(Long lastLogin) {
		this.mLastLogin = lastLogin;
	}

}
