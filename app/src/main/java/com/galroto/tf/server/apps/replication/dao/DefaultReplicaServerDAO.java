/*
 * Creates replica server records and finds them by master external system and approval state.
 * create checks every connection field, copies the values onto a new ReplicaServer, fills in the
 * command polling and concurrency defaults, and saves it through the inherited create.
 * findAllApproved and findApprovedByMaster always filter on APPROVED. findByMaster filters only on
 * the master id.
 */
package com.galroto.tf.server.apps.replication.dao;

import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;

import java.util.Collection;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Default implementation of the data access object for ReplicaServer instances. 
 * 
 * 
 */
@Stateless
@TransactionAttribute(value=TransactionAttributeType.REQUIRED)
public class DefaultReplicaServerDAO extends BaseDAO<String, ReplicaServer> implements ReplicaServerDAO {

    /**
     * Default poll period given to every new replica. Callers of create cannot set it.
     */
    private static final int DEFAULT_COMMAND_POLL_PERIOD = 60;
    /**
     * Default long and short command queue concurrency: one each on every new replica.
     */
    private static final int DEFAULT_COMMAND_QUEUE_CONCURRENCY_LONG = 1;
    private static final int DEFAULT_COMMAND_QUEUE_CONCURRENCY_SHORT = 1;

    public DefaultReplicaServerDAO() {
        super(ReplicaServer.class);
    }
    
    /**
     * name, description, hostname, masterExternalSystemId and both context paths must be non-null
     * and non-empty. managedById only has to be non-null, so "" is accepted. Both ports must be
     * greater than 0 and have no upper bound, so a consolePort of 0 throws.
     */
    public ReplicaServer create(String name, String description, String hostname, int consolePort, int portNumber, boolean useSsl, 
            String svnContextPath, String viewerContextPath, String managedById, String masterExternalSystemId) {

        if (name == null || name.equals("")) {
            throw new IllegalArgumentException("The replica name must be provided");
        }
        if (description == null || description.equals("")) {
            throw new IllegalArgumentException("The replica description must be provided");
        }
        if (hostname == null || hostname.equals("")) {
            throw new IllegalArgumentException("The replica hostname must be provided");
        }
        if (managedById == null) {
            throw new IllegalArgumentException("The manager ID must be provided");
        }
        if (masterExternalSystemId == null || masterExternalSystemId.equals("")) {
            throw new IllegalArgumentException("The master external system ID must be provided");
        }
        if (consolePort <= 0) {
            throw new IllegalArgumentException("You must provide a valid console port number greater than 0");
        }
        if (portNumber <= 0) {
            throw new IllegalArgumentException("You must provide a valid port number greater than 0");
        }
        if (svnContextPath == null || svnContextPath.equals("")) {
            throw new IllegalArgumentException("The svn context path must be provided.");
        }
        if (viewerContextPath == null || viewerContextPath.equals("")) {
            throw new IllegalArgumentException("The viewer context path must be provided.");
        }
        
        ReplicaServer replica = new ReplicaServer();
        replica.setName(name);
        replica.setDescription(description);
        replica.setHostname(hostname);
        replica.setManagedById(managedById);
        replica.setMasterExternalSystemId(masterExternalSystemId);
        replica.setSsl(useSsl);
        replica.setConsolePort(consolePort);
        replica.setPort(portNumber);
        // svnContextPath is stored as the replica's context path, and viewerContextPath as its
        // viewer path.
        replica.setContextPath(svnContextPath);
        replica.setViewerPath(viewerContextPath);
        // The defaults are applied after the caller's values and before the save, so every replica
        // starts with a poll period of 60 and concurrency 1 and 1.
        replica.setCommandPollPeriod(DEFAULT_COMMAND_POLL_PERIOD);
        replica.setCommandConcurrencyLong(DEFAULT_COMMAND_QUEUE_CONCURRENCY_LONG);
        replica.setCommandConcurrencyShort(DEFAULT_COMMAND_QUEUE_CONCURRENCY_SHORT);
        return super.create(replica);
    }

    public Collection<ReplicaServer> findByMaster(String masterExternalSystemId) {
        if (masterExternalSystemId == null) {
            throw new IllegalArgumentException("The master external system ID must be provided.");
        }
        EntityManager m = getEntityManager();
        // A null master id is rejected before the query is built.
        Query q = m.createNamedQuery("findByMasterExternalSystemId");
        q.setParameter("externalSystemId", masterExternalSystemId);
        return q.getResultList();
    }
    
    public Collection<ReplicaServer> findAllApproved() {
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findAllByApprovalState");
        // Only replicas whose approval state is APPROVED are returned.
        q.setParameter("approvalState", ReplicaServer.ApprovalState.APPROVED);
        return q.getResultList();
    }
    
    public Collection<ReplicaServer> findApprovedByMaster(String masterExternalSystemId) {
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("findByMasterExternalSystemIdAndApprovalState");
        q.setParameter("approvalState", ReplicaServer.ApprovalState.APPROVED);
        // The master id is bound without a null check, unlike findByMaster.
        q.setParameter("externalSystemId", masterExternalSystemId);
        return q.getResultList();
    }

}
