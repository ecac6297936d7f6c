/*
 * Records commands sent to replica servers and looks them up again. The four create overloads
 * check their arguments and then all call doCreateCommandExecution, which builds the execution,
 * attaches one parameter per map entry and saves it once through the inherited create. The update
 * paths set the result or counter, stamp updatedAt and save. The finders run named queries bound
 * to the replica server and, where given, a repository id, state, result, timestamp or page
 * window. Transactions are container managed: REQUIRED for the class, and REQUIRES_NEW for
 * updateWithNewTransaction.
 */
package com.galroto.tf.server.apps.replication.dao;

import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommand;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandParameter;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Default implementation of a data access object for command to be sent to a replica.
 * 
 * 
 */
@Stateless
@TransactionAttribute(value= TransactionAttributeType.REQUIRED)
public class DefaultReplicaCommandExecutionDAO extends BaseDAO<String, ReplicaCommandExecution> implements ReplicaCommandExecutionDAO {

    public DefaultReplicaCommandExecutionDAO() {
        // Gives BaseDAO the entity class, so the inherited create and update work on
        // ReplicaCommandExecution rows keyed by String.
        super(ReplicaCommandExecution.class);
    }
    
    /**
     * Hands an empty map to the three-argument overload, so the execution gets null repository id
     * and name and no parameters.
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replicaServer) {
        return create(command, replicaServer, new HashMap<String, String>());
    }
    
    /**
     * Every argument must be non-null. The empty map means doCreateCommandExecution attaches no
     * parameters.
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replicaServer, String repositoryId,
            String repositoryName) {
        if (command == null) {
            throw new IllegalArgumentException("The command to be executed must be provided");
        }
        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica reference must be provided");
        }

        if (repositoryId == null) {
            throw new IllegalArgumentException("The replica reference must be provided");
        }
        
        if (repositoryName == null) {
            throw new IllegalArgumentException("The command to be executed must be provided");
        }
        
        return doCreateCommandExecution(command, replicaServer, repositoryId, repositoryName,
                new HashMap<String, String>());
    }

    /**
     * Stores null for both repository id and name. A null or empty params map gives an execution
     * with no parameters, and neither case throws.
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replicaServer, 
            Map<String, String> params) {

        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica reference must be provided");
        }
        if (command == null) {
            throw new IllegalArgumentException("The command to be executed must be provided");
        }

        return doCreateCommandExecution(command, replicaServer, null, null, params);
    }
    
    /**
     * Repository id, repository name, replica and command must all be non-null. Only params may be
     * null.
     */
    public ReplicaCommandExecution create(ReplicaCommand command, ReplicaServer replicaServer, String repositoryId,
            String repositoryName, Map<String, String> params) {
        
        if (repositoryId == null) {
            throw new IllegalArgumentException("The repository name must be provided");
        }
        if (repositoryName == null) {
            throw new IllegalArgumentException("The repository name must be provided");
        }

        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica reference must be provided");
        }
        if (command == null) {
            throw new IllegalArgumentException("The command to be executed must be provided");
        }

