package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a username names no user, or no user that may be used for what was asked. The
 * message is the username or describes the problem.
 */
public class InvalidUsernameException extends SfApplicationException {

    private static final long serialVersionUID = 4016237458719232946L;

    /** Whether the user exists but is not active. */
    private final boolean mInactive;

    /**
     * @param message the username or the error message
     */
    public InvalidUsernameException(String message) {
        super(message);
        mInactive = false;
    }

    /**
     * @param message the username or the error message
     * @param cause the exception that caused this one
     */
    public InvalidUsernameException(String message, Throwable cause) {
        super(message, cause);
        mInactive = false;
    }

    /**
     * @param message the username and the status of the user
     * @param inactive true if the user exists but is not active
     */
    public InvalidUsernameException(String message, boolean inactive) {
        super(message);
        mInactive = inactive;
    }

    /**
     * @return true if the user exists but is not active
     */
    public boolean isInactive() {
        return mInactive;
    }
}
