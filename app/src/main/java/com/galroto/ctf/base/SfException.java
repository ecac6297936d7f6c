package com.galroto.ctf.base;

/**
 * An exception that carries its own id. The id is given to the client in error responses and
 * written to the log with the exception, so a reported error can be found in the log.
 */
public interface SfException {

    /**
     * @return the id of this exception (may be <code>null</code> if none is known)
     */
    String getExceptionId();

    /**
     * @return the error message of this exception (may be <code>null</code>)
     */
    String getErrorMessage();
}
