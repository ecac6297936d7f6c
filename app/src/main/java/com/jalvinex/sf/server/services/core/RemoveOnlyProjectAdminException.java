package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the last project administrator of a project would be removed.
 */
public class RemoveOnlyProjectAdminException extends SfApplicationException {

    private static final long serialVersionUID = 1931352432142899997L;

    private static final String CODE_REMOVE_ONLY_PROJECT_ADMIN = "The only project administrator cannot be removed";

    /**
     * Creates the exception.
     */
    public RemoveOnlyProjectAdminException() {
        super(CODE_REMOVE_ONLY_PROJECT_ADMIN);
    }
}
