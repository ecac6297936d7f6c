package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a project or project group cannot be deleted because it still has child projects.
 */
public class ChildProjectsFoundException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * @param isProjectGroup true if the object being deleted is a project group
     */
    public ChildProjectsFoundException(boolean isProjectGroup) {
        super(isProjectGroup ? "The project group has child projects" : "The project has child projects");
    }
}
