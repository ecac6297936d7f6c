package com.jalvinex.sf.server.services.user;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a username already exists.
 */
public class UserAlreadyExistsException extends SfApplicationException
{
    /**
     * Changing this breaks deserialization of instances written with the current value.
     */
    private static final long serialVersionUID = 6350669368026450903L;

    /**
     * Visible outside this class. Name "alice" yields "Username already exists: alice", and a null
     * name yields "Username already exists: null".
     */
    public static final String CODE_DUPLICATE_USERNAME = "Username already exists: ";

    /**
     * Creates a new <code>UserAlreadyExistsException</code> instance for the
     * given username.
     *
     * @param name The duplicate username.
     */
    public UserAlreadyExistsException(final String name)
    {
        super(CODE_DUPLICATE_USERNAME + name);
    }

    /**
     * Creates a new <code>UserAlreadyExistsException</code> instance for the
     * given username and exception.
     *
     * @param name The duplicate username.
     * @param e    The original exception.
     */
    public UserAlreadyExistsException(final String name, final Exception e)
    {
        super(CODE_DUPLICATE_USERNAME + name, e);
    }
}
