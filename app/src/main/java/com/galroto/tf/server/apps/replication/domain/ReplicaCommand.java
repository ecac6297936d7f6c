/*
 * Lists the replication commands, each pairing a string code with a category of replica or
 * repository. Static lookups map a code back to its constant and a category to its set of
 * constants.
 */
package com.galroto.tf.server.apps.replication.domain;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents valid replication commands
 */
public enum ReplicaCommand {
    
	// Replica Server Commands
    REPLICA_APPROVE("replicaApprove", CommandCategory.REPLICA),
    REPLICA_DENY("replicaDeny", CommandCategory.REPLICA),
    REPLICA_PAUSE("replicaPause", CommandCategory.REPLICA),
    REPLICA_RESUME("replicaResume", CommandCategory.REPLICA),
    REPLICA_UPDATE_PROPERTIES("replicaPropsUpdate", CommandCategory.REPLICA),
    REPLICA_UNREGISTER("replicaUnregister", CommandCategory.REPLICA),
    
    // Repository Commands
    REPO_ADD("repoAdd", CommandCategory.REPOSITORY),
    REPO_REMOVE("repoRemove", CommandCategory.REPOSITORY), 
    REPO_PAUSE("repoPause", CommandCategory.REPOSITORY),
    REPO_RESUME("repoResume", CommandCategory.REPOSITORY),
    REPO_SYNC("repoSync", CommandCategory.REPOSITORY),
    REPO_COPY_REVPROPS("copyRevprops", CommandCategory.REPOSITORY);

    public static enum CommandCategory {
    	REPLICA,
    	REPOSITORY
    };
    
    private String code;
    private CommandCategory category;

    ReplicaCommand(String code, CommandCategory category) {
        this.code = code;
        this.category = category;
    }
    
    /**
     * Shared by all repository commands rather than defined per constant.
     */
    public static String getParameterNameForRepositoryCommands() {
        return "repoName";
    }

    public String getCode() {
        return code;
    }

    /**
     * toString gives the code, not the constant name, while JPA EnumType.STRING columns store
     * name(): REPO_ADD is written as "REPO_ADD" but prints as "repoAdd".
     */
    @Override
    public String toString() {
        return code;
    }

    public CommandCategory getCategory() {
        return category;
    }

	/**
	 * Scans all constants into a new HashSet, so no order is kept; a null category matches nothing
	 * and yields an empty set.
	 */
	public static Set<ReplicaCommand> retrieveAllByCategory(
			CommandCategory category) {
		Set<ReplicaCommand> commands = new HashSet<ReplicaCommand>();
		for (ReplicaCommand cmd : values()) {
			if (cmd.category.equals(category)) {
				commands.add(cmd);
			}
		}
		return commands;
	}
    
    /**
     * Returns the first constant whose code equals the argument, or null when none does, including
     * for a null argument.
     */
    public static ReplicaCommand retrieveByCode(String givenCode) {
        for (ReplicaCommand cmd : values()) {
            if (cmd.code.equals(givenCode)) {
                return cmd;
            }
        }
        return null;
    }
}
