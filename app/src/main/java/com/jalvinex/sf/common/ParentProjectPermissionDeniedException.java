package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the user lacks the permission needed to set the parent of a project.
 */
public class ParentProjectPermissionDeniedException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public ParentProjectPermissionDeniedException(String message) {
        super(message);
    }
}
