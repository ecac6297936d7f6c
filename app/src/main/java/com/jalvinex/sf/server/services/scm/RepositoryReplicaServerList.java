package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of the replica servers of a repository.
 *
 * @param <T> the row class, {@link RepositoryReplicaServerRow}
 */
public class RepositoryReplicaServerList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -323179860264304558L;
}
