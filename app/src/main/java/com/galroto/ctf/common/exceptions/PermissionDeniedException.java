package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the user may not do what was asked.
 */
public class PermissionDeniedException extends SfApplicationException {

    private static final long serialVersionUID = 1028978514132596058L;

    /**
     * @param message the error message
     */
    public PermissionDeniedException(String message) {
        super(message);
    }
}
