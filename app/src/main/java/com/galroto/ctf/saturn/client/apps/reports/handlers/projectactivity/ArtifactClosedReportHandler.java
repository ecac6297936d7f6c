/*
 * Builds the closed-artifacts project activity report as a chart configuration and, for a saved
 * report, a grid as well. Both handlers read the chart metadata and derive a date range and time
 * scale from the parameters. They then add chart series: a project-wide series from the
 * artifactsClosed family when the "*" entry is among the tracker ids, and per-tracker series from
 * the artifactsClosedByTracker family for any remaining ids. handleViewReport also merges the grid
 * rows of both families and passes them to ReportGridDataBuilder, while handlePreViewReport
 * returns only the chart.
 */
package com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.report.GridConfig;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.saturn.client.apps.common.JSONMapper;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.reports.DateRange;
import com.galroto.ctf.saturn.client.apps.reports.GetViewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.builders.ChartBuilder;
import com.galroto.ctf.saturn.client.apps.reports.builders.IReportChartBuilder;
import com.galroto.ctf.saturn.client.apps.reports.builders.ReportGridDataBuilder;
import com.galroto.ctf.saturn.client.apps.reports.common.ChartMetaConfig;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHandleException;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Display project activity report with the number of closed artifacts
 * for selected project(s) and tracker(s) 
 * 
 */
public class ArtifactClosedReportHandler extends AbstractActivityReportHandler {

	/**
	 * Metric family queried for project-wide totals; it is used only when "*" is among the
	 * selected tracker ids.
	 */
	private static final String REPORT_METRIC_FAMILY = "artifactsClosed";
	/**
	 * Metric family queried per tracker; it also keys the grid column labels and the grid config
	 * built in handleViewReport.
	 */
	private static final String REPORT_METRIC_TRACKER_FAMILY = "artifactsClosedByTracker";
	private static Logger smLogger = Logger.getLogger(ArtifactClosedReportHandler.class);

    /**
     * A report is valid only if "trackerIds" passes isValidListParameter; the handlers below rely
     * on that list to decide which series to add.
     */
    @Override
    protected boolean isRequiredFieldsValid(Map params) {
        return isValidListParameter(params, "trackerIds");
    }

