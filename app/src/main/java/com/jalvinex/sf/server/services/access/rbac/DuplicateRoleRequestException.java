package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * Thrown when a user requests a role that the user has requested already.
 */
public class DuplicateRoleRequestException extends SfApplicationException {

    private static final long serialVersionUID = 7704420480864638078L;

    private static final String CODE_DUPLICATE_ROLE_REQUEST = "Role already requested by user ";

    /**
     * @param roleKey the role
     * @param username the user
     * @param projectPath the project the role was requested in
     */
    public DuplicateRoleRequestException(RoleKey roleKey, String username, ProjectPath projectPath) {
        super(CODE_DUPLICATE_ROLE_REQUEST + username + ": " + roleKey + " in " + projectPath);
    }
}
