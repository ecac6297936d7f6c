package com.jalvinex.sf.server.services.taskmgr;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the end date of a task is before its start date.
 */
public class InvalidStartEndDateException extends SfApplicationException {

    private static final long serialVersionUID = 257605738032979392L;

    private static final String CODE_INVALID_DATES = "The end date of the task is before its start date";

    /**
     * Creates the exception.
     */
    public InvalidStartEndDateException() {
        super(CODE_INVALID_DATES);
    }
}
