package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an action would exceed the number of users the licence allows.
 */
public class UserLimitExceededException extends SfApplicationException {

    private static final long serialVersionUID = -1060951134061426464L;

    public static final String CODE_USER_LIMIT_EXCEEDED = "The licensed number of users has been reached";

    public UserLimitExceededException() {
        super(CODE_USER_LIMIT_EXCEEDED);
    }
}
