package com.galroto.tf.server.apps.replication.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.sf.server.apps.sfmain.core.dao.DataAccessObject;
import com.galroto.tf.server.apps.replication.domain.ReplicaRepository;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Local EJB data access object for ReplicaRepository, keyed by Integer ids.
 */
@Local
public interface ReplicaRepositoryDAO extends DataAccessObject<Integer, ReplicaRepository> {

    ReplicaRepository create(String replicaId, String repositoryId);

    /**
     * Same as the two-argument create, with an explicit initial status.
     */
    ReplicaRepository create(String replicaId, String repositoryId, ReplicaRepository.Status status);

    /**
     * Declared to throw NoSuchObjectException, so callers must handle that case.
     */
    ReplicaRepository findByReplicaIdAndRepositoryId(String replicaId, String repositoryId)
            throws NoSuchObjectException;

    /**
     * Takes an array so that several replicas can be looked up in one call.
     */
    Collection<ReplicaRepository> findByReplicaIds(String[] replicaIds);

    Collection<ReplicaRepository> findByRepositoryIds(String[] repositoryIds);

    /**
     * Deletes the {@link ReplicaRepository} entries of the given replica.
     *
     * @param replicaId The replica ID
     */
    void deleteByReplicaId(String replicaId);

    /**
     * Marks the given replica/repo as initialized.
     *
     * @param replicaId the replica id
     * @param repoId the repo id
     */
    void setReplicaRepositoryAsInitialized(String replicaId, String repoId);
}
