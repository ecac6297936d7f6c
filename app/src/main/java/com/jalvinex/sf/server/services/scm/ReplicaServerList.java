package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of the replica servers of an external system.
 *
 * @param <T> the row class, {@link ReplicaServerRow}
 */
public class ReplicaServerList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -4109513013060374364L;
}
