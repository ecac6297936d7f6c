package com.galroto.ctf.saturn.client.apps.frs;

/**
 * Response object for GetReleaseData command
 * 
 */
public class GetReleaseDataResponse {
	/** title of the release that have to be returned */
	private String mTitle;

	/** description of the release that have to be returned */
	private String mDescription;

	/** status of the release that have to be returned */
	private String mStatus;

	/** maturity of the release that have to be returned */
	private String mMaturity;

	/** version of the release that have to be returned */
	private int mVersion;

	/** projectPath of the release that have to be returned */
	private String mProjectPath;

	/** folderPath of the release that have to be returned */
	private String mFolderPath;

	/** type of the response from Get Release Command */
	private ReleaseResponseType mType;

	/** Getter */
	public String getTitle() {
		// Title, description, status and maturity are copied from the release and stay null when
		// the lookup fails.
		return mTitle;
	}

	/** Setter */
	public void setTitle(String title) {
		mTitle = title;
	}

	/** Getter */
	public String getDescription() {
		return mDescription;
	}

	/** Setter */
	public void setDescription(String description) {
		mDescription = description;
	}

	/** Getter */
	public String getStatus() {
		return mStatus;
	}

	/** Setter */
	public void setStatus(String status) {
		mStatus = status;
	}

	/** Getter */
	public String getMaturity() {
		return mMaturity;
	}

	/** Setter */
	public void setMaturity(String maturity) {
		mMaturity = maturity;
	}

	/** Getter */
	public int getVersion() {
		// This is a primitive int, so a failed lookup returns version 0 rather than an absent
		// value.
		return mVersion;
	}

	/** Setter */
	public void setVersion(int version) {
		mVersion = version;
	}

	/** Getter */
	public String getProjectPath() {
		// GetReleaseData never sets projectPath or folderPath, so both stay null in its responses.
		return mProjectPath;
	}

	/** Setter */
	public void setProjectPath(String projectPath) {
		mProjectPath = projectPath;
	}

	/** Getter */
	public String getFolderPath() {
		return mFolderPath;
	}

	/** Setter */
	public void setFolderPath(String folderPath) {
		mFolderPath = folderPath;
	}

	/** Getter */
	public ReleaseResponseType getType() {
		// This is null on success; GetReleaseData sets it only to InvalidRelease or
		// PermissionDenied.
		return mType;
	}

	/** Setter */
	public void setType(ReleaseResponseType type) {
		mType = type;
	}
}
