/*
 * Wraps a user name as a serializable Principal whose equality and hash depend only on that name,
 * so principals built from the same name match in sets and maps.
 */
package com.jalvinex.sf.server.apps.sfmain.authentication;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal of a logged-in user, named by the user name.
 */
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = -1380473727227327313L;

    private final String mName;

    /**
     * @param name the user name
     */
    public UserPrincipal(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserPrincipal)) {
            return false;
        }
        // A null name equals only another UserPrincipal with a null name.
        return mName == null ? ((UserPrincipal) obj).mName == null : mName.equals(((UserPrincipal) obj).mName);
    }

    @Override
    public int hashCode() {
        // Null hashes to 0, so equal principals keep equal hashes.
        return mName == null ? 0 : mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
