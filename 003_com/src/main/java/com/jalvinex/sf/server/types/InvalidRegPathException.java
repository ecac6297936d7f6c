package com.jalvinex.sf.server.types;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a registry path cannot be used.
 */
public class InvalidRegPathException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public static final String CODE_INVALID_REG_PATH = "Invalid registry path: ";

    /**
     * @param regPath the path that cannot be used
     */
    public InvalidRegPathException(String regPath) {
        super(CODE_INVALID_REG_PATH + regPath);
    }
}
