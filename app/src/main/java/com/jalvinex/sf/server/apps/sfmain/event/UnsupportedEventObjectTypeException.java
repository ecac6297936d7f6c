/*
 * Thrown by ApiHelper when no marshaler can be found or set up for a data object's class; the
 * message names that class.
 */
package com.jalvinex.sf.server.apps.sfmain.event;

import com.galroto.ctf.base.SfApplicationException;

public class UnsupportedEventObjectTypeException extends SfApplicationException {

    private static final long serialVersionUID = -2603361012938931434L;

    /**
     * Constructor
     */
    public UnsupportedEventObjectTypeException(String className) {
        super("No valid marshaler for class: " + className);
    }
}
