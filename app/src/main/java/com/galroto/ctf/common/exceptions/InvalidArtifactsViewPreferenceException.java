package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an artifacts view preference is not valid.
 */
public class InvalidArtifactsViewPreferenceException extends SfApplicationException {

    private static final long serialVersionUID = -121535569906532391L;

    /**
     * @param message the error message
     */
    public InvalidArtifactsViewPreferenceException(String message) {
        super(message);
    }
}
