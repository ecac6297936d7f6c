package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerUnitKey;

/**
 * Thrown on an attempt to delete the base unit of the unit system of a project.
 */
public class CannotDeleteUnitException extends SfApplicationException {

    private static final long serialVersionUID = 266907745460949531L;

    private static final String CODE_CANNOT_DELETE_UNIT = "The base unit cannot be deleted: ";

    /**
     * @param projectPath the project
     * @param unitId the unit
     */
    public CannotDeleteUnitException(ProjectPath projectPath, TrackerUnitKey unitId) {
        super(CODE_CANNOT_DELETE_UNIT + unitId + " (project " + projectPath + ")");
    }
}
