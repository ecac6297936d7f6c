package com.galroto.ctf.saturn.client.apps.frs;

import javax.enterprise.context.Dependent;

/**
 * Request object for SetReleaseData command
 * 
 */
@Dependent
public class ReleaseRequest {
	/** title of the release that have to be updated */
	private String mTitle;

	/** description of the release that have to be updated */
	private String mDescription;

	/** status of the release that have to be updated */
	private String mStatus;

	/** maturity of the release that have to be updated */
	private String mMaturity;

	/** version of the release that have to be updated */
	private int mVersion;

	/** projectPath of the release */
	private String mProjectPath;

	/** folderPath of the release */
	private String mFolderPath;

	/** frsPath of the release */
	private String mFrsPath;

	/** Getter */
	public String getTitle() {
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
		// Status and maturity are copied as given; no check is made on them before the service
		// call.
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
		// This is a primitive int, so a request that omits the version sends 0 to setReleaseData.
		return mVersion;
	}

	/** Setter */
	public void setVersion(int version) {
		mVersion = version;
	}

	/** Getter */
	public String getProjectPath() {
		// SetReleaseData never reads projectPath or frsPath; only folderPath is used to locate and
		// authorize the release.
		return mProjectPath;
	}

	/** Setter */
	public void setProjectPath(String projectPath) {
		mProjectPath = projectPath;
	}

	/** Getter */
	public String getFolderPath() {
		// This is used twice: as the raw string for the edit permission check, and parsed into a
		// FolderPath for the lookup.
		return mFolderPath;
	}

	/** Setter */
	public void setFolderPath(String folderPath) {
		mFolderPath = folderPath;
	}

	/** Getter */
	public String getFrsPath() {
		return mFrsPath;
	}

	/** Setter */
	public void setFrsPath(String frsPath) {
		mFrsPath = frsPath;
	}
}
