package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the parent of a project may not be changed, as for the system projects.
 */
public class ChangeParentNotAllowedException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public ChangeParentNotAllowedException(String message) {
        super(message);
    }
}
