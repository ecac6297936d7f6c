package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when work that needs the current transaction runs outside of one.
 */
public class NoActiveTransactionException extends SfSystemException {

    private static final long serialVersionUID = 51320282205159478L;

    private static final String CODE_NO_ACTIVE_TRANSACTION = "No active transaction";

    /**
     * Creates the exception.
     */
    public NoActiveTransactionException() {
        super(CODE_NO_ACTIVE_TRANSACTION);
    }
}
