package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.types.ExternalSystemKey;

/**
 * Thrown when a replica server is not found among the replicas of an external system.
 */
public class NoSuchReplicaException extends NoSuchObjectException {

    private static final long serialVersionUID = -3243388770595497290L;

    /**
     * @param systemId the external system (the master of the replicas)
     * @param replicaId the id of the replica server
     */
    public NoSuchReplicaException(ExternalSystemKey systemId, String replicaId) {
        super(replicaId + " (external system " + (systemId == null ? null : systemId.getGuid()) + ")");
    }
}
