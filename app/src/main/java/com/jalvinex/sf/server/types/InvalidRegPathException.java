package com.jalvinex.sf.server.types;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when a registry path cannot be used. It is unchecked: services create their registry
 * paths at start-up, where a bad path is a failure they cannot handle.
 */
public class InvalidRegPathException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    public static final String CODE_INVALID_REG_PATH = "Invalid registry path: ";

    /**
     * @param regPath the path that cannot be used
     */
    public InvalidRegPathException(String regPath) {
        super(CODE_INVALID_REG_PATH + regPath);
    }
}
