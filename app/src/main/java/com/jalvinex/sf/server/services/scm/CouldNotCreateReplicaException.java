package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a replica server cannot be registered for an external system.
 */
public class CouldNotCreateReplicaException extends SfApplicationException {

    private static final long serialVersionUID = 1342185938256279333L;

    /**
     * @param message the error message
     */
    public CouldNotCreateReplicaException(String message) {
        super(message);
    }
}
