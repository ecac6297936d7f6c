package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a change of a document field breaks a rule that other fields or values depend on.
 */
public class DependencyViolationException extends SfApplicationException {

    private static final long serialVersionUID = -1850784893178487141L;

    /**
     * @param message what is wrong
     */
    public DependencyViolationException(String message) {
        super(message);
    }
}
