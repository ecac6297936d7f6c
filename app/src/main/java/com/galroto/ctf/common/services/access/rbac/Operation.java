package com.galroto.ctf.common.services.access.rbac;

import java.io.Serializable;

/**
 * A permission operation of the newer service layer, named by its operation string, e.g.
 * "Tracker.Artifact.edit.edit" (object type, [plug-in id,] category and name).
 */
public final class Operation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mOperationString;

    private Operation(String operationString) {
        mOperationString = operationString;
    }

    /**
     * @param operationString the operation string of an operation of the older layer
     * @return the operation of that string
     * @throws IllegalArgumentException if the string is empty
     */
    public static Operation fromSaturn(String operationString) {
        if (operationString == null || operationString.isEmpty()) {
            throw new IllegalArgumentException("No operation given");
        }
        return new Operation(operationString);
    }

    /**
     * @return the operation string
     */
    public String getOperationString() {
        return mOperationString;
    }
}
