package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.ExceptionUtil;
import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an SCM system refuses a request because it would exceed one of its limits (for
 * example its number of users), or when a repository setting is outside what the SCM allows. The
 * message tells which.
 */
public class ScmLimitationException extends SfApplicationException {

    private static final long serialVersionUID = 3946182779414372565L;

    /**
     * @param message the error message
     */
    public ScmLimitationException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the fault the SCM system returned
     */
    public ScmLimitationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return the message of the innermost cause of this exception, this exception's own message if
     *         it has no cause
     */
    public String fetchRootCauseMessage() {
        return ExceptionUtil.fetchRootCause(this).getMessage();
    }
}
