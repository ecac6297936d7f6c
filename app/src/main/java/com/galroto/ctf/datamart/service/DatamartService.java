package com.galroto.ctf.datamart.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.datamart.DatamartMetricDO;
import com.jalvinex.sf.server.services.datamart.DatamartReportDO;
import com.jalvinex.sf.server.types.DatamartMetricKey;
import com.jalvinex.sf.server.types.DatamartReportKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the DatamartServiceImpl session bean.
 */
public interface DatamartService {

    String status();

    /**
     * Initialize the project with the global reports.
     *
     * @param projectKey    the project to initialize
     * @param rootFolderKey the project's root folder
     */
    void initialize(ProjectKey projectKey, FolderKey rootFolderKey, UserSessionKey... sessionKey);

    /**
     * Retrieves site wide reports
     *
     * @return a list of <code>DatamartReportDO</code>
     */
    Collection getAllSiteWideReports(UserSessionKey... sessionKey);

    /**
     * Retrieves project wide reports
     *
     * @return a list of <code>DatamartReportDO</code>
     */
    Collection getAllProjectWideReports(UserSessionKey... sessionKey);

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
    DatamartReportDO createReport(String objectType, String timeUnit, String label, String description, String chartUrl,
            Map properties, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException;

    /**
     * Retrieves the value object of the report passed in.
     *
     * @param reportKey report key of the desired report
     * @return a Datamart report <code>DatamartReportDO</code>
     * @throws NoSuchObjectException if the DatamartReport doesn't exist
     */
    DatamartReportDO getReport(DatamartReportKey reportKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Retrieves the value object of the report passed in.
     *
     * @param objectType object type
     * @param timeUnit   time unit
     * @return a Datamart report <code>DatamartReportDO</code>
     * @throws NoSuchObjectException if the DatamartReport doesn't exist
     */
    DatamartReportDO getReport(String objectType, String timeUnit, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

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
    DatamartReportDO setReportData(DatamartReportDO report, UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException, ObjectAlreadyExistsException, InvalidNameException;

    /**
     * Delete the specified report.
     *
     * @param reportKey key of report to delete
     * @throws NoSuchObjectException         if the report is not found
     * @throws RBACPermissionDeniedException if the user doesn't have permission for the report
     * @throws VersionMismatchException      if versionStamp is invalid, for optimistic locking.
     */
    void deleteReport(DatamartReportKey reportKey, UserSessionKey... sessionKey) throws VersionMismatchException,
            RBACPermissionDeniedException, NoSuchObjectException;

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
    DatamartMetricDO createMetric(DatamartReportKey parentReport, String datamartVersion, String label,
            String metricFamily, String query, String permission, String description, boolean isEnabled, Map properties,
            Set parameters, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException;

    /**
     * Return requested metric value object.
     *
     * @param metricKey the key of the metric to retrieve
     * @return a DatamartMetricDO
     * @throws NoSuchObjectException if the metric does not exist
     */
    DatamartMetricDO getMetric(DatamartMetricKey metricKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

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
    DatamartMetricDO setMetricData(DatamartMetricDO metric, UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException, ObjectAlreadyExistsException, InvalidNameException;

    /**
     * Delete the metric.
     *
     * @param metricKey the key of the metric to delete
     * @throws VersionMismatchException      if versionStamp is invalid, for optimistic locking
     * @throws RBACPermissionDeniedException if the user doesn't have permission for the report
     * @throws NoSuchObjectException        if the metric doesn't exist
     */
    void deleteMetric(DatamartMetricKey metricKey, UserSessionKey... sessionKey) throws VersionMismatchException,
            RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * Retrieve a list of metrics for a given report.
     *
     * @param reportKey the key of the parent report
     * @return a list of metrics <code>DatamartMetricDO</code>
     * @throws RBACPermissionDeniedException if the user doesn't have permission for the report
     * @throws NoSuchObjectException        if the report doesn't exist
     */
    Collection listMetrics(DatamartReportKey reportKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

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
    void createDrillDown(DatamartMetricKey sourceMetric, DatamartReportKey targetReport, Map properties,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException;

    /**
     * Load an XML configuration file for reports and metrics
     *
     * @param source URL arbitrary URL accessible to the system
     */
    void loadsDatamartConfiguration(URL source, UserSessionKey... sessionKey);

    DatamartMetricDO getMetricReport(String parentReportId, String metricFamily, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;
}
