/*
 * Converts a replication-domain ReplicaServer into an IReplicaServer view whose values are read
 * once, in the constructor, and then stored in final fields. Later changes to the source entity
 * are therefore not seen through the returned object.
 */
package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.common.server.replica.domain.IReplicaServer;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;

public class ReplicaUtil {

    /**
     * A null replicaServer fails with NullPointerException as soon as the constructor reads from
     * it.
     */
    public static IReplicaServer toReplica(ReplicaServer replicaServer) {
        return new Replica(replicaServer);
    }

    public static class Replica implements IReplicaServer {

        private final String id;
        private final String name;
        private final String description;
        private final String hostname;
        private final String masterSystemId;
        private final String managedById;
        /**
         * These three booleans keep the getter-style names of the interface methods that return
         * them.
         */
        private final boolean getApproved;
        private final boolean getPending;
        private final boolean getSsl;

        public Replica(ReplicaServer replicaServer) {
            id = replicaServer.getId();
            name = replicaServer.getName();
            description = replicaServer.getDescription();
            hostname = replicaServer.getHostname();
            masterSystemId = replicaServer.getMasterExternalSystemId();
            managedById = replicaServer.getManagedById();
            // Calling equals on the constant first means a null approval state gives false instead
            // of throwing; any state other than APPROVED also gives false.
            getApproved = ReplicaServer.ApprovalState.APPROVED.equals(replicaServer.getApprovalState());
            getPending = replicaServer.isPending();
            getSsl = replicaServer.isSsl();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getHostname() {
            return hostname;
        }

        @Override
        public String getMasterSystemId() {
            return masterSystemId;
        }

        @Override
        public String getManagedById() {
            return managedById;
        }

        @Override
        public boolean getApproved() {
            return getApproved;
        }

        @Override
        public boolean getPending() {
            return getPending;
        }

        @Override
        public boolean getSsl() {
            return getSsl;
        }

    }

}
