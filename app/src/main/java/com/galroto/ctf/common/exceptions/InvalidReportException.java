package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a report does not exist or is not valid.
 */
public class InvalidReportException extends SfApplicationException {

    private static final long serialVersionUID = -76360368006861762L;

    /**
     * @param message the error message
     */
    public InvalidReportException(String message) {
        super(message);
    }
}
