/*
 * Runs static health probes, each returning a GetHealthEntity.Check with a pass flag and an
 * elapsed time in milliseconds. The filesystem and database probes time themselves with a
 * stopwatch; the marker-file, service-lookup and cluster-state probes report zero. Most failures
 * are caught, logged and turned into a failed check rather than thrown. The probes share only the
 * logger and constants, so they can be called in any order.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cluster.ServerStateService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.foundation.entities.GetHealthEntity;
import com.google.common.base.Stopwatch;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

public class HealthCheck {
    /**
     * The database probe picks this query or ORACLE_QUERY by database product name.
     */
    private static final String POSTGRESQL_QUERY = "select 1";
    private static final String ORACLE_QUERY = "select 1 from dual";
    /**
     * Appended to the runtime configuration directory; if a file at that path exists,
     * checkMarkerFile fails.
     */
    private static final String MARKER_FILE = "/app.offline";
    
    private static final Logger LOGGER = Logger.getLogger(HealthCheck.class);

    /**
     * @return Result of filesystem health checks.
     */
    public static GetHealthEntity.Check checkFileSystemHealth() {
        Stopwatch stopwatch = new Stopwatch().start();

        // Attempt to create a scratch file in the filestorage directory
        boolean successful;
        try {
            // The random UUID in the name keeps concurrent checks from colliding, because
            // createNewFile returns false when the file already exists.
            File markerFile = new File(String.format("%s/filestorage/healthcheck_%s.dat", SfPaths.dataDir(), UUID.randomUUID().toString()));
            // The operators short-circuit, so the check stops at the first step that returns false
            // and later steps are skipped.
            successful = markerFile.createNewFile() && markerFile.canWrite() && markerFile.delete();
        } catch (IOException ioe) {
            LOGGER.error("File system health check failed", ioe);
            successful = false;
        }
        
        // Return the result
        int elapsedTime = (int)stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        if (successful) {
            LOGGER.info("File system health check passed in " + elapsedTime + " ms");
        } else {
            LOGGER.error("File system health check failed in " + elapsedTime + " ms");
        }
        return new GetHealthEntity.Check(successful, elapsedTime);
    }

    /**
     * @param sourceForgeDS SourceForge database DataSource.
     * @return Result of database health checks.
     */
    public static GetHealthEntity.Check checkDatabaseHealth(DataSource sourceForgeDS) {
        Stopwatch stopwatch = new Stopwatch().start();

        // Starts as null so the finally block closes a connection only if one was obtained.
        Connection connection = null;
        boolean successful;
        try {
            // Obtain a connection to the SourceForge database
            connection = sourceForgeDS.getConnection();
            
            // Select a database type-specific health check query
            String databaseType = connection.getMetaData().getDatabaseProductName();
            // A missing product name, or an unrecognised one below, ends the method with an
            // exception rather than a failed check; finally still closes the connection.
            if (databaseType == null) {
            	throw new SfSystemException();
            }
            String query;
            // Matching is a lowercase prefix test, so a product name such as "PostgreSQL" selects
            // the PostgreSQL query.
            if (databaseType.toLowerCase().startsWith("postgresql")) {
                query = POSTGRESQL_QUERY;
            } else if (databaseType.toLowerCase().startsWith("oracle")) {
                query = ORACLE_QUERY;
            } else {
                throw new IllegalStateException("Unrecognized database driver");
            }
            
            // Execute the query against the database
            try (Statement statement = connection.createStatement()) {
                statement.execute(query);
                successful = true;
            }
        } catch (SQLException e) {
            LOGGER.error("Database health check failed", e);
            successful = false;
        } finally {
            // Housekeeping; a failure to close the connection fails the check
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // A failure to close overrides a query that passed, so the check reports
                    // failure.
                    successful = false;
                }
            }
        }
        
        // Return the result
        int elapsedTime = (int)stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        if (successful) {
            LOGGER.info("Database health check passed in " + elapsedTime + " ms");
        } else {
            LOGGER.error("Database health check failed in " + elapsedTime + " ms");
        }
        return new GetHealthEntity.Check(successful, elapsedTime);
    }

    
    /**
     * Checks that no offline marker file is present.
     * @return the result of marker file health checks
     */
    public static GetHealthEntity.Check checkMarkerFile() {
        final boolean successful;
        try {
            // Plain string concatenation puts the marker name directly after the runtime
            // configuration directory.
            File markerFile = new File(SfPaths.runtimeConfDir() + MARKER_FILE);
            if (!markerFile.exists()) {
                LOGGER.info("Marker file health check passed - no marker file present");
                successful = true;
            } else {
                LOGGER.error("Marker file health check failed - marker file present");
                successful = false;
            }
        } catch (Exception e) {
            LOGGER.error("Marker file health check failed", e);
            return new GetHealthEntity.Check(false, 0);
        }
        return new GetHealthEntity.Check(successful, 0);
    }
    
    /**
     * Checks that the authentication and core services can be looked up,
     * i.e. the services are not null.
     * @return the result of service lookup health checks
     */
    public static GetHealthEntity.Check checkServiceLookup() {
        final boolean successful;
        try {
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            CoreService coreService = ServiceUtil.getCoreService();
            
            // Either lookup returning null fails the check.
            if (coreService == null || authService == null) {
                LOGGER.error("Service lookup health check failed -- services are NULL");
                successful = false;
            } else {
                LOGGER.info("Service lookup health check passed");
                successful = true;
            }
        } catch (Exception e) {
            LOGGER.error("Service lookup health check failed", e);
            return new GetHealthEntity.Check(false, 0);
        }
        return new GetHealthEntity.Check(successful, 0);
    }

    /**
    * The goal of this check is to evaluate whether the node is state="active".
    */
    public static GetHealthEntity.Check checkIsActiveNodeInCluster() {
        final ServerStateService serverStateService;
        final boolean successful;
        try {
            // If the lookup returns null, the isActive call throws a NullPointerException, which
            // the catch below turns into a failed check.
            serverStateService = ServiceUtil.getServerStateService();
            if (serverStateService.isActive()) {
                LOGGER.info("Cluster state health passed - node is active");
                successful = true;
            } else {
                LOGGER.error("Cluster state health failed - node is passive");
                successful = false;
            }
        } catch (Exception e) {
            LOGGER.error("Cluster state health check failed", e);
            return new GetHealthEntity.Check(false, 0);
        }
        return new GetHealthEntity.Check(successful, 0);
    }

    /**
     * The goal of this check is to evaluate whether our node has been passivated.
     */
    public static GetHealthEntity.Check checkIsNotDirtyBecauseOfClusterNodePassivation() {
        final ServerStateService serverStateService;
        final boolean successful;
        try {
            serverStateService = ServiceUtil.getServerStateService();
            // The sense is inverted compared with the active check: a passivated node fails, and
            // any other state passes.
            if (serverStateService.isPassivated()) {
                LOGGER.error("Cluster state health check failed - node has been passivated");
                successful = false;
            } else {
                LOGGER.info("Cluster passivation health check passed");
                successful = true;
            }
        } catch (Exception e) {
            LOGGER.error("Cluster passivation health check failed", e);
            return new GetHealthEntity.Check(false, 0);
        }
        return new GetHealthEntity.Check(successful, 0);
    }
}
