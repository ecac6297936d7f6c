/*
 * Builds the JSON payloads for a site-wide reporting page from datamart reports and metrics.
 * renderReport describes one report and the metrics the user may see, renderReportData fetches
 * chart series and grid rows for every enabled metric of a report family over a date range, and
 * renderMetricData does the same for one project-activity metric, optionally split by tracker or
 * repository ids. computeChartRange turns the date range into x-axis buckets, coarsening the
 * timescale while its estimated bucket count exceeds MAX_ENTRIES, and the get*Range helpers clip
 * each calendar period to the requested start and end. Query rows arrive through the two
 * DMCallback classes, which write into JSON containers the caller created and already attached to
 * its result, while TypeFormatter turns each result column into the string stored in the JSON.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.datamart.service.DatamartService;
import com.jalvinex.sf.client.apps.datamart.DMCallback;
import com.jalvinex.sf.client.apps.datamart.DatamartDataSourceUtil;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.datamart.DatamartMetricDO;
import com.jalvinex.sf.server.services.datamart.DatamartReportDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DatamartReportKey;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DocumentAppFolderType;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Contains methods to render JSON messages for site-wide reporting portal
 */
public class ReportingJSONRenderer extends JSONRenderer {

    protected final static Logger smLogger = Logger.getLogger(ReportingJSONRenderer.class);

    /**
     * Report properties whose key begins with this prefix become entries of the report's labels
     * object, keyed by the rest of the key and localized through the application bundle.
     */
    public static final String LABEL_PREFIX = "label.";

    /**
     * Upper bound on chart buckets; computeChartRange switches to a coarser timescale while its
     * estimated count is above this, unless it has already reached "year".
     */
    public static final int MAX_ENTRIES = 100;

