package com.jalvinex.sf.server.common;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A DataSource looked up once by its JNDI name and kept with the product name of its database
 * ('PostgreSQL' or 'Oracle'); the static holders {@link DataSource} and {@link CtfReadOnlyDataSource}
 * each keep one.
 */
final class CachedDataSource {

    private static final Logger smLogger = Logger.getLogger(CachedDataSource.class);

    private final String mJndiName;

    /** Names the data source in the log, e.g. "main". */
    private final String mLabel;

    private javax.sql.DataSource mDataSource;
    private String mDatabaseType = null;

    CachedDataSource(String jndiName, String label) {
        mJndiName = jndiName;
        mLabel = label;
    }

    private void initialize() {
        if (smLogger.isInfoEnabled()) {
            smLogger.info("Initializing cached DataSource (" + mLabel + ")");
        }
        Connection conn = null;
        try {
            InitialContext ic = new InitialContext();
            mDataSource = (javax.sql.DataSource) ic.lookup(mJndiName);
            conn = mDataSource.getConnection();
            // Set the database type
            mDatabaseType = conn.getMetaData().getDatabaseProductName();
            if (mDatabaseType == null) {
                smLogger.error("Driver returned a null product name.");
                throw new SfSystemException();
            }
            if (smLogger.isInfoEnabled()) {
                smLogger.info("Datasource (" + mLabel + ") transaction isolation level: " + conn.getTransactionIsolation());
            }
        }
        catch (NamingException e) {
            smLogger.error("Failed to set up DataSource in initial deploy.");
            throw new SfSystemException(e);
        }
        catch (SQLException e) {
            smLogger.error("Failed to establish database connection");
            throw new SfSystemException(e);
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException e) {
                    throw new SfSystemException(e);
                }
            }
        }
        if (smLogger.isInfoEnabled()) {
            smLogger.info("Done initializing cached DataSource (" + mLabel + ")");
        }
    }

    /**
     * @return the DataSource
     * @throws SfSystemException if the data source cannot be looked up or connected
     */
    synchronized javax.sql.DataSource getDataSource() {
        if (mDatabaseType == null) {
            initialize();
        }
        return mDataSource;
    }

    /**
     * @return the product name of the database
     * @throws SfSystemException if the data source cannot be looked up or connected
     */
    synchronized String getDatabaseType() {
        if (mDatabaseType == null) {
            initialize();
        }
        return mDatabaseType;
    }
}
