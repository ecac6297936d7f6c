package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.customization.IProjectData;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Data object of a project (also of a project template and of a project group, which are projects
 * kept under their own branches of the project hierarchy).
 */
public class ProjectDO extends ObjectDO implements IProjectData {

    private static final long serialVersionUID = 2441924542460346357L;

    private ProjectPath mPath;

    private String mTitle;

    private String mDescription;

    private String mTemplateId;

    private String mHomePage;

    private boolean mLocked;

    private String mStatus;

    private boolean mPreserveHtmlHead;

    private int mAccessLevel;

    private ProjectKey mParentProjectId;

    private String mHierarchyPath;

    private boolean mDeleted;

    /**
     * @return the key of the project
     */
    @Override
    public ProjectKey key() {
        return (ProjectKey) getId();
    }

    /**
     * @return the path of the project
     */
    public ProjectPath getPath() {
        return mPath;
    }

    /**
     * @param path the path of the project
     */
    public void setPath(ProjectPath path) {
        mPath = path;
    }

    /**
     * @return the title of the project
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the project
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the project
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the project
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the id of the template the project was created from, or null
     */
    public String getTemplateId() {
        return mTemplateId;
    }

    /**
     * @param templateId the id of the template the project was created from
     */
    public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    /**
     * @return the home page of the project
     */
    public String getHomePage() {
        return mHomePage;
    }

    /**
     * @param homePage the home page of the project
     */
    public void setHomePage(String homePage) {
        mHomePage = homePage;
    }

    /**
     * @return true if the project is locked (read only)
     */
    public boolean getLocked() {
        return mLocked;
    }

    /**
     * @param locked true if the project is locked (read only)
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    /**
     * @return the status of the project, a {@link ProjectStatus} value
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the project, a {@link ProjectStatus} value
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return true if the HTML head of the project home page is kept as written
     */
    public boolean getPreserveHtmlHead() {
        return mPreserveHtmlHead;
    }

    /**
     * @param preserveHtmlHead true if the HTML head of the project home page is kept as written
     */
    public void setPreserveHtmlHead(boolean preserveHtmlHead) {
        mPreserveHtmlHead = preserveHtmlHead;
    }

    /**
     * @return the default user class that can access the project (all users, unrestricted users
     *         or members)
     */
    public int getAccessLevel() {
        return mAccessLevel;
    }

    /**
     * @param accessLevel the default user class that can access the project
     */
    public void setAccessLevel(int accessLevel) {
        mAccessLevel = accessLevel;
    }

    /**
     * @return the primary parent project, or null if the project has none or it was not read
     */
    public ProjectKey getParentProjectId() {
        return mParentProjectId;
    }

    /**
     * @param parentProjectId the primary parent project
     */
    public void setParentProjectId(ProjectKey parentProjectId) {
        mParentProjectId = parentProjectId;
    }

    /**
     * @return the titles of the project's ancestors and the project, as shown in the hierarchy;
     *         null if not read
     */
    public String getHierarchyPath() {
        return mHierarchyPath;
    }

    /**
     * @param hierarchyPath the titles of the project's ancestors and the project
     */
    public void setHierarchyPath(String hierarchyPath) {
        mHierarchyPath = hierarchyPath;
    }

    /**
     * @return true if the project is deleted
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * @param deleted true if the project is deleted
     */
    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }
}
