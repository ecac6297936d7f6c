package com.jalvinex.sf.server.common;

/**
 * Keeps the main application DataSource in a static field.
 */
public class DataSource {

    private static final CachedDataSource smDataSource = new CachedDataSource("java:/SourceForgeDS", "main");

    /**
     * Get the DataSource for the main database.
     * @return the DataSource for the main database
     * @throws com.galroto.ctf.base.SfSystemException if the data source cannot be looked up or connected
     */
    public static javax.sql.DataSource getDataSource() {
        return smDataSource.getDataSource();
    }

    /**
     * Get the DataSource type ('PostgreSQL' or 'Oracle') for the main database.
     * @return the DataSource database type for the main database
     * @throws com.galroto.ctf.base.SfSystemException if the data source cannot be looked up or connected
     */
    public static String getDatabaseType() {
        return smDataSource.getDatabaseType();
    }
}
