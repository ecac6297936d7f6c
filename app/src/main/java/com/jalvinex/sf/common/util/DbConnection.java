package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.sql.WrappedConnection;
import com.jalvinex.sf.server.common.CtfReadOnlyDataSource;
import com.jalvinex.sf.server.common.DataSource;

import java.sql.SQLException;

/**
 * Opens connections to the main database for the code that runs its own SQL. The caller closes
 * the connection.
 */
public final class DbConnection {

    private DbConnection() {
    }

    /**
     * @return a connection of the main data source
     * @throws SfSystemException if no connection can be opened
     */
    public static WrappedConnection getDbConnection() {
        try {
            return new WrappedConnection(DataSource.getDataSource().getConnection());
        } catch (SQLException e) {
            throw new SfSystemException("Unable to open a database connection", e);
        }
    }

    /**
     * @return a connection of the read-only data source of the main database
     * @throws SfSystemException if no connection can be opened
     */
    public static WrappedConnection getReadOnlyDbConnection() {
        try {
            return new WrappedConnection(CtfReadOnlyDataSource.getDataSource().getConnection());
        } catch (SQLException e) {
            throw new SfSystemException("Unable to open a read-only database connection", e);
        }
    }
}
