package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Date;

/**
 * A row of a {@link ProjectList}: a project (or a project template or group).
 */
public class ProjectRow extends CustomDataRow {

    private static final long serialVersionUID = 987967578999144894L;

    private ProjectKey mId;

    private String mProjectPathString;

    private String mTitle;

    private String mDescription;

    private String mStatus;

    private String mTemplateId;

    private boolean mLocked;

    private Date mDateCreated;

    private Date mDateLastModified;

    private String mCreatedByUsername;

    private String mLastModifiedByUsername;

    private ProjectKey mParentProjectId;

    private String mHierarchyPath;

    private String mPrimaryParentTitle;

    private String mPrimaryParentPath;

    private boolean mAllowed;

    private int mProjectCount;

    private String mTemplateName;

    private boolean mTemplateDeleted;

    /**
     * @return the path of the project, made from its path string; null if the row has none
     */
    public ProjectPath getPath() {
        return mProjectPathString == null ? null : new ProjectPath(mProjectPathString);
    }

    /**
     * @return the project
     */
    public ProjectKey getId() {
        return mId;
    }

    /**
     * @param id the project
     */
    public void setId(ProjectKey id) {
        mId = id;
    }

    /**
     * @return the path of the project, as a string
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project, as a string
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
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
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the id of the template the project was created from, or null
     */
    public String getTemplateId() {
        return mTemplateId;
    }

    /**
     * @param templateId the id of the template the project was created from, or null
     */
    public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    /**
     * @return true if the project is locked
     */
    public boolean getLocked() {
        return mLocked;
    }

    /**
     * @param locked true if the project is locked
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    /**
     * @return when the project was created
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the project was created
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return when the project was changed last
     */
    public Date getDateLastModified() {
        return mDateLastModified;
    }

    /**
     * @param dateLastModified when the project was changed last
     */
    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    /**
     * @return who created the project
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    /**
     * @param createdByUsername who created the project
     */
    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    /**
     * @return who changed the project last
     */
    public String getLastModifiedByUsername() {
        return mLastModifiedByUsername;
    }

    /**
     * @param lastModifiedByUsername who changed the project last
     */
    public void setLastModifiedByUsername(String lastModifiedByUsername) {
        mLastModifiedByUsername = lastModifiedByUsername;
    }

    /**
     * @return the primary parent project, or null
     */
    public ProjectKey getParentProjectId() {
        return mParentProjectId;
    }

    /**
     * @param parentProjectId the primary parent project, or null
     */
    public void setParentProjectId(ProjectKey parentProjectId) {
        mParentProjectId = parentProjectId;
    }

    /**
     * @return the titles of the ancestors and the project
     */
    public String getHierarchyPath() {
        return mHierarchyPath;
    }

    /**
     * @param hierarchyPath the titles of the ancestors and the project
     */
    public void setHierarchyPath(String hierarchyPath) {
        mHierarchyPath = hierarchyPath;
    }

    /**
     * @return the title of the primary parent project
     */
    public String getPrimaryParentTitle() {
        return mPrimaryParentTitle;
    }

    /**
     * @param primaryParentTitle the title of the primary parent project
     */
    public void setPrimaryParentTitle(String primaryParentTitle) {
        mPrimaryParentTitle = primaryParentTitle;
    }

    /**
     * @return the path of the primary parent project
     */
    public String getPrimaryParentPath() {
        return mPrimaryParentPath;
    }

    /**
     * @param primaryParentPath the path of the primary parent project
     */
    public void setPrimaryParentPath(String primaryParentPath) {
        mPrimaryParentPath = primaryParentPath;
    }

    /**
     * @return true if the user may view the primary parent project
     */
    public boolean getAllowed() {
        return mAllowed;
    }

    /**
     * @param allowed true if the user may view the primary parent project
     */
    public void setAllowed(boolean allowed) {
        mAllowed = allowed;
    }

    /**
     * @return for a template: the number of projects created from it
     */
    public int getProjectCount() {
        return mProjectCount;
    }

    /**
     * @param projectCount for a template: the number of projects created from it
     */
    public void setProjectCount(int projectCount) {
        mProjectCount = projectCount;
    }

    /**
     * @return the title of the template the project was created from
     */
    public String getTemplateName() {
        return mTemplateName;
    }

    /**
     * @param templateName the title of the template the project was created from
     */
    public void setTemplateName(String templateName) {
        mTemplateName = templateName;
    }

    /**
     * @return true if the template the project was created from is deleted
     */
    public boolean isTemplateDeleted() {
        return mTemplateDeleted;
    }

    /**
     * @param templateDeleted true if the template the project was created from is deleted
     */
    public void setTemplateDeleted(boolean templateDeleted) {
        mTemplateDeleted = templateDeleted;
    }
}