	/**
	 * Shows a saved report and returns the same resp object with its chart config and grid config
	 * set. If "trackerIds" is missing or empty, no series are added here and the grid list stays
	 * empty.
	 */
	@Override
	public GetViewReportResponse handleViewReport(GetViewReportResponse resp,
			Report report, ProjectKey key, UserSessionKey userSessionKey, Session appContext) throws ReportHandleException {
		try {

			// Get the chart metadata from report type metadata json.
			ChartMetaConfig chartMetaConfig = new JSONMapper().read(
					report.getReportTypeMetaData().getChartConfig(),
					ChartMetaConfig.class);

			// Parameters come from the stored report here, while the preview path takes them
			// straight from the request.
			Map reportParams = super.getParametersMap(report
					.getParameters());
			
			DateRange dateRange = ReportHelper.getDateRange(reportParams,
					"dateRange");
			// The time scale depends on the span between start and end date. The same scale goes
			// to the chart builder and to every metric query, so chart points and fetched data
			// share one time scale.
			String timeScale = super.getComputedTimeScale(
					dateRange.getStartDate(), dateRange.getEndDate());
			IReportChartBuilder chartBuilder = ChartBuilder.getHighChartBuilder();

			chartBuilder.buildChartData(chartMetaConfig, report.getTitle(), report
					.getDescription(), (String)reportParams.get("chartDisplayType"),
					timeScale, dateRange.getStartDate(), dateRange.getEndDate());

			List<GridConfig> gridConfigList = new ArrayList<GridConfig>();
			
			// Store project id and its name
			Map<String, String> projectNames = new HashMap<String, String>();
			// These locals stay null unless the branch that fills them runs, so the merge and grid
			// build further down can receive null for the tracker rows.
			JSONObject reportsJSON = null;
			JSONArray defaultTrackersData = null;
			Map<String, String> trackerDataSeries = null;
			JSONObject trackerDataJSON = null;
			JSONArray trackersData = null;
			Map<String, String> columnLabelMap = null;
			JSONArray gridData = null;
			List<String> selProjectArray = null;
			// Set only in the "*" branch, so the context project joins the grid's project list
			// only when all trackers were requested.
			String CtxProjectName = null;
			
			List<String> selTrackerIdsList = (List<String>) reportParams
			.get("trackerIds");
			if ((selTrackerIdsList != null) && !selTrackerIdsList.isEmpty()) {
				String[] selTrackerIds = null;
				
				// Check for "All Trackers" option is selected in the UI or not
				if (selTrackerIdsList.contains("*")) {
					reportsJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_FAMILY, timeScale, dateRange
							.getStartDate(), dateRange.getEndDate(), key.getGuid());

					// Add the default tracker chart series
					super.addDefaultChartSeries(chartMetaConfig, chartBuilder,
							reportsJSON, super.getDefaultChartSeriesName(chartMetaConfig, key));
					defaultTrackersData = (JSONArray) reportsJSON.get("reportGridData");
					
					// Remove the * from selected trackers
					selTrackerIdsList = new ArrayList<String>(selTrackerIdsList);
					selTrackerIdsList.remove("*");
					selTrackerIds = selTrackerIdsList.toArray(new String[selTrackerIdsList
							.size()]);

					// The context project's title is looked up through the core service with the
					// caller's session key.
					CtxProjectName = ServiceUtil.getCoreService().getProjectData(
							key, userSessionKey).getTitle();
				} else {
					// Get the selected tracker id's
					selTrackerIds = selTrackerIdsList.toArray(new String[selTrackerIdsList
							.size()]);
				}

				// Add Metrics to chart object for selected trackers.
				if (selTrackerIds.length > 0) {

					// Reached only when at least one specific tracker id remains; those ids are
					// passed as the trailing arguments of the query.
					trackerDataJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_TRACKER_FAMILY, timeScale, dateRange
									.getStartDate(), dateRange.getEndDate(), key
									.getGuid(), selTrackerIds);
					
					// Store tracker id and its name
					trackerDataSeries = new HashMap<String, String>();
					// Fills trackerDataSeries, used to name the chart series, and projectNames,
					// used for the grid's project list, in place, so both maps must exist before
					// this call.
					getCrossProjectTrackerNamesMap(userSessionKey, trackerDataSeries,
							projectNames);

					// Add tracker data to chart series
					super.addChartSeries(chartMetaConfig, chartBuilder,
							trackerDataJSON, trackerDataSeries);

					// Get the tracker's data for grid
					trackersData = (JSONArray) trackerDataJSON
							.get("reportGridData");
				}
				
				// Get the grid header and data from report metric json data
				columnLabelMap = getGridColumnLabelMap(appContext, REPORT_METRIC_TRACKER_FAMILY);

				// With "*" selected, the project-wide rows are merged with the per-tracker rows;
				// otherwise the grid holds only the per-tracker rows.
				gridData = (defaultTrackersData != null) ? ReportGridDataBuilder
						.mergeGridDataArray(defaultTrackersData,
								trackersData) : trackersData;
				
				// To build the report grid data
				selProjectArray = ReportGridDataBuilder.getSelectedProjectNames(
										projectNames, selTrackerIds);
				
				// The context project is appended only if it has a name and is not listed yet, so
				// it appears once even when one of its trackers was chosen.
				if (!StringUtil.isEmpty(CtxProjectName)
						&& (!selProjectArray.contains(CtxProjectName))) {
					selProjectArray.add(CtxProjectName);
				}
				
				// Fills gridConfigList in place; that same list is set on the response below.
				ReportGridDataBuilder.buildGridConfigData(gridData,
						appContext.getHttpServletRequest(), gridConfigList,
						columnLabelMap, REPORT_METRIC_TRACKER_FAMILY, CtxProjectName,
						selProjectArray);
			}

			
			// The chart JSON holds the default series, the per-tracker series, both or neither,
			// depending on which branches ran.
			resp.setChartConfig(chartBuilder.getChartDataAsJsonString());
			resp.setGridConfig(gridConfigList);

