package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of the repositories copied by replica servers.
 *
 * @param <T> the row class, {@link ReplicaRepositoryRow}
 */
public class ReplicaRepositoryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 2322599225274563249L;
}
