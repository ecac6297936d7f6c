package com.galroto.ctf.saturn.client.apps.frs;

import java.util.Date;

/**
 * One file of a release, as listed by GetFrsFileList, with the release, package and project it
 * belongs to.
 */
public class GetFrsFileResponse {

	/** the file id */
	private String mId;

	/** the file title */
	private String mTitle;

	/** the name of the file */
	private String mFileName;

	/** the size of the file in bytes */
	private long mFileSize;

	/** the MIME type of the file */
	private String mMimeType;

	/** when the file was added */
	private Date mDateCreated;

	/** the id of the stored content */
	private String mRawFileId;

	/** the id of the release holding the file */
	private String mReleaseId;

	/** the title of that release */
	private String mReleaseTitle;

	/** the path of that release */
	private String mReleasePath;

	/** the id of the package of the release */
	private String mPackageId;

	/** the title of that package */
	private String mPackageTitle;

	/** the path of that package */
	private String mPackagePath;

	/** the id of the project */
	private String mProjectId;

	/** the title of the project */
	private String mProjectTitle;

	/** the path of the project */
	private String mProjectPath;

	/** Getter */
	public String getId() {
		return mId;
	}

	/** Setter */
	public void setId(String id) {
		mId = id;
	}

	/** Getter */
	public String getTitle() {
		return mTitle;
	}

	/** Setter */
	public void setTitle(String title) {
		mTitle = title;
	}

	/** Getter */
	public String getFileName() {
		return mFileName;
	}

	/** Setter */
	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	/** Getter */
	public long getFileSize() {
		return mFileSize;
	}

	/** Setter */
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	/** Getter */
	public String getMimeType() {
		return mMimeType;
	}

	/** Setter */
	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	/** Getter */
	public Date getDateCreated() {
		return mDateCreated;
	}

	/** Setter */
	public void setDateCreated(Date dateCreated) {
		mDateCreated = dateCreated;
	}

	/** Getter */
	public String getRawFileId() {
		return mRawFileId;
	}

	/** Setter */
	public void setRawFileId(String rawFileId) {
		mRawFileId = rawFileId;
	}

	/** Getter */
	public String getReleaseId() {
		return mReleaseId;
	}

	/** Setter */
	public void setReleaseId(String releaseId) {
		mReleaseId = releaseId;
	}

	/** Getter */
	public String getReleaseTitle() {
		return mReleaseTitle;
	}

	/** Setter */
	public void setReleaseTitle(String releaseTitle) {
		mReleaseTitle = releaseTitle;
	}

	/** Getter */
	public String getReleasePath() {
		return mReleasePath;
	}

	/** Setter */
	public void setReleasePath(String releasePath) {
		mReleasePath = releasePath;
	}

	/** Getter */
	public String getPackageId() {
		return mPackageId;
	}

	/** Setter */
	public void setPackageId(String packageId) {
		mPackageId = packageId;
	}

	/** Getter */
	public String getPackageTitle() {
		return mPackageTitle;
	}

	/** Setter */
	public void setPackageTitle(String packageTitle) {
		mPackageTitle = packageTitle;
	}

	/** Getter */
	public String getPackagePath() {
		return mPackagePath;
	}

	/** Setter */
	public void setPackagePath(String packagePath) {
		mPackagePath = packagePath;
	}

	/** Getter */
	public String getProjectId() {
		return mProjectId;
	}

	/** Setter */
	public void setProjectId(String projectId) {
		mProjectId = projectId;
	}

	/** Getter */
	public String getProjectTitle() {
		return mProjectTitle;
	}

	/** Setter */
	public void setProjectTitle(String projectTitle) {
		mProjectTitle = projectTitle;
	}

	/** Getter */
	public String getProjectPath() {
		return mProjectPath;
	}

	/** Setter */
	public void setProjectPath(String projectPath) {
		mProjectPath = projectPath;
	}
}
