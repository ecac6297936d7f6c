package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * A row of a {@link RolePathList}: a path a role's source code permission is limited to.
 */
public class RolePathRow extends CustomDataRow {

    private static final long serialVersionUID = 512438261887802656L;

    private String mId;

    private String mRoleId;

    private RepositoryKey mRepositoryId;

    private String mType;

    private String mValue;

    /**
     * @return the id of the role path
     */
    public String getId() {
        return mId;
    }

    /**
     * @param id the id of the role path
     */
    public void setId(String id) {
        mId = id;
    }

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
     * @return the repository
     */
    public RepositoryKey getRepositoryId() {
        return mRepositoryId;
    }

    /**
     * @param repositoryId the repository
     */
    public void setRepositoryId(RepositoryKey repositoryId) {
        mRepositoryId = repositoryId;
    }

    /**
     * @return the kind of permission the path is for
     */
    public String getType() {
        return mType;
    }

    /**
     * @param type the kind of permission the path is for
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * @return the path
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @param value the path
     */
    public void setValue(String value) {
        mValue = value;
    }
}
