/*
 * Copies a replica server record from the IReplicaServer domain interface into a new
 * ReplicaServerDO, field by field, wrapping the raw id and master system id in their typed key
 * classes.
 */
package com.jalvinex.sf.common.replica;

import com.galroto.ctf.common.server.replica.domain.IReplicaServer;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;

public class ReplicaConverter {

    private ReplicaConverter() {
        /* Utility class with static methods */
    }
    
    public static ReplicaServerDO convertToReplicaServerDO(IReplicaServer replica) {
        // A null replica yields null rather than an empty object, so callers must check the
        // result.
        if (replica == null) {
            return null;
        }
        ReplicaServerDO result = new ReplicaServerDO();
        result.setId(new ReplicaServerKey(replica.getId()));
        result.setName(replica.getName());
        result.setDescription(replica.getDescription());
        result.setHostname(replica.getHostname());
        result.setMasterSystemId(new ExternalSystemKey(replica.getMasterSystemId()));
        result.setApproved(replica.getApproved());
        result.setManagedByUsername(replica.getManagedById());
        result.setPending(replica.getPending());
        result.setSsl(replica.getSsl());
        return result;
    }
}
