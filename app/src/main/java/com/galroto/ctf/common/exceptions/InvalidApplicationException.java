package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an application of the release management is not valid. The message is the error code of the problem, see {@link EnumEnvironmentErrorCodes}.
 */
public class InvalidApplicationException extends SfApplicationException {

    private static final long serialVersionUID = -552564903455548225L;

    /**
     * @param errorCode the error code
     */
    public InvalidApplicationException(String errorCode) {
        super(errorCode);
    }
}
