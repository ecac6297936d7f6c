package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.reports.ExportDataRequest;
import com.galroto.ctf.saturn.client.apps.reports.ExportDataResponse;
import com.jalvinex.sf.client.apps.reporting.TrackerReportUtil;
import com.jalvinex.sf.client.common.ExportHelperUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contains methods to export data for reports
 */
public class ExportDataUtil {
    private static final String EXPORT_FILENAME_PREFIX = "Export";
    private static final String EXPORT_FILENAME_DATE_TIME = "yyyyMMdd-HHmm";
    private static final String EXPORT_FILENAME_DELIMITER = "-";

    /**
     * Builds the export from the report data and stores it in the DOWNLOAD cache group. It then
     * fills the response with a download link and file name that point at the cached result.
     */
    public void doExportItems(HttpServletRequest request, ExportDataRequest exportRequest,
                              ExportDataResponse exportResponse, Map<String, CustomDataList> reportDataList, Map columns,
                              String applicationName, UserSessionKey sessionKey, String groupBy) {

        DataList dataList = getExportDataList(reportDataList, groupBy);
        // This stays empty when the column map is null or empty, or when the request names no
        // columns. The export then carries no selected columns.
        String[] columnNames = new String[0];
        List<String> displayNames = new ArrayList<String>();
        List<String> idColumns = new ArrayList<String>();

        // Set column names and display names
        if (columns != null && columns.size() > 0) {
            if (exportRequest.getColumns() != null) {
                // exportRequest.getColumns() is a String List                
            	if (exportRequest.getColumns().contains("*")) {
            		// "*" anywhere in the requested list selects every key of the column map. Any
            		// other names in that list are ignored.
            		columnNames = (String[])columns.keySet().toArray(new String[columns.size()]);
            	} else {
            		columnNames = exportRequest.getColumns().toArray(new String[exportRequest.getColumns().size()]);
            	}
            } 
            
            for (String columnName: columnNames) {
            	// A requested name missing from the column map adds a null display name at the
            	// same position.
            	displayNames.add((String)columns.get(columnName)); 
            	
                // Check for id columns
                if (columnName.equalsIgnoreCase("id")) {
                    idColumns.add(columnName);
                }
            }

            // Add item link column if certain columns selected
            if (idColumns.size() > 0) {
                // Only after the loop is one extra display name added, for the item link.
                // displayNames is then one entry longer than columnNames.
                String s = MessageUtil.renderString(request, SfMainApplication.getName(),
                        "export.items.itemlink");
                displayNames.add(s);
            }
        }

        Object exportResult;
        String urlPrefix = SfConfiguration.getConfiguration().getRootUrl();

        // build export and store it in cache
        exportResult = ExportHelperUtil.getExportFromDataList(
                exportRequest.getExportType(), null, dataList,
                null, null, Arrays.asList(columnNames), idColumns,
                displayNames, urlPrefix, RequestUtil
                .getUserLocale(request), applicationName,
                DateUtil.getDateTimePattern(request, null),
                DateUtil.getDisplayTimezone());

        String resultKey = CacheManager.storeObject(CacheGroup.DOWNLOAD,
                request, exportResult);

        // Set the files names
        String filename = generateFileName(exportRequest.getReportSurrogateId(), exportRequest.getExportType(), sessionKey);

        // Gives contextPath/global/do/download/<cacheKey>/[encoding/]<filename>. The encoding
        // segment appears only when the request sets one.
        StringBuilder downloadLink = new StringBuilder().append(request.getContextPath()).append("/global/do/download/").append(resultKey).append("/");
        if (exportRequest.getEncoding() != null) {
            downloadLink.append(exportRequest.getEncoding()).append("/");
        }
        downloadLink.append(filename);
        exportResponse.setDownloadLink(downloadLink.toString());
        exportResponse.setFileName(filename);
    }

    private DataList getExportDataList(Map<String, CustomDataList> artifactMap, String groupBy) {
        DataList dataList = null;

        // An "all" entry wins outright, and the other entries are ignored.
        if (artifactMap.containsKey("all")) {
            dataList = artifactMap.get("all");
        } else {
            ArtifactReportList artifactList = new ArtifactReportList();
            String[] columnNames = null;

            // This concatenates every list in map iteration order. The column names come from the
            // last list visited. An empty map gives an empty list with no column names set.
            for (String key : artifactMap.keySet()) {
                CustomDataList customDataList = artifactMap.get(key);
                columnNames = customDataList.getColumnNames();
                artifactList.addAll(customDataList);
            }
            if (columnNames != null) {
                artifactList.setColumnNames(columnNames);
            }
            dataList = artifactList;
        }

        return dataList;
    }

