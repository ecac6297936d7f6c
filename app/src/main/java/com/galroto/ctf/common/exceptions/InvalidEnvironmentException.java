package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an environment or environment type of the release management is not valid. The message is the error code of the problem, see {@link EnumEnvironmentErrorCodes}.
 */
public class InvalidEnvironmentException extends SfApplicationException {

    private static final long serialVersionUID = 1101815099522574385L;

    /**
     * @param errorCode the error code
     */
    public InvalidEnvironmentException(String errorCode) {
        super(errorCode);
    }
}
