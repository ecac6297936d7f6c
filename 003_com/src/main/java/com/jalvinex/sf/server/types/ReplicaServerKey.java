package com.jalvinex.sf.server.types;

/**
 * Key of a replica server.
 */
public class ReplicaServerKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ReplicaServerKey(String guid) {
        super(guid);
    }
}
