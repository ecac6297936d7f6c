package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the id given for a parent project does not name a project.
 */
public class InvalidParentProjectIdException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidParentProjectIdException(String parentProjectId) {
        super(parentProjectId);
    }

    public InvalidParentProjectIdException(String parentProjectId, Throwable cause) {
        super(parentProjectId, cause);
    }
}
