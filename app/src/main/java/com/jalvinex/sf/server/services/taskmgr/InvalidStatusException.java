package com.jalvinex.sf.server.services.taskmgr;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a task is given a status that tasks do not have.
 */
public class InvalidStatusException extends SfApplicationException {

    private static final long serialVersionUID = 206911797132353388L;

    /**
     * @param message the status and what is wrong with it
     */
    public InvalidStatusException(String message) {
        super(message);
    }
}
