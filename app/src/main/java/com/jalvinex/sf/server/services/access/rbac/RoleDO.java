package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * Data object of a role: a set of permissions that users and groups hold in a project (or the
 * site).
 */
public class RoleDO extends ObjectDO {

    private static final long serialVersionUID = -1742833127709598572L;

    private String mTitle;

    private String mDescription;

    private String mStatus;

    private String mRoleType;

    private boolean mRequestable;

    private boolean mBlockRecurse;

    private ProjectKey mCreatedInProjectId;

    private ProjectPath mCreatedInProject;

    private String mQuickRoleUser;


    /**
     * @return the key of the role
     */
    @Override
    public RoleKey getId() {
        return (RoleKey) super.getId();
    }
    /**
     * @return the key of the role
     */
    @Override
    public RoleKey key() {
        return getId();
    }

    /**
     * @return the title of the role
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the role
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the role
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the role
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the status of the role
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the role
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the type of the role, e.g. "Project" or "Site"
     */
    public String getRoleType() {
        return mRoleType;
    }

    /**
     * @param roleType the type of the role, e.g. "Project" or "Site"
     */
    public void setRoleType(String roleType) {
        mRoleType = roleType;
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
     * @return the project the role belongs to
     */
    public ProjectKey getCreatedInProjectId() {
        return mCreatedInProjectId;
    }

    /**
     * @param createdInProjectId the project the role belongs to
     */
    public void setCreatedInProjectId(ProjectKey createdInProjectId) {
        mCreatedInProjectId = createdInProjectId;
    }

    /**
     * @return the path of the project the role belongs to
     */
    public ProjectPath getCreatedInProject() {
        return mCreatedInProject;
    }

    /**
     * @param createdInProject the path of the project the role belongs to
     */
    public void setCreatedInProject(ProjectPath createdInProject) {
        mCreatedInProject = createdInProject;
    }

    /**
     * @return the username of the user a quick role was made for, or null
     */
    public String getQuickRoleUser() {
        return mQuickRoleUser;
    }

    /**
     * @param quickRoleUser the username of the user a quick role was made for, or null
     */
    public void setQuickRoleUser(String quickRoleUser) {
        mQuickRoleUser = quickRoleUser;
    }
}
