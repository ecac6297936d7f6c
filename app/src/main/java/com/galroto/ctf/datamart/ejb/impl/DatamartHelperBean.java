package com.galroto.ctf.datamart.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.datamart.model.DatamartDrillDown;
import com.galroto.ctf.datamart.model.DatamartDrillDownProperty;
import com.galroto.ctf.datamart.model.DatamartMetric;
import com.galroto.ctf.datamart.model.DatamartMetricParameter;
import com.galroto.ctf.datamart.model.DatamartMetricProperty;
import com.galroto.ctf.datamart.model.DatamartReport;
import com.galroto.ctf.datamart.model.DatamartReportProperty;
import com.galroto.ctf.datamart.repository.DatamartDrillDownPropertyRepository;
import com.galroto.ctf.datamart.repository.DatamartDrillDownRepository;
import com.galroto.ctf.datamart.repository.DatamartMetricParameterRepository;
import com.galroto.ctf.datamart.repository.DatamartMetricPropertyRepository;
import com.galroto.ctf.datamart.repository.DatamartMetricRepository;
import com.galroto.ctf.datamart.repository.DatamartReportPropertyRepository;
import com.galroto.ctf.datamart.repository.DatamartReportRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.apps.datamart.digester.Metric;
import com.jalvinex.sf.server.apps.datamart.digester.Report;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.datamart.DatamartDrillDownDO;
import com.jalvinex.sf.server.services.datamart.DatamartMetricDO;
import com.jalvinex.sf.server.services.datamart.DatamartReportDO;
import com.jalvinex.sf.server.types.DatamartAppFolderKey;
import com.jalvinex.sf.server.types.DatamartAppFolderType;
import com.jalvinex.sf.server.types.DatamartApplication;
import com.jalvinex.sf.server.types.DatamartDrillDownKey;
import com.jalvinex.sf.server.types.DatamartMetricKey;
import com.jalvinex.sf.server.types.DatamartReportKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.xml.sax.SAXException;

/**
 * Helper for the management of datamart reports, metrics and drill downs.
 * Public methods return data objects, collections of data objects or simple types, never entities.
 */
@Dependent
public class DatamartHelperBean extends AbstractHelperBean {

    //CRUD methods for Report management
    @Inject
    private DatamartReportRepository datamartReportRepository;

    //CRUD methods for ReportProperty management
    @Inject
    private DatamartReportPropertyRepository datamartReportPropertyRepository;

    //CRUD methods for metric management
    @Inject
    private DatamartMetricRepository datamartMetricRepository;

    //CRUD methods for metric property management
    @Inject
    private DatamartMetricPropertyRepository datamartMetricPropertyRepository;

    //CRUD methods for metric parameter management
    @Inject
    private DatamartMetricParameterRepository datamartMetricParameterRepository;

    //CRUD methods for drill down management
    @Inject
    private DatamartDrillDownRepository datamartDrillDownRepository;

    //CRUD methods for drill down property management
    @Inject
    private DatamartDrillDownPropertyRepository datamartDrillDownPropertyRepository;

    @EJB
    private CoreService coreService;