        return doCreateCommandExecution(command, replicaServer, repositoryId, repositoryName, params);
        
    }
    
    /**
     * Shared path for all create overloads. The repository fields are passed straight to the
     * ReplicaCommandExecution constructor, so they may be null here.
     */
    private ReplicaCommandExecution doCreateCommandExecution(ReplicaCommand command, ReplicaServer replicaServer,
            String repositoryId, String repositoryName, Map<String, String> params) {
        ReplicaCommandExecution cmd = new ReplicaCommandExecution(command, replicaServer, repositoryId, repositoryName);
        // A null or empty map skips the block, so setParameters is never called and the entity
        // keeps whatever parameters its constructor gave it.
        if (params != null && params.size() != 0) {
            Collection<ReplicaCommandParameter> cmdParams = new ArrayList<ReplicaCommandParameter>();
            // One parameter per key. For example, {"a":"1","b":"2"} gives two
            // ReplicaCommandParameter objects, ("a","1") and ("b","2"), in the map's iteration
            // order.
            for (String paramKey : params.keySet()) {
                String paramValue = params.get(paramKey);
                ReplicaCommandParameter param = new ReplicaCommandParameter(paramKey, paramValue);
                // Links each parameter back to its execution as well as adding it to the
                // execution's collection, so both sides point at each other before the save.
                param.setCommandExecution(cmd);
                cmdParams.add(param);                    
            }
            cmd.setParameters(cmdParams);
            // Saved only once all parameters are attached, so the execution and its parameters go
            // to super.create together.
            return super.create(cmd);
        } else {
            return super.create(cmd);
        }       
    }

    /**
     * A state is required, but result may be null, and a null result overwrites any earlier
     * result.
     */
    public void update(ReplicaCommandExecution commandExecution, ReplicaCommandExecution.CommandExecutionState state,
            ReplicaCommandExecution.CommandExecutionResult result) {
        if (commandExecution == null) {
            throw new IllegalArgumentException("The command execution must be provided.");
        }
        
        if (state == null) {
            throw new IllegalArgumentException("The state must be defined");
        }
        
        commandExecution.setResult(result);
        commandExecution.setState(state);
        // updatedAt is reset on every state change, which makes it the time of the last
        // transition.
        commandExecution.setUpdatedAt(new Date());
        super.update(commandExecution);
    }
    
    /**
     * The container starts a separate transaction when a client calls this method through the
     * bean. The work commits or rolls back on its own, apart from the caller's transaction.
     */
    @TransactionAttribute( value = TransactionAttributeType.REQUIRES_NEW )
    public void updateWithNewTransaction(ReplicaCommandExecution commandExecution, ReplicaCommandExecution.CommandExecutionState state, ReplicaCommandExecution.CommandExecutionResult result) {
        this.update(commandExecution, state, result);
    }
    
    public Collection<ReplicaCommandExecution> findQueuedCommands(ReplicaServer replicaServer) {
        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica server must be provided.");
        }
        EntityManager m = getEntityManager();
        // The named query holds the selection rule. Only the replica server is bound here.
        Query q = m.createNamedQuery("findQueuedCommands");
        q.setParameter("replicaServer", replicaServer);
        return q.getResultList();
    }
    
    public Collection<ReplicaCommandExecution> findQueuedCommands(ReplicaServer replicaServer, String repositoryId) {
        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica server must be provided.");
        }
        
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findQueuedCommandsForRepository");
        q.setParameter("replicaServer", replicaServer);
        // repositoryId is bound without a null check, unlike the replica server.
        q.setParameter("repositoryId", repositoryId);
        return q.getResultList();
    }

    public Collection<ReplicaCommandExecution> findCommands(ReplicaServer replicaServer, ReplicaCommandExecution.CommandExecutionState state) {
        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica server must be provided.");
        }
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findCommandsByStateAndReplica");
        q.setParameter("replicaServer", replicaServer);
        // state is bound as given, with no null check.
        q.setParameter("state", state);
        return q.getResultList();
    }
    
    public Collection<ReplicaCommandExecution> findCommands(ReplicaServer replicaServer, ReplicaCommandExecution.CommandExecutionResult result) {
        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica server must be provided.");
        }
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findCommandsByResultAndReplica");
        q.setParameter("replicaServer", replicaServer);
        // result is bound as given, with no null check.
        q.setParameter("result", result);
        return q.getResultList();
    }

    public Collection<ReplicaCommandExecution> findCommands(ReplicaServer replicaServer, String repositoryId,
            ReplicaCommandExecution.CommandExecutionState state) {
        if (replicaServer == null) {
            throw new IllegalArgumentException("The replica server must be provided.");
        }
        if (repositoryId ==  null) {
            throw new IllegalArgumentException("The repository ID must be provided.");
        }
        EntityManager m = getEntityManager();
        // Both replica and repository id are checked. State is bound as given.
        Query q = m.createNamedQuery("findCommandsByReplicaRepositoryState");
        q.setParameter("replicaServer", replicaServer);
        q.setParameter("repositoryId", repositoryId);
        q.setParameter("state", state);
        return q.getResultList();
    }

    public Collection<ReplicaCommandExecution> findMostRecentCommands(ReplicaServer replicaServer, int startIndex, int numberOfRows) {
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findMostRecentCommandsByReplica");
        q.setParameter("replicaServer", replicaServer);
        // Pages the ordered result. For example, startIndex 20 and numberOfRows 10 return the 21st
        // to 30th rows. JPA rejects a negative value for either with IllegalArgumentException.
        q.setFirstResult(startIndex);
        q.setMaxResults(numberOfRows);
        return q.getResultList();
    }

    public Collection<ReplicaCommandExecution> findOldQueuedCommands(Date timestamp) {
        if (timestamp == null) {
            throw new IllegalArgumentException("The timestamp must be provided.");
        }
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findOldQueuedCommands");
        // The timestamp is required, because the named query compares against it.
        q.setParameter("timestamp", timestamp);
        return q.getResultList();
    }

    public Collection<ReplicaCommandExecution> findMostRecentCommandsByRepository(ReplicaServer replicaServer, String repositoryId,
            int startIndex, int numberOfRows) {
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findMostRecentCommandsByRepository");
        q.setParameter("replicaServer", replicaServer);
        q.setParameter("repositoryId", repositoryId);
        // Same paging as findMostRecentCommands, applied to the replica and repository filtered
        // query.
        q.setFirstResult(startIndex);
        q.setMaxResults(numberOfRows);
        return q.getResultList();
    }

    public void deleteAllCommandsForServer(ReplicaServer replicaServer) {
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("deleteCommandsByReplica");
        q.setParameter("replicaServer", replicaServer);
        // A JPQL bulk delete that runs in the REQUIRED transaction. Entities already loaded in the
        // persistence context are not changed by it.
        q.executeUpdate();
    }

    public void incrementRetransmissionCounter(ReplicaCommandExecution commandExecution) {
        // The counter is raised on the entity itself, then updatedAt is refreshed and the row
        // saved, in the same way as update.
        commandExecution.incrementRetransmissionCounter();
        commandExecution.setUpdatedAt(new Date());
        super.update(commandExecution);
    }

    public Collection<ReplicaCommandExecution> findCommandsByCriteria(ReplicaCommandExecutionQueryCriteria criteria) {
        // false asks the criteria object for a query that returns matching rows rather than a
        // count.
        Query q = criteria.buildQuery(getEntityManager(), false);
        return q.getResultList();
    }

    public long countCommandsByCriteria(ReplicaCommandExecutionQueryCriteria criteria) {
        Query q = criteria.buildQuery(getEntityManager(), true);
        // true builds the count form, whose single result is cast to Long.
        return (Long) q.getSingleResult();
    }
}
