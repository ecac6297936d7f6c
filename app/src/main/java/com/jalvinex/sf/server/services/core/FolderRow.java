package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Date;

/**
 * A row of a {@link FolderList}: a folder.
 */
public class FolderRow extends CustomDataRow {

    private static final long serialVersionUID = 8055819973883447276L;

    private FolderKey mId;

    private ProjectKey mProjectId;

    private String mProjectPathString;

    private String mProjectTitle;

    private FolderKey mParentFolderId;

    private String mParentFolderPathString;

    private String mPathString;

    private String mTitle;

    private String mDescription;

    private Integer mDisplayPosition;

    private Date mDateCreated;

    private Date mDateLastModified;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private String mLastModifiedByUsername;

    private String mLastModifiedByFullName;

    /**
     * @return the path of the folder, made from the project path and folder path strings
     */
    public FolderPath getPath() {
        return new FolderPath(mProjectPathString, mPathString);
    }

    /**
     * @return the folder
     */
    public FolderKey getId() {
        return mId;
    }

    /**
     * @param id the folder
     */
    public void setId(FolderKey id) {
        mId = id;
    }

    /**
     * @return the project of the folder
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project of the folder
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the path of the project of the folder
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project of the folder
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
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
     * @return the parent folder
     */
    public FolderKey getParentFolderId() {
        return mParentFolderId;
    }

    /**
     * @param parentFolderId the parent folder
     */
    public void setParentFolderId(FolderKey parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    /**
     * @return the path of the parent folder
     */
    public String getParentFolderPathString() {
        return mParentFolderPathString;
    }

    /**
     * @param parentFolderPathString the path of the parent folder
     */
    public void setParentFolderPathString(String parentFolderPathString) {
        mParentFolderPathString = parentFolderPathString;
    }

    /**
     * @return the path of the folder within its project
     */
    public String getPathString() {
        return mPathString;
    }

    /**
     * @param pathString the path of the folder within its project
     */
    public void setPathString(String pathString) {
        mPathString = pathString;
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
     * @return the position of the folder among its siblings
     */
    public Integer getDisplayPosition() {
        return mDisplayPosition;
    }

    /**
     * @param displayPosition the position of the folder among its siblings
     */
    public void setDisplayPosition(Integer displayPosition) {
        mDisplayPosition = displayPosition;
    }

    /**
     * @return when the folder was created
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the folder was created
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return when the folder was changed last
     */
    public Date getDateLastModified() {
        return mDateLastModified;
    }

    /**
     * @param dateLastModified when the folder was changed last
     */
    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    /**
     * @return who created the folder
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    /**
     * @param createdByUsername who created the folder
     */
    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    /**
     * @return the full name of who created the folder
     */
    public String getCreatedByFullName() {
        return mCreatedByFullName;
    }

    /**
     * @param createdByFullName the full name of who created the folder
     */
    public void setCreatedByFullName(String createdByFullName) {
        mCreatedByFullName = createdByFullName;
    }

    /**
     * @return who changed the folder last
     */
    public String getLastModifiedByUsername() {
        return mLastModifiedByUsername;
    }

    /**
     * @param lastModifiedByUsername who changed the folder last
     */
    public void setLastModifiedByUsername(String lastModifiedByUsername) {
        mLastModifiedByUsername = lastModifiedByUsername;
    }

    /**
     * @return the full name of who changed the folder last
     */
    public String getLastModifiedByFullName() {
        return mLastModifiedByFullName;
    }

    /**
     * @param lastModifiedByFullName the full name of who changed the folder last
     */
    public void setLastModifiedByFullName(String lastModifiedByFullName) {
        mLastModifiedByFullName = lastModifiedByFullName;
    }
}
