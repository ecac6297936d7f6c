package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Thrown when a unit would get the name of another unit of the same project.
 */
public class InvalidUnitNameException extends SfApplicationException {

    private static final long serialVersionUID = 4044497578094609771L;

    private static final String CODE_INVALID_UNIT_NAME = "Duplicate unit name in project ";

    /**
     * @param projectPath the project
     */
    public InvalidUnitNameException(ProjectPath projectPath) {
        super(CODE_INVALID_UNIT_NAME + projectPath);
    }
}
