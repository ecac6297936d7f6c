package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the planning tool of a tracker is enabled without the field that the planning tool
 * uses.
 */
public class PlanningToolFieldMissingException extends SfApplicationException {

    private static final long serialVersionUID = 3775589700129782050L;

    private static final String CODE_PLANNING_TOOL_FIELD_MISSING = "The planning tool field of the tracker is missing";

    /**
     * Creates the exception.
     */
    public PlanningToolFieldMissingException() {
        super(CODE_PLANNING_TOOL_FIELD_MISSING);
    }
}
