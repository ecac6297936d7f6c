package com.jalvinex.sf.server.common;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Keeps the reporting DataSource in a static field.
 */
public class DatamartDataSource {

    //~ Static fields/initializers ---------------------------------------------------------------------------

    private static final Logger smLogger = Logger.getLogger(DatamartDataSource.class);

    private static final String DATASOURCE_JNDI_NAME = "java:/jdbc.ReportsDS";

    private static DataSource smDataSource;
    private static String smDatabaseType = null;

    //~ Methods ----------------------------------------------------------------------------------------------

    private static void initialize() throws SQLException {
        if (smLogger.isInfoEnabled()) {
            smLogger.info("Initializing cached DataSource (reporting)");
        }
        Connection conn = null;
        try {
            InitialContext ic = new InitialContext();
            smDataSource = (DataSource) ic.lookup(DATASOURCE_JNDI_NAME);
            conn = smDataSource.getConnection();
            // Set the database type
            smDatabaseType = conn.getMetaData().getDatabaseProductName();
            if (smDatabaseType == null) {
                smLogger.error("Driver returned a null product name.");
                throw new SfSystemException();
            }
            if (smLogger.isInfoEnabled()) {
                smLogger.info("Datasource (reporting) transaction isolation level: " + conn.getTransactionIsolation());
            }
        }
        catch (NamingException e) {
            smLogger.error("Failed to set up DataSource in initial deploy.");
            throw new SfSystemException(e);
        }
        catch (SQLException e) {
            smLogger.error("Failed to establish database connection");
            throw e;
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
            smLogger.info("Done initializing cached DataSource (reporting)");
        }
    }

    /**
     * Get the DataSource for the datamart.
     * @return the DataSource for datamart databases
     * @throws SQLException SQLException thrown by JDBC methods
     */
    public static synchronized DataSource getDataSource() throws SQLException {
        if (smDatabaseType == null) {
            initialize();
        }
        return smDataSource;
    }

    /**
     * Get the DataSource type (e.g. 'MySQL', 'Oracle') for the datamart.
     * @return the DataSource database type for datamart databases
     * @throws SQLException SQLException thrown by JDBC methods
     */
    public static synchronized String getDatabaseType() throws SQLException {
        if (smDatabaseType == null) {
            initialize();
        }
        return smDatabaseType; 
    }
}
