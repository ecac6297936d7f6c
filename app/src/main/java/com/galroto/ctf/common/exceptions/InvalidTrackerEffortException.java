package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the effort settings of a tracker are not valid.
 */
public class InvalidTrackerEffortException extends SfApplicationException {

    private static final long serialVersionUID = 247211720279482166L;

    public static final String CODE_INVALID_TRACKER_EFFORT = "The tracker effort is not valid";

    public InvalidTrackerEffortException() {
        super(CODE_INVALID_TRACKER_EFFORT);
    }
}
