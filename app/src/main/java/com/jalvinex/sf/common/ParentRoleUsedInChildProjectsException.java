package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a project cannot be moved or deleted because roles it passes on to its child
 * projects are still in use there.
 */
public class ParentRoleUsedInChildProjectsException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public ParentRoleUsedInChildProjectsException(String projectTitle) {
        super("Roles of project " + projectTitle + " are used in child projects");
    }
}
