package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportParameter;
import com.galroto.ctf.common.server.report.domain.ReportStore;
import com.galroto.ctf.common.server.types.ReportType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.reports.DateRange;
import com.galroto.ctf.saturn.client.apps.reports.DateRangeEnum;
import com.galroto.ctf.saturn.client.apps.reports.GetViewReportResponse;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.SerializationUtils;

/**
 * Helper methods for report operations
 * 
 */
public class ReportHelper {
	/**
	 * Fixed once the static block fills it. Entries are ReportType value strings, so lookups
	 * compare strings, not enum constants.
	 */
	private static final List<String> OPERATIONAL_STORE_REPORT_TYPES = new ArrayList<String>();
	private static final List<String> DATA_MART_REPORT_TYPES = new ArrayList<String>();
	private static final String URL_SPLITTER = "/";
	
	static {
    	OPERATIONAL_STORE_REPORT_TYPES.add(ReportType.Tracker.getValue());
    	OPERATIONAL_STORE_REPORT_TYPES.add(ReportType.Task.getValue());

    	DATA_MART_REPORT_TYPES.add(ReportType.ArtifactClosed.getValue());
    	DATA_MART_REPORT_TYPES.add(ReportType.ArtifactCreated.getValue());
    	DATA_MART_REPORT_TYPES.add(ReportType.ScmCommits.getValue());
			
    }
	
	/**
	 * Matches against the value strings of ArtifactClosed, ArtifactCreated and ScmCommits; a null
	 * or unknown type gives false.
	 */
	public static boolean isDatamartEnabledReportType(String reportType) {
	    return DATA_MART_REPORT_TYPES.contains(reportType);
    }
	
	/**
	 * This method checks if selected report type is tracker
	 * 
	 * @param reportType
	 * @return
	 */
	public static boolean isTrackerReport(String reportType) {
		// Calling equals on the constant means a null report type gives false instead of throwing.
		return ReportType.Tracker.getValue().equals(reportType);
	}