			return resp;
		} catch (Exception e) {
			// The stack trace is kept only in this log entry, because the ReportHandleException
			// carries just the message.
			smLogger.error("Artifact Closed Report View Error :"
					+ report.getId() + "Exception:" + e.getMessage(), e);
			throw new ReportHandleException(e.getMessage());
		}

	}

	/**
	 * Previews a report that is not saved yet. Metadata comes from ReportTypeMetaData, and
	 * parameters, title and description come from the request. No grid is built and no project
	 * names are collected.
	 */
	@Override
	public PreviewReportResponse handlePreViewReport(PreviewReportRequest req,
			PreviewReportResponse resp, ReportTypeMetaData report,
			ProjectKey key, UserSessionKey userSessionKey, Session appContext)
			throws ReportHandleException {
		try {

			// Get the chart metadata from report type metadata json.
			ChartMetaConfig chartMetaConfig = new JSONMapper().read(report
					.getChartConfig(), ChartMetaConfig.class);

			// Request parameters are used as given, without the getParametersMap conversion
			// applied to saved reports.
			Map reportParams = req.getReportParameters();
			
			DateRange dateRange = ReportHelper.getDateRange(reportParams,
					"dateRange");
			String timeScale = super.getComputedTimeScale(
					dateRange.getStartDate(), dateRange.getEndDate());
			IReportChartBuilder chartBuilder = ChartBuilder.getHighChartBuilder();

			chartBuilder.buildChartData(chartMetaConfig, req.getTitle(),
					req.getDescription(), (String) reportParams
							.get("chartDisplayType"), timeScale, dateRange
							.getStartDate(), dateRange.getEndDate());

			List<String> selTrackerIdsList = (List<String>) reportParams
					.get("trackerIds");
			if ((selTrackerIdsList != null) && !selTrackerIdsList.isEmpty()) {
				String[] selTrackerIds = null;
				
				// Check for "All Trackers" option is selected in the UI or not
				if (selTrackerIdsList.contains("*")) {
					JSONObject reportsJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_FAMILY, timeScale, dateRange
									.getStartDate(), dateRange.getEndDate(), key
									.getGuid());

					// Add the default tracker chart series
					super.addDefaultChartSeries(chartMetaConfig, chartBuilder,
							reportsJSON, super.getDefaultChartSeriesName(chartMetaConfig, key));
					
					// Remove the * from selected trackers
					selTrackerIdsList = new ArrayList<String>(selTrackerIdsList);
					// Removes "*" from a copy, as in the view path; an empty result skips the
					// per-tracker query below.
					selTrackerIdsList.remove("*");
					selTrackerIds = selTrackerIdsList.toArray(new String[selTrackerIdsList
							.size()]);
				} else {
					// Get the selected tracker id's
					selTrackerIds = selTrackerIdsList.toArray(new String[selTrackerIdsList
							.size()]);
				}

				// Add Metrics to chart object for selected trackers.
				if (selTrackerIds.length > 0) {
					JSONObject trackerDataJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_TRACKER_FAMILY, timeScale, dateRange
									.getStartDate(), dateRange.getEndDate(), key
									.getGuid(), selTrackerIds);
					
					// The single-argument lookup returns the tracker id to name map directly,
					// since this path needs no project names.
					Map<String, String> trackerDataSeries = getCrossProjectTrackerNamesMap(userSessionKey);

					// Add tracker data to chart series
					super.addChartSeries(chartMetaConfig, chartBuilder,
							trackerDataJSON, trackerDataSeries);
				}
			}

			// Only the chart config is set; a preview response carries no grid.
			resp.setChartConfig(chartBuilder.getChartDataAsJsonString());

			return resp;
		} catch (Exception e) {
			smLogger.error("Artifact Closed Report Preview Error :"
					+ req.getTitle() + "Exception:" + e.getMessage(), e);
			throw new ReportHandleException(e.getMessage());
		}
	}
}
