package com.galroto.tf.server.apps.replication.dao;

import com.galroto.sf.server.apps.sfmain.core.dao.DataAccessObject;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommand;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * 
 * The Data Access Object for the command to be sent to replica servers.
 * 
 */
public interface ReplicaCommandExecutionDAO extends DataAccessObject<String, ReplicaCommandExecution> {

    /**
     * Create the object
     * @param command the command to be executed
     * @param replica the reference to the replica server on which the command will be executed
     * @return the persistent instance of the command execution
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replica);

    /**
     * Create the object
     * @param command the command to be executed
     * @param replica the reference to the replica server on which the command will be executed
     * @param repositoryId the repository id on which the command will be executed
     * @param repositoryName the repository name on which the command will executed 
     * @return the persistent instance of the command execution
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replica, 
            String repositoryId, String repositoryName);

    /**
     * Create the ReplicaCommandExecution
     * @param command the command to be executed
     * @param replica the reference to the replica server on which the command will be executed
     * @param params a map of parameters needed to execute the command
     * @return the persistent instance of the command execution
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replica, 
            Map<String,String> params);
    
    /**
     * Create the ReplicaCommandExecution
     * @param command the command to be executed
     * @param replica the reference to the replica server on which the command will be executed
     * @param repositoryId the repository id on which the command will be executed
     * @param repositoryName the repository name on which the command will be executed 
     * @param params a map of parameters needed to execute the command
     * @return the persistent instance of the command execution
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replica, 
            String repositoryId, String repositoryName, Map<String,String> params);

    /**
     * Update the state of the command execution.
     * @param commandExecution the command to be updated
     * @param state the new state of the command
     * @param result the result (if any) of the command execution
     */
    public void update(ReplicaCommandExecution commandExecution, ReplicaCommandExecution.CommandExecutionState state, ReplicaCommandExecution.CommandExecutionResult result);
    
    /**
     * Same as update but performed in a new transaction to guarantee that if the
     * calling transaction rolls back because there was an exception, the update to the 
     * command execution is still performed.
     */
    public void updateWithNewTransaction(ReplicaCommandExecution commandExecution, ReplicaCommandExecution.CommandExecutionState state, ReplicaCommandExecution.CommandExecutionResult result);
    
    /**
     * Find all commands awaiting execution on replica server
     */
    public Collection<ReplicaCommandExecution> findQueuedCommands(ReplicaServer replica);

    /**
     * Find all commands execution awaiting execution for the specified repository and replica server
     */
    public Collection<ReplicaCommandExecution> findQueuedCommands(ReplicaServer replica, String repositoryId);
    
    /**
     * Find all commands that are of the specified state (execution state) and for the specified replica
     * @param replica the replica server on which the command is to be executed
     * @param state the state of the execution
     * @return the list of commands
     */
    public Collection<ReplicaCommandExecution> findCommands(ReplicaServer replica, ReplicaCommandExecution.CommandExecutionState state);

    /**
     * Find all commands that are of the specified result and for the specified replica
     * @param replica the replica server on which the command is to be executed
     * @param result the result of the execution
     * @return the list of commands
     */
    public Collection<ReplicaCommandExecution> findCommands(ReplicaServer replica, ReplicaCommandExecution.CommandExecutionResult result);
    
    
    /**
     * Find all commands that are of the specified state (execution state) and for the specified replica
     * @param replica the replica server on which the command is to be executed
     * @param repositoryId the repository id on which the command is to be executed
     * @param state the state of the execution
     * @return the list of commands
     */
    public Collection<ReplicaCommandExecution> findCommands(ReplicaServer replica, 
            String repositoryId, ReplicaCommandExecution.CommandExecutionState state);
    
    /**
     * Find a list of commands based on the specified criteria.
     * @param criteria the list of criteria
     * @return the list of command executions (as a list of rows)
     */
    public Collection<ReplicaCommandExecution> findCommandsByCriteria(ReplicaCommandExecutionQueryCriteria criteria);

    /**
     * Count the number of commands that match the criteria
     * @param criteria the list of criteria
     * @return the number of matching command executions
     */
    public long countCommandsByCriteria(ReplicaCommandExecutionQueryCriteria criteria);

    /**
     * Return all of the command executions associated with the replica. The commands 
     * are sorted from the most to the least recent and limited to the specified number of rows
     * @param replica The replica for which we are to retrieve command executions
     * @param startIndex the index of the first object to be added to the result (starts with 0)
     * @param numberOfRows the number of rows returned
     */
    public Collection<ReplicaCommandExecution> findMostRecentCommands(ReplicaServer replica, int startIndex, int numberOfRows);

    /**
     * Finds command executions that went into a queued state before the timestamp specified and
     * are still awaiting execution.
     * @param timestamp the timestamp before which the command executions went into a queued state
     * @return the list of command executions that went into a queued state before the specified
     * timestamp and is still awaiting execution
     */
    public Collection<ReplicaCommandExecution> findOldQueuedCommands(Date timestamp);
  
    /**
     * Return all of the command executions for a repository associated with the replica. The commands 
     * are sorted from the most to the least recent and limited to the specified number of rows
     * @param replica The replica for which we are to retrieve command executions
     * @param repositoryId The repository on which the command was executed
     * @param startIndex the index of the first object to be added to the result (starts with 0)
     * @param numberOfRows the number of rows returned
     */
    public Collection<ReplicaCommandExecution> findMostRecentCommandsByRepository(ReplicaServer replica, String repositoryId, int startIndex, int numberOfRows);

    /**
     * Delete all the commands that are associated with a particular replica.
     */
    public void deleteAllCommandsForServer(ReplicaServer replicaServer);
    
    /**
     * Increments the retransmission counter by one. The intent is to indicate how many times
     * this command was (unsuccessfully) attempted to be executed.
     */
    public void incrementRetransmissionCounter(ReplicaCommandExecution commandExecution);

}
