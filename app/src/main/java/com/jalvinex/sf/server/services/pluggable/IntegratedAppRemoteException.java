package com.jalvinex.sf.server.services.pluggable;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a call to the remote service of an integrated application fails.
 */
public class IntegratedAppRemoteException extends SfApplicationException {

    private static final long serialVersionUID = -1826939545576226607L;

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public IntegratedAppRemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
