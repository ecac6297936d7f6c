package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a tracker status cannot be used for what was asked.
 */
public class InvalidTrackerStatusException extends SfApplicationException {

    private static final long serialVersionUID = 464950983503668358L;

    public static final String CODE_INVALID_TRACKER_STATUS = "The tracker status is not valid";

    public InvalidTrackerStatusException() {
        super(CODE_INVALID_TRACKER_STATUS);
    }
}
