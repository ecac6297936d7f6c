package com.jalvinex.sf.server.apps.sfmain.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The group principal named "Roles" that hands the container the roles of a logged-in user: its
 * members are the user's {@link RolePrincipal}s.
 */
public class RoleGroup implements Principal, Serializable {

    private static final long serialVersionUID = -4637339950106590151L;

    /** The name under which the container looks for the roles of a subject. */
    private static final String ROLES = "Roles";

    private final Set<Principal> mMembers = new LinkedHashSet<Principal>();

    public String getName() {
        return ROLES;
    }

    /**
     * @param member a role to add
     * @return true if the role was not a member yet
     */
    public boolean addMember(Principal member) {
        return mMembers.add(member);
    }

    /**
     * @return the roles of the group
     */
    public Enumeration<Principal> members() {
        return Collections.enumeration(mMembers);
    }

    @Override
    public String toString() {
        return ROLES + mMembers;
    }
}
