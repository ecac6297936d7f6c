/*
 * Stores the links between replica ids and repository ids, each with a status and an initialized
 * flag. Before create, the single lookup and initialization, both ids must pass prefix checks:
 * replica ids start with "replica" and repository ids with "reps".
 * setReplicaRepositoryAsInitialized uses findByReplicaIdAndRepositoryId and turns its checked
 * NoSuchObjectException into an IllegalArgumentException. The batch finders and deleteByReplicaId
 * only check that their input is present, then run named queries.
 */
package com.galroto.tf.server.apps.replication.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.replication.domain.ReplicaRepository;

import java.util.Arrays;
import java.util.Collection;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Default implementation of the Data Access Object for the relation between replica
 * server and repositories
 * 
 * 
 */
@Stateless
@TransactionAttribute(value=TransactionAttributeType.REQUIRED)
public class DefaultReplicaRepositoryDAO extends BaseDAO<Integer, ReplicaRepository> implements ReplicaRepositoryDAO {

    public DefaultReplicaRepositoryDAO() {
        super(ReplicaRepository.class);
    }

    public ReplicaRepository create(String replicaId, String repositoryId) {
        // New links start as PENDING unless the caller gives another status.
        return create(replicaId, repositoryId, ReplicaRepository.Status.PENDING);
    }
    
    public ReplicaRepository create(String replicaId, String repositoryId, ReplicaRepository.Status status) {
        // Both ids are checked before any entity is built, so a badly formed id throws before
        // anything is saved.
        assertValidReplicaId(replicaId);
        assertValidRepositoryId(repositoryId);
        ReplicaRepository replicaRepo = new ReplicaRepository();
        replicaRepo.setReplicaId(replicaId);
        replicaRepo.setRepositoryId(repositoryId);
        replicaRepo.setStatus(status);
        return super.create(replicaRepo);
    }

    /**
     * A null check runs before startsWith, so a null id fails with its own message and not a
     * NullPointerException. "repsA1" passes, while "repoA1" throws.
     */
    private void assertValidRepositoryId(String repositoryId) {
        if (repositoryId == null) {
            throw new IllegalArgumentException("The repository id must be provided");
        }
        // This is a simple test...we currently don't have a more simple check
        if (!repositoryId.startsWith("reps")) {
            throw new IllegalArgumentException(repositoryId + " doesn't look like a repository id");
        }
    }

    /**
     * Same pattern as the repository check: "replica42" passes, while "server42" throws.
     */
    private void assertValidReplicaId(String replicaId) {
        if (replicaId == null) {
            throw new IllegalArgumentException("The replica id must be provided");
        }
        // This is a simple test...we don't currently have a more simple check
        if (!replicaId.startsWith("replica")) {
            throw new IllegalArgumentException(replicaId + " doesn't look like a replica id");
        }
    }

    public void delete(String replicaId, String repositoryId) {
        // TODO need to implement
        
    }

    public ReplicaRepository findByReplicaIdAndRepositoryId(String replicaServerId, String repositoryId) throws NoSuchObjectException {
        assertValidReplicaId(replicaServerId);
        assertValidRepositoryId(repositoryId);
        EntityManager m = getEntityManager();
        TypedQuery<ReplicaRepository> q = m.createNamedQuery("ReplicaRepository.findByReplicaIdAndRepositoryId", ReplicaRepository.class);
        q.setParameter("replicaId", replicaServerId);
        q.setParameter("repositoryId", repositoryId);
        try {
            // getSingleResult throws NoResultException when nothing matches, which is mapped to
            // NoSuchObjectException with both ids in the message. JPA's NonUniqueResultException
            // is not caught and still propagates.
            return q.getSingleResult();
        } catch (NoResultException e) {
            throw new NoSuchObjectException("Repository " + repositoryId + " not found on replica: " + replicaServerId);
        }
    }

    public Collection<ReplicaRepository> findByReplicaIds(String[] replicaServerIds) {
        // A null or zero-length array is rejected. The ids are not prefix checked here.
        if (replicaServerIds == null || replicaServerIds.length == 0) {
            throw new IllegalArgumentException("Replica ID must be provided.");
        }
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("ReplicaRepository.findByReplicaIds");
        // The array is wrapped as a List so it can be bound as a single collection-valued query
        // parameter.
        q.setParameter("replicaIds", Arrays.asList(replicaServerIds));
        return q.getResultList();
    }
    
    public Collection<ReplicaRepository> findByRepositoryIds(String[] repositoryIds) {
        if (repositoryIds == null || repositoryIds.length == 0) {
            throw new IllegalArgumentException("Repository ID must be provided.");
        }
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("ReplicaRepository.findByRepositoryIds");
        q.setParameter("repositoryIds", Arrays.asList(repositoryIds));
        return q.getResultList();        
    }

    public void deleteByReplicaId(String replicaServerId) {
        // Both null and "" are rejected before the bulk delete runs.
        if (replicaServerId == null || replicaServerId.length() == 0) {
            throw new IllegalArgumentException("ReplicaServer ID must be provided.");
        }
        EntityManager m = getEntityManager();
        Query q = m.createNamedQuery("ReplicaRepository.deleteByReplicaId");
        q.setParameter("replicaServerId", replicaServerId);
        q.executeUpdate();
    }
    
    public void setReplicaRepositoryAsInitialized(String replicaServerId, String repositoryId) {
        assertValidReplicaId(replicaServerId);
        assertValidRepositoryId(repositoryId);
        
        ReplicaRepository repoReplica = null;
        try {
            // A missing link surfaces to callers as IllegalArgumentException, not
            // NoSuchObjectException.
            repoReplica = this.findByReplicaIdAndRepositoryId(replicaServerId, repositoryId);
        } catch (NoSuchObjectException e) {
            throw new IllegalArgumentException("There is no Replica Repository with ID " 
                + repositoryId + " for the replica serve ID " + replicaServerId);
        }
        // Saves only on the first transition, so calling it again for a link that is already
        // initialized writes nothing.
        if (!repoReplica.getInitialized()) {
            repoReplica.setInitialized(true);
            super.update(repoReplica);
        }
    }

}
