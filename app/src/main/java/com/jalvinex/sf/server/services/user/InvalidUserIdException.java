package com.jalvinex.sf.server.services.user;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a user id is invalid.
 */
public class InvalidUserIdException extends SfApplicationException
{
    /**
     * Changing this breaks deserialization of instances written with the current value.
     */
    private static final long serialVersionUID = 7271968494350668010L;

    /**
     * Message prefix: user id "u42" gives "The user id was not valid: u42", and a null id gives
     * "The user id was not valid: null".
     */
    private static final String CODE_INVALID_USERID = "The user id was not valid: ";

    /**
     * Creates a new <code>InvalidUserIdException</code> instance for the given
     * user id.
     *
     * @param userId The invalid user id.
     */
    public InvalidUserIdException(final String userId)
    {
        super(CODE_INVALID_USERID + userId);
    }

    /**
     * Creates a new <code>InvalidUserIdException</code> instance for the given
     * user id and exception.
     *
     * @param userId The invalid user id.
     * @param e      The original exception.
     */
    public InvalidUserIdException(final String userId, final Exception e)
    {
        super(CODE_INVALID_USERID + userId, e);
    }
}
