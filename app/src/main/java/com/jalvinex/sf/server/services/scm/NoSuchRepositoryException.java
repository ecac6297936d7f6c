package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ExternalSystemKey;

/**
 * Thrown when no repository of an external system has a given repository path.
 */
public class NoSuchRepositoryException extends SfApplicationException {

    private static final long serialVersionUID = -2581560541619591974L;

    /**
     * @param systemId the external system
     * @param repositoryPath the path of the repository on the SCM server
     */
    public NoSuchRepositoryException(ExternalSystemKey systemId, String repositoryPath) {
        super("No repository " + repositoryPath + " in external system " + (systemId == null ? null : systemId.getGuid()));
    }
}
