package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a project id is empty or does not name a project.
 */
public class InvalidProjectIdException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidProjectIdException(String projectId) {
        super(projectId);
    }

    public InvalidProjectIdException(String projectId, Throwable cause) {
        super(projectId, cause);
    }
}
