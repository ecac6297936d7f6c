package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when taskboard settings are not valid.
 */
public class InvalidTaskboardPreferenceException extends SfApplicationException {

    private static final long serialVersionUID = -460589687071907207L;

    /**
     * @param message the error message
     */
    public InvalidTaskboardPreferenceException(String message) {
        super(message);
    }
}
