package com.jalvinex.sf.common.access;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an operation cluster name is not known.
 */
public class NoSuchOperationClusterException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public NoSuchOperationClusterException() {
        super();
    }

    /**
     * @param clusterName the unknown cluster name
     */
    public NoSuchOperationClusterException(String clusterName) {
        super("No such operation cluster: " + clusterName);
    }
}
