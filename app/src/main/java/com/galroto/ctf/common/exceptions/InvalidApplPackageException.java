package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a package of the release management is not valid. The message is the error code of the problem, see {@link EnumEnvironmentErrorCodes}.
 */
public class InvalidApplPackageException extends SfApplicationException {

    private static final long serialVersionUID = 760765569105674706L;

    /**
     * @param errorCode the error code
     */
    public InvalidApplPackageException(String errorCode) {
        super(errorCode);
    }
}
