package com.jalvinex.sf.server.apps.sfmain.authentication;

import java.io.Serializable;
import java.security.Principal;

/**
 * A container role a logged-in user is in: every user is in the user role, site administrators
 * also in the admin role.
 */
public class RolePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 2945302960536102287L;

    /** The role of every logged-in user. */
    public static final RolePrincipal ROLE_USER = new RolePrincipal("user");

    /** The role of site administrators. */
    public static final RolePrincipal ROLE_ADMIN = new RolePrincipal("admin");

    private final String mName;

    /**
     * @param name the name of the role
     */
    public RolePrincipal(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RolePrincipal)) {
            return false;
        }
        return mName == null ? ((RolePrincipal) obj).mName == null : mName.equals(((RolePrincipal) obj).mName);
    }

    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
