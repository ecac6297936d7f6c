/*
 * Maps one row of scm_replica_repository, which links a replica server ID to a repository ID and
 * records that link's status and whether it has been initialized. The named queries find rows by
 * the ID pair or by a list of either ID, and delete every row for one replica in bulk. equals and
 * hashCode use the ID pair, not the generated key, so a new unsaved link and its stored row
 * compare equal.
 */
package com.galroto.tf.server.apps.replication.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.domain.Base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "scm_replica_repository")
@NamedQueries({
        // Callers must pass each query name exactly as written, including the entity prefix. The
        // IN queries expect a collection bound to the list parameter. The delete query binds its
        // value as replicaServerId, not replicaId. Because it is a bulk JPQL delete, it does not
        // update entities already loaded in the persistence context.
        @NamedQuery(name = "ReplicaRepository.findByReplicaIdAndRepositoryId", query = "SELECT r FROM ReplicaRepository r WHERE r.replicaId = :replicaId AND r.repositoryId = :repositoryId"),
        @NamedQuery(name = "ReplicaRepository.findByReplicaIds", query = "SELECT r FROM ReplicaRepository r WHERE r.replicaId IN (:replicaIds)"),
        @NamedQuery(name = "ReplicaRepository.findByRepositoryIds", query = "SELECT r FROM ReplicaRepository r WHERE r.repositoryId IN (:repositoryIds)"),
        @NamedQuery(name = "ReplicaRepository.deleteByReplicaId", query = "DELETE FROM ReplicaRepository r WHERE r.replicaId = :replicaServerId") })
public class ReplicaRepository extends Base {

    // Stored by constant name in STATUS, so renaming a constant breaks the reading of rows already
    // written.
    public enum Status {
        PENDING,
        PENDING_REMOVAL, 
        READY
    }

    ;

    @Transient
    protected Logger mLogger = Logger.getLogger(this.getClass().getName());

    @GenericGenerator(name = "REPLICA_REPO_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {
            @Parameter(name = "sequence", value = "scm_replica_repository_key_seq") })
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "REPLICA_REPO_SEQ")
    private String id;

    @Column(name = "REPLICA_ID", nullable = false)
    private String replicaId;

    @Column(name = "REPOSITORY_ID", nullable = false)
    private String repositoryId;

    // New links start as PENDING. The column is non-null, so a link whose status is set to null
    // fails when flushed.
    @Column(name = "STATUS", nullable = false)
    @Enumerated(EnumType.STRING)
    private Status status = Status.PENDING;

    // New links start uninitialized. The column is non-null, so this Boolean must not be set to
    // null before a flush.
    @Column(name = "INITIALIZED", nullable = false)
    private Boolean initialized = false;

    @Override
    public int hashCode() {
        // Neither ID is null-checked, so both must be set before the object is hashed or compared.
        // For replicaId "a" (hash 97) and repositoryId "b" (hash 98), the hash is 31*97+98 = 3105.
        return 31 * replicaId.hashCode() + repositoryId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact same class, so an instance of any subclass never equals a plain
        // instance.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ReplicaRepository other = (ReplicaRepository) obj;

        return this.replicaId.equals(other.replicaId) && this.repositoryId.equals(other.repositoryId);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReplicaId() {
        return replicaId;
    }

    public void setReplicaId(String replicaId) {
        this.replicaId = replicaId;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(Boolean initialized) {
        this.initialized = initialized;
    }

    public String getPrefix() {
        return "";
    }

}
