package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * Thrown when a user asks for a role that cannot be requested.
 */
public class RoleNotRequestableException extends SfApplicationException {

    private static final long serialVersionUID = 1786486784713656050L;

    private static final String CODE_ROLE_NOT_REQUESTABLE = "Role cannot be requested";

    /**
     * Creates the exception.
     */
    public RoleNotRequestableException() {
        super(CODE_ROLE_NOT_REQUESTABLE);
    }

    /**
     * @param message why the role cannot be requested
     */
    public RoleNotRequestableException(String message) {
        super(message);
    }

    /**
     * @param roleKey the role
     */
    public RoleNotRequestableException(RoleKey roleKey) {
        super(CODE_ROLE_NOT_REQUESTABLE + ": " + roleKey);
    }
}