    /**
     * Creates the datamart application folder under the root folder only when it is absent, so
     * repeated calls do nothing. If another caller creates it between the check and the create,
     * the resulting ObjectAlreadyExistsException surfaces as SfSystemException.
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId) {
        try {
            String folderName = DatamartApplication.getApplicationFolderName();
            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                coreService.createFolderExtension(TfKeyGenerator.generateOldWay(DatamartAppFolderKey.class),
                                                  rootFolderId,
                                                  folderName,
                                                  "Datamart application folder.",
                                                  "Datamart",
                                                  DatamartAppFolderType.getType());
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @return A list containing the reports for all objects
     */
    public Collection getAllSiteWideReports() {
        // One deleted report among the results makes the whole call fail with SfSystemException.
        try {
            Collection<DatamartReport> reportLocals = datamartReportRepository.findAllSiteWideReports();
            return getReportData(reportLocals);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @return A list containing the reports for all objects associated to a project
     */
    public Collection getAllProjectWideReports() {
        // One deleted report among the results makes the whole call fail with SfSystemException.
        try {
            Collection<DatamartReport> reportLocals = datamartReportRepository.findAllProjectWideReports();
            return getReportData(reportLocals);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a new report
     *
     * @param objectType  New report's object type
     * @param timeScale   New report's time scale
     * @param label       New report's label
     * @param description New report's description
     * @param chartUrl    New report's URL image location
     * @param properties  New report's list of properties
     * @throws ObjectAlreadyExistsException An object of the same type and time scale already exists
     * @throws InvalidNameException         The name or label does not satisfy the naming convention.
     */
    public DatamartReportDO createReport(String objectType,
                                         String timeScale,
                                         String label,
                                         String description,
                                         String chartUrl,
                                         Map<String, String> properties)
            throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException {
        String username = createdByUserName();
        Date currentDate = getCurrentDate();
        //Verifies if already exists a report of the same type and time scale
        try {
            // The repository signals absence either by returning null or by throwing
            // NoResultException, and both fall through to creation. Only the pair of object type
            // and time scale has to be unique.
            DatamartReport check = datamartReportRepository.findByTypeAndTime(objectType, timeScale);
            if (check != null) {
                throw new ObjectAlreadyExistsException("Report with the specified object type and time scale " +
                                                       "already exists");
            }
        } catch (NoResultException e) {
        }
        DatamartReport report =
                datamartReportRepository
                        .create(objectType, timeScale, label, description, chartUrl, currentDate, currentDate);
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        String createdByUserId;
        String lastModifiedByUserId;
        try {
            // Creator and last modifier are both the current user. If the user name is unknown,
            // both stay null and the creation still goes ahead.
            createdByUserId = userService.getUserKey(username);
            lastModifiedByUserId = userService.getUserKey(username);
        } catch (InvalidUsernameException e) {
            //Unknown user: creator and modifier stay unset
            createdByUserId = null;
            lastModifiedByUserId = null;
        }
        report.setCreatedBy(createdByUserId);
        report.setLastModifiedBy(lastModifiedByUserId);
        // A null map creates the report without properties.
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                datamartReportPropertyRepository.create(report.getId(), entry.getKey(), entry.getValue());
            }
        }
        return getReportData(report);
    }

    /**
     * Gets the report data for the given type and time
     *
     * @param objectType Type of the wanted report
     * @param timeScale  Time of the wanted report
     * @return Returns the data of the report if the object type and time scale are used for a report
     * @throws NoSuchObjectException If there is no report with the specified type and time scale
     */
    public DatamartReportDO getReport(String objectType, String timeScale) throws NoSuchObjectException {
        try {
            DatamartReport report = datamartReportRepository.findByTypeAndTime(objectType, timeScale);
            return getReportData(report);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(String.format("Report with object type %s and time scale %s",
                                                          objectType,
                                                          timeScale));
        }
    }

    /**
     * Gets the report data for the given key
     *
     * @param reportKey The key of the wanted report
     * @return Returns the report data
     * @throws NoSuchObjectException If there is no report with the specified key.
     */
    public DatamartReportDO getReport(DatamartReportKey reportKey) throws NoSuchObjectException {
        try {
            // find signals a missing key with NoResultException. A report flagged deleted is
            // reported missing by getReportData.
            DatamartReport report = datamartReportRepository.find(reportKey.getGuid());
            return getReportData(report);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(reportKey.getGuid());
        }
    }

    /**
     * Sets the report data
     *
     * @param report The specified report data
     * @return The updated report
     * @throws NoSuchObjectException        If there is no report with that key.
     * @throws VersionMismatchException      If version is not the latest version.
     * @throws ObjectAlreadyExistsException An object of the same type and time scale already exists
     * @throws InvalidNameException         The name does not satisfy the naming convention.
     */
    public DatamartReportDO setReportData(DatamartReportDO report)
            throws NoSuchObjectException, VersionMismatchException, ObjectAlreadyExistsException,
                   InvalidNameException {
        try {
            DatamartReport reportLocal = datamartReportRepository.find(report.getId().getGuid());
            // Check that the version matches:
            touch(currentUserData(), report.getVersion(), reportLocal);
            // The version is checked before any field is written. The chart URL is not taken from
            // the request and keeps its stored value.
            reportLocal.setObjectType(report.getObjectType());
            reportLocal.setTimeScale(report.getTimeScale());
            reportLocal.setLabel(report.getLabel());
            reportLocal.setDescription(report.getDescription());
            reportLocal.setDateLastModified(getCurrentDate());
            //Processes the changes in the properties
            Map<String, String> auxMap = new HashMap<String, String>(report.getProperties());
            // Properties are reconciled against the request. Stored keys absent from the request
            // are removed, changed values are updated in place, and keys still in auxMap
            // afterwards are created. Example: stored {a=1, b=2} and requested {b=3, c=4} remove
            // a, set b to 3 and create c. A null request map, or a null value for a key already
            // stored, throws NullPointerException.
            Collection<DatamartReportProperty> allProperties =
                    datamartReportPropertyRepository.findByReportId(reportLocal.getId());
            if (allProperties != null) {
                for (DatamartReportProperty property : allProperties) {
                    if (!auxMap.containsKey(property.getKey())) {
                        datamartReportPropertyRepository.remove(property);
                    } else {
                        if (!auxMap.get(property.getKey()).equals(property.getValue())) {
                            property.setValue(auxMap.get(property.getKey()));
                        }
                        // Removing matched keys leaves only the new keys for the loop below.
                        auxMap.remove(property.getKey());
                    }
                }
            }
            for (Map.Entry<String, String> entry : auxMap.entrySet()) {
                datamartReportPropertyRepository.create(reportLocal.getId(), entry.getKey(), entry.getValue());
            }
            return getReportData(reportLocal);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(report.key().getGuid(), e);
        } catch (EJBException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Deletes the specified report.
     *
     * @param reportKey The key of the specified report
     * @throws NoSuchObjectException If there is no report with the specified key.
     */
    public void deleteReport(DatamartReportKey reportKey) throws NoSuchObjectException {
        // A missing key surfaces as SfSystemException, not as NoSuchObjectException.
        try {
            DatamartReport report = datamartReportRepository.find(reportKey.getGuid());
            datamartReportRepository.delete(currentUserData(), report);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a new metric
     *
     * @param parentReport   Identification of the parent report
     * @param datamartVersion Version of datamart configuration
     * @param label          Label of the new metric
     * @param metricFamily   Family of the new metric
     * @param query          The query used for retrieving the metric data
     * @param permission     The permission that user needs to access the new metric data
     * @param description    The description of the new metric
     * @param isEnabled      States if the metric is enabled
     * @param properties     List of properties of the new metric
     * @param parameters     List of parameters of the new metric
     * @throws ObjectAlreadyExistsException A metric of the same report and family already exists
     * @throws InvalidNameException         The name or label does not satisfy the naming convention.
     */
    public DatamartMetricDO createMetric(DatamartReportKey parentReport,
                                         String datamartVersion,
                                         String label,
                                         String metricFamily,
                                         String query,
                                         String permission,
                                         String description,
                                         boolean isEnabled,
                                         Map<String, String> properties,
                                         Set<String> parameters)
            throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException {
        String username = createdByUserName();
        Date currentDate = getCurrentDate();
        //Verifies if already exists a metric with the same report and family
        try {
            // Metrics are unique per parent report and family. A null result or NoResultException
            // means none exists yet.
            DatamartMetric check = datamartMetricRepository.findByReportAndFamily(parentReport.getGuid(), metricFamily);
            if (check != null) {
                throw new ObjectAlreadyExistsException("Metric with the specified report and metric family " +
                                                       "already exists");
            }
        } catch (NoResultException e) {
        }
        DatamartMetric metric = datamartMetricRepository.create(parentReport.getGuid(),
                                                                datamartVersion,
                                                                label,
                                                                metricFamily,
                                                                query,
                                                                permission,
                                                                description,
                                                                isEnabled,
                                                                currentDate,
                                                                currentDate);
        // Both ids start as null so they stay unset when the user name is unknown.
        String createdByUserId = null;
        String lastModifiedByUserId = null;
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        try {
            createdByUserId = userService.getUserKey(username);
            lastModifiedByUserId = userService.getUserKey(username);
        } catch (InvalidUsernameException e) {
            //Unknown user: creator and modifier stay unset
        }
        metric.setCreatedBy(createdByUserId);
        metric.setLastModifiedBy(lastModifiedByUserId);
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                datamartMetricPropertyRepository.create(metric.getId(), entry.getKey(), entry.getValue());
            }
        }
        // Null properties or parameters create the metric without them.
        if (parameters != null) {
            for (String parameter : parameters) {
                datamartMetricParameterRepository.create(metric.getId(), parameter);
            }
        }
        return getMetricData(metric);
    }

    /**
     * Returns a copy of the metric data for the specified metric
     *
     * @param metricKey The input metric's key
     * @return The output metric's data
     * @throws NoSuchObjectException If there is no metric with the specified key.
     */
    public DatamartMetricDO getMetric(DatamartMetricKey metricKey) throws NoSuchObjectException {
        try {
            DatamartMetric metric = datamartMetricRepository.find(metricKey.getGuid());
            return getMetricData(metric);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(metricKey.getGuid());
        }
    }

    /**
     * Modifies the attributes of the specified metric.
     *
     * @param metric The specified metric data
     * @return The modified metric
     * @throws NoSuchObjectException           If there is no metric with that key.
     * @throws VersionMismatchException        If version is not the latest version.
     * @throws ObjectAlreadyExistsException If the object already exists
     * @throws InvalidNameException         The name does not satisfy the naming convention.
     */
    public DatamartMetricDO setMetricData(DatamartMetricDO metric)
            throws NoSuchObjectException, VersionMismatchException, ObjectAlreadyExistsException,
                   InvalidNameException {
        try {
            DatamartMetric metricLocal = datamartMetricRepository.find(metric.getId().getGuid());
            // Check that the version matches:
            touch(currentUserData(), metric.getVersion(), metricLocal);
            // Only the description and modification date of the metric itself change here. Label,
            // family, query, permission, enabled flag and datamart version keep their stored
            // values.
            metricLocal.setDescription(metric.getDescription());
            metricLocal.setDateLastModified(getCurrentDate());
            //Processes the changes in the properties
            Map<String, String> auxMap = new HashMap<String, String>(metric.getProperties());
            // Same remove, update and create reconciliation as for report properties.
            Collection<DatamartMetricProperty> allProperties = datamartMetricPropertyRepository.findByMetricId(
                    metricLocal.getId());
            if (allProperties != null) {
                for (DatamartMetricProperty property : allProperties) {
                    if (!auxMap.containsKey(property.getKey())) {
                        datamartMetricPropertyRepository.remove(property);
                    } else {
                        if (!auxMap.get(property.getKey()).equals(property.getValue())) {
                            property.setValue(auxMap.get(property.getKey()));
                        }
                        auxMap.remove(property.getKey());
                    }
                }
            }
            for (Map.Entry<String, String> entry : auxMap.entrySet()) {
                datamartMetricPropertyRepository.create(metricLocal.getId(), entry.getKey(), entry.getValue());
            }
            //Processes the changes in the parameters
            Set<String> auxSet = new HashSet<String>(metric.getParameters());
            // Parameters are names only, so reconciliation is a set difference. Stored names
            // absent from the request are removed, and names only in the request are created.
            Collection<DatamartMetricParameter> allParameters = datamartMetricParameterRepository.findByMetricId(
                    (metricLocal.getId()));
            if (allParameters != null) {
                for (DatamartMetricParameter parameter : allParameters) {
                    if (!auxSet.contains(parameter.getName())) {
                        datamartMetricParameterRepository.remove(parameter);
                    } else {
                        auxSet.remove(parameter.getName());
                    }
                }
            }
            for (String parameter : auxSet) {
                datamartMetricParameterRepository.create(metricLocal.getId(), parameter);
            }
            //Processes the changes in the drill downs
            Collection<DatamartDrillDown> allDrillDowns = datamartDrillDownRepository.findByMetricId(metricLocal.getId());
            // Incoming drill downs are keyed by guid, which matches the stored entity id. Stored
            // drill downs missing from the request are deleted with their properties, and matching
            // ones get their properties reconciled. Incoming entries with no stored counterpart
            // are ignored, because this method creates none; createDrillDown does that.
            Map<String, DatamartDrillDownDO> drillDownMap = new HashMap<String, DatamartDrillDownDO>();
            for (DatamartDrillDownDO dd : metric.getDrillDowns()) {
                drillDownMap.put(dd.getId().getGuid(), dd);
            }
            if (allDrillDowns != null) {
                for (DatamartDrillDown drillDown : allDrillDowns) {
                    if (!drillDownMap.containsKey(drillDown.getId())) {
                        deleteDrillDown(drillDown);
                    } else {
                        updateDrillDown(drillDown, drillDownMap.get(drillDown.getId()));
                    }
                }
            }
            return getMetricData(metricLocal);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(metric.key().getGuid(), e);
        } catch (EJBException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Deletes the specified metric.
     *
     * @param metricKey The key of the specified metric
     * @throws VersionMismatchException       If version is not the latest version.
     * @throws RBACPermissionDeniedException If user does not have right permission.
     * @throws NoSuchObjectException          If there is no metric with that key.
     */
    public void deleteMetric(DatamartMetricKey metricKey)
            throws VersionMismatchException, RBACPermissionDeniedException, NoSuchObjectException {
        // A missing key surfaces as SfSystemException, not as NoSuchObjectException.
        try {
            DatamartMetric metric = datamartMetricRepository.find(metricKey.getGuid());
            datamartMetricRepository.delete(currentUserData(), metric);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns a list containing the metrics data for an specified report
     *
     * @param reportKey The specified report key
     * @return A list with the metrics
     * @throws RBACPermissionDeniedException If user does not have right permission.
     * @throws NoSuchObjectException          If one of the found metrics is deleted.
     */
    public Collection listMetrics(DatamartReportKey reportKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        try {
            // A deleted metric among the results aborts the list with NoSuchObjectException.
            Collection<DatamartMetric> metricsLocals = datamartMetricRepository.findByReport(reportKey.getGuid());
            return getMetricData(metricsLocals);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a new drill down
     *
     * @param sourceMetric Identification of the metric that has the link
     * @param targetReport Identification of the report that is the destiny of the link
     * @param properties   List of the new relationship's properties
     * @throws ObjectAlreadyExistsException If the object already exists
     * @throws InvalidNameException         The name or label does not satisfy the naming convention.
     */
    public void createDrillDown(DatamartMetricKey sourceMetric,
                                DatamartReportKey targetReport,
                                Map<String, String> properties)
            throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException {
        // No existing drill down between the same metric and report is looked for, so each call
        // adds a new one with its own properties.
        DatamartDrillDown drillDown = datamartDrillDownRepository.create(sourceMetric.getGuid(), targetReport.getGuid());
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                datamartDrillDownPropertyRepository.create(drillDown.getId(), entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Loads all the report and metric registers necessaries for any Datamart version
     *
     * @param source Source of the datamart XML configuration
     */
    public void loadsDatamartConfiguration(URL source) {
        try {
            // The digester rules are read from this class's classpath and define how the XML
            // becomes Report and Metric objects.
            Digester digester = DigesterLoader.createDigester(getClass().getClassLoader().getResource(
                    "com/jalvinex/sf/server/apps/datamart/datamartLoadDigesterRules.xml"));
            // Object-create rules load the Report and Metric classes through this loader, so they
            // resolve to the same classes used below.
            digester.setClassLoader(getClass().getClassLoader());
            List<Report> reports;
            // Digester.parse is given a URI string, so a URL that is not a valid URI throws
            // URISyntaxException. The rules must leave a List of Report as the root object, or the
            // cast and the loop fail at runtime.
            reports = (List) digester.parse(source.toURI().toString());
            for (Report report : reports) {
                DatamartReportDO reportDO = null;
                try {
                    // A missing report surfaces as NoSuchObjectException and is then created from
                    // the file entry. An existing report keeps its stored label, description,
                    // chart URL and properties, because the file never updates them.
                    reportDO = getReport(report.getObjectType(), report.getTimeScale());
                } catch (NoSuchObjectException e) {
                    //If the report does no exists, we create it
                    reportDO = createReport(report.getObjectType(),
                                            report.getTimeScale(),
                                            report.getLabel(),
                                            report.getDescription(),
                                            report.getChartUrl(),
                                            report.getProperties());
                }
                // Metrics are matched by family within the report. reportDO is either the existing
                // report or the one just created.
                for (Metric metric : report.getMetrics()) {
                    try {
                        // The lookup either returns the metric or throws NoResultException, which
                        // leads to creation below. A stored enabled metric is left unchanged when
                        // the file disables it.
                        DatamartMetric metricLocal = datamartMetricRepository.findByReportAndFamily(reportDO.getId().getGuid(),
                                                                                                    metric.getFamily());
                        //If the metric does exists and is disabled, but the new metric is enabled and
                        //its query is not "metricQuery", we update it
                        if ((!metricLocal.getEnabled()) && (metric.getEnabled()) &&
                            (!metric.getQuery().equals("metricQuery"))) {
                            // A disabled stored metric is re-enabled from the file only when the
                            // file enables it and its query is not the literal "metricQuery". The
                            // version is not compared in this case.
                            updateMetric(metricLocal, metric);
                        }

                        //If the current metric and the new metric are enabled and
                        //version of the metric in the DB is less than the version of the new metric, we update
                        if ((metricLocal.getEnabled()) && ((metric.getEnabled())) &&
                            Double.parseDouble(metricLocal.getDatamartVersion()) <
                            Double.parseDouble(metric.getDatamartVersion())) {
                            // Datamart versions are compared as decimal numbers: a stored "2.1"
                            // against a new "2.5" updates, and equal versions do not. A value that
                            // does not parse as a number throws NumberFormatException, which no
                            // catch here handles. If the branch above has just run, it has already
                            // copied the new version and enabled flag. This test then sees equal
                            // versions, so the same metric is not updated twice.
                            updateMetric(metricLocal, metric);
                        }

                    } catch (NoResultException noResultException) {
                        //If the metric does no exists, we create it
                        createMetric(reportDO.key(),
                                     metric.getDatamartVersion(),
                                     metric.getLabel(),
                                     metric.getFamily(),
                                     metric.getQuery(),
                                     metric.getPermission(),
                                     metric.getDescription(),
                                     metric.getEnabled(),
                                     metric.getProperties(),
                                     metric.getParameters());
                    }
                }
            }
        } catch (ObjectAlreadyExistsException e) {
            // Every checked failure during the load is rethrown as SfSystemException, so one bad
            // entry stops processing of all remaining entries.
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (IOException e) {
            throw new SfSystemException(e);
        } catch (SAXException e) {
            throw new SfSystemException(e);
        } catch (URISyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * A single deleted report in the collection aborts the whole conversion with
     * NoSuchObjectException.
     */
    private Collection< DatamartReportDO> getReportData(Collection<DatamartReport> reportLocals)
            throws NoSuchObjectException {
        Collection<DatamartReportDO> result = new ArrayList<DatamartReportDO>();
        for (DatamartReport reportLocal : reportLocals) {
            result.add(getReportData(reportLocal));
        }
        return result;
    }

    /**
     * A single deleted metric in the collection aborts the whole conversion with
     * NoSuchObjectException.
     */
    private Collection<DatamartMetricDO> getMetricData(Collection<DatamartMetric> metricLocals)
            throws NoSuchObjectException {
        Collection<DatamartMetricDO> result = new ArrayList<DatamartMetricDO>();
        for (DatamartMetric metricLocal : metricLocals) {
            result.add(getMetricData(metricLocal));
        }
        return result;
    }

    /**
     * Converts a report entity into its data object. A report flagged deleted is reported as
     * missing, so callers never receive deleted reports.
     */
    private DatamartReportDO getReportData(DatamartReport datamartReport) throws NoSuchObjectException {
        if (datamartReport.getDeleted()) {
            throw new NoSuchObjectException(new DatamartReportKey(datamartReport.getId()).getGuid());
        }
        DatamartReportDO result = new DatamartReportDO();
        result.setCreatedBy(datamartReport.getCreatedBy());
        result.setCreatedDate(datamartReport.getDateCreated());
        result.setId(new DatamartReportKey(datamartReport.getId()));
        result.setLastModifiedBy(datamartReport.getLastModifiedBy());
        result.setLastModifiedDate(datamartReport.getDateLastModified());
        result.setObjectType(datamartReport.getObjectType());
        result.setTimeScale(datamartReport.getTimeScale());
        result.setLabel(datamartReport.getLabel());
        result.setDescription(datamartReport.getDescription());
        result.setChartUrl(datamartReport.getChartUrl());
        result.setVersion(datamartReport.getVersion());
        result.setProperties(new HashMap<String, String>());
        try {
            Collection<DatamartReportProperty> allProperties =
                    datamartReportPropertyRepository.findByReportId(datamartReport.getId());
            if (allProperties != null) {
                for (DatamartReportProperty property : allProperties) {
                    result.getProperties().put(property.getKey(), property.getValue());
                }
            }
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        return result;
    }

    /**
     * Converts a metric together with its properties, parameters and drill downs. A metric flagged
     * deleted is reported as missing.
     */
    private DatamartMetricDO getMetricData(DatamartMetric datamartMetricLocal) throws NoSuchObjectException {
        if (datamartMetricLocal.getDeleted()) {
            throw new NoSuchObjectException(new DatamartMetricKey(datamartMetricLocal.getId()).getGuid());
        }
        DatamartMetricDO result = new DatamartMetricDO();
        result.setCreatedBy(datamartMetricLocal.getCreatedBy());
        result.setCreatedDate(datamartMetricLocal.getDateCreated());
        result.setId(new DatamartMetricKey(datamartMetricLocal.getId()));
        result.setLastModifiedBy(datamartMetricLocal.getLastModifiedBy());
        result.setLastModifiedDate(datamartMetricLocal.getDateLastModified());
        result.setVersion(datamartMetricLocal.getVersion());
        result.setDatamartVersion(datamartMetricLocal.getDatamartVersion());
        result.setLabel(datamartMetricLocal.getLabel());
        result.setFamily(datamartMetricLocal.getFamily());
        result.setPermission(datamartMetricLocal.getPermission());
        result.setQuery(datamartMetricLocal.getQuery());
        result.setReportId(new DatamartReportKey(datamartMetricLocal.getReportId()));
        result.setDescription(datamartMetricLocal.getDescription());
        result.setIsEnabled(datamartMetricLocal.getEnabled());
        result.setProperties(new HashMap<String, String>());
        result.setParameters(new HashSet<String>());
        result.setDrillDowns(new HashSet<DatamartDrillDownDO>());
        // Collects the metric properties
        try {
            Collection<DatamartMetricProperty> allProperties =
                    datamartMetricPropertyRepository.findByMetricId(datamartMetricLocal.getId());
            if (allProperties != null) {
                for (DatamartMetricProperty property : allProperties) {
                    result.getProperties().put(property.getKey(), property.getValue());
                }
            }
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        //Collects the metric parameters
        try {
            Collection<DatamartMetricParameter> allParameters =
                    datamartMetricParameterRepository.findByMetricId(datamartMetricLocal.getId());
            if (allParameters != null) {
                for (DatamartMetricParameter parameter : allParameters) {
                    result.getParameters().add(parameter.getName());
                }
            }
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        //Collects the link data (drill downs)
        try {
            Collection<DatamartDrillDown> allDrillDowns = datamartDrillDownRepository.findByMetricId(datamartMetricLocal.getId());
            if (allDrillDowns != null) {
                for (DatamartDrillDown drillDown : allDrillDowns) {
                    result.getDrillDowns().add(getDrillDownData(drillDown));
                }
            }
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        return result;
    }

    /**
     * Drill downs have no deleted check here; each is copied with its properties.
     */
    private DatamartDrillDownDO getDrillDownData(DatamartDrillDown datamartDrillDownLocal)
            throws NoSuchObjectException {
        DatamartDrillDownDO result = new DatamartDrillDownDO();
        result.setId(new DatamartDrillDownKey(datamartDrillDownLocal.getId()));
        result.setFromMetricId(new DatamartMetricKey(datamartDrillDownLocal.getFromMetricId()));
        result.setToReportId(new DatamartReportKey(datamartDrillDownLocal.getToReportId()));
        result.setProperties(new HashMap<String, String>());
        try {
            Collection<DatamartDrillDownProperty> allProperties =
                    datamartDrillDownPropertyRepository.findByDrillDownId(datamartDrillDownLocal.getId());
            if (allProperties != null) {
                for (DatamartDrillDownProperty property : allProperties) {
                    result.getProperties().put(property.getKey(), property.getValue());
                }
            }
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        return result;
    }


    /**
     * Reconciles drill down properties by the same remove, update and create rule used for report
     * properties. The source metric and target report are not changed.
     */
    private void updateDrillDown(DatamartDrillDown drillDownLocal, DatamartDrillDownDO drillDownData)
            throws NoSuchObjectException, NoResultException, InvalidNameException, ObjectAlreadyExistsException,
                   EJBException {
        //Process the changes in the properties
        Map<String, String> auxMap = new HashMap<String, String>(drillDownData.getProperties());
        Collection<DatamartDrillDownProperty> allProperties =
                datamartDrillDownPropertyRepository.findByDrillDownId(drillDownLocal.getId());
        if (allProperties != null) {
            for (DatamartDrillDownProperty property : allProperties) {
                if (!auxMap.containsKey(property.getKey())) {
                    datamartDrillDownPropertyRepository.remove(property);
                } else {
                    if (!auxMap.get(property.getKey()).equals(property.getValue())) {
                        property.setValue(auxMap.get(property.getKey()));
                    }
                    auxMap.remove(property.getKey());
                }
            }
        }
        for (Map.Entry<String, String> entry : auxMap.entrySet()) {
            datamartDrillDownPropertyRepository.create(drillDownLocal.getId(), entry.getKey(), entry.getValue());
        }
    }

    /**
     * Properties are removed before the drill down itself, so no property row is left pointing at
     * a removed drill down id.
     */
    private void deleteDrillDown(DatamartDrillDown drillDownLocal)
            throws NoResultException, EJBException {
        Collection<DatamartDrillDownProperty> allProperties = datamartDrillDownPropertyRepository.findByDrillDownId(
                drillDownLocal.getId());
        if (allProperties != null) {
            for (DatamartDrillDownProperty property : allProperties) {
                datamartDrillDownPropertyRepository.remove(property);
            }
        }
        datamartDrillDownRepository.remove(drillDownLocal);
    }

    /**
     * Applies a metric from the configuration file onto a stored metric. Query, description,
     * enabled flag and datamart version are overwritten, while label, family and permission keep
     * their stored values.
     */
    private void updateMetric(DatamartMetric metricLocal,
                              Metric metric)
            throws InvalidNameException, ObjectAlreadyExistsException {
        metricLocal.setQuery(metric.getQuery());
        metricLocal.setDateLastModified(getCurrentDate());
        metricLocal.setDescription(metric.getDescription());
        metricLocal.setEnabled(metric.getEnabled());
        metricLocal.setDatamartVersion(metric.getDatamartVersion());
        Set<String> parameters = metric.getParameters();
        Map<String, String> properties = metric.getProperties();
        // displayOrder is dropped before copying, so an update from the file never writes a
        // displayOrder row. A displayOrder row already stored for the metric is kept.
        if (properties != null) {
            //The displayOrder property is not copied on update
            if (properties.containsKey("displayOrder")) {
                properties.remove("displayOrder");
            }
            // Stored rows whose key is in the file take the file's value, and only keys not yet
            // stored are created. Stored rows absent from the file are kept.
            Map<String, String> auxMap = new HashMap<String, String>(properties);
            Collection<DatamartMetricProperty> allProperties =
                    datamartMetricPropertyRepository.findByMetricId(metricLocal.getId());
            if (allProperties != null) {
                for (DatamartMetricProperty property : allProperties) {
                    if (auxMap.containsKey(property.getKey())) {
                        property.setValue(auxMap.remove(property.getKey()));
                    }
                }
            }
            for (Map.Entry<String, String> entry : auxMap.entrySet()) {
                datamartMetricPropertyRepository.create(metricLocal.getId(), entry.getKey(), entry.getValue());
            }
        }
        if (parameters != null) {
            Set<String> auxSet = new HashSet<String>(parameters);
            Collection<DatamartMetricParameter> allParameters =
                    datamartMetricParameterRepository.findByMetricId(metricLocal.getId());
            if (allParameters != null) {
                for (DatamartMetricParameter parameter : allParameters) {
                    auxSet.remove(parameter.getName());
                }
            }
            for (String parameter : auxSet) {
                datamartMetricParameterRepository.create(metricLocal.getId(), parameter);
            }
        }
    }

    /**
     * Looks up the metric of a report by family. A missing metric surfaces as SfSystemException,
     * and one flagged deleted as NoSuchObjectException.
     */
    public DatamartMetricDO getMetricReport(String parentReportId, String metricFamily)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        try {
            DatamartMetric metricLocal = datamartMetricRepository.findByReportAndFamily(parentReportId, metricFamily);
            return getMetricData(metricLocal);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }
}
