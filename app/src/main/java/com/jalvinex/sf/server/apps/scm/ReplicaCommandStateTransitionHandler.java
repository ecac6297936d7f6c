package com.jalvinex.sf.server.apps.scm;

import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;

/**
 * Handler when the state of a command changes. State action is broken up into different methods.  The invoked method 
 * is based on the outcome of the state change. Different methods correspond to the finalized step the command has 
 * taken.
 */
class ReplicaCommandStateTransitionHandler {
    /**
     * The replica service has transmitted the command to the proxy for execution by the specified replica server.
     * 
     * @param command the particular transmitted command
     */
    public void transmitted(ReplicaCommandExecution command) {
        // nothing to do unless overridden
    }
    
    /**
     * The particular command executed successfully.
     * 
     * @param command the particular command that succeeded
     */
    public void succeeded(ReplicaCommandExecution command) {
        // nothing to do unless overridden
    }
    
    /**
     * The particular command failed on the server.
     * 
     * @param command the particular command that failed
     */
    public void failed(ReplicaCommandExecution command) {
        // nothing to do unless overridden
    }
}
