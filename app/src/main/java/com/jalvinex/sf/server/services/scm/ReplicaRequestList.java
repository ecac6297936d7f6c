package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of pending requests to register replica servers.
 *
 * @param <T> the row class, {@link ReplicaRequestRow}
 */
public class ReplicaRequestList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 3949235034763683760L;
}
