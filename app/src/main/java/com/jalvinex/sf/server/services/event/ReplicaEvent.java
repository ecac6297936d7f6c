package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.scm.ReplicaServerDO;

/**
 * Event indicative of object operations on SCM replica servers.
 */
public class ReplicaEvent extends ObjectEvent {

    private static final long serialVersionUID = 3626503560026945939L;

    /**
     * Event category of replica server events.
     */
    public static final String REPLICA_CATEGORY = "object.replica";

    private ReplicaEvent(String eventOperation, ReplicaServerDO originalDO, ReplicaServerDO updateDO) {
        super(REPLICA_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyReplicaEvent(String eventOperation, ReplicaServerDO originalDO, ReplicaServerDO updateDO) {
        new ReplicaEvent(eventOperation, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a new replica server.
     *
     * @param data the new replica server
     */
    public static void notifyCreate(ReplicaServerDO data) {
        notifyReplicaEvent(CREATE, data, data);
    }

    /**
     * Sends the event for a deleted replica server.
     *
     * @param data the deleted replica server
     */
    public static void notifyDelete(ReplicaServerDO data) {
        notifyReplicaEvent(DELETE, data, data);
    }

    /**
     * Sends the event for an updated replica server.
     *
     * @param originalDO the replica server before the change
     * @param updateDO the replica server after the change
     */
    public static void notifyUpdate(ReplicaServerDO originalDO, ReplicaServerDO updateDO) {
        notifyReplicaEvent(UPDATE, originalDO, updateDO);
    }

}
