package com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.types.ObjectType;

/**
 * Thrown to indicate that a property being used as an automonitor property is not valid, either because it could not be
 * found, or because it was not a string or string array.
 *
 */
public class InvalidSubscriberPropertyException extends SfSystemException {
    private static final long serialVersionUID = -5676513596822364262L;

    /**
     * Creates an InvalidSubscriberPropertyException
     *
     * @param objectType the type of object for which the property is invalid
     * @param propertyName the invalid property
     */
    InvalidSubscriberPropertyException(ObjectType objectType, String propertyName) {
        // Builds a message of the form "Invalid subscriber property - <type>:<name>". The name may
        // be a getter method name rather than a property name.
        super("Invalid subscriber property - " + objectType.getTypeString() + ":" + propertyName);
    }
}
