package com.galroto.ctf.common.server.replica.domain;

/**
 * A snapshot of an SCM replica server: its identity, host, master system and approval state.
 */
public interface IReplicaServer {

    String getId();

    String getName();

    String getDescription();

    String getHostname();

    /**
     * @return the id of the external system the replica copies
     */
    String getMasterSystemId();

    /**
     * @return the id of the user who manages the replica
     */
    String getManagedById();

    /**
     * @return whether the replica server has been approved
     */
    boolean getApproved();

    /**
     * @return whether the replica server waits for approval
     */
    boolean getPending();

    /**
     * @return whether the replica server is reached over SSL
     */
    boolean getSsl();
}
