package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * A row of a {@link RoleGroupList}: a user group that holds a role in a project (the scope).
 */
public class RoleGroupRow extends GroupRow {

    private static final long serialVersionUID = -6619057173450834568L;

    private RoleKey mRole;

    private String mTitle;

    private String mScope;

    /**
     * @return the role
     */
    public RoleKey getRole() {
        return mRole;
    }

    /**
     * @param role the role
     */
    public void setRole(RoleKey role) {
        mRole = role;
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
     * @return the path of the project the role is held in
     */
    public String getScope() {
        return mScope;
    }

    /**
     * @param scope the path of the project the role is held in
     */
    public void setScope(String scope) {
        mScope = scope;
    }
}
