package com.galroto.ctf.saturn.client.apps.users;

import java.util.Set;

/**
 * Information about a Role
 * 
 */
public class RoleInfo {

    /** name of the role */
    private String mName;

    /** set of role types which are implied by this role */
    private Set<RoleType> mTypes;

    /** role identifier */
    private String mRoleId;

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the types
     */
    public Set<RoleType> getTypes() {
        // The held set is returned itself, not copied, so changes made by the caller alter this
        // role. It is null until set.
        return mTypes;
    }

    /**
     * @param types the types to set
     */
    public void setTypes(Set<RoleType> types) {
        // The given set is stored as passed, and a role may imply several RoleType values at once.
        mTypes = types;
    }

    /**
     * @return the roleId
     */
    public String getRoleId() {
        return mRoleId;
    }

    /**
     * @param roleId the roleId to set
     */
    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }
}
