package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * Thrown when a repository may not be moved to another project.
 */
public class IllegalRepositoryMoveException extends SfApplicationException {

    private static final long serialVersionUID = -3777093198406066845L;

    /**
     * @param repositoryKey the repository
     * @param reason why it cannot be moved
     */
    public IllegalRepositoryMoveException(RepositoryKey repositoryKey, String reason) {
        super((repositoryKey == null ? null : repositoryKey.getGuid()) + ": " + reason);
    }
}
