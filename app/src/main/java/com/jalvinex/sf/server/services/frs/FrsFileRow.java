/*
 * Holds one file of a release as a plain bean that a list fills through its setters. It carries
 * the file's keys, names, size and audit data, plus the titles and path strings of the release,
 * package and project above it. Each getter returns what its setter last stored, with no checks,
 * so unset object fields stay null and the size stays 0. The only derived value is the file's
 * path, which is rebuilt on each call from the project path string, the release's folder path
 * string and the file name.
 */
package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FrsFileKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;

import java.util.Date;

/**
 * Row of a {@link FrsFileList}: one file of a release.
 */
public class FrsFileRow extends CustomDataRow {

    /**
     * Changing this value makes rows serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -1534497675910192886L;

    /**
     * Key of the file itself, separate from mContentId, which keys the stored content.
     */
    private FrsFileKey mId;

    private String mTitle;

    /**
     * getPath uses this name, not mTitle or mFilename, as the last part of the path.
     */
    private String mName;

    private String mDescription;

    private String mStatus;

    private String mFilename;

    private String mMimeType;

    /**
     * Held as a long, so sizes above 2147483647 bytes, the int limit, still fit.
     */
    private long mFileSize;

    private GuidKey mContentId;

    /**
     * The folder that holds a file is its release, hence the ReleaseKey type; the package and
     * project fields below describe the levels above that release.
     */
    private ReleaseKey mFolderId;

    /**
     * Folder path of the release, not of the file; getPath puts it between the project path and
     * the file name.
     */
    private String mFolderPathString;

    private String mReleaseTitle;

    private PackageKey mPackageId;

    private String mPackageTitle;

    private String mPackagePathString;

    private ProjectKey mProjectId;

    private String mProjectTitle;

    /**
     * The project path is the first of the three strings that getPath joins.
     */
    private String mProjectPathString;

    private String mCreatedByUsername;

    /**
     * The setter stores the given Date reference, not a copy, so a caller that later changes that
     * Date also changes this row; the same holds for mDateLastModified.
     */
    private Date mDateCreated;

    private String mLastModifiedByUsername;

    private Date mDateLastModified;

    public FrsFileKey getId() {
        return mId;
    }

    public void setId(FrsFileKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * @return the size of the file in bytes
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * @param fileSize the size of the file in bytes
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * @return the key of the stored content of the file
     */
    public GuidKey getContentId() {
        return mContentId;
    }

    /**
     * @param contentId the key of the stored content of the file
     */
    public void setContentId(GuidKey contentId) {
        mContentId = contentId;
    }

    /**
     * @return the release holding the file
     */
    public ReleaseKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the release holding the file
     */
    public void setFolderId(ReleaseKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the folder path of the release
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the folder path of the release
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    public String getReleaseTitle() {
        return mReleaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        mReleaseTitle = releaseTitle;
    }

    public PackageKey getPackageId() {
        return mPackageId;
    }

    public void setPackageId(PackageKey packageId) {
        mPackageId = packageId;
    }

    public String getPackageTitle() {
        return mPackageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        mPackageTitle = packageTitle;
    }

    public String getPackagePathString() {
        return mPackagePathString;
    }

    public void setPackagePathString(String packagePathString) {
        mPackagePathString = packagePathString;
    }

    public ProjectKey getProjectId() {
        return mProjectId;
    }

    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getLastModifiedByUsername() {
        return mLastModifiedByUsername;
    }

    public void setLastModifiedByUsername(String lastModifiedByUsername) {
        mLastModifiedByUsername = lastModifiedByUsername;
    }

    public Date getDateLastModified() {
        return mDateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    /**
     * @return the path of the file
     */
    public ItemPath getPath() {
        // Builds a new ItemPath on each call from the current field values, so setter calls show
        // in the next result. For example, after setProjectPathString, setFolderPathString and
        // setName, the three values go in that order: project, release folder, file name.
        return new ItemPath(mProjectPathString, mFolderPathString, mName);
    }
}
