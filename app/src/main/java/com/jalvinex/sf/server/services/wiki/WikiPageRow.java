package com.jalvinex.sf.server.services.wiki;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageVersionKey;

import java.util.Date;

/**
 * Row of a {@link WikiPageList}: one version of a wiki page.
 */
public class WikiPageRow extends CustomDataRow {

    private static final long serialVersionUID = 2275400716258535608L;

    private WikiPageKey mId;

    private String mName;

    private String mTitle;

    private WikiPageVersionKey mVersionId;

    private WikiPageVersionKey mLatestVersionId;

    private int mVersionNumber;

    private String mVersionComment;

    private String mVersionCreatedBy;

    private Date mDateVersionCreated;

    private StoredFileKey mStoredFileId;

    private Long mFileSize;

    private ProjectKey mProjectId;

    private String mProjectTitle;

    private String mProjectPathString;

    private String mFolderPathString;

    private String mCreatedBy;

    private Date mDateCreated;

    private String mLastModifiedBy;

    private String mLastModifiedByFullName;

    private Date mDateLastModified;

    private String mMonitoringUserId;

    private Float mSearchScore;

    public WikiPageKey getId() {
        return mId;
    }

    public void setId(WikiPageKey id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public WikiPageVersionKey getVersionId() {
        return mVersionId;
    }

    public void setVersionId(WikiPageVersionKey versionId) {
        mVersionId = versionId;
    }

    /**
     * @return the latest version of the page
     */
    public WikiPageVersionKey getLatestVersionId() {
        return mLatestVersionId;
    }

    /**
     * @param latestVersionId the latest version of the page
     */
    public void setLatestVersionId(WikiPageVersionKey latestVersionId) {
        mLatestVersionId = latestVersionId;
    }

    public int getVersionNumber() {
        return mVersionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        mVersionNumber = versionNumber;
    }

    public String getVersionComment() {
        return mVersionComment;
    }

    public void setVersionComment(String versionComment) {
        mVersionComment = versionComment;
    }

    public String getVersionCreatedBy() {
        return mVersionCreatedBy;
    }

    public void setVersionCreatedBy(String versionCreatedBy) {
        mVersionCreatedBy = versionCreatedBy;
    }

    public Date getDateVersionCreated() {
        return mDateVersionCreated;
    }

    public void setDateVersionCreated(Date dateVersionCreated) {
        mDateVersionCreated = dateVersionCreated;
    }

    /**
     * @return the stored text of the version
     */
    public StoredFileKey getStoredFileId() {
        return mStoredFileId;
    }

    /**
     * @param storedFileId the stored text of the version
     */
    public void setStoredFileId(StoredFileKey storedFileId) {
        mStoredFileId = storedFileId;
    }

    /**
     * @return the size of the text of the version in bytes
     */
    public Long getFileSize() {
        return mFileSize;
    }

    /**
     * @param fileSize the size of the text of the version in bytes
     */
    public void setFileSize(Long fileSize) {
        mFileSize = fileSize;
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

    /**
     * @return the folder path of the page
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the folder path of the page
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        mLastModifiedBy = lastModifiedBy;
    }

    public String getLastModifiedByFullName() {
        return mLastModifiedByFullName;
    }

    public void setLastModifiedByFullName(String lastModifiedByFullName) {
        mLastModifiedByFullName = lastModifiedByFullName;
    }

    public Date getDateLastModified() {
        return mDateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    /**
     * @return the id of the current user if the user monitors the page, else null
     */
    public String getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the id of the current user if the user monitors the page, else null
     */
    public void setMonitoringUserId(String monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }

    /**
     * @return the score of the page in a search, null outside searches
     */
    public Float getSearchScore() {
        return mSearchScore;
    }

    /**
     * @param searchScore the score of the page in a search, null outside searches
     */
    public void setSearchScore(Float searchScore) {
        mSearchScore = searchScore;
    }

    /**
     * @return the path of the page
     */
    public ItemPath getPath() {
        return new ItemPath(mProjectPathString, mFolderPathString, mName);
    }
}
