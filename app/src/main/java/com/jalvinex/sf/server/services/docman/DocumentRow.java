package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Date;
import java.util.List;

/**
 * One row of a {@link DocumentList}: a version of a document (its current version, or any version
 * of a version listing) with the document, its folder and project. The file details, the download
 * permission, the monitoring user and the text of the status are filled by post processors.
 */
public class DocumentRow extends CustomDataRow {

    private static final long serialVersionUID = 2433079650753979818L;

    private DocumentKey mId;

    private DocumentVersionKey mVersionId;

    private Integer mVersionNumber;

    private DocumentVersionKey mCurrentVersionId;

    private Integer mCurrentVersion;

    private String mName;

    private String mTitle;

    private String mDescription;

    private String mCreatedBy;

    private Date mDateCreated;

    private String mLastModifiedBy;

    private String mLastModifiedByFullName;

    private Date mDateLastModified;

    private String mVersionStatus;

    private String mVersionComment;

    private String mVersionCreatedBy;

    private String mVersionCreatedByFullname;

    private Date mDateVersionCreated;

    private boolean mIsVersionDeleted;

    private String mVersionDeletedBy;

    private String mVersionDeletedByFullname;

    private Date mDateVersionDeleted;

    private StoredFileKey mStoredFileId;

    private String mStoredFileUrl;

    private String mFileName;

    private String mMimeType;

    private Long mFileSize;

    private UserKey mLockedBy;

    private boolean mDownloadRestricted;

    private boolean mAllowForceUnlock;

    private boolean mCanDownload;

    private DocumentFolderKey mFolderId;

    private String mFolderTitle;

    private String mFolderPathString;

    private ProjectKey mProjectId;

    private String mProjectTitle;

    private String mProjectPathString;

    private UserKey mMonitoringUserId;

    private List<String> mTagNames;

    /**
     * @return the document
     */
    public DocumentKey getId() {
        return mId;
    }

    /**
     * @param id the document
     */
    public void setId(DocumentKey id) {
        mId = id;
    }

    /**
     * @return the version of the row
     */
    public DocumentVersionKey getVersionId() {
        return mVersionId;
    }

    /**
     * @param versionId the version of the row
     */
    public void setVersionId(DocumentVersionKey versionId) {
        mVersionId = versionId;
    }

    /**
     * @return the number of the version
     */
    public Integer getVersionNumber() {
        return mVersionNumber;
    }

    /**
     * @param versionNumber the number of the version
     */
    public void setVersionNumber(Integer versionNumber) {
        mVersionNumber = versionNumber;
    }

    /**
     * @return the current version of the document
     */
    public DocumentVersionKey getCurrentVersionId() {
        return mCurrentVersionId;
    }

    /**
     * @param currentVersionId the current version of the document
     */
    public void setCurrentVersionId(DocumentVersionKey currentVersionId) {
        mCurrentVersionId = currentVersionId;
    }

    /**
     * @return the number of the current version of the document
     */
    public Integer getCurrentVersion() {
        return mCurrentVersion;
    }

    /**
     * @param currentVersion the number of the current version of the document
     */
    public void setCurrentVersion(Integer currentVersion) {
        mCurrentVersion = currentVersion;
    }

