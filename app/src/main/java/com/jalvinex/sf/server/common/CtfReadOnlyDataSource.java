package com.jalvinex.sf.server.common;

/**
 * Keeps the read-only DataSource of the main application database in a static field.
 */
public class CtfReadOnlyDataSource {

    private static final CachedDataSource smDataSource = new CachedDataSource("java:/SourceForgeReadOnlyDS", "read-only");

    /**
     * Get the DataSource for read-only access to the main database.
     * @return the DataSource for read-only access to the main database
     * @throws com.galroto.ctf.base.SfSystemException if the data source cannot be looked up or connected
     */
    public static javax.sql.DataSource getDataSource() {
        return smDataSource.getDataSource();
    }

    /**
     * Get the DataSource type ('PostgreSQL' or 'Oracle') for read-only access to the main database.
     * @return the DataSource database type for read-only access to the main database
     * @throws com.galroto.ctf.base.SfSystemException if the data source cannot be looked up or connected
     */
    public static String getDatabaseType() {
        return smDataSource.getDatabaseType();
    }
}
