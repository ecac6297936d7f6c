package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a team cannot be deleted.
 */
public class DeleteTeamException extends SfApplicationException {

    private static final long serialVersionUID = 1114119476145932952L;

    /**
     * @param message the error message
     */
    public DeleteTeamException(String message) {
        super(message);
    }
}