    /**
     * @return the name of the document item
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the document item
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the username of the creator of the document
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /**
     * @param createdBy the username of the creator of the document
     */
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    /**
     * @return when the document was created
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the document was created
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return the username of the user who changed the document last
     */
    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }

    /**
     * @param lastModifiedBy the username of the user who changed the document last
     */
    public void setLastModifiedBy(String lastModifiedBy) {
        mLastModifiedBy = lastModifiedBy;
    }

    /**
     * @return the full name of the user who changed the document last
     */
    public String getLastModifiedByFullName() {
        return mLastModifiedByFullName;
    }

    /**
     * @param lastModifiedByFullName the full name of the user who changed the document last
     */
    public void setLastModifiedByFullName(String lastModifiedByFullName) {
        mLastModifiedByFullName = lastModifiedByFullName;
    }

    /**
     * @return when the document was changed last
     */
    public Date getDateLastModified() {
        return mDateLastModified;
    }

    /**
     * @param dateLastModified when the document was changed last
     */
    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    /**
     * @return the status of the version: read as the key of the status value, shown as its text
     *         after the post processing
     */
    public String getVersionStatus() {
        return mVersionStatus;
    }

    /**
     * @param versionStatus the status of the version: read as the key of the status value, shown as
     *        its text after the post processing
     */
    public void setVersionStatus(String versionStatus) {
        mVersionStatus = versionStatus;
    }

    /**
     * @return the comment of the version
     */
    public String getVersionComment() {
        return mVersionComment;
    }

    /**
     * @param versionComment the comment of the version
     */
    public void setVersionComment(String versionComment) {
        mVersionComment = versionComment;
    }

    /**
     * @return the username of the creator of the version
     */
    public String getVersionCreatedBy() {
        return mVersionCreatedBy;
    }

    /**
     * @param versionCreatedBy the username of the creator of the version
     */
    public void setVersionCreatedBy(String versionCreatedBy) {
        mVersionCreatedBy = versionCreatedBy;
    }

    /**
     * @return the full name of the creator of the version
     */
    public String getVersionCreatedByFullname() {
        return mVersionCreatedByFullname;
    }

    /**
     * @param versionCreatedByFullname the full name of the creator of the version
     */
    public void setVersionCreatedByFullname(String versionCreatedByFullname) {
        mVersionCreatedByFullname = versionCreatedByFullname;
    }

    /**
     * @return when the version was created
     */
    public Date getDateVersionCreated() {
        return mDateVersionCreated;
    }

    /**
     * @param dateVersionCreated when the version was created
     */
    public void setDateVersionCreated(Date dateVersionCreated) {
        mDateVersionCreated = dateVersionCreated;
    }

    /**
     * @return true if the version is deleted
     */
    public boolean getIsVersionDeleted() {
        return mIsVersionDeleted;
    }

    /**
     * @param isVersionDeleted true if the version is deleted
     */
    public void setIsVersionDeleted(boolean isVersionDeleted) {
        mIsVersionDeleted = isVersionDeleted;
    }

    /**
     * @return the username of the user who deleted the version
     */
    public String getVersionDeletedBy() {
        return mVersionDeletedBy;
    }

    /**
     * @param versionDeletedBy the username of the user who deleted the version
     */
    public void setVersionDeletedBy(String versionDeletedBy) {
        mVersionDeletedBy = versionDeletedBy;
    }

    /**
     * @return the full name of the user who deleted the version
     */
    public String getVersionDeletedByFullname() {
        return mVersionDeletedByFullname;
    }

    /**
     * @param versionDeletedByFullname the full name of the user who deleted the version
     */
    public void setVersionDeletedByFullname(String versionDeletedByFullname) {
        mVersionDeletedByFullname = versionDeletedByFullname;
    }

    /**
     * @return when the version was deleted
     */
    public Date getDateVersionDeleted() {
        return mDateVersionDeleted;
    }

    /**
     * @param dateVersionDeleted when the version was deleted
     */
    public void setDateVersionDeleted(Date dateVersionDeleted) {
        mDateVersionDeleted = dateVersionDeleted;
    }

    /**
     * @return the stored file of the version, null for a URL
     */
    public StoredFileKey getStoredFileId() {
        return mStoredFileId;
    }

    /**
     * @param storedFileId the stored file of the version, null for a URL
     */
    public void setStoredFileId(StoredFileKey storedFileId) {
        mStoredFileId = storedFileId;
    }

    /**
     * @return the URL of the version, null for a file
     */
    public String getStoredFileUrl() {
        return mStoredFileUrl;
    }

    /**
     * @param storedFileUrl the URL of the version, null for a file
     */
    public void setStoredFileUrl(String storedFileUrl) {
        mStoredFileUrl = storedFileUrl;
    }

    /**
     * @return the name of the file of the version
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @param fileName the name of the file of the version
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @return the MIME type of the file of the version
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @param mimeType the MIME type of the file of the version
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * @return the size of the file of the version in bytes
     */
    public Long getFileSize() {
        return mFileSize;
    }

    /**
     * @param fileSize the size of the file of the version in bytes
     */
    public void setFileSize(Long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * @return the user who locked the document, null if it is not locked
     */
    public UserKey getLockedBy() {
        return mLockedBy;
    }

    /**
     * @param lockedBy the user who locked the document, null if it is not locked
     */
    public void setLockedBy(UserKey lockedBy) {
        mLockedBy = lockedBy;
    }

    /**
     * @return true if only users with the download permission may download a locked document
     */
    public boolean getDownloadRestricted() {
        return mDownloadRestricted;
    }

    /**
     * @param downloadRestricted true if only users with the download permission may download a
     *        locked document
     */
    public void setDownloadRestricted(boolean downloadRestricted) {
        mDownloadRestricted = downloadRestricted;
    }

    /**
     * @return true if users with the permission to force unlocks may unlock the document
     */
    public boolean getAllowForceUnlock() {
        return mAllowForceUnlock;
    }

    /**
     * @param allowForceUnlock true if users with the permission to force unlocks may unlock the
     *        document
     */
    public void setAllowForceUnlock(boolean allowForceUnlock) {
        mAllowForceUnlock = allowForceUnlock;
    }

    /**
     * @return true if the current user may download the document
     */
    public boolean getCanDownload() {
        return mCanDownload;
    }

    /**
     * @param canDownload true if the current user may download the document
     */
    public void setCanDownload(boolean canDownload) {
        mCanDownload = canDownload;
    }

    /**
     * @return the document folder
     */
    public DocumentFolderKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the document folder
     */
    public void setFolderId(DocumentFolderKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the title of the document folder
     */
    public String getFolderTitle() {
        return mFolderTitle;
    }

    /**
     * @param folderTitle the title of the document folder
     */
    public void setFolderTitle(String folderTitle) {
        mFolderTitle = folderTitle;
    }

    /**
     * @return the path of the document folder within its project
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the path of the document folder within its project
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    /**
     * @return the project
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the user who monitors the document, null if the current user does not
     */
    public UserKey getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the user who monitors the document, null if the current user does not
     */
    public void setMonitoringUserId(UserKey monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }

    /**
     * @return the names of the tags of the document, null if not read
     */
    public List<String> getTagNames() {
        return mTagNames;
    }

    /**
     * @param tagNames the names of the tags of the document, null if not read
     */
    public void setTagNames(List<String> tagNames) {
        mTagNames = tagNames;
    }

    /**
     * @return the path of the document folder, null if its paths were not selected
     */
    public FolderPath getFolderPath() {
        if (getProjectPathString() == null || getFolderPathString() == null) {
            return null;
        }
        return new FolderPath(getProjectPathString(), getFolderPathString());
    }

    /**
     * @return the path of the document, null if its paths were not selected
     */
    public ItemPath getItemPath() {
        if (getProjectPathString() == null || getFolderPathString() == null || getName() == null) {
            return null;
        }
        return new ItemPath(getProjectPathString(), getFolderPathString(), getName());
    }
}