    /**
     * Format of the strings returned by a metric's startDate and endDate queries in renderReport.
     */
    private static final String REPORT_ATTRIBUTE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Format of every date exchanged with the client: request range parameters, bucket bounds, ETL
     * dates and formatted x-axis values.
     */
    private static final String STANDARD_DATE_FORMAT = "MM/dd/yyyy";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance of the standard
     * formatter instead of sharing one across concurrent requests.
     */
    public static final ThreadLocal<SimpleDateFormat> STD_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(STANDARD_DATE_FORMAT);
        }
    };

    /**
     * Report family that renderMetricData always looks up, whatever report the caller is working
     * with.
     */
    private static final String PROJECT_ACTIVITY_REPORTS = "projectWideReportAllActivity";

    public static JSONObject renderReport(HttpServletRequest request, UserSessionKey sessionKey,
            String reportId, String applicationBundleName) {

        // Builds the report description: labels, messages, date formats and the permitted metrics,
        // plus the ETL date span. A missing report or denied access yields an error object
        // instead; any other exception propagates to the caller.
        DatamartService datamart = ServiceUtil.getDatamartService();
        UserDO userDO = RequestUtil.getUserData(request);
        // Built per call from the user's date-time pattern because it is then given the user's
        // time zone, which must not leak into other requests.
        DateFormat timestampFormatter = new SimpleDateFormat(DateUtil.getDateTimePattern(
                request, userDO));
        DateFormat reportAttributeDateFormat = new SimpleDateFormat(REPORT_ATTRIBUTE_DATE_FORMAT);

        JSONObject result;

        try {
            // Throws NoSuchObjectException for an unknown id and RBACPermissionDeniedException
            // when the session may not read it; both are turned into error messages at the end of
            // the method.
            DatamartReportDO reportDO = datamart.getReport(new DatamartReportKey(reportId),
                    new UserSessionKey[] { sessionKey });

            result = createJSONObject("render");
            JSONObject report = new JSONObject();
            report.put("family", reportDO.getObjectType());
            JSONObject labels = new JSONObject();
            // The loop below reads a copy of the report's properties, so renderReport only reads
            // them and never changes the map held by the report object.
            Map<String, String> reportProps = new HashMap<String, String>(reportDO.getProperties());
            for (Map.Entry<String, String> entry : reportProps.entrySet()) {
                if (entry.getKey().startsWith(LABEL_PREFIX)) {
                    // For example a property "label.total" with value "some.key" becomes
                    // labels.total holding the text that MessageUtil renders for "some.key" from
                    // the application bundle.
                    String propKey = entry.getKey().substring(LABEL_PREFIX.length());
                    labels.put(propKey, MessageUtil.renderString(request, applicationBundleName,
                            entry.getValue()));
                }
            }

            // Set up timestamp properly based on user's timezone
            TimeZone userTimeZone = userDO.getTimeZone();
            // The timestamp label is the render time shown in the user's own time zone rather than
            // the server's.
            timestampFormatter.setTimeZone(userTimeZone);
            labels.put("timestamp", timestampFormatter.format(new Date()));

            report.put("labels", labels);
            JSONObject messages = new JSONObject();
            messages.put("refresh", MessageUtil.renderString(request,
                    "global", "global.site_wide_reports.msg.refresh"));
            messages.put("error", MessageUtil.renderString(request,
                    "global", "global.site_wide_reports.msg.error"));
            messages.put("exceededRange", MessageUtil.renderString(request,
                    "global",
                    "global.site_wide_reports.msg.exceededRange"));
            report.put("messages", messages);
            report.put("title", reportDO.getLabel());
            String userDatePattern = DateUtil.getDatePattern(request, userDO);
            // Rewrites the user's pattern into uppercase day and year tokens, so "MM/dd/yyyy"
            // becomes "MM/DD/YYYY", the same notation used for systemDateFormat below.
            userDatePattern = userDatePattern.replace("dd", "DD").replace("yyyy", "YYYY");
            report.put("userDateFormat", userDatePattern);
            // Sent as "MM/DD/YYYY", the uppercase form of the standard format that the client uses
            // for range requests.
            report.put("systemDateFormat", STANDARD_DATE_FORMAT.toUpperCase());
            report.put("timescale", reportDO.getTimeScale());

            // Objects capable of holding report data
            JSONArray metrics = new JSONArray();
            // Metrics are listed under the same session; the list is used twice, once for
            // rendering and once for the date span.
            Collection<DatamartMetricDO> metricsData = datamart.listMetrics(reportDO.getId(),
                    new UserSessionKey[] { sessionKey });

            // Construct object having metrics data
            for (DatamartMetricDO metricData : metricsData) {
                // Render the metrics data
                if (userHasPermissionToMetric(metricData, request, sessionKey)) {
                    // Only metrics passing the permission check are rendered, but disabled ones
                    // are still included with enabled set to false.
                    JSONObject metric = constructMetric(request, metricData, applicationBundleName);
                    metrics.add(metric);
                }
            }

            // Render the metrics data
            report.put("metrics", metrics);

            // Determine the overall range of dates from the start/end date queries of the
            // enabled metrics
            long startDate = Long.MAX_VALUE;
            long endDate = Long.MIN_VALUE;
            // This loop checks only getIsEnabled, not the permission test used above, so every
            // enabled metric contributes to the date span.
            for (DatamartMetricDO metricData : metricsData) {
                if (!metricData.getIsEnabled()) {
                    continue;
                }
                String startDateQuery = metricData.getProperties().get("startDate");
                String endDateQuery = metricData.getProperties().get("endDate");
                if (startDateQuery != null) {
                    // The property holds a query, not a date; getStringResult runs it and a null
                    // or empty result is skipped without logging.
                    String sd = DatamartDataSourceUtil.getStringResult(startDateQuery);
                    if (sd != null && !sd.isEmpty()) {
                        try {
                            // Parsed with yyyy-MM-dd in the server's default time zone; the
                            // earliest start over all metrics wins through Math.min.
                            long currentStartDate = reportAttributeDateFormat.parse(sd).getTime();
                            startDate = Math.min(startDate, currentStartDate);
                        } catch (ParseException parseException) {
                            // if not parsable, then don't do anything
                            smLogger.info("No start date for metric " + metricData.getLabel()
                                    + ". This will be defaulted to current date - 90 days");
                        }
                    }
                }
                if (endDateQuery != null) {
                    String ed = DatamartDataSourceUtil.getStringResult(endDateQuery);
                    if (ed != null && !ed.isEmpty()) {
                        try {
                            // The latest end over all metrics wins through Math.max, so the span
                            // covers every metric's data.
                            long currentEndDate = reportAttributeDateFormat.parse(ed).getTime();
                            endDate = Math.max(endDate, currentEndDate);
                        } catch (ParseException parseException) {
                            // if not parsable, then don't do anything
                            smLogger.info("No end date for metric " + metricData.getLabel()
                                    + ". This will be defaulted to current date");
                        }

                    }
                }
            }
            // With no start found, the span begins 90 days before getCeilOfDate of now; the same
            // applies independently to the end below.
            if (startDate == Long.MAX_VALUE) {
                // getting to this point suggests no data found; default to current date - 90 days
                Calendar cal = Calendar.getInstance();
                Date startDateDate = DateUtil.getCeilOfDate(new Date());
                cal.setTime(startDateDate);
                cal.add(Calendar.DAY_OF_YEAR, -90);
                startDate = cal.getTime().getTime();
            }
            if (endDate == Long.MIN_VALUE) {
                Date endDateDate = DateUtil.getCeilOfDate(new Date());
                endDate = endDateDate.getTime();
            }
            // Both bounds are sent in MM/dd/yyyy, the format renderReportData expects back for its
            // start and end parameters.
            report.put("etlStartDate", STD_DATE_FORMATTER.get().format(new Date(startDate)));
            report.put("etlEndDate", STD_DATE_FORMATTER.get().format(new Date(endDate)));

            result.put("mydata", report);
        } catch (NoSuchObjectException e) {
            // Replaces the partly built result, so the client gets only the error object.
            result = renderErrorMessage("Unknown report id");
        } catch (RBACPermissionDeniedException e) {
            result = renderErrorMessage("Not enought permissions to read this report");
        }
        return result;
    }

    /**
     * Constructs a metric object for JSON serialization from a Datamart Metric object
     * @param request HttpServletRequest
     * @param metricData DatamartMetricDO
     * @param applicationBundleName String
     * @return JSONObject
     */
    private static JSONObject constructMetric(HttpServletRequest request,
            DatamartMetricDO metricData, String applicationBundleName) {
        // The family becomes the metric's name and its label is localized from the application
        // bundle, so the client sees translated text.
        JSONObject metric = new JSONObject();
        metric.put("name", metricData.getFamily());
        metric.put("label", MessageUtil.renderString(request, applicationBundleName,
                metricData.getLabel()));
        metric.put("enabled", metricData.getIsEnabled());

        // Filter out startDate and endDate from metric properties as they are already
        // exposed via etlStartDate and etlEndDate
        Map properties = metricData.getProperties();
        JSONObject metricProps = new JSONObject();
        for (Object entry : properties.entrySet()) {
            Map.Entry prop = (Map.Entry) entry;
            // startDate and endDate hold queries that renderReport already ran to produce
            // etlStartDate and etlEndDate, so they are not repeated per metric.
            if (!("startDate".equals(prop.getKey()) || "endDate".equals(prop.getKey()))) {
                metricProps.put(prop.getKey(), prop.getValue());
            }
        }
        metric.put("properties", metricProps);

        return metric;
    }

    /**
     * Render report data for the given date range
     * @param sessionKey Session Key
     * @param reportFamily Report family
     * @param startDateStr start date string (MM/dd/yyyy)
     * @param endDateStr end date string (MM/dd/yyyy)
     * @param desiredTimescale Time scale (week, month, year,...)
     * @return JSON output
     */
    public static JSONObject renderReportData(HttpServletRequest request, UserSessionKey sessionKey,
            String reportFamily, String startDateStr, String endDateStr, String datePattern,
            String desiredTimescale, String projectId) {
        // The result holds reportData before it is filled; later puts into reportData, chartData
        // and gridData show up in the result because they are the same objects.
        JSONObject result = createJSONObject("render");
        JSONObject reportData = new JSONObject();
        result.put("mydata", reportData);

        Date startDate;
        Date endDate;
        try {
            // Both strings must be in MM/dd/yyyy; a parse failure is not a client error message
            // but an SfSystemException thrown to the caller.
            startDate = STD_DATE_FORMATTER.get().parse(startDateStr);
            endDate = STD_DATE_FORMATTER.get().parse(endDateStr);
        } catch (ParseException e) {
            throw new SfSystemException(e);
        }

        // Equal dates are accepted and give a single-day range; only a start after the end is
        // rejected with the localized badRange message.
        if (startDate.compareTo(endDate) > 0) {
            result = JSONRenderer.renderErrorMessage(MessageUtil.renderString(request,
                    "global", "global.site_wide_reports.msg.badRange"));
        } else {
            // The returned timescale can be coarser than the one requested when the range has more
            // than MAX_ENTRIES buckets; that coarser scale is what the client receives and what
            // picks the report below.
            Map timeScaleConf = computeChartRange(desiredTimescale, startDate, endDate);
            String timeScale = (String) timeScaleConf.get("timescale");
            reportData.put("timescale", timeScale);
            JSONArray range = (JSONArray) timeScaleConf.get("range");
            reportData.put("range", range);
            reportData.put("rangeCount", range.size());

            JSONObject chartData = new JSONObject();
            reportData.put("chartData", chartData);

            JSONArray gridData = new JSONArray();
            reportData.put("gridData", gridData);
            // Grid points keyed by x-axis value
            JSONObject metricDataGridPoints = new JSONObject();

            try {
                DatamartService datamart = ServiceUtil.getDatamartService();

                // Each timescale has its own report within a family; when no report exists for
                // this family and scale, NoSuchObjectException gives the unsupported timescale
                // message.
                DatamartReportDO reportDO = datamart.getReport(reportFamily, timeScale,
                        new UserSessionKey[] { sessionKey });
                Collection<DatamartMetricDO> metricsDO = datamart.listMetrics(reportDO.key(),
                        new UserSessionKey[] { sessionKey });
                for (DatamartMetricDO metricDO : metricsDO) {
                    // A metric is charted only when it is enabled and the user passes its
                    // permission check; others are left out of chartData entirely.
                    if (metricDO.getIsEnabled() && userHasPermissionToMetric(metricDO, request, sessionKey)) {
                        // Output object
                        JSONObject metricData = new JSONObject();
                        JSONArray metricDataPoints = new JSONArray();

                        metricData.put("name", metricDO.getLabel());
                        metricData.put("data", metricDataPoints);

                        // Set up parameters we're going to use
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        // Only the parameters the metric's query declares are passed, so a query
                        // without a project placeholder is not given projectid.
                        if (metricDO.getParameters().contains("startdate")) {
                            parameters.put("startdate", startDate);
                        }
                        if (metricDO.getParameters().contains("enddate")) {
                            parameters.put("enddate", endDate);
                        }
                        if (metricDO.getParameters().contains("projectid")) {
                            parameters.put("projectid", projectId);
                        }

                        // If the client knows how the axes are named, it can tell us through the
                        // metric properties
                        String xAxisName;
                        String yAxisName;
                        TypeFormatter xAxisFormatter;
                        TypeFormatter yAxisFormatter;
                        if (metricDO.getProperties().containsKey("xaxis_name")) {
                            xAxisName = metricDO.getProperties().get("xaxis_name");
                        } else {
                            xAxisName = "x_axis";
                        }
                        if (metricDO.getProperties().containsKey("yaxis_name")) {
                            yAxisName = metricDO.getProperties().get("yaxis_name");
                        } else {
                            yAxisName = "y_axis";
                        }
                        // Missing or unknown axis types fall back to a plain date for x and an
                        // integer for y.
                        xAxisFormatter = TypeFormatter.getTypeFormatter(
                                metricDO.getProperties().get("xaxis_type"), "date");
                        yAxisFormatter = TypeFormatter.getTypeFormatter(
                                metricDO.getProperties().get("yaxis_type"), "int");

                        // The metric family is used as the legend
                        String metricFamily = metricDO.getFamily();

                        // The callback appends points to metricDataPoints and merges grid rows
                        // into metricDataGridPoints as rows arrive.
                        if (!DatamartDataSourceUtil.queryDatamart(metricDO.getQuery(), parameters,
                                new DMJSONCallback(yAxisFormatter, xAxisFormatter,
                                        metricDataGridPoints, metricFamily, xAxisName,
                                        metricDataPoints, yAxisName, startDate, endDate))) {
                            // A failed query replaces the whole result and stops the loop, so data
                            // gathered for earlier metrics is not returned.
                            result = JSONRenderer.renderErrorMessage(MessageUtil.renderString(
                                    request, "global",
                                    "global.site_wide_reports.msg.datamart_error"));
                            break;
                        }
                        // Added only after a successful query, keyed by metric family.
                        chartData.put(metricDO.getFamily(), metricData);
                    }
                }
            } catch (NoSuchObjectException e) {
                result = renderErrorMessage("Unsupported timescale: " + timeScale);
            } catch (RBACPermissionDeniedException e) {
                result = renderErrorMessage("Not enough permissions to read this report");
            }

            // Grid rows are flattened into an array only after all metrics have run, since each
            // metric may add columns to rows created by an earlier one.
            gridData.addAll(metricDataGridPoints.values());
        }
        return result;
    }

    /**
     * Render metric data for the given date range
     * @param sessionKey Session Key
     * @param metricFamily Metric family
     * @param startDate date
     * @param endDate date
     * @return JSON output
     */
    public static JSONObject renderMetricData(UserSessionKey sessionKey, String metricFamily,
            String timeScale, Date startDate, Date endDate, String projectId, String... ids) {

        // Unlike the other renderers the result is not built by createJSONObject; it carries
        // chartData, gridData and reportGridData at top level, and errors replace it with an error
        // object.
        JSONObject result = new JSONObject();

        JSONArray chartData = new JSONArray();
        result.put("chartData", chartData);

        JSONArray gridData = new JSONArray();
        result.put("gridData", gridData);
        // For grid data
        JSONArray reportGridData = new JSONArray();
        result.put("reportGridData", reportGridData);

        try {
            DatamartService datamart = ServiceUtil.getDatamartService();

            DatamartReportDO reportDO = datamart.getReport(PROJECT_ACTIVITY_REPORTS, timeScale,
                    new UserSessionKey[] { sessionKey });
            // The metric is fetched by the project-activity report's guid for this timescale and
            // the requested family.
            DatamartMetricDO metricDO = datamart.getMetricReport(reportDO.key().getGuid(),
                    metricFamily, new UserSessionKey[] { sessionKey });

            // Filled by DMReportsJSONCallback: with ids each entry maps an id to an object holding
            // that id's points, without ids each entry maps an x-axis value to one point.
            Map<String, JSONObject> metricDataPointsMap = new HashMap<String, JSONObject>();
            JSONArray metricDataPoints = new JSONArray();
            JSONObject metricDataGridPoints = new JSONObject();

            JSONArray metricDatas = new JSONArray();

            String query = metricDO.getQuery();

            boolean hasIds = false;
            boolean hasProjectId = false;
            String idName = "";
            String idTitle = "";

            Map<String, Object> parameters = new HashMap<String, Object>();
            if (metricDO.getParameters().contains("startdate")) {
                parameters.put("startdate", startDate);
            }
            if (metricDO.getParameters().contains("enddate")) {
                parameters.put("enddate", endDate);
            }
            if (metricDO.getParameters().contains("projectid")) {
                parameters.put("projectid", projectId);
            }
            // Tracker and repository metrics group rows by that id, read project columns from each
            // row and take the ids inlined into the query text; if both parameters are declared,
            // both placeholders are replaced and the repository names win because they are set
            // last.
            if (metricDO.getParameters().contains("trackerid")) {
                hasIds = true;
                idName = "trackerid";
                idTitle = "trackertitle";
                hasProjectId = true;
                query = appendIds(query, ":trackerid", ids);
            }
            if (metricDO.getParameters().contains("repositoryid")) {
                hasIds = true;
                hasProjectId = true;
                idName = "repositoryid";
                idTitle = "repositorytitle";
                query = appendIds(query, ":repositoryid", ids);
            }
            // If the client knows how the axes are named, it can tell us through the
            // metric properties
            String xAxisName;
            String yAxisName;
            TypeFormatter xAxisFormatter;
            TypeFormatter yAxisFormatter;
            if (metricDO.getProperties().containsKey("xaxis_name")) {
                xAxisName = metricDO.getProperties().get("xaxis_name");
            } else {
                xAxisName = "x_axis";
            }
            if (metricDO.getProperties().containsKey("yaxis_name")) {
                yAxisName = metricDO.getProperties().get("yaxis_name");
            } else {
                yAxisName = "y_axis";
            }
            xAxisFormatter = TypeFormatter.getTypeFormatter(
                    metricDO.getProperties().get("xaxis_type"), "date");
            yAxisFormatter = TypeFormatter.getTypeFormatter(
                    metricDO.getProperties().get("yaxis_type"), "int");

            // Besides the chart map, the callback fills metricDataGridPoints, keyed by id or by an
            // empty string when there are no ids, and reportGridData, one entry per project.
            if (!DatamartDataSourceUtil.queryDatamart(query, parameters, new DMReportsJSONCallback(
                    yAxisFormatter, xAxisFormatter, metricDataGridPoints, metricFamily, xAxisName,
                    metricDataPointsMap, yAxisName, startDate, endDate, hasIds, idName,
                    hasProjectId, idTitle, reportGridData, projectId))) {
                // Returns straight away; chartData and gridData are not filled for a failed query.
                return renderErrorMessage("Unable to query the datamart for metric " + metricFamily);
            }

            // Every requested id gets an entry even without rows, holding one empty point, so the
            // client can show it; getJSONObject skips such empty points.
            for (String id : ids) {
                if (!metricDataPointsMap.containsKey(id)) {
                    JSONObject emptyJsonObj = new JSONObject();
                    JSONArray emptyJsonArr = new JSONArray();
                    emptyJsonArr.add(new JSONObject());
                    emptyJsonObj.put(id, emptyJsonArr);
                    metricDataPointsMap.put(id, emptyJsonObj);
                }
            }

            // The map is a HashMap, so chartData has no defined order of ids or x-axis values.
            Set<String> keys = metricDataPointsMap.keySet();

            for (String key : keys) {
                metricDataPoints.add(metricDataPointsMap.get(key));
            }

            chartData.addAll(metricDataPoints);
            // gridData holds a single element, the object of grid rows keyed by id.
            metricDatas.add(metricDataGridPoints);
            gridData.addAll(metricDatas);

        } catch (NoSuchObjectException e) {
            result = renderErrorMessage("Unsupported timescale: " + timeScale);
        } catch (RBACPermissionDeniedException e) {
            result = renderErrorMessage("Not enough permissions to read this report");
        }

        return result;
    }

    private static String appendIds(String query, String oldParam, String[] ids) {
        // Turns the ids into a comma-separated list of quoted SQL literals and substitutes it for
        // every occurrence of the placeholder. For ids a and b'c the text becomes 'a','b''c'; with
        // no ids the placeholder is replaced by an empty string, and a null id becomes 'null'
        // through String.valueOf.
        StringBuffer newParam = new StringBuffer();
        for (String id : ids) {
            // Escape single quotes so an id cannot break out of the SQL literal
            String quotedId = String.valueOf(id).replace("'", "''");
            if (newParam.length() == 0) {
                newParam.append("'").append(quotedId).append("'");
            } else {
                newParam.append(",'").append(quotedId).append("'");
            }
        }
        return query.replace(oldParam, newParam);
    }

    private static boolean userHasPermissionToMetric(DatamartMetricDO metricDO,
            HttpServletRequest request, UserSessionKey sessionKey) {
        // The metric's permission name picks the check: "metricPermission" always passes, each
        // application name requires that application's view permission in the request's project
        // path, and any other value, including null, denies.
        if ("metricPermission".equals(metricDO.getPermission())) {
            return true;
        } else if ("trackerPermission".equals(metricDO.getPermission())) {
            return getAccessControlService().hasGeneralPermission(
                    RequestUtil.getProjectPath(request),
                    TrackerAppFolderType.CATEGORY_VIEW.VIEW, new UserSessionKey[] { sessionKey });
        } else if ("documentPermission".equals(metricDO.getPermission())) {
            return getAccessControlService().hasGeneralPermission(
                    RequestUtil.getProjectPath(request),
                    DocumentAppFolderType.CATEGORY_VIEW.VIEW, new UserSessionKey[] { sessionKey });
        } else if ("taskPermission".equals(metricDO.getPermission())) {
            return getAccessControlService().hasGeneralPermission(
                    RequestUtil.getProjectPath(request), TaskAppFolderType.CATEGORY_VIEW.VIEW,
                    new UserSessionKey[] { sessionKey });
        } else if ("scmPermission".equals(metricDO.getPermission())) {
            return getAccessControlService()
                    .hasGeneralPermission(RequestUtil.getProjectPath(request),
                            ScmAppFolderType.CATEGORY_VIEW.VIEW, new UserSessionKey[] { sessionKey });
        } else if ("discussionPermission".equals(metricDO.getPermission())) {
            return getAccessControlService().hasGeneralPermission(
                    RequestUtil.getProjectPath(request),
                    DiscussionAppFolderType.CATEGORY_VIEW.VIEW,
                    new UserSessionKey[] { sessionKey });
        } else if ("frsPermission".equals(metricDO.getPermission())) {
            return getAccessControlService().hasGeneralPermission(
                    RequestUtil.getProjectPath(request), FrsAppFolderType.CATEGORY_VIEW.VIEW,
                    new UserSessionKey[] { sessionKey });
        } else if ("wikiPermission".equals(metricDO.getPermission())) {
            return getAccessControlService().hasGeneralPermission(
                    RequestUtil.getProjectPath(request), WikiAppFolderType.CATEGORY_VIEW.VIEW,
                    new UserSessionKey[] { sessionKey });
        }
        return false;
    }

    /**
     * Computes the range of values for the X axis on the chart, given the timescale and the range
     * of start and end dates.  When the range would have more than <code>MAX_ENTRIES</code>
     * values, the timescale is switched to a coarser one.
     * @param desiredTimescale the timescale that the client says it wants
     * @param startDate the start date, inclusive
     * @param endDate the end date, inclusive
     * @return a map containing 'range' - the array of range values - and 'timescale', the actual
     * timescale used to compute the range
     */
    public static Map<String, Object> computeChartRange(String desiredTimescale, Date startDate,
            Date endDate) {
        // The first step only estimates how many buckets the desired scale yields; the buckets
        // themselves are produced afterwards by walking a calendar, so their number can differ
        // from the estimate.
        Map<String, Object> conf = new HashMap<String, Object>();
        JSONArray range = new JSONArray();
        String timescale = desiredTimescale;
        int count;
        if ("day".equals(desiredTimescale)) {
            count = DateUtil.calcDifferenceInDays(true, startDate, endDate);
        } else if ("week".equals(desiredTimescale)) {
            count = DateUtil.calcDifferenceInDays(true, startDate, endDate);
            // Weeks round up, so a 30-day span gives 30 / 7 = 4 plus 1 for the remaining 2 days,
            // which is 5.
            count = count / 7 + ((count % 7) == 0 ? 0 : 1);
        } else if ("month".equals(desiredTimescale)) {
            count = DateUtil.calcDifferenceInMonths(startDate, endDate);
        } else if ("3months".equals(desiredTimescale)) {
            count = DateUtil.calcDifferenceInMonths(startDate, endDate);
            // Quarters, half-years and years round up the same way, so 7 months make 3 quarters, 2
            // half-years or 1 year.
            count = count / 3 + ((count % 3) == 0 ? 0 : 1);
        } else if ("6months".equals(desiredTimescale)) {
            count = DateUtil.calcDifferenceInMonths(startDate, endDate);
            count = count / 6 + ((count % 6) == 0 ? 0 : 1);
        } else if ("year".equals(desiredTimescale)) {
            count = DateUtil.calcDifferenceInMonths(startDate, endDate);
            count = count / 12 + ((count % 12) == 0 ? 0 : 1);
        } else {
            // An unknown timescale is a system error, not a client message.
            throw new SfSystemException("unknown timescale: " + timescale);
        }

        // Each pass moves one step coarser until the estimate is at most MAX_ENTRIES; year is the
        // coarsest scale, so a year estimate above the limit is kept.
        while (count > MAX_ENTRIES && !"year".equals(timescale)) {
            boolean needsPadding = false;
            if ("day".equals(timescale)) {
                needsPadding = (count % 7) != 0;
                // For example 400 days become 400 / 7 = 57 weeks with 1 day over, padded to 58,
                // which is within the limit.
                count = count / 7; // weeks
                timescale = "week";
            } else if ("week".equals(timescale)) {
                // Weeks do not divide evenly into months, so the month count is recomputed from
                // the dates instead of derived from the week count.
                count = DateUtil.calcDifferenceInMonths(startDate, endDate);
                needsPadding = false;
                timescale = "month";
            } else if ("month".equals(timescale)) {
                needsPadding = (count % 3) != 0;
                count = count / 3; // quarters
                timescale = "3months";
            } else if ("3months".equals(timescale)) {
                needsPadding = (count % 2) != 0;
                count = count / 2; // semesters
                timescale = "6months";
            } else if ("6months".equals(timescale)) {
                needsPadding = (count % 2) != 0;
                count = count / 2; // years
                timescale = "year";
            }
            // round up for a partial period
            if (needsPadding) {
                count++;
            }
        }


        // Walks forward from the start one period at a time, producing one element per calendar
        // period touched by the range, each clipped to the start and end.
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        Date rangeStartDate = cal.getTime();
        Date rangeEndDate = null;
        // The loop continues while the cursor has not passed the end or while the last element
        // ended before the end, so the final partial period is still emitted after the cursor has
        // jumped past the end.
        while (cal.getTime().after(endDate) == false || rangeStartDate.before(endDate) == true) {
            JSONObject rangeElement = new JSONObject();
            if ("day".equals(timescale)) {
                rangeStartDate = cal.getTime();
                rangeEndDate = rangeStartDate;
                cal.add(Calendar.DAY_OF_YEAR, 1);
            } else if ("week".equals(timescale)) {
                // The cursor may be mid-week; getWeekRange widens it to its Monday to Sunday week
                // and clips that to the range.
                Date[] labelDates = ReportingJSONRenderer.getWeekRange(startDate, endDate, cal
                        .getTime());
                rangeStartDate = labelDates[0];
                rangeEndDate = labelDates[1];
                cal.add(Calendar.WEEK_OF_YEAR, 1);
            } else if ("month".equals(timescale)) {
                Date[] labelDates = getMonthRange(startDate, endDate, cal.getTime());
                rangeStartDate = labelDates[0];
                rangeEndDate = labelDates[1];
                cal.add(Calendar.MONTH, 1);
            } else if ("3months".equals(timescale)) {
                Date[] labelDates = get3MonthRange(startDate, endDate, cal.getTime());
                rangeStartDate = labelDates[0];
                rangeEndDate = labelDates[1];
                cal.add(Calendar.MONTH, 3);
            } else if ("6months".equals(timescale)) {
                Date[] labelDates = get6MonthRange(startDate, endDate, cal.getTime());
                rangeStartDate = labelDates[0];
                rangeEndDate = labelDates[1];
                cal.add(Calendar.MONTH, 6);
            } else if ("year".equals(timescale)) {
                Date[] labelDates = getYearRange(startDate, endDate, cal.getTime());
                rangeStartDate = labelDates[0];
                rangeEndDate = labelDates[1];
                cal.add(Calendar.YEAR, 1);
            }
            rangeElement.put("beginDate", STD_DATE_FORMATTER.get().format(rangeStartDate));
            rangeElement.put("endDate", STD_DATE_FORMATTER.get().format(rangeEndDate));
            range.add(rangeElement);
            // The next loop test compares this element's end with the range end.
            rangeStartDate = rangeEndDate;
        }
        conf.put("range", range);
        conf.put("timescale", timescale);
        return conf;
    }

    /**
     * Returns the Monday to Sunday week holding the given time, clipped to startDate and endDate;
     * the time of day of the given time is kept.
     */
    private static Date[] getWeekRange(Date startDate, Date endDate, Date time) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(time);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday as 1 and Monday as 2, so Sunday goes back 6 days and any other
        // day goes back dayOfWeek - 2 days, for example Thursday (5) back 3 days to Monday.
        if (dayOfWeek == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_YEAR, -6);
        } else {
            cal.add(Calendar.DAY_OF_YEAR, -(dayOfWeek - 2));
        }
        Date startDateAtLabel = cal.getTime();
        // A week that began before the range is clipped so the first bucket starts at startDate.
        if (startDateAtLabel.before(startDate)) {
            startDateAtLabel = startDate;
        }
        // Six days after Monday is the Sunday that closes the week, clipped to endDate when it is
        // later.
        cal.add(Calendar.DAY_OF_YEAR, 6);
        Date endDateAtLabel = cal.getTime();
        if (endDateAtLabel.after(endDate)) {
            endDateAtLabel = endDate;
        }
        return new Date[] { startDateAtLabel, endDateAtLabel };
    }

    /**
     * Returns the calendar month holding the given time, clipped to startDate and endDate.
     */
    private static Date[] getMonthRange(Date startDate, Date endDate, Date time) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(time);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Moves back to the first of the month, for example day 17 goes back 16 days to day 1.
        cal.add(Calendar.DAY_OF_YEAR, -dayOfMonth + 1);
        Date startDateAtLabel = cal.getTime();
        if (startDateAtLabel.before(startDate)) {
            startDateAtLabel = startDate;
        }
        // One month after the first, minus one day, is the last day of the same month whatever its
        // length.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date endDateAtLabel = cal.getTime();
        if (endDateAtLabel.after(endDate)) {
            endDateAtLabel = endDate;
        }
        return new Date[] { startDateAtLabel, endDateAtLabel };
    }

    /**
     * Returns the calendar quarter holding the given time, clipped to startDate and endDate.
     */
    private static Date[] get3MonthRange(Date startDate, Date endDate, Date time) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(time);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.DAY_OF_YEAR, -dayOfMonth + 1);
        int monthOfYear = cal.get(Calendar.MONTH);
        // Calendar months count from 0, so quarters start at months 0, 3, 6 and 9; month 7 goes
        // back 7 % 3 = 1 month to month 6, and the end below is the last day of month 8.
        cal.add(Calendar.MONTH, -(monthOfYear % 3));
        Date startDateAtLabel = cal.getTime();
        if (startDateAtLabel.before(startDate)) {
            startDateAtLabel = startDate;
        }
        cal.add(Calendar.MONTH, 3);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date endDateAtLabel = cal.getTime();
        if (endDateAtLabel.after(endDate)) {
            endDateAtLabel = endDate;
        }
        return new Date[] { startDateAtLabel, endDateAtLabel };
    }

    /**
     * Returns the half-year holding the given time, clipped to startDate and endDate.
     */
    private static Date[] get6MonthRange(Date startDate, Date endDate, Date time) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(time);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.DAY_OF_YEAR, -dayOfMonth + 1);
        int monthOfYear = cal.get(Calendar.MONTH);
        // Half-years start at months 0 and 6, so month 8 goes back 8 % 6 = 2 months to month 6.
        cal.add(Calendar.MONTH, -(monthOfYear % 6));
        Date startDateAtLabel = cal.getTime();
        if (startDateAtLabel.before(startDate)) {
            startDateAtLabel = startDate;
        }
        cal.add(Calendar.MONTH, 6);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date endDateAtLabel = cal.getTime();
        if (endDateAtLabel.after(endDate)) {
            endDateAtLabel = endDate;
        }
        return new Date[] { startDateAtLabel, endDateAtLabel };
    }

    /**
     * Returns the calendar year holding the given time, from the first day of month 0 to the last
     * day of month 11, clipped to startDate and endDate.
     */
    private static Date[] getYearRange(Date startDate, Date endDate, Date time) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(time);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.DAY_OF_YEAR, -dayOfMonth + 1);
        int monthOfYear = cal.get(Calendar.MONTH);
        cal.add(Calendar.MONTH, -monthOfYear);
        Date startDateAtLabel = cal.getTime();
        if (startDateAtLabel.before(startDate)) {
            startDateAtLabel = startDate;
        }
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date endDateAtLabel = cal.getTime();
        if (endDateAtLabel.after(endDate)) {
            endDateAtLabel = endDate;
        }
        return new Date[] { startDateAtLabel, endDateAtLabel };
    }


    /**
     * Row handler for renderReportData: each row adds one point to its metric's series and one
     * column to the grid row shared by every metric for that x-axis value.
     */
    private static final class DMJSONCallback implements DMCallback {
        private final String mXAxisName;
        private final TypeFormatter mXAxisFormatter;
        private final String mYAxisName;
        private final TypeFormatter mYAxisFormatter;
        private final String mMetricFamily;
        private final JSONArray mMetricDataPoints;
        private final JSONObject mMetricDataGridPoints;
        /**
         * The requested range, used by the range formatters to clip the period they print.
         */
        private Date mBeginDate;
        private Date mEndDate;

        private DMJSONCallback(TypeFormatter yAxisFormatter, TypeFormatter xAxisFormatter,
                JSONObject metricDataGridPoints, String metricFamily, String xAxisName,
                JSONArray metricDataPoints, String yAxisName, Date beginDate, Date endDate) {
            mYAxisFormatter = yAxisFormatter;
            mXAxisFormatter = xAxisFormatter;
            mMetricDataGridPoints = metricDataGridPoints;
            mMetricFamily = metricFamily;
            mXAxisName = xAxisName;
            mMetricDataPoints = metricDataPoints;
            mYAxisName = yAxisName;
            mBeginDate = beginDate;
            mEndDate = endDate;
        }

        public void record(ResultSet rs) throws SQLException {
            JSONObject graphDataPoint = new JSONObject();
            // Both axes are read by the column names taken from the metric's properties, or x_axis
            // and y_axis by default.
            String xAxisValue = mXAxisFormatter.getValue(rs, mXAxisName, mBeginDate, mEndDate);
            String yAxisValue = mYAxisFormatter.getValue(rs, mYAxisName, mBeginDate, mEndDate);
            graphDataPoint.put("date", xAxisValue);
            graphDataPoint.put("value", yAxisValue);
            mMetricDataPoints.add(graphDataPoint);

            // Grid rows are keyed by the formatted x value, so metrics whose rows fall in the same
            // bucket fill the same row under their own family names; a second row of the same
            // metric for that bucket overwrites its earlier value.
            JSONObject gridDataPoint = (JSONObject) mMetricDataGridPoints.get(xAxisValue);
            if (gridDataPoint == null) {
                gridDataPoint = new JSONObject();
                gridDataPoint.put("date", xAxisValue);
                mMetricDataGridPoints.put(xAxisValue, gridDataPoint);
            }
            gridDataPoint.put(mMetricFamily, yAxisValue);
        }
    }

    /**
     * Row handler for renderMetricData. It fills three structures the caller owns: the chart map,
     * summing values per x-axis value (and per id when ids are used) with the contributing
     * ObjectIds kept as a drilldown list; the grid points keyed by id; and the per-project grid
     * with its distinct dates and summed counts.
     */
    private static final class DMReportsJSONCallback implements DMCallback {
        private final String mXAxisName;
        private final TypeFormatter mXAxisFormatter;
        private final String mYAxisName;
        private final TypeFormatter mYAxisFormatter;
        private final String mMetricFamily;
        private final JSONObject mMetricDataGridPointsObj;
        private final Date mBeginDate;
        private final Date mEndDate;
        private final boolean mHasIds;
        private final String mIdName;
        private final boolean mHasProjectId;
        private final String mIdTitle;
        private final Map<String, JSONObject> mMetricDataPointsMap;
        private final JSONArray mReportGridData;
        private final String mProjectId;

        private DMReportsJSONCallback(TypeFormatter yAxisFormatter, TypeFormatter xAxisFormatter,
                JSONObject metricDataGridPointsObj, String metricFamily, String xAxisName,
                Map<String, JSONObject> metricDataPointsMap, String yAxisName, Date beginDate,
                Date endDate, boolean hasIds, String idName, boolean hasProjectId, String idTitle,
                JSONArray reportGridData, String projectId) {
            mYAxisFormatter = yAxisFormatter;
            mXAxisFormatter = xAxisFormatter;
            mMetricDataGridPointsObj = metricDataGridPointsObj;
            mMetricFamily = metricFamily;
            mXAxisName = xAxisName;
            mMetricDataPointsMap = metricDataPointsMap;
            mYAxisName = yAxisName;
            mBeginDate = beginDate;
            mEndDate = endDate;
            mHasIds = hasIds;
            mIdName = idName;
            mHasProjectId = hasProjectId;
            mIdTitle = idTitle;
            mReportGridData = reportGridData;
            mProjectId = projectId;
        }

        public void record(ResultSet rs) throws SQLException {
            JSONObject graphDataPoint = new JSONObject();
            JSONArray drilldownArray = new JSONArray();
            String xAxisValue = mXAxisFormatter.getValue(rs, mXAxisName, mBeginDate, mEndDate);
            String yAxisValue = mYAxisFormatter.getValue(rs, mYAxisName, mBeginDate, mEndDate);
            // Every row must have an ObjectId column; it is collected into the drilldown list of
            // the point it adds to.
            String drilldownName = rs.getString("ObjectId");

            if (mHasIds) {
                graphDataPoint.put("date", xAxisValue);
                // The id is read from the column with the parameter's name, for example trackerid,
                // and becomes the chart map key.
                String key = rs.getString(mIdName);
                JSONObject output = mMetricDataPointsMap.get(key);
                if (output == null) {
                    output = new JSONObject();
                }

                if (mHasProjectId) {
                    // Id-based metrics always set hasProjectId, so their rows must also provide
                    // projectid, projecttitle and the title column.
                    graphDataPoint.put("projectId", rs.getString("projectid"));
                    graphDataPoint.put("projectTitle", rs.getString("projecttitle"));
                    graphDataPoint.put("title", rs.getString(mIdTitle));
                }
                Object obj = output.get(key);

                // First row for this id: the point starts with this row's value and a one-element
                // drilldown list.
                if (obj == null) {
                    JSONArray gridData = new JSONArray();
                    drilldownArray.add(drilldownName);
                    graphDataPoint.put("value", yAxisValue);
                    graphDataPoint.put("drilldownArray", drilldownArray);
                    gridData.add(graphDataPoint);
                    output.put(key, gridData);
                } else {
                    JSONArray gridData = (JSONArray) obj;
                    // A row for a date already present takes over the old point's drilldown list
                    // and adds its value to the old one; the old point is removed and the merged
                    // one appended, so a point moves to the end of the list when updated.
                    JSONObject oldDataPoint = getJSONObject(gridData, xAxisValue);
                    Object objValue = null;
                    if (oldDataPoint != null) {
                        // Get the drilldownArray from old jsonobj
                        Object oldDisplayNames = oldDataPoint.get("drilldownArray");
                        if (oldDisplayNames != null) {
                            drilldownArray = (JSONArray) oldDisplayNames;
                        }
                        // Get old value from jsonobj
                        objValue = oldDataPoint.get("value");
                        // Remove old date with y-axis value
                        gridData.remove(oldDataPoint);
                        // Set new value for y-axis value
                        setYAxisValue(graphDataPoint, objValue, "value", yAxisValue);
                    } else {
                        // Set new value for y-axis value
                        setYAxisValue(graphDataPoint, objValue, "value", yAxisValue);
                    }
                    drilldownArray.add(drilldownName);
                    graphDataPoint.put("drilldownArray", drilldownArray);
                    gridData.add(graphDataPoint);
                    output.put(key, gridData);
                }
                mMetricDataPointsMap.put(key, output);
            } else {

                // Without ids the map is keyed by x-axis value; removing and putting back merges
                // rows that share a bucket, for example values 3 and 4 become "7" with both
                // ObjectIds in the drilldown list.
                Object graphDataPointObj = mMetricDataPointsMap.remove(xAxisValue);
                Object yAxisObjValue = null;

                if (graphDataPointObj != null) {
                    graphDataPoint = (JSONObject) graphDataPointObj;
                    Object drilldownObject = graphDataPoint.get("drilldownArray");
                    drilldownArray = (JSONArray) drilldownObject;
                    drilldownArray.add(drilldownName);
                    yAxisObjValue = graphDataPoint.get("value");
                } else {
                    drilldownArray.add(drilldownName);
                    graphDataPoint.put("date", xAxisValue);
                    graphDataPoint.put("drilldownArray", drilldownArray);
                }
                setYAxisValue(graphDataPoint, yAxisObjValue, "value", yAxisValue);
                mMetricDataPointsMap.put(xAxisValue, graphDataPoint);

            }

            // The grid map uses the row's id as key, or an empty string when the metric has no
            // ids, and keeps one unsummed grid point per row.
            String key = "";
            if (mHasIds) {
                key = rs.getString(mIdName);
            }

            Object mMetricDataGridPoints = mMetricDataGridPointsObj.get(key);
            if (mMetricDataGridPoints == null) {
                mMetricDataGridPoints = new JSONArray();
            }

            JSONObject gridDataPoint = new JSONObject();
            gridDataPoint.put("date", xAxisValue);
            gridDataPoint.put(mMetricFamily, yAxisValue);
            if (mHasProjectId) {
                gridDataPoint.put("projectId", rs.getString("projectid"));
                gridDataPoint.put("projectTitle", rs.getString("projecttitle"));
                gridDataPoint.put("title", rs.getString(mIdTitle));
            }
            // Rows of id-based metrics are grouped by their own project; otherwise everything
            // falls under the project passed by the caller with an empty title.
            String projectKey = mHasProjectId ? rs.getString("projectid") : mProjectId;
            String projectTitle = mHasProjectId ? rs.getString("projecttitle") : "";

            JSONArray objArray = null;

            boolean jsonModified = false;
            // Finds the grid entry for this project and records the date once in its date list.
            for (Object reportGrid : mReportGridData) {
                JSONObject reportGridObj = (JSONObject) reportGrid;
                if (reportGridObj.get("projectId").equals(projectKey)) {
                    // Grid data for this projectId already exists
                    jsonModified = true;
                    JSONArray dateArray = (JSONArray) reportGridObj.get("date");
                    if (!dateArray.contains(xAxisValue)) {
                        dateArray.add(xAxisValue);
                    }
                    objArray = (JSONArray) reportGridObj.get("objectDetails");
                }
            }

            // The first row of a project creates its entry, so reportGridData has one entry per
            // project in order of first appearance.
            if (!jsonModified) {
                // Need to add an entry for this projectId
                JSONObject reportGridObj = new JSONObject();
                reportGridObj.put("projectId", projectKey);
                reportGridObj.put("projectTitle", projectTitle);
                JSONArray dateArray = new JSONArray();
                dateArray.add(xAxisValue);
                reportGridObj.put("date", dateArray);
                objArray = new JSONArray();
                reportGridObj.put("objectDetails", objArray);
                mReportGridData.add(reportGridObj);
            }

            JSONObject objDetails = new JSONObject();
            String newTitle = null;
            // Object details carry the row's id and title only for id-based metrics; otherwise the
            // title stays null.
            if (mHasProjectId) {
                newTitle = rs.getString(mIdTitle);
                objDetails.put("id", rs.getString(mIdName));
                objDetails.put("title", newTitle);

            }
            objDetails.put("date", xAxisValue);

            // Find old count
            Object yAxisObjValue = getYAxisValue(objArray, xAxisValue, newTitle);
            // Set count
            setYAxisValue(objDetails, yAxisObjValue, "count", yAxisValue);

            objArray.add(objDetails);

            // Put the grid data point to the metric grid points
            ((JSONArray) mMetricDataGridPoints).add(gridDataPoint);
            mMetricDataGridPointsObj.put(key, mMetricDataGridPoints);
        }

        /**
         * Sums with the existing value when there is one: old "3" and new "4" store "7" under the
         * given key. Both values go through Integer.parseInt, so they must be decimal integers or
         * a NumberFormatException is thrown.
         */
        private JSONObject setYAxisValue(JSONObject objDetails, Object yAxisObjValue, String key,
                String yAxisValue) {
            if (yAxisObjValue != null) {
                int newValue = Integer.parseInt(yAxisObjValue.toString())
                        + Integer.parseInt(yAxisValue);
                objDetails.put(key, Integer.toString(newValue));
            } else {
                objDetails.put(key, yAxisValue);
            }
            return objDetails;
        }

        /**
         * Returns the count of the first detail whose date matches and whose title matches
         * ignoring case, or both titles are null, removing that detail from the array; returns
         * null when none matches.
         */
        private Object getYAxisValue(JSONArray objArray, String xAxisValue, String newTitle) {
            Object yAxisObjValue = null;
            for (Object objectArray : objArray) {
                JSONObject oldObjDetail = (JSONObject) objectArray;
                String oldXAxisValue = (String) oldObjDetail.get("date");
                if (oldXAxisValue.equals(xAxisValue)) {
                    String oldTitle = (String) oldObjDetail.get("title");
                    if ((oldTitle == null && newTitle == null)
                            || oldTitle.equalsIgnoreCase(newTitle)) {
                        yAxisObjValue = oldObjDetail.get("count");
                        objArray.remove(oldObjDetail);
                        break;
                    }
                }
            }
            return yAxisObjValue;
        }

        /**
         * Returns the first point with the given date, skipping null or empty points such as the
         * placeholders renderMetricData adds for ids without rows; returns null when none matches.
         */
        private JSONObject getJSONObject(JSONArray objArray, String xAxisValue) {
            JSONObject jsonObject = null;
            for (Object objectArray : objArray) {
                JSONObject oldJsonObject = (JSONObject) objectArray;
                if (oldJsonObject == null || oldJsonObject.isEmpty()) {
                    continue;
                }
                String oldXAxisValue = (String) oldJsonObject.get("date");
                if (oldXAxisValue.equals(xAxisValue)) {
                    jsonObject = oldJsonObject;
                    break;
                }
            }
            return jsonObject;
        }
    }

    /**
     * Maps a type name taken from a metric's xaxis_type or yaxis_type property to how the axis
     * column is read and turned into the string stored in the JSON.
     */
    private static enum TypeFormatter {
        DATE("date") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                // Read as a SQL date and printed in the standard MM/dd/yyyy format, so it matches
                // the bucket bounds.
                long time = rs.getDate(columnName).getTime();
                return STD_DATE_FORMATTER.get().format(new Date(time));
            }
        },
        WEEK_DATE("week-range") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                // The range types print the clipped period holding the row's date as two
                // MM/dd/yyyy dates joined by a hyphen, start first.
                Date[] dates = getWeekRange(beginDate, endDate, rs.getDate(columnName));
                return String.format("%s-%s", STD_DATE_FORMATTER.get().format(dates[0]),
                        STD_DATE_FORMATTER.get().format(dates[1]));
            }
        },
        MONTH_RANGE("month-range") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                Date[] dates = getMonthRange(beginDate, endDate, rs.getDate(columnName));
                return String.format("%s-%s", STD_DATE_FORMATTER.get().format(dates[0]),
                        STD_DATE_FORMATTER.get().format(dates[1]));
            }
        },
        QUARTER_RANGE("quarter-range") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                Date[] dates = get3MonthRange(beginDate, endDate, rs.getDate(columnName));
                return String.format("%s-%s", STD_DATE_FORMATTER.get().format(dates[0]),
                        STD_DATE_FORMATTER.get().format(dates[1]));
            }
        },
        SEMESTER_RANGE("semester-range") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                Date[] dates = get6MonthRange(beginDate, endDate, rs.getDate(columnName));
                return String.format("%s-%s", STD_DATE_FORMATTER.get().format(dates[0]),
                        STD_DATE_FORMATTER.get().format(dates[1]));
            }
        },
        YEAR_RANGE("year-range") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                Date[] dates = getYearRange(beginDate, endDate, rs.getDate(columnName));
                return String.format("%s-%s", STD_DATE_FORMATTER.get().format(dates[0]),
                        STD_DATE_FORMATTER.get().format(dates[1]));
            }
        },
        INT("int") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                // getInt returns 0 for a SQL NULL, so empty counts appear as "0".
                return Integer.toString(rs.getInt(columnName));
            }
        },
        TEXT("text") {
            public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                    throws SQLException {
                return rs.getString(columnName);
            }
        };

        /**
         * Filled once when the enum loads, from each constant's type name, so lookups by name need
         * no loop.
         */
        private static final Map<String, TypeFormatter> smAllTypes;
        static {
            smAllTypes = new HashMap<String, TypeFormatter>();
            for (TypeFormatter tf : TypeFormatter.values()) {
                smAllTypes.put(tf.mTypeName, tf);
            }
        }

        /**
         * Obtains a type formatter by searching the list by type name; if it's not found, then it
         * uses the default type formatter instead.
         * @param tfName the name of the type
         * @param defaultTf the default type to use
         * @return the matching type formatter
         */
        private static TypeFormatter getTypeFormatter(String tfName, String defaultTf) {
            // A null or unknown name falls back to the default, for example an absent xaxis_type
            // gives DATE when the default is "date".
            TypeFormatter result = smAllTypes.get(tfName);
            if (result == null) {
                result = smAllTypes.get(defaultTf);
            }
            return result;
        }

        /**
         * The name used as key in smAllTypes, such as "week-range".
         */
        private String mTypeName;

        TypeFormatter(String typeName) {
            mTypeName = typeName;
        }

        /**
         * Each constant overrides this; the base body is reached only if a constant lacks its own.
         */
        public String getValue(ResultSet rs, String columnName, Date beginDate, Date endDate)
                throws SQLException {
            throw new IllegalStateException("Must be implemented by the enum");
        }

        /**
         * Stores the formatted column value under the given JSON property of the target object.
         */
        public void renderIntoJSON(ResultSet rs, String axisName, JSONObject target,
                String jsonProperty, Date beginDate, Date endDate) throws SQLException {
            target.put(jsonProperty, getValue(rs, axisName, beginDate, endDate));
        }
    }
}
