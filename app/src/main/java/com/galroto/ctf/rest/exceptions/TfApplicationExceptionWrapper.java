/*
 * Application exception that carries another SfApplicationException as its cause and reuses its
 * error message. Its flag tells TfApplicationExceptionMapper whether to log; it defaults to true
 * and must be set before the exception is thrown to take effect.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.ctf.base.SfApplicationException;

public class TfApplicationExceptionWrapper extends SfApplicationException {

    private boolean logException = true;

    public TfApplicationExceptionWrapper(SfApplicationException exception) {
        super(exception.getErrorMessage(), exception);
    }

    /**
     * Returns null when the cause is absent or of another type; the mapper then keeps the wrapper
     * itself.
     */
    public SfApplicationException getTfApplicationException() {
        Throwable t = getCause();
        if (t != null && t instanceof SfApplicationException) {
            return (SfApplicationException) t;
        }
        return null;
    }

    public boolean isLogException() {
        return logException;
    }

    public void setLogException(boolean logException) {
        this.logException = logException;
    }

}
