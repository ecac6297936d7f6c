package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Thrown when the multiplier of a unit is not positive, or makes the unit too large in base units.
 */
public class UnitMultiplierExceededException extends SfApplicationException {

    private static final long serialVersionUID = 3168018368023407023L;

    private static final String CODE_MULTIPLIER_EXCEEDED = "Invalid unit multiplier in project ";

    /**
     * @param projectPath the project
     */
    public UnitMultiplierExceededException(ProjectPath projectPath) {
        super(CODE_MULTIPLIER_EXCEEDED + projectPath);
    }
}
