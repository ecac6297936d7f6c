package com.jalvinex.sf.server.types;

/**
 * Key of a replica command execution.
 */
public class ReplicaCommandExecutionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ReplicaCommandExecutionKey(String guid) {
        super(guid);
    }
}
