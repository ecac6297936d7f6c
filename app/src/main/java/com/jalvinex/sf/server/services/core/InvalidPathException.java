package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.types.Path;

import javax.ejb.ApplicationException;

/**
 * Thrown when a project, folder or item path names nothing that exists.
 */
@ApplicationException
public class InvalidPathException extends SfSystemException {

    private static final long serialVersionUID = 2088452442651338350L;

    private static final String CODE_INVALID_PATH = "Invalid path: ";

    /**
     * @param path the path that names nothing
     */
    public InvalidPathException(Path path) {
        super(CODE_INVALID_PATH + path);
    }

    /**
     * @param path the path that names nothing
     * @param cause the failed look-up
     */
    public InvalidPathException(Path path, Throwable cause) {
        super(CODE_INVALID_PATH + path, cause);
    }
}