    /**
     * This method generates the export filename, ending with the given extension
     *
     * @param reportSurrogateId
     * @param fileExtension
     * @param sessionKey     User session key
     * @return exportFileName
     */
    private String generateFileName(int reportSurrogateId, String fileExtension,
                                    UserSessionKey sessionKey) {
        // Generate dateComponent as yyyyMMdd-HHmm
        DateFormat format = new SimpleDateFormat(EXPORT_FILENAME_DATE_TIME);
        // Uses the JVM default time zone at minute resolution. Two exports of the same report
        // within one minute get the same name.
        String dateComponent = format.format(new Date());

        StringBuilder fileName = new StringBuilder().append(EXPORT_FILENAME_PREFIX);
        // The export type is appended as is, with no dot added. Id 42 gives
        // "Export-42-<yyyyMMdd-HHmm>" followed by the type string.
        fileName.append(EXPORT_FILENAME_DELIMITER).append(reportSurrogateId)
                .append(EXPORT_FILENAME_DELIMITER).append(dateComponent)
                .append(fileExtension);

        return fileName.toString();
    }

    /**
     * Returns the column map of all columns (standard + custom fields)
     * available for the tracker specified by <code>trackerId</code>
     *
     * @param sessionKey
     * @param request
     * @param trackerId
     * @return Column name to column display name mapping
     */
    private static Map<String, String> getTrackerColumns(UserSessionKey sessionKey,
                                                         HttpServletRequest request, String trackerId) {
        FieldDO[] fields = new FieldDO[0];
        // A null trackerId, or a tracker that does not exist, falls through to a column map built
        // from an empty field array.
        if (null != trackerId) {
            FieldService fieldService = ServiceUtil.getFieldService();

            try {
                TrackerKey trackerKey = new TrackerKey(trackerId);
                fields = fieldService.getAllFields(trackerKey, new UserSessionKey[]{sessionKey});
            } catch (NoSuchObjectException e) {
                fields = new FieldDO[0];
            }
        }
        return TrackerReportUtil.getColumnMap(request, fields, true);
    }


    /**
     * Returns the column map (standard + custom fields) for the tracker
     * given by <code>trackerId</code>, or by <code>trackerIds</code> when it
     * holds exactly one tracker.
     *
     * @param sessionKey
     * @param request
     * @param trackerIds Array of tracker ids
     * @param trackerId
     * @return Column name to column display name mapping
     */

    public static Map<String, String> getTrackerColumns(UserSessionKey sessionKey, HttpServletRequest request,
                                                        String[] trackerIds, String trackerId) {
        // A non-empty trackerId takes precedence over trackerIds. The array is used only when it
        // holds exactly one id. Null, empty or multi-tracker input gets the map built from no
        // fields.
        if (StringUtil.isEmpty(trackerId)) {
            if ((trackerIds != null) && (trackerIds.length == 1)) {
                return getTrackerColumns(sessionKey, request, trackerIds[0]);
            } else {
                return TrackerReportUtil.getColumnMap(request, new FieldDO[0], true);
            }
        } else {
            return getTrackerColumns(sessionKey, request, trackerId);
        }
    }

    /**
     * Convert the parameter map received from the user interface
     * into a parameter map acceptable by the tracker reporting API
     *
     * @param projectPath
     * @param trackerId
     * @param reportParameters
     * @param sessionKey
     */
    public static void convertTrackerParametersForExport(
            String projectPath, String trackerId,
            Map reportParameters, UserSessionKey sessionKey) {

        // The parameters are first converted for the view, then lists become arrays, then the date
        // fields are converted.
        ReportHelper.convertTrackerParametersForView(reportParameters,
                projectPath, sessionKey);

        // Convert the lists into arrays
        ReportHelper.convertListToArray(reportParameters);
        // Handle the date fields specially
        ReportHelper.convertDateFields(reportParameters);

        // This runs after the list-to-array step and puts a String[] directly. An empty trackerId
        // leaves any existing "trackers" value untouched.
        if (trackerId != null && trackerId.length() !=0) {
            // Only support one tracker Id per request. So using an string array
            String[] trackerIds = {trackerId};
            reportParameters.put("trackers",trackerIds);
        }
        if (reportParameters.get("displayColumn") != null) {
           Map<String, String[]> displayColumns = (Map<String, String[]>)
              reportParameters.get("displayColumn");

           Map<String, String[]> trackerColMap = new HashMap<String, String[]>();
           // Each tracker keeps its key, but its chosen columns become the wildcard. The export
           // therefore includes every column of every listed tracker.
           for (String tracker : displayColumns.keySet()) {
              trackerColMap.put(tracker, ReportParameterConstants.WILDCARD_ARRAY);
           }
           reportParameters.put("displayColumn", trackerColMap);
        }

    }

}
