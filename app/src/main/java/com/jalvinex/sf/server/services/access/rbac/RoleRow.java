package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * A row of a {@link RoleList}: a role, with the project it belongs to (and, for a role a user holds,
 * the project it is held in).
 */
public class RoleRow extends CustomDataRow {

    private static final long serialVersionUID = -4566694440750537510L;

    private RoleKey mId;

    private String mTitle;

    private String mDescription;

    private String mStatus;

    private String mType;

    private boolean mRequestable;

    private boolean mBlockRecurse;

    private ProjectKey mProjectId;

    private String mProjectPathString;

    private String mProjectTitle;

    private String mProjectDescription;

    private ProjectKey mRealProjectId;

    private String mRealProjectPath;

    private String mRealProjectTitle;

    private String mRealProjectDescription;

    private String mParentProjectPath;

    /**
     * @return the path of the project of the row, made from its path string
     */
    public ProjectPath getProjectPath() {
        return mProjectPathString == null ? null : new ProjectPath(mProjectPathString);
    }

    /**
     * @return the role
     */
    public RoleKey getId() {
        return mId;
    }

    /**
     * @param id the role
     */
    public void setId(RoleKey id) {
        mId = id;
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
     * @return the type of the role
     */
    public String getType() {
        return mType;
    }

    /**
     * @param type the type of the role
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * @return true if users can request the role
     */
    public boolean getRequestable() {
        return mRequestable;
    }

    /**
     * @param requestable true if users can request the role
     */
    public void setRequestable(boolean requestable) {
        mRequestable = requestable;
    }

    /**
     * @return true if the role does not apply to sub projects
     */
    public boolean getBlockRecurse() {
        return mBlockRecurse;
    }

    /**
     * @param blockRecurse true if the role does not apply to sub projects
     */
    public void setBlockRecurse(boolean blockRecurse) {
        mBlockRecurse = blockRecurse;
    }

    /**
     * @return the project of the row
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project of the row
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the path of the project of the row
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project of the row
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the title of the project of the row
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project of the row
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    /**
     * @return the description of the project of the row
     */
    public String getProjectDescription() {
        return mProjectDescription;
    }

    /**
     * @param projectDescription the description of the project of the row
     */
    public void setProjectDescription(String projectDescription) {
        mProjectDescription = projectDescription;
    }

    /**
     * @return the project the role belongs to
     */
    public ProjectKey getRealProjectId() {
        return mRealProjectId;
    }

    /**
     * @param realProjectId the project the role belongs to
     */
    public void setRealProjectId(ProjectKey realProjectId) {
        mRealProjectId = realProjectId;
    }

    /**
     * @return the path of the project the role belongs to
     */
    public String getRealProjectPath() {
        return mRealProjectPath;
    }

    /**
     * @param realProjectPath the path of the project the role belongs to
     */
    public void setRealProjectPath(String realProjectPath) {
        mRealProjectPath = realProjectPath;
    }

    /**
     * @return the title of the project the role belongs to
     */
    public String getRealProjectTitle() {
        return mRealProjectTitle;
    }

    /**
     * @param realProjectTitle the title of the project the role belongs to
     */
    public void setRealProjectTitle(String realProjectTitle) {
        mRealProjectTitle = realProjectTitle;
    }

    /**
     * @return the description of the project the role belongs to
     */
    public String getRealProjectDescription() {
        return mRealProjectDescription;
    }

    /**
     * @param realProjectDescription the description of the project the role belongs to
     */
    public void setRealProjectDescription(String realProjectDescription) {
        mRealProjectDescription = realProjectDescription;
    }

    /**
     * @return the path of the parent project or project group the role is inherited from, or null
     */
    public String getParentProjectPath() {
        return mParentProjectPath;
    }

    /**
     * @param parentProjectPath the path of the parent project or project group the role is inherited from, or null
     */
    public void setParentProjectPath(String parentProjectPath) {
        mParentProjectPath = parentProjectPath;
    }
}
