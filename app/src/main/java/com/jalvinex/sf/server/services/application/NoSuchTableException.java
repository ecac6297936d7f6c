package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the application registry holds no table of the given name. The message is the
 * name.
 */
public class NoSuchTableException extends SfApplicationException {

    private static final long serialVersionUID = 3921418147017710208L;

    /**
     * @param tableName the name of the table
     */
    public NoSuchTableException(String tableName) {
        super(tableName);
    }
}
