/*
 * Shared base for activity report handlers: it fetches metric JSON from the reporting renderer,
 * turns the point arrays under its "chartData" key into chart series sorted by numeric date, and
 * builds localized grid labels and chart titles. Create, preview and update requests go through
 * the same checks: the subclass's isRequiredFieldsValid runs first, then explicit dates are
 * checked only for a "custom" date range. Display-name maps for trackers and repositories come
 * from cross-project summary lists that return null when certain service exceptions are caught, so
 * those maps then stay empty.
 */
package com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponseType;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportResponseType;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponseType;
import com.galroto.ctf.saturn.client.apps.reports.builders.IReportChartBuilder;
import com.galroto.ctf.saturn.client.apps.reports.common.ChartMetaConfig;
import com.galroto.ctf.saturn.client.apps.reports.handlers.AbstractReportHandler;
import com.jalvinex.sf.client.apps.global.ReportingJSONRenderer;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Subclasses must implement isRequiredFieldsValid; the validation methods call it before any date
 * checks.
 */
public abstract class AbstractActivityReportHandler extends
		AbstractReportHandler {

	/**
	 * Also the starting scale passed to computeChartRange, and the fallback result of
	 * getComputedTimeScale.
	 */
	protected static final String DEFAULT_TIME_SCALE = "day";
	protected static final String GRID_COLUMN_DATE = "date";
	/**
	 * Prefix for the message keys behind grid labels and the chart title; the date column, the
	 * metric family or ALL_TRACKERS is appended to it.
	 */
	private static final String REPORTS_VIEW_GRID_PROP_PREFIX = "reports.view.grid.";
	private static final String VALUE = "value";
	/**
	 * Same text as GRID_COLUMN_DATE, but used as the key of each chart data entry, not as a grid
	 * column id.
	 */
	private static final String DATE = "date";
	private static final String CHART_DATA = "chartData";
	private static final String ALL_TRACKERS = "allTrackers";
	private static final String TIMESCALE = "timescale";
	/**
	 * Optional key in a chart data entry whose value is a list of strings kept per plotted point.
	 */
	private static final String DRILLDOWN_ARRAY = "drilldownArray";

	protected JSONObject getReportsMetricJSON(UserSessionKey userSessionKey,
			String family, String timeScale, Date startDate, Date toDate,
			String projectId, String... ids) {
		// Thin pass-through; the ids varargs are forwarded to the renderer unchanged.
		return ReportingJSONRenderer.renderMetricData(userSessionKey, family,
				timeScale, startDate, toDate, projectId, ids);
	}

	/**
	 * adds all the series for the activity chart info based on the passes ids
	 * and names.
	 * 
	 * @param activityJSON
	 *            {@link JSONObject} to extract the chart data from
	 * @param titlesMap
	 *            map containing {@link String} ids and names to use for the
	 *            series
	 */
	protected void addChartSeries(ChartMetaConfig chartMetaConfig,
			IReportChartBuilder reportChartBuilder, JSONObject activityJSON,
			Map<String, String> titlesMap) {
		// Here "chartData" must hold objects that each map a series id to that series' own point
		// array, unlike the default variants below where "chartData" is the point array itself.
		JSONArray chartData = (JSONArray) activityJSON.get(CHART_DATA);
		for (Object object : chartData) {
			JSONObject entity = (JSONObject) object;
			// json-simple's JSONObject is a HashMap, so series are added in no guaranteed order;
			// an id missing from titlesMap gives a null series name.
			Set<String> jsonArray = entity.keySet();
			for (String key : jsonArray) {
				JSONArray value = (JSONArray) entity.get(key);
				addSeries(reportChartBuilder, titlesMap.get(key), value,
						chartMetaConfig);
			}
		}
	}

	protected void addDefaultChartSeries(ChartMetaConfig chartMetaConfig,
			IReportChartBuilder reportChartBuilder, JSONObject activityJSON) {
		// One series over the whole "chartData" array, named by the config.
		JSONArray chartData = (JSONArray) activityJSON.get(CHART_DATA);
		addSeries(reportChartBuilder, chartMetaConfig.getChartSeriesName(),
				chartData, chartMetaConfig);
	}

	protected void addDefaultChartSeries(ChartMetaConfig chartMetaConfig,
			IReportChartBuilder reportChartBuilder, JSONObject activityJSON,
			String seriesName) {
		JSONArray chartData = (JSONArray) activityJSON.get(CHART_DATA);
		// Same single series as above, but the caller picks its name.
		addSeries(reportChartBuilder, seriesName, chartData, chartMetaConfig);
	}

	/**
	 * adds one series for the report chart. Takes values and date from the JSON
	 * object.
	 * 
	 * @param seriesName
	 *            human readable name of the series
	 * @param chartData
	 *            JSONArray
	 */
	protected void addSeries(IReportChartBuilder reportChartBuilder,
			String seriesName, JSONArray chartData,
			ChartMetaConfig chartMetaConfig) {
		// TreeMap keeps points sorted by x; two entries that convert to the same x collapse into
		// one, and the later entry wins.
		TreeMap<Double, Double> points = new TreeMap<Double, Double>();
		Map<Double, List<String>> drilldownMap = new TreeMap<Double, List<String>>();
		for (int i = 0; i < chartData.size(); i++) {
			JSONObject data = (JSONObject) chartData.get(i);
			// Null, empty, or value-less or date-less entries are skipped without error.
			if (data != null && data.size() > 0 && data.get(VALUE) != null
					&& data.get(DATE) != null) {
				// The value must be a numeric String; a non-String or unparsable value throws out
				// of this method and no series is added.
				Double yValue = Double
						.parseDouble((String) data.get(VALUE));
				String dateRange = (String) data.get(DATE);
				// A range such as "X-Y" splits into two pieces and the point is placed at the
				// second, "Y"; a value with no hyphen uses the whole string.
				String[] dates = dateRange.split("-");
				int index = 0;
				if (dates.length > 1) {
					index = 1;
				}
				Object drilldownArrayObject = data.get(DRILLDOWN_ARRAY);
				String date = dates[index];
				// An empty date string splits into one empty piece, so that entry is dropped here.
				if (!StringUtils.isEmpty(date)) {
					// The x coordinate is the numeric result of DateUtil.convertDateTime for the
					// chosen piece.
					Double xValue = new Double(DateUtil.convertDateTime(date));
					points.put(xValue, yValue);
					// Drilldown lists are stored only for plotted points and share the point's x
					// key, so the builder can match them up.
					if (drilldownArrayObject != null) {
						@SuppressWarnings("unchecked")
						List<String> drilldownArray = (List<String>) drilldownArrayObject;
						drilldownMap.put(xValue, drilldownArray);
					}
				}

			}
		}
		// The series is passed on even when no point survived, so an empty series can reach the
		// builder.
		reportChartBuilder.addSeries(seriesName, points, chartMetaConfig,
				drilldownMap);
	}

	/**
	 * gets the label map for the report grid
	 * 
	 * @param session
	 *            to get the http request
	 * @param reportMetricFamily
	 *            family of the report
	 * @return label map of the table grid
	 */
	protected Map<String, String> getGridColumnLabelMap(Session session,
			String reportMetricFamily) {
		// Insertion order keeps the date column first and the metric family column second.
		LinkedHashMap<String, String> gridColKeyLabelMap = new LinkedHashMap<String, String>();
		gridColKeyLabelMap.put(GRID_COLUMN_DATE, MessageUtil.renderString(
				session.getHttpServletRequest(), TrackerApplication.getName(),
				REPORTS_VIEW_GRID_PROP_PREFIX + GRID_COLUMN_DATE));
		gridColKeyLabelMap.put(reportMetricFamily, MessageUtil.renderString(
				session.getHttpServletRequest(), TrackerApplication.getName(),
				REPORTS_VIEW_GRID_PROP_PREFIX + reportMetricFamily));
		return gridColKeyLabelMap;
	}

	/**
	 * Title to be used for the chart.
	 * 
	 * @return title
	 */
	protected String getTitle(Session session) {
		// Uses the "allTrackers" key whatever the subclass or family is.
		return MessageUtil.renderString(session.getHttpServletRequest(),
				TrackerApplication.getName(), REPORTS_VIEW_GRID_PROP_PREFIX
						+ ALL_TRACKERS);
	}

	/**
	 * method specific to each report handler that should return true if
	 * required field for that particular handler are valid
	 * 
	 * @param params
	 *            should not be null or empty
	 * @return whether the required fields are valid or not
	 */
	protected abstract boolean isRequiredFieldsValid(Map params);

	@Override
	public boolean validateCreateRequest(UserSessionKey userSessionKey,
			CreateReportRequest createReportRequest,
			CreateReportResponse createReportResponse) {
		// Required fields are checked first, so a request that fails both checks reports only
		// RequiredFieldsShouldNotBeEmpty.
		Map parameters = createReportRequest.getReportParameters();
		Map dateRangeMap = (Map) parameters.get("dateRange");
		if (!isRequiredFieldsValid(parameters)) {
			createReportResponse
					.setResponseType(CreateReportResponseType.RequiredFieldsShouldNotBeEmpty);
			return false;
		}
		// Only a "custom" range carries explicit dates; any other id passes without date checks
		// once required fields pass. A "dateRange" map must be present, since it is read here.
		if ("custom".equals(dateRangeMap.get("id"))) {
			Date startDate, endDate;
			try {
				startDate = getDateFromParameters(dateRangeMap, "fromDate");
				endDate = getDateFromParameters(dateRangeMap, "toDate");
			} catch (Exception e) {
				createReportResponse
						.setResponseType(CreateReportResponseType.InvalidDate);
				return false;
			}
			// Uses the inherited isDateRangeValid; any failure there is reported as start date
			// after end date.
			if (!isDateRangeValid(startDate, endDate)) {
				createReportResponse
						.setResponseType(CreateReportResponseType.StartDateGreaterThanEndDateError);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean validatePreviewRequest(
			PreviewReportRequest previewReportRequest,
			PreviewReportResponse previewReportResponse) {
		// Same steps and order as validateCreateRequest, reported through preview response types.
		Map parameters = previewReportRequest.getReportParameters();
		Map dateRangeMap = (Map) parameters.get("dateRange");
		if (!isRequiredFieldsValid(parameters)) {
			previewReportResponse
					.setResponseType(PreviewReportResponseType.RequiredFieldsShouldNotBeEmpty);
			return false;
		}
		if ("custom".equals(dateRangeMap.get("id"))) {
			Date startDate, endDate;
			try {
				startDate = getDateFromParameters(dateRangeMap, "fromDate");
				endDate = getDateFromParameters(dateRangeMap, "toDate");
			} catch (Exception e) {
				previewReportResponse
						.setResponseType(PreviewReportResponseType.InvalidDate);
				return false;
			}
			if (!isDateRangeValid(startDate, endDate)) {
				previewReportResponse
						.setResponseType(PreviewReportResponseType.StartDateGreaterThanEndDateError);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean validateUpdateRequest(UserSessionKey userSessionKey,
			UpdateReportRequest updateReportRequest,
			UpdateReportResponse updateReportResponse) {
		// Same steps and order as validateCreateRequest, reported through update response types.
		Map parameters = updateReportRequest.getReportParameters();
		Map dateRangeMap = (Map) parameters.get("dateRange");
		if (!isRequiredFieldsValid(parameters)) {
			updateReportResponse
					.setResponseType(UpdateReportResponseType.RequiredFieldsShouldNotBeEmpty);
			return false;
		}
		if ("custom".equals(dateRangeMap.get("id"))) {
			Date startDate, endDate;
			try {
				startDate = getDateFromParameters(dateRangeMap, "fromDate");
				endDate = getDateFromParameters(dateRangeMap, "toDate");
			} catch (Exception e) {
				updateReportResponse
						.setResponseType(UpdateReportResponseType.InvalidDate);
				return false;
			}
			if (!isDateRangeValid(startDate, endDate)) {
				updateReportResponse
						.setResponseType(UpdateReportResponseType.StartDateGreaterThanEndDateError);
				return false;
			}
		}
		return true;
	}

	private TrackerSummaryList<TrackerSummaryRow> getTrackerSummaryList(
			UserSessionKey userSessionKey) {
		// Null is returned when one of the caught service exceptions occurs; callers read null as
		// no trackers.
		TrackerSummaryList<TrackerSummaryRow> trackerSummaryList = null;
		try {
			// A null filter is passed, so the result is whatever project list the core service
			// gives for this session.
			ProjectList<ProjectRow> projectList = ServiceUtil.getCoreService()
					.getProjectList(null, userSessionKey);
			List<ProjectKey> projectKeyList = new ArrayList<ProjectKey>();
			if (projectList != null) {
				for (ProjectRow projectRow : projectList) {
					projectKeyList.add(new ProjectKey(projectRow.getId()));
				}
			}
			// With a null project list the key list stays empty and the tracker service is still
			// called with it.
			trackerSummaryList = ServiceUtil
					.getTrackerService()
					.listCrossProjectTrackerSummary(projectKeyList,
							TrackerType.CATEGORY_VIEW.VIEW, userSessionKey);
		} catch (NoSuchObjectException e) {

		} catch (RBACPermissionDeniedException e) {

		} catch (SearchQuerySyntaxException e) {

		} catch (PermissionDeniedException e) {

		} 
		return trackerSummaryList;
	}

	protected Map<String, String> getCrossProjectTrackerNamesMap(
			UserSessionKey userSessionKey) {
		// Keys are tracker GUIDs and values read "Title(Project)", e.g. tracker "Bugs" in project
		// "Alpha" gives "Bugs(Alpha)"; a repeated GUID keeps the last row.
		Map<String, String> trackerNamesMap = new HashMap<String, String>();
		TrackerSummaryList<TrackerSummaryRow> trackerSummaryList = getTrackerSummaryList(userSessionKey);
		if (trackerSummaryList != null) {
			for (TrackerSummaryRow trackerSummaryRow : trackerSummaryList) {
				trackerNamesMap
						.put(trackerSummaryRow.getId().getGuid(),
								new StringBuilder(trackerSummaryRow.getTitle())
										.append("(")
										.append(trackerSummaryRow
												.getProjectTitle()).append(")")
										.toString());
			}
		}
		return trackerNamesMap;
	}

	/**
	 * Fills the caller's maps instead of returning one; both must be non-null and mutable, and
	 * both are keyed by tracker GUID, with the second holding only the project title.
	 */
	protected void getCrossProjectTrackerNamesMap(
			UserSessionKey userSessionKey, Map<String, String> trackerNamesMap,
			Map<String, String> projectNamesMap) {
		TrackerSummaryList<TrackerSummaryRow> trackerSummaryList = getTrackerSummaryList(userSessionKey);
		if (trackerSummaryList != null) {
			for (TrackerSummaryRow trackerSummaryRow : trackerSummaryList) {
				trackerNamesMap
						.put(trackerSummaryRow.getId().getGuid(),
								new StringBuilder(trackerSummaryRow.getTitle())
										.append("(")
										.append(trackerSummaryRow
												.getProjectTitle()).append(")")
										.toString());
				projectNamesMap.put(trackerSummaryRow.getId().getGuid(),
						trackerSummaryRow.getProjectTitle());
			}
		}
	}

	protected RepositoryList<RepositoryRow> getRepositorySummaryList(
			UserSessionKey userSessionKey) {
		// Same pattern as getTrackerSummaryList, but the project ids go in as returned and the
		// caught exceptions differ.
		RepositoryList<RepositoryRow> repositoryList = null;
		try {
			ProjectList<ProjectRow> projectList = ServiceUtil.getCoreService()
					.getProjectList(null, userSessionKey);
			List<ProjectKey> projectIdList = new ArrayList<ProjectKey>();
			if (projectList != null) {
				for (ProjectRow projectRow : projectList) {
					projectIdList.add(projectRow.getId());
				}
			}
			repositoryList = ServiceUtil.getScmService()
					.listCrossProjectRepositorySummary(projectIdList,
							userSessionKey);
		} catch (RBACPermissionDeniedException e) {

		} catch (SearchQuerySyntaxException e) {

		} catch (NoSuchObjectException e) {

		}
		return repositoryList;
	}

	protected Map<String, String> getCrossProjectRepositoryNamesMap(
			UserSessionKey userSessionKey) {
		// Keys are repository GUIDs and values read "Title(Project)"; the map is empty when the
		// summary list is null.
		Map<String, String> repositoryNamesMap = new HashMap<String, String>();
		RepositoryList<RepositoryRow> repositoryList = getRepositorySummaryList(userSessionKey);
		if (repositoryList != null) {
			for (RepositoryRow repositoryRow : repositoryList) {
				repositoryNamesMap.put(
						repositoryRow.getId().getGuid(),
						new StringBuilder(repositoryRow.getTitle())
								.append("(").append(
										repositoryRow.getProjectTitle())
								.append(")").toString());
			}
		}
		return repositoryNamesMap;
	}

	protected void getCrossProjectRepositoryNamesMap(
			UserSessionKey userSessionKey,
			Map<String, String> repositoryNamesMap,
			Map<String, String> projectNamesMap) {
		// Fills both caller maps keyed by repository GUID, the second with the plain project
		// title.
		RepositoryList<RepositoryRow> repositoryList = getRepositorySummaryList(userSessionKey);
		if (repositoryList != null) {
			for (RepositoryRow repositoryRow : repositoryList) {
				repositoryNamesMap.put(
						repositoryRow.getId().getGuid(),
						new StringBuilder(repositoryRow.getTitle())
								.append("(").append(
										repositoryRow.getProjectTitle())
								.append(")").toString());
				projectNamesMap.put(repositoryRow.getId().getGuid(),
						repositoryRow.getProjectTitle());
			}
		}
	}

	protected boolean isValidListParameter(Map parameters, String parameter) {
		// The cast checks only for List, so a non-List value throws ClassCastException; true only
		// for a non-empty list.
		List<String> list = (List<String>) parameters.get(parameter);
		if (list == null || list.isEmpty())
			return false;
		return true;

	}

	protected String getComputedTimeScale(Date startDate, Date endDate) {
		// The renderer may pick a coarser scale for longer ranges; "day" is kept when it returns
		// null or no "timescale" entry.
		String timeScale = DEFAULT_TIME_SCALE;
		Map<String, Object> timeScaleConf = ReportingJSONRenderer
				.computeChartRange(DEFAULT_TIME_SCALE, startDate, endDate);
		if (timeScaleConf != null && timeScaleConf.get(TIMESCALE) != null) {
			timeScale = (String) timeScaleConf.get(TIMESCALE);
		}
		return timeScale;
	}

	/**
	 * Gets the title to be used as the series name for the chart. Adds the
	 * project title if the project can be found.
	 * 
	 * @param chartMetaConfig
	 * @return series name
	 */
	protected String getDefaultChartSeriesName(
			ChartMetaConfig chartMetaConfig, ProjectKey projectKey) {
		// A NoSuchObjectException leaves project null, so the name is just the config's series
		// name; otherwise it reads "Name(Project Title)".
		Project project = null;
		StringBuilder seriesName = new StringBuilder();
		try {
			project = ServiceUtil.getCoreService().getProjectLocal(projectKey);
		} catch (NoSuchObjectException e) {

		}
		seriesName.append(chartMetaConfig.getChartSeriesName());
		if (project != null) {
			seriesName.append("(").append(project.getTitle()).append(")");
		}
		return seriesName.toString();
	}

}
