package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the access level of a project cannot be changed.
 */
public class CannotEditProjectAccessException extends SfApplicationException {

    private static final long serialVersionUID = -3131949048257623217L;

    private static final String CODE_CANNOT_EDIT_PROJECT_ACCESS = "Project access cannot be changed";

    /**
     * Creates the exception.
     */
    public CannotEditProjectAccessException() {
        super(CODE_CANNOT_EDIT_PROJECT_ACCESS);
    }

    /**
     * @param message why the access cannot be changed
     */
    public CannotEditProjectAccessException(String message) {
        super(message);
    }
}
