package com.galroto.ctf.base.util;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a bean has no property of the requested name.
 */
public class UnknownPropertyException extends SfApplicationException {

    private static final long serialVersionUID = -2542317407591342235L;

    public static final String CODE_UNKNOWN_PROPERTY = "Unknown property: ";

    /**
     * @param propertyName the name of the unknown property
     */
    public UnknownPropertyException(String propertyName) {
        super(CODE_UNKNOWN_PROPERTY + propertyName);
    }
}
