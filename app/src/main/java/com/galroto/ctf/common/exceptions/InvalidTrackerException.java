package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a tracker cannot be used for what was asked.
 */
public class InvalidTrackerException extends SfApplicationException {

    private static final long serialVersionUID = -321991763087336332L;

    public static final String CODE_INVALID_TRACKER = "The tracker is not valid";

    public InvalidTrackerException() {
        super(CODE_INVALID_TRACKER);
    }
}
