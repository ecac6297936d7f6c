/*
 * Static argument checks for the replication helper code, and every one of them fails by throwing
 * IllegalArgumentException with a readable message. None keep any state, and the class cannot be
 * instantiated.
 */
package com.galroto.ctf.scm.ejb.impl;

import com.galroto.tf.server.apps.replication.domain.ReplicaCommand;
import com.jalvinex.sf.server.types.ReplicaCommandExecutionKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

public class ReplicationHelperBeanVerificationUtil {
    
    private ReplicationHelperBeanVerificationUtil() {
        
    }

    /**
     * The bounds are inclusive: with max 100, both 0 and 100 pass, while -1 and 101 throw.
     */
    public static void verifyScope(int value, String valueName, int max) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("The " + valueName + " must be between 0 and " + max);
        }
    }

    /**
     * Rejects both a missing key and a key whose GUID is null.
     */
    public static void verifyReplicaKey(ReplicaServerKey replicaKey) {
        if (replicaKey == null || replicaKey.getGuid() == null) {
            throw new IllegalArgumentException("The replica server ID must be provided.");
        }
    }

    public static void verifyCommandKey(ReplicaCommandExecutionKey commandKey) {
        if (commandKey == null || commandKey.getGuid() == null) {
            throw new IllegalArgumentException("The ID of the command execution must be provided.");
        }
    }


    public static void verifyReplicaCommand(ReplicaCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("The command must be provided.");
        }
    }

    /**
     * Only a null key is rejected here; unlike the replica and command checks, the GUID is not
     * inspected.
     */
    public static void verifyRepositoryKey(RepositoryKey repositoryKey) {
        if (repositoryKey == null) {
            throw new IllegalArgumentException("Repository must be specified");
        }
    }

    /**
     * CollectionUtils.isEmpty is true for both null and empty collections; null elements inside a
     * non-empty collection pass.
     */
    public static void verifyReplicaKeys(Collection<ReplicaServerKey> replicaKeys) {
        if (CollectionUtils.isEmpty(replicaKeys)) {
            throw new IllegalArgumentException("One or more Replicas must be specified.");
        }
    }

    /**
     * Only null is rejected; empty or blank strings pass.
     */
    public static void verifyString(String value, String valueName) {

        if (value == null) {
            throw new IllegalArgumentException("The " + valueName + " must be provided.");
        }
    }

}