	/**
	 * Check if tracker parameters are in old format
	 * 
	 * @param parameters
	 *            Map of parameters
	 * @return true if tracker parameters are in old format
	 */
	private static boolean isTrackerParamInOldFormat(final Map parameters) {

		// The old format keys the map by dynamic parameter name ("status", "category", ...), with
		// one tracker-to-values map per field. Any one of these keys counts as old format, even
		// next to new-format keys.
		for (final String paramName: ReportParameterConstants.TRACKER_DYNAMIC_PARAMETERS) {
			if (parameters.get(paramName) != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Convert tracker parameters from new format to old format
	 * 
	 * @param parameters
	 *            Map of parameters
	 * @param projectPath
	 *            Path of Project
	 * @param userSessionKey
	 *            User session key
	 */
	public static void convertTrackerParametersForView(final Map parameters,
			final String projectPath, final UserSessionKey userSessionKey) {

		// Converting an old-format map again would overwrite its stored per-tracker maps with
		// wildcards, because the per-tracker keys are already gone.
		if (isTrackerParamInOldFormat(parameters)) {
			return;
		}

		// get planning folder
		final List<String> planningFolderList = (List<String>)parameters.get("planningFolder");

		if (planningFolderList != null && planningFolderList.size() > 0) {

			// Only the first entry survives; further folders in the list are dropped when it is
			// rewritten below.
			String planningFolder = planningFolderList.get(0);

			// if planning folder doesnt start with project path, then
			if (!planningFolder.startsWith(projectPath)) {

				// if specific folder is selected, then prepend project path to selected folder
				if (!ReportParameterConstants.NONE_FIELD_VALUE.equals(planningFolder)) {
					// A relative folder becomes absolute: project path "/p" and folder "f" give
					// "/p/f". "None" is kept as it is.
					planningFolder = projectPath + "/" + planningFolder;
				}

				// The list is changed in place, so it must be mutable.
				planningFolderList.clear();
				planningFolderList.add(planningFolder);
				parameters.put("planningFolder", planningFolderList);
			}
		}

		// map with field data
		final Map<String, Map<String, Object>> fieldDataMap = new HashMap<String, Map<String,Object>>();
		
		// get selected trackers
		final List<String> trackerIds = (List<String>)parameters.get("trackers");

		// process tracker data
		if (trackerIds != null && trackerIds.size() > 0) {

			// tracker id
			for (final String trackerId: trackerIds) {

				// tracker dynamic fields
				for (int i = 0; i < ReportParameterConstants.TRACKER_DYNAMIC_FIELDS.length; i++) {

					// Both arrays are read by the same index, so TRACKER_DYNAMIC_FIELDS[i] must
					// belong to TRACKER_DYNAMIC_PARAMETERS[i].
					final String fieldName = ReportParameterConstants.TRACKER_DYNAMIC_FIELDS[i];
					final String paramName = ReportParameterConstants.
							TRACKER_DYNAMIC_PARAMETERS[i];

					// Resulting shape, e.g. "status" → {"t1": ["Open"], "t2": ["*"]}.
					Map<String, Object> dataMap = fieldDataMap.get(paramName);

					if (dataMap == null) {
						dataMap = new HashMap<String, Object>();
						fieldDataMap.put(paramName, dataMap);
					}

					// The new-format key is the tracker id followed by the field name, e.g. "t1"
					// and "Status" give "t1Status". It is removed so only the regrouped map
					// remains. A missing list, or one holding "*", becomes the wildcard, so every
					// tracker gets an entry for every dynamic field.
					final String parameterName = trackerId + fieldName;

					// get field data
					final List<String> dataList = (List<String>)parameters.remove(parameterName);

					// if field data is defined, then update with actual value
					if (dataList != null && !dataList.contains(ReportParameterConstants.
							VALUE_WILDCARD)) {
						dataMap.put(trackerId, dataList.toArray(new String[dataList.size()]));
					} else {
						// add wildcard value
						dataMap.put(trackerId, ReportParameterConstants.WILDCARD_ARRAY);
					}
				}
			}
			
			// Flex values go into the same map before the single putAll, so they replace existing
			// parameters under their member names in one step.
			addFlexFieldValues(trackerIds, fieldDataMap, userSessionKey, parameters);

			// update actual parameters with field data
			parameters.putAll(fieldDataMap);
		}
	}

	/**
	 * Page keys are the tracker id plus the flex map key, but values are stored under the field's
	 * member name. List values are removed from the parameters. An empty or wildcard list is
	 * dropped with no entry, unlike dynamic fields. Map values stay in the parameters and are
	 * stored by reference.
	 */
	private static void addFlexFieldValues(final List<String> trackerIds,
			final Map<String, Map<String, Object>> fieldDataMap, final UserSessionKey userSessionKey, Map parameters) {

		// ids of trackers
		for (final String trackerId: trackerIds) {

			// A tracker that raises NoSuchObjectException contributes no further flex values; the
			// remaining trackers are still processed.
			try {

				// get all flex fields available in a tracker
				final Map flexFieldMap = ServiceUtil.getTrackerService().
						getFlexFieldMap(new TrackerKey(trackerId), userSessionKey);

				// flex field name
			for (final Object entry: flexFieldMap.entrySet()) {
					
					//need the field name to get the field values from the page
					final String fieldName = (String)((Map.Entry)entry).getKey();
					
					//get the field object
					final FieldDO field = (FieldDO)((Map.Entry)entry).getValue();
					
					//now get the field's member name because that is key used
					//in the report cache
					final String flexFieldName = ((FieldDO)((Map.Entry)entry).getValue()).getMemberName();

					final String parameterName = trackerId + fieldName;
					
					if(parameters.get(parameterName) != null)
					{
						if(parameters.get(parameterName) instanceof List)
						{
							// get field data
							final List<String> dataList = (List<String>)parameters.
									remove(parameterName);
		
							// if field data is defined, then update with actual value
							if (dataList != null && !dataList.isEmpty() && !dataList.contains(
									ReportParameterConstants.VALUE_WILDCARD)) {
		
								// get map associated with flex field
								Map<String, Object> dataMap = fieldDataMap.get(flexFieldName);
		
								if (dataMap == null) {
									dataMap = new HashMap<String, Object>();
									fieldDataMap.put(flexFieldName, dataMap);
								}
		
								// Multi-select and user fields nest one level deeper: tracker id →
								// {FieldDO → values}.
								if(field.getFieldDisplayType().getValue().equals(FieldDisplayType.MULTISELECT.getValue()) ||
										field.getFieldDisplayType().getValue().equals(FieldDisplayType.USER.getValue()))
								{
									Map<Object,Object> fieldMap = (Map<Object,Object>)dataMap.get(trackerId);
		
									if(fieldMap == null)
									{
										fieldMap = new HashMap<Object,Object>();
									}
		
									fieldMap.put(field, dataList.toArray(new String[dataList.size()]));
									dataMap.put(trackerId, fieldMap);
								}
								else
								{
									dataMap.put(trackerId, dataList.toArray(new String[dataList.size()]));
								}
							}
						}else if(parameters.get(parameterName) instanceof Map){
							// Read with get, not remove: the map stays under its page key and is
							// also shared by the flex entry.
							final Map<String,String> dataList  = (Map<String,String>)parameters.get(parameterName);
							
							if(dataList != null)
							{
								// get map associated with flex field
								Map<String, Object> dataMap = fieldDataMap.get(flexFieldName);
		
								if (dataMap == null) {
									dataMap = new HashMap<String, Object>();
									fieldDataMap.put(flexFieldName, dataMap);
								}
		
								dataMap.put(trackerId, dataList);
							}
							
						}
					}
				}
	
			} catch (final NoSuchObjectException e) {
				// ignore exception
			}
		}
	}

	/**
	 * Convert tracker parameters from old format to new format
	 * 
	 * @param parameters
	 *            Map of parameters
	 * @param projectPath
	 *            Path of Project
	 */
	public static void convertTrackerParametersForEdit(final Map parameters, String projectPath) {

		// Runs before the old-format check, so the planning folder is converted even when tracker
		// parameters are already in new format.
		Object planningFolderObject = parameters.get("planningFolder");
		// a single planning folder string is converted into a list
		if(planningFolderObject != null && String.class.getName().equals(planningFolderObject.getClass().getName()))
		{
			// Only a String value is wrapped in a list; lists are left as they are.
			List<String> planningFolderList = new ArrayList<String>();
			String planningFolder = (String) planningFolderObject;
			
			if(projectPath != null && projectPath.length() > 0)
			{
				// Strips the project path and its separator: with path "/p", "/p/f" gives "f" and
				// "/p" gives "". A folder outside the project is kept whole, as is any folder when
				// the path is null or empty.
				if(planningFolder.length() > 0 && (planningFolder.equals(projectPath)
						|| planningFolder.startsWith(projectPath + "/")))
				{
					// folder is the project path itself
					if(planningFolder.length() == projectPath.length())
					{
						planningFolder = "";
					}
					else
					{
						//strip the project path and the following separator
						planningFolder = planningFolder.substring(projectPath.length()+1);
					}
				}
			}
			
			planningFolderList.add(planningFolder);
			
			parameters.put("planningFolder",
				planningFolderList);
		}
		
		// Only old-format parameters are expanded below. Here "trackers" must be a String[], not
		// the List read by convertTrackerParametersForView.
		if (!isTrackerParamInOldFormat(parameters)) {
			return;
		}

		// ids of trackers
		final String[] trackerIds = (String[])parameters.get("trackers");

		if (trackerIds != null && trackerIds.length > 0) {

			for (int i = 0; i < ReportParameterConstants.TRACKER_DYNAMIC_PARAMETERS.
					length; i++) {

				final String paramName = ReportParameterConstants.
						TRACKER_DYNAMIC_PARAMETERS[i];

				// get map associated with field
				final Map<String, String[]> fieldDataMap = (Map<String, String[]>)parameters.
						remove(paramName);

				// Each old-format entry maps tracker id → values. It is removed and spread into
				// per-tracker keys such as "t1Status", and trackers missing from it get the
				// wildcard. Only dynamic parameters are expanded; flex entries stay as stored.
				if (fieldDataMap != null) {

					final String fieldName = ReportParameterConstants.TRACKER_DYNAMIC_FIELDS[i];

					// iterate through tracker Ids
					for (final String trackerId: trackerIds) {

						final String parameterName = trackerId + fieldName;

						String[] paramVal = fieldDataMap.get(trackerId);

						if (paramVal == null) {
							paramVal = ReportParameterConstants.WILDCARD_ARRAY;
						}

						parameters.put(parameterName, paramVal);
					}
				}
			}
		}
	}
	
	/**
	 * This method constructs Url with Context path, location folder and file path
	 * 
	 * @param contextPath
	 * @param location
	 * @param pathString
	 * @return url string
	 */
	public static String constructURL(String contextPath, String location, String pathString) {
		// Parts are not normalized: ("/ctx", "loc", "a.jsp") gives "/ctx/loc/a.jsp". A trailing
		// "/" on a part is doubled, and a null part appears as "null".
		StringBuilder urlString = new StringBuilder();
		urlString.append(contextPath).append(URL_SPLITTER).append(location).append(URL_SPLITTER).append(pathString);
		return urlString.toString();
	}
	
	/**
	 * Replaces every list value in the map with an array; lists containing the
	 * wildcard are replaced by the wildcard array.
	 * 
	 * @param reportParameters
	 */
	public static void convertListToArray(final Map<String,Object> reportParameters) {
		// Each put replaces the value of a key that is already present, so the map's structure
		// does not change during the entry-set iteration.
		for (final Map.Entry<String,Object> parameter : reportParameters.entrySet()) {
			if (parameter.getValue() instanceof List) {
				final List<String> valList = (List<String>) parameter.getValue();
				// The literal "*" must equal VALUE_WILDCARD. A list holding it collapses to the
				// one-element wildcard array, whatever else it contains.
				if (valList.contains("*")) {
					reportParameters.put(parameter.getKey(), ReportParameterConstants.WILDCARD_ARRAY);
				}else {
					reportParameters.put(parameter.getKey(), valList.toArray(new String[valList.size()]));
				}
			}
		}
	}

	/**
	 * A list is copied into an array. Any other value, including null, is returned cast to
	 * String[], so other types throw ClassCastException.
	 */
	public static String[] convertListToArray(Object paramVal) {
		
		if(paramVal instanceof List) {
			final List<String> valList = (List<String>) paramVal;
			return valList.toArray(new String[valList.size()]);
		} else {
			return (String[]) paramVal;
		}
	}
	
	/**
	 * This method is used to convert date info to date.
	 * 
	 * @param reportParameters
	 *            HashMap 
	 */
	@SuppressWarnings("unchecked")
	public static void convertDateFields(Map reportParameters) {
		// Normalizes the four min/max start/end keys. An existing Date is kept; any other value
		// must be a Long of epoch milliseconds.
		for (final String param : ReportParameterConstants.DEFAULT_DATE_FIELDS) {

			final Object dateVal = reportParameters
					.get(param);
			if (dateVal != null) {
				Date date;
				// Compares exact classes, so a Date subclass goes the Long route.
				if (Date.class.getName().equals(dateVal.getClass().getName())) {
					date = (Date) dateVal;
				} else {
					date = getDateFromParameters(reportParameters, param);
				}
				reportParameters.put(param, date);
			}
		}
	}
	
	/**
	 * A null or missing value gives null, and a Long is read as milliseconds since the epoch. Any
	 * other type ends in a RuntimeException naming the key.
	 */
	public static Date getDateFromParameters(final Map parameterMap,
			final String parameterKey) {
		Long dateLong = null;
		try {
			dateLong = (Long) parameterMap
					.get(parameterKey);
		} catch (final ClassCastException e) {
			throw new RuntimeException("Invalid " + parameterKey);
		}
		return dateLong != null ? new Date(dateLong) : null;
	}
	
	
	/**
	 * Every stored value is deserialized. An empty set gives an empty map, and if two parameters
	 * share a name, the one iterated last wins.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getParametersMap(final Set<? extends ReportParameter> parameters) {
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		for (final ReportParameter parameter : parameters) {
			String key = parameter.getParameterName();
			Object value = SerializationUtils
					.deserialize(parameter.getParameterValue());
			parameterMap.put(key, value);
		}
		return parameterMap;
	}
	
	/**
	 * Returns the first match in set iteration order, or null when no parameter has the name.
	 * paramName must not be null.
	 */
	public static Object getParameterValue(
			final Set<? extends ReportParameter> parameters, String paramName) {
		Object paramValue = null;
		for (final ReportParameter parameter : parameters) {
			if (paramName.equals(parameter.getParameterName())) {
				paramValue = SerializationUtils.deserialize(parameter
						.getParameterValue());
				break;
			}
		}

		return paramValue;
	}
	
	/**
	 * Client helper method.
	 * 
	 * @param parameterMap
	 * @param paramName
	 * @return
	 */
	public static DateRange getDateRange(final Map parameterMap, final String paramName) {
		// With no map under paramName, the returned range has a null id and null dates.
		String id = null;
		Date startDate = null, endDate = null;
		Map dateRangeMap = (Map) parameterMap.get(paramName);

		if (dateRangeMap != null) {
			id = (String) dateRangeMap.get(ReportParameterConstants.ID);
			final DateRangeEnum dateRangeEnum = DateRangeEnum.getInstance(id);
			// Only the "custom" id reads fromDate and toDate (epoch millisecond Longs) from the
			// nested map; other ids take their dates from DateRangeEnum.
			final boolean isCustom = ReportParameterConstants.CUSTOM_DATE_RANGE.equals(id);
			startDate = isCustom ? getDateFromParameters(dateRangeMap,
					ReportParameterConstants.FROM_DATE) : dateRangeEnum.getStartDate();
			endDate = isCustom ? getDateFromParameters(dateRangeMap,
					ReportParameterConstants.TO_DATE) : dateRangeEnum.getEndDate();
		}
		final DateRange dateRange = new DateRange();
		dateRange.setId(id);
		dateRange.setStartDate(startDate);
		dateRange.setEndDate(endDate);
		return dateRange;
	}
	
	/**
	 * Minutes east of UTC for the JVM default zone at this moment, so daylight saving is included.
	 * E.g. +05:30 is 19800 seconds, giving 330, and -05:00 gives -300.
	 */
	public static Integer getCurrentTimezoneOffset(){
		
		final LocalDateTime dt = LocalDateTime.now();
		final ZoneId zone = TimeZone.getDefault().toZoneId();
		final ZonedDateTime zdt = dt.atZone(zone);
		final ZoneOffset offset = zdt.getOffset();
		
		return offset.getTotalSeconds() / (60);
	}

	/**
	 * Retrieves project id's for the given list of tracker ids.
	 * @param request The object representing the web request that's issued by user.
	 * @param trackerIds The tracker ids.
	 * @return The list of project ids.
	 * @throws NoSuchObjectException Thrown when it fails to retrieve the folder details.
	 */
	public static List<String> getProjectIds(final HttpServletRequest request, final String... trackerIds)
			throws NoSuchObjectException {
		// The TreeSet drops duplicate project ids and returns them sorted; null trackerIds gives
		// an empty list. Any unknown tracker aborts the whole call.
		final Set<String> projectIds = new TreeSet<String>();
        
        if (trackerIds != null) {
        	final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
            for (final String trackerId : trackerIds) {
            	final FolderDO folderDO = ServiceUtil.getCoreService().getFolderData(new TrackerKey(trackerId), sessionKey);
                projectIds.add(folderDO.getProjectId().getGuid());
            }
        }
        
        return projectIds.stream().collect(Collectors.toList());
	}

	public static Map<String, String> getProjectTitles(final HttpServletRequest request, final String... trackerIds) {
		final Map<String, String> projectTitlesMap = new HashMap<String, String>();
		final CoreService coreService = ServiceUtil.getCoreService();
		final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
		
		// Any NoSuchObjectException ends the lookup. A failure while resolving trackers gives an
		// empty map; one during the title lookup keeps the titles gathered so far.
		try {
			final List<String> projectIds = getProjectIds(request, trackerIds);
			for (final String projectId : projectIds) {
				final ProjectKey projectKey = new ProjectKey(projectId);
				final ProjectDO projectDo = coreService.getProjectData(projectKey, sessionKey);
				projectTitlesMap.put(projectId, projectDo.getTitle());
			}
		} catch (final NoSuchObjectException e) {
			// ignore
		}
		
		return projectTitlesMap;
	}
	
	/**
     * if cache data is null sets report saved time instead cache data last run
     * time
     *
     * @param request  HttpServletRequest request
     * @param response current instance of GetViewReportResponse, the
     *                 lastUpdatedTime will be set into this response
     * @param cacheData cached data of report
     * @param currentUserData current user data
     * @param report report data
     */
    public static void setLastUpdatedTimeForReport(HttpServletRequest request,
    		GetViewReportResponse response,
            ReportStore cacheData,
            UserDO currentUserData,
            Report report)
    {
        String datePattern = DateUtil.getDateTimePattern(request,
                currentUserData);

        // A new formatter is built per call. The pattern follows the user's settings and the zone
        // comes from the request.
        DateFormat format = new SimpleDateFormat(datePattern);
        format.setTimeZone(DateUtil.getDisplayTimezone(request));

        // The cache's last run time takes precedence. Without a cache the report's last-modified
        // date is shown, so report must then be non-null.
        if (cacheData != null) {

            response.setReportUpdatedDate(format.
                    format(cacheData.getLastRunTime()));
        } else {
            response.setReportUpdatedDate(format.
                    format(report.getDateLastModified()));
        }

    }
    
}
