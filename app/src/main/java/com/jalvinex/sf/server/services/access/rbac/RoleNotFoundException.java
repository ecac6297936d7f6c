package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * Thrown when a role does not exist.
 */
public class RoleNotFoundException extends SfApplicationException {

    private static final long serialVersionUID = -6656639955917286904L;

    private static final String CODE_ROLE_NOT_FOUND = "Role not found: ";

    /**
     * Creates the exception for a role that is not known.
     */
    public RoleNotFoundException() {
        super("Role not found");
    }

    /**
     * @param roleKey the role
     */
    public RoleNotFoundException(RoleKey roleKey) {
        super(CODE_ROLE_NOT_FOUND + roleKey);
    }

    /**
     * @param roleKey the role
     * @param cause the failed look-up
     */
    public RoleNotFoundException(RoleKey roleKey, Throwable cause) {
        super(CODE_ROLE_NOT_FOUND + roleKey, cause);
    }
}
