package com.galroto.ctf.datamart.service.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.datamart.ejb.impl.DatamartHelperBean;
import com.galroto.ctf.datamart.service.DatamartService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.DatamartDataSource;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.datamart.DatamartMetricDO;
import com.jalvinex.sf.server.services.datamart.DatamartReportDO;
import com.jalvinex.sf.server.types.DatamartMetricKey;
import com.jalvinex.sf.server.types.DatamartReportKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Manager for Datamart reports and metrics.
 * Loads reports and metrics from datamart.xml files found in JAR files.
 */
@Profiled
@Singleton
@Local(DatamartService.class)
@Interceptors({SessionInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class DatamartServiceImpl implements DatamartService {


    // With bean-managed concurrency the container does not serialize calls to this singleton. The
    // only fields are injected references, so each method delegates straight to the helper without
    // locking.
    @Inject
    private Logger smLogger;

    @Inject
    private DatamartHelperBean datamartHelper;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    // Runs once, after injection. When datamart is disabled it returns at once, so no data source
    // is obtained and no datamart.xml file is loaded. Enabling datamart later does not rerun this
    // method.
    @PostConstruct
    private void start() {
        if (!isDatamartEnabled()) {
            return;
        }
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Datamart Service...");
        }

        // Get the data source; a failure is only logged.
        try {
            // A failure here is only logged and does not stop the configuration loading below.
            DatamartDataSource.getDataSource();
        } catch (Exception e) {
            smLogger.warn("Datamart data source failed to initialize", e);
        }

        // Do the bootstrap within a system user transaction.
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
        // The finally block clears the transaction context only when this method created it. When
        // a transaction was already active, the flag is false and that context is left to its
        // owner.
        try {
            // Load the configuration files found in JARs.
            Enumeration<URL> resources =
                    getClass().getClassLoader().getResources("META-INF/datamart.xml");
            // Every JAR on the class path may supply its own META-INF/datamart.xml. Each copy is
            // loaded in the order the class loader returns them. An IOException ends the loop, and
            // any files not yet reached are not loaded. Other exceptions propagate after the
            // finally block runs.
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                datamartHelper.loadsDatamartConfiguration(url);
            }
        } catch (IOException e) {
            smLogger.warn("DatamartManager: unable to bootstrap reports or metrics");
        } finally {
            if (isNewTransactionContext) {
                TransactionUtil.clearTransactionContext();
            }
        }

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Datamart Service.");
        }
    }

    // SessionInterceptor is not applied here, unlike every other public method of this class. The
    // enabled flag is read on each call, so the result tracks the current configuration.
    @ExcludeClassInterceptors
    public String status() {
        return isDatamartEnabled() ?
                "Datamart Manager service is working normally." :
                "Datamart service is not enabled.";
    }

    /**
     * Initialize the project with the global reports.
     *
     * @param projectKey    the project to initialize
     * @param rootFolderKey the project's root folder
     */
    @Override
    public void initialize(ProjectKey projectKey, FolderKey rootFolderKey, UserSessionKey... sessionKey) {
        // The sessionKey arguments are not passed on. The helper receives only the project and its
        // root folder.
        datamartHelper.initialize(projectKey, rootFolderKey);
    }

    /**
     * Retrieves site wide reports
     *
     * @return a list of <code>DatamartReportDO</code>
     */
    public Collection getAllSiteWideReports(UserSessionKey... sessionKey) {
        return datamartHelper.getAllSiteWideReports();
    }

    /**
     * Retrieves project wide reports
     *
     * @return a list of <code>DatamartReportDO</code>
     */
    public Collection getAllProjectWideReports(UserSessionKey... sessionKey) {
        return datamartHelper.getAllProjectWideReports();
    }

    /**
     * Creates a new report <code>DatamartReportDO</code>.
     *
     * @param objectType  the object type
     * @param timeUnit    the time unit
     * @param label       the label
     * @param description the description
     * @param chartUrl    the chart url
     * @param properties  custom properties for the report
     * @return the value object of the created report
     * @throws ObjectAlreadyExistsException if a report with the same natural key already exists
     * @throws InvalidNameException         if the label is not valid
     * @throws NoSuchObjectException        if the specified object type does not exist
     */

    public DatamartReportDO createReport(String objectType, String timeUnit, String label,
                                         String description, String chartUrl, Map properties, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException {
        return datamartHelper.createReport(objectType, timeUnit,
                label, description, chartUrl, properties);
    }

    /**
     * Retrieves the value object of the report passed in.
     *
     * @param reportKey report key of the desired report
     * @return a Datamart report <code>DatamartReportDO</code>
     * @throws NoSuchObjectException if the DatamartReport doesn't exist
     */
    public DatamartReportDO getReport(DatamartReportKey reportKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return datamartHelper.getReport(reportKey);
    }

    /**
     * Retrieves the value object of the report passed in.
     *
     * @param objectType object type
     * @param timeUnit   time unit
     * @return a Datamart report <code>DatamartReportDO</code>
     * @throws NoSuchObjectException if the DatamartReport doesn't exist
     */
    public DatamartReportDO getReport(String objectType, String timeUnit, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return datamartHelper.getReport(objectType, timeUnit);
    }

    /**
     * Set the new data for an existing DatamartReport.
     *
     * @param report the value object of report to be persisted
     * @return the value object of the persisted report
     * @throws NoSuchObjectException        if the Datamart Report doesn't exist
     * @throws InvalidNameException         if the label not valid
     * @throws VersionMismatchException     if versionStamp is invalid, for optimistic locking
     * @throws ObjectAlreadyExistsException if unique constraints are violated
     */
    public DatamartReportDO setReportData(DatamartReportDO report, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException, ObjectAlreadyExistsException,
            InvalidNameException {
        return datamartHelper.setReportData(report);
    }

    /**
     * Delete the specified report.
     *
     * @param reportKey key of report to delete
     * @throws NoSuchObjectException         if the report is not found
     * @throws RBACPermissionDeniedException if the user doesn't have permission for the report
     * @throws VersionMismatchException      if versionStamp is invalid, for optimistic locking.
     */
    public void deleteReport(DatamartReportKey reportKey, UserSessionKey... sessionKey) throws VersionMismatchException,
            RBACPermissionDeniedException, NoSuchObjectException {
        datamartHelper.deleteReport(reportKey);
    }

    /**
     * Creates a new metric <code>DatamartMetricDO</code>.
     *
     * @param parentReport   the parent Datamart report
     * @param datamartVersion the datamart version
     * @param label          the label
     * @param metricFamily   the metric family
     * @param query          the query
     * @param permission     the application-secured permission
     * @param description    the description
     * @param isEnabled      true if the metric is enabled
     * @param properties     custom properties for the metric
     * @param parameters     parameters for this metric
     * @return the value object of the created metric
     * @throws NoSuchObjectException        if the parent report does not exist
     * @throws ObjectAlreadyExistsException if a metric with the same natural key already exists
     * @throws InvalidNameException         if the label not valid
     */

    public DatamartMetricDO createMetric(DatamartReportKey parentReport,
                                         String datamartVersion, String label, String metricFamily,
                                         String query, String permission,
                                         String description, boolean isEnabled,
                                         Map properties, Set parameters, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException {
        return datamartHelper.createMetric(parentReport, datamartVersion,
                label, metricFamily, query, permission, description, isEnabled,
                properties, parameters);
    }

    /**
     * Return requested metric value object.
     *
     * @param metricKey the key of the metric to retrieve
     * @return a DatamartMetricDO
     * @throws NoSuchObjectException if the metric does not exist
     */
    public DatamartMetricDO getMetric(DatamartMetricKey metricKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return datamartHelper.getMetric(metricKey);
    }

    /**
     * Set the new data for an existing DatamartMetric
     *
     * @param metric the value object of metric to be persisted
     * @return value object of persisted metric
     * @throws NoSuchObjectException        if the Datamart metric doesn't exist
     * @throws InvalidNameException         if the label is not valid
     * @throws VersionMismatchException     if versionStamp is invalid, for optimistic locking
     * @throws ObjectAlreadyExistsException if unique constraints are violated
     */
    public DatamartMetricDO setMetricData(DatamartMetricDO metric, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException, ObjectAlreadyExistsException,
            InvalidNameException {
        return datamartHelper.setMetricData(metric);
    }

    /**
     * Delete the metric.
     *
     * @param metricKey the key of the metric to delete
     * @throws VersionMismatchException      if versionStamp is invalid, for optimistic locking
     * @throws RBACPermissionDeniedException if the user doesn't have permission for the report
     * @throws NoSuchObjectException        if the metric doesn't exist
     */
    public void deleteMetric(DatamartMetricKey metricKey, UserSessionKey... sessionKey)
            throws VersionMismatchException, RBACPermissionDeniedException, NoSuchObjectException {
        datamartHelper.deleteMetric(metricKey);
    }

    /**
     * Retrieve a list of metrics for a given report.
     *
     * @param reportKey the key of the parent report
     * @return a list of metrics <code>DatamartMetricDO</code>
     * @throws RBACPermissionDeniedException if the user doesn't have permission for the report
     * @throws NoSuchObjectException        if the report doesn't exist
     */
    public Collection listMetrics(DatamartReportKey reportKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        return datamartHelper.listMetrics(reportKey);
    }

    /**
     * Creates a new drill down.
     *
     * @param sourceMetric the source metric that can trigger a drill down
     * @param targetReport the target report of the drill down
     * @param properties   properties of the drill down
     * @throws ObjectAlreadyExistsException if a drill down with the source metric/target report combination already exists
     * @throws InvalidNameException         if the drill down name is invalid
     * @throws NoSuchObjectException        if either the source metric or the target report doesn't exist
     */

    public void createDrillDown(DatamartMetricKey sourceMetric,
                                DatamartReportKey targetReport, Map properties, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException {
        datamartHelper.createDrillDown(sourceMetric, targetReport, properties);
    }

    /**
     * Load an XML configuration file for reports and metrics
     *
     * @param source URL arbitrary URL accessible to the system
     */
    public void loadsDatamartConfiguration(URL source, UserSessionKey... sessionKey) {
        // This loads one URL on demand. Unlike start(), it does not check the enabled flag and
        // does not open a system user transaction itself.
        datamartHelper.loadsDatamartConfiguration(source);
    }

    // The configuration is read on every call rather than cached.
    private boolean isDatamartEnabled() {
        return configurationHelperBean.getConfiguration().getDatamartEnabled();
    }

    // Looks up a metric by parent report id and metric family. The helper's checked exceptions
    // pass through unchanged.
    public DatamartMetricDO getMetricReport(String parentReportId, String metricFamily, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException {
        return datamartHelper.getMetricReport(parentReportId, metricFamily);
    }
}
