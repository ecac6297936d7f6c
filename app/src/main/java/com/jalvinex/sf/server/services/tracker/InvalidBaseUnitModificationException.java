package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Thrown when a change of a unit would turn the base unit of a project into a converted unit, or a
 * converted unit into a second base unit.
 */
public class InvalidBaseUnitModificationException extends SfApplicationException {

    private static final long serialVersionUID = 1954808062782992010L;

    private static final String CODE_INVALID_BASE_UNIT = "Invalid change of the base unit: ";

    /**
     * @param projectPath the project
     * @param unit the changed unit
     */
    public InvalidBaseUnitModificationException(ProjectPath projectPath, TrackerUnitDO unit) {
        super(CODE_INVALID_BASE_UNIT + (unit == null ? null : unit.getName()) + " (project " + projectPath + ")");
    }
}
