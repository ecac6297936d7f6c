package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an object has pending changes that conflict with a new change.
 */
public class PendingChangesConflictException extends SfApplicationException {

    private static final long serialVersionUID = 732804062113212060L;

    public static final String CODE_PENDING_CHANGES_CONFLICT = "The object has conflicting pending changes";

    public PendingChangesConflictException() {
        super(CODE_PENDING_CHANGES_CONFLICT);
    }
}
