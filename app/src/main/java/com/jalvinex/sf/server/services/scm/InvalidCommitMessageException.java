package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the message of a commit does not meet the rules of its repository, for example when
 * it names no object id but the repository requires one.
 */
public class InvalidCommitMessageException extends SfApplicationException {

    private static final long serialVersionUID = -3408431671606097339L;

    /**
     * @param message what is wrong with the commit message
     */
    public InvalidCommitMessageException(String message) {
        super(message);
    }
}
