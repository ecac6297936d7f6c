package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Thrown when an object type defines no such operation. The message is the operation string, e.g.
 * "Tracker.Artifact.edit.edit". Unchecked: operations are looked up by names the code itself
 * holds.
 */
public class NoSuchOperationException extends SfSystemException {

    private static final long serialVersionUID = 2050514827018656751L;

    /**
     * @param operation the operation that is not defined
     */
    public NoSuchOperationException(Operation operation) {
        super(operation.getOperationString());
    }
}
