/*
 * Exception about an event library that carries an error code as its message, optionally with the
 * exception that caused it.
 */
package com.jalvinex.sf.server.apps.sfmain.event;

import com.galroto.ctf.base.SfApplicationException;

public class InvalidEventLibraryException extends SfApplicationException {

    private static final long serialVersionUID = -3814432208877049070L;

    /**
     * Constructor
     * 
     */
    public InvalidEventLibraryException(String errorCode) {
        super(errorCode);
    }

    public InvalidEventLibraryException(String errCode, Exception e) {
        super(errCode, e);
    }

}
