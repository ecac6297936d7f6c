package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * Row of a {@link ReplicaRepositoryList}: a repository copied by a replica server.
 */
public class ReplicaRepositoryRow extends CustomDataRow {

    private static final long serialVersionUID = 3189535912947163886L;

    private ReplicaServerKey mReplicaId;

    private RepositoryKey mRepositoryId;

    private String mStatus;

    public ReplicaServerKey getReplicaId() {
        return mReplicaId;
    }

    public void setReplicaId(ReplicaServerKey replicaId) {
        mReplicaId = replicaId;
    }

    public RepositoryKey getRepositoryId() {
        return mRepositoryId;
    }

    public void setRepositoryId(RepositoryKey repositoryId) {
        mRepositoryId = repositoryId;
    }

    /**
     * @return the state of the copy
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the state of the copy
     */
    public void setStatus(String status) {
        mStatus = status;
    }
}
