package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.ExceptionUtil;
import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a repository cannot be created on its SCM system. The cause, if any, is what the SCM
 * system reported.
 */
public class CouldNotCreateRepositoryException extends SfApplicationException {

    private static final long serialVersionUID = 2372400943225055869L;

    /**
     * @param message the error message
     */
    public CouldNotCreateRepositoryException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the failure reported by the SCM system
     */
    public CouldNotCreateRepositoryException(String message, Throwable cause) {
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
