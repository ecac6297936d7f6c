package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a taskboard is used before it is configured.
 */
public class TaskboardNotConfiguredException extends SfApplicationException {

    private static final long serialVersionUID = 118341290997726663L;

    public static final String CODE_TASKBOARD_NOT_CONFIGURED = "The taskboard is not configured";

    public TaskboardNotConfiguredException() {
        super(CODE_TASKBOARD_NOT_CONFIGURED);
    }
}
