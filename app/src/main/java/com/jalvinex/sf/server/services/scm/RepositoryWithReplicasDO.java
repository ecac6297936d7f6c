package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.Map;

/**
 * The replica servers of a set of repositories, by repository.
 */
public class RepositoryWithReplicasDO extends EntityDO {

    private static final long serialVersionUID = 666255713800134506L;

    private Map<RepositoryKey, RepositoryReplicaServerList> mRepositoryReplicaMap;

    /**
     * @return the replica servers of each repository that has any
     */
    public Map<RepositoryKey, RepositoryReplicaServerList> getRepoReplicaMap() {
        return mRepositoryReplicaMap;
    }

    /**
     * @param repositoryReplicaMap the replica servers of each repository that has any
     */
    public void setRepositoryReplicaMap(Map<RepositoryKey, RepositoryReplicaServerList> repositoryReplicaMap) {
        mRepositoryReplicaMap = repositoryReplicaMap;
    }
}
