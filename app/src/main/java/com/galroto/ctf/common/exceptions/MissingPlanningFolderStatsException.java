package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the statistics of a planning folder are missing.
 */
public class MissingPlanningFolderStatsException extends SfApplicationException {

    private static final long serialVersionUID = 382353046436633428L;

    /**
     * @param message the error message
     */
    public MissingPlanningFolderStatsException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public MissingPlanningFolderStatsException(String message, Throwable cause) {
        super(message, cause);
    }
}
