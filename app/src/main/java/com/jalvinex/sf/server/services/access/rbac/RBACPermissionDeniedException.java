package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Thrown when the user of a request lacks the role based permission for what the request does.
 */
public class RBACPermissionDeniedException extends SfApplicationException {

    private static final long serialVersionUID = -1638297863779870213L;

    private static final String CODE_PERMISSION_DENIED = "Permission denied";

    /**
     * Creates the exception.
     */
    public RBACPermissionDeniedException() {
        super(CODE_PERMISSION_DENIED);
    }

    /**
     * @param message what was denied
     */
    public RBACPermissionDeniedException(String message) {
        super(message);
    }

    /**
     * @param operation the operation the user lacks
     */
    public RBACPermissionDeniedException(Operation operation) {
        super(CODE_PERMISSION_DENIED + ": " + operation);
    }

    /**
     * @param operation the operation the user lacks
     * @param cause the failure of the permission check
     */
    public RBACPermissionDeniedException(Operation operation, Throwable cause) {
        super(CODE_PERMISSION_DENIED + ": " + operation, cause);
    }
}
