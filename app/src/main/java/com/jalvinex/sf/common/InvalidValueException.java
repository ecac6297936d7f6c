package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when a value does not meet the rules for the field or setting it is given for, such as
 * planning folder dates or capacities, or a missing setting in an application definition.
 */
public class InvalidValueException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    public InvalidValueException(String message) {
        super(message);
    }

    public InvalidValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
