package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a feature is used that is switched off or not configured.
 */
public class InactiveFeatureException extends SfApplicationException {

    private static final long serialVersionUID = 283510633893780570L;

    /**
     * @param message the error message
     */
    public InactiveFeatureException(String message) {
        super(message);
    }
}
