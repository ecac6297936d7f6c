package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when a list or one of its rows is asked for a column it does not have, for example a
 * sort column a caller named.
 */
public class InvalidColumnNameException extends SfSystemException {

    private static final long serialVersionUID = -3312400693817306046L;

    private static final String CODE_INVALID_COLUMN_NAME = "Invalid column name: ";

    /**
     * @param columnName the column that does not exist
     */
    public InvalidColumnNameException(String columnName) {
        super(CODE_INVALID_COLUMN_NAME + columnName);
    }
}
