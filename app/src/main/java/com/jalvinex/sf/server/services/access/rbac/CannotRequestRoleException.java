package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * Thrown when a user cannot request a role (e.g. holds it already).
 */
public class CannotRequestRoleException extends SfApplicationException {

    private static final long serialVersionUID = -7683002452060585579L;

    private static final String CODE_CANNOT_REQUEST_ROLE = "Role cannot be requested by user ";

    /**
     * @param roleKey the role
     * @param username the user
     */
    public CannotRequestRoleException(RoleKey roleKey, String username) {
        super(CODE_CANNOT_REQUEST_ROLE + username + ": " + roleKey);
    }
}
