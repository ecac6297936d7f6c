package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.services.core.ObjectDO;

/**
 * Data object of a change of the holders of a role: the role, the project and the user.
 */
public class RoleMembershipDO extends ObjectDO {

    private static final long serialVersionUID = 8958190179983407120L;

    private String mRoleId;

    private String mProjectId;

    private String mUsername;

    /**
     * @return the id of the role
     */
    public String getRoleId() {
        return mRoleId;
    }

    /**
     * @param roleId the id of the role
     */
    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    /**
     * @return the id of the project
     */
    public String getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the id of the project
     */
    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the user
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param username the user
     */
    public void setUsername(String username) {
        mUsername = username;
    }
}
