package com.jalvinex.sf.server.common;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Keeps the main application DataSource in a static field.
 */
public class DataSource {

    //~ Static fields/initializers ---------------------------------------------------------------------------

    private static final Logger smLogger = Logger.getLogger(DataSource.class);

    private static final String DATASOURCE_JNDI_NAME = "java:/SourceForgeDS";

    private static javax.sql.DataSource smDataSource;
    private static String smDatabaseType = null;

    //~ Methods ----------------------------------------------------------------------------------------------

    private static void initialize() {
        if (smLogger.isInfoEnabled()) {
            smLogger.info("Initializing cached DataSource (main)");
        }
        Connection conn = null;
        try {
            InitialContext ic = new InitialContext();
            smDataSource = (javax.sql.DataSource) ic.lookup(DATASOURCE_JNDI_NAME);
            conn = smDataSource.getConnection();
            // Set the database type
            smDatabaseType = conn.getMetaData().getDatabaseProductName();
            if (smDatabaseType == null) {
                smLogger.error("Driver returned a null product name.");
                throw new SfSystemException();
            }
            if (smLogger.isInfoEnabled()) {
                smLogger.info("Datasource (main) transaction isolation level: " + conn.getTransactionIsolation());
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
            smLogger.info("Done initializing cached DataSource (main)");
        }
    }

    /**
     * Get the DataSource for the main database.
     * @return the DataSource for the main database
     * @throws SfSystemException if the data source cannot be looked up or connected
     */
    public static javax.sql.DataSource getDataSource() {
        if (smDatabaseType == null) {
            initialize();
        }
        return smDataSource;
    }

    /**
     * Get the DataSource type ('PostgreSQL' or 'Oracle') for the main database.
     * @return the DataSource database type for the main database
     * @throws SfSystemException if the data source cannot be looked up or connected
     */
    public static String getDatabaseType() {
        if (smDatabaseType == null) {
            initialize();
        }
        return smDatabaseType; 
    }
}
