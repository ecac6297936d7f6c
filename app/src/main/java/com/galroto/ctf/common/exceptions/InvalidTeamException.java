package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a team, its name or its members are not valid.
 */
public class InvalidTeamException extends SfApplicationException {

    private static final long serialVersionUID = 500824283574041983L;

    public static final String CODE_INVALID_TEAM = "The team is not valid";

    public InvalidTeamException() {
        super(CODE_INVALID_TEAM);
    }

    /**
     * @param message the error message
     */
    public InvalidTeamException(String message) {
        super(message);
    }
}
