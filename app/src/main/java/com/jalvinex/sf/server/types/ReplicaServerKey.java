package com.jalvinex.sf.server.types;

/**
 * Key of a replica server.
 */
public class ReplicaServerKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ReplicaServerKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a replica server
     */
    public ReplicaServerKey(SfKey key) {
        this(key.getGuid());
    }
}
