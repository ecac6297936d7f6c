package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a command for a replica server cannot be created (for example a repository that is
 * not on the replica).
 */
public class CouldNotCreateReplicaCommandException extends SfApplicationException {

    private static final long serialVersionUID = -1530682823053681765L;

    /**
     * @param message the error message
     */
    public CouldNotCreateReplicaCommandException(String message) {
        super(message);
    }
}
