/*
 * Builds the created-artifacts project activity report as a chart configuration and, for a saved
 * report, a grid too. Each request derives its date range and time scale from the parameters and
 * starts a chart from the report type's chart metadata. When the tracker ids include "*", a
 * project-wide series from the artifactsCreated family is added. A per-tracker series from
 * artifactsCreatedByTracker is added for any remaining ids. The view path also merges both
 * families' grid rows for ReportGridDataBuilder, and any exception becomes a ReportHandleException
 * holding only its message.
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
 * Display project activity report with the number of created artifacts
 * for selected project(s) and tracker(s) 
 * 
 */
public class ArtifactCreatedReportHandler extends AbstractActivityReportHandler {

	/**
	 * Project-wide metric family, queried only when "*" is among the selected tracker ids.
	 */
	private static final String REPORT_METRIC_FAMILY = "artifactsCreated";
	/**
	 * Per-tracker metric family; it also keys the grid column labels and the grid config in
	 * handleViewReport.
	 */
	private static final String REPORT_METRIC_TRACKER_FAMILY = "artifactsCreatedByTracker";
	private static Logger smLogger = Logger.getLogger(ArtifactCreatedReportHandler.class);

    /**
     * Validation passes only if "trackerIds" is accepted by isValidListParameter; both handlers
     * branch on that list.
     */
    @Override
    protected boolean isRequiredFieldsValid(Map params) {
        return isValidListParameter(params, "trackerIds");
    }
    

	/**
	 * Shows a saved report and returns resp with chart and grid config set. A missing or empty
	 * "trackerIds" leaves the chart with no series added here and an empty grid list.
	 */
	@Override
	public GetViewReportResponse handleViewReport(
			GetViewReportResponse resp, Report report, ProjectKey key,
			UserSessionKey userSessionKey, Session appContext)
			throws ReportHandleException {
		try {
			// Get the chart metadata from report type metadata json.
			ChartMetaConfig chartMetaConfig = new JSONMapper().read(report
					.getReportTypeMetaData().getChartConfig(),
					ChartMetaConfig.class);

			// Saved-report parameters are converted by getParametersMap, unlike the preview path,
			// which reads them from the request as is.
			Map reportParams = super.getParametersMap(report
					.getParameters());
			
			DateRange dateRange = ReportHelper.getDateRange(reportParams,
					"dateRange");
			// One time scale, derived from the date span, is shared by the chart and every metric
			// query so that their points line up.
			String timeScale = super.getComputedTimeScale(dateRange
					.getStartDate(), dateRange.getEndDate());
			IReportChartBuilder chartBuilder = ChartBuilder.getHighChartBuilder();

			chartBuilder.buildChartData(chartMetaConfig, report.getTitle(),
					report.getDescription(), (String) reportParams
							.get("chartDisplayType"), timeScale, dateRange
							.getStartDate(), dateRange.getEndDate());

			List<GridConfig> gridList = new ArrayList<GridConfig>();
			
			// Store project id and its name
			Map<String, String> projectNames = new HashMap<String, String>();
			// These stay null unless their branch runs; for example, trackersDataList stays null
			// when only "*" was chosen.
			JSONObject reportsJSON = null;
			JSONArray defaultTrackerData = null;
			Map<String, String> trackerDataSeries = null;
			JSONObject trackerDataJSON = null;
			JSONArray trackersDataList = null;
			Map<String, String> columnLabelMap = null;
			JSONArray gridDataList = null;
			List<String> selProjects = null;
			// Assigned only in the "*" branch, so the current project is added to the grid only
			// when all trackers were requested.
			String currentProjectName = null;
			
			List<String> trackerIdsList = (List<String>) reportParams.get("trackerIds");
			if ((trackerIdsList != null) && !trackerIdsList.isEmpty()) {
				String[] trackerIdsArray = null;
				
				// Check for "All Trackers" option is selected in the UI or not
				if (trackerIdsList.contains("*")) {
					reportsJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_FAMILY, timeScale, dateRange
									.getStartDate(), dateRange.getEndDate(), key
									.getGuid());

					// Add the default tracker chart series
					super.addDefaultChartSeries(chartMetaConfig, chartBuilder,
							reportsJSON, super.getDefaultChartSeriesName(chartMetaConfig, key));
					defaultTrackerData = (JSONArray) reportsJSON.get("reportGridData");

					// Remove the * from selected trackers
					trackerIdsList = new ArrayList<String>(trackerIdsList);
					trackerIdsList.remove("*");
					trackerIdsArray = trackerIdsList.toArray(new String[trackerIdsList
							.size()]);

					// The current project's title comes from the core service, looked up with the
					// caller's session key.
					currentProjectName = ServiceUtil.getCoreService().getProjectData(
														key, userSessionKey).getTitle();
				} else {
					// Get the selected tracker id's
					trackerIdsArray = trackerIdsList.toArray(new String[trackerIdsList
							.size()]);
				}

				// Add Metrics to chart object for selected trackers.
				if (trackerIdsArray.length > 0) {

					// Runs only when at least one specific tracker id is left; those ids are
					// passed as the trailing query arguments.
					trackerDataJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_TRACKER_FAMILY, timeScale, dateRange
									.getStartDate(), dateRange.getEndDate(), key
									.getGuid(), trackerIdsArray);

					// Store tracker id and its name
					trackerDataSeries = new HashMap<String, String>();
					// Fills trackerDataSeries, tracker id to name for series labels, and
					// projectNames, project id to name for grid selection, in place.
					getCrossProjectTrackerNamesMap(userSessionKey, trackerDataSeries, projectNames);
					
					// Add tracker data to chart series
					super.addChartSeries(chartMetaConfig, chartBuilder,
							trackerDataJSON, trackerDataSeries);

					// Get the tracker's data for grid
					trackersDataList = (JSONArray) trackerDataJSON
							.get("reportGridData");
				}

				// Get the grid header and data from report metric json data
				columnLabelMap = super.getGridColumnLabelMap(appContext, REPORT_METRIC_TRACKER_FAMILY);

				// The grid shows merged project-wide and per-tracker rows when "*" was chosen,
				// otherwise the per-tracker rows alone.
				gridDataList = (defaultTrackerData != null) ? ReportGridDataBuilder
						.mergeGridDataArray(defaultTrackerData,
								trackersDataList) : trackersDataList;
				
				// To build the report grid data
				selProjects = ReportGridDataBuilder.getSelectedProjectNames(projectNames,
						trackerIdsArray);
				
				// The current project is added only if it has a name and is not already listed, so
				// it never appears twice.
				if (!StringUtil.isEmpty(currentProjectName)
						&& (!selProjects.contains(currentProjectName))) {
					selProjects.add(currentProjectName);
				}

				// Writes grid configs into gridList, which is then set on the response.
				ReportGridDataBuilder.buildGridConfigData(
						gridDataList, 
						appContext.getHttpServletRequest(), gridList, columnLabelMap,
						REPORT_METRIC_TRACKER_FAMILY, currentProjectName,
						selProjects);
			}

			// The chart JSON contains whichever series the branches above added, possibly none.
			resp.setChartConfig(chartBuilder.getChartDataAsJsonString());
			resp.setGridConfig(gridList);

			return resp;
		} catch (Exception e) {
			// The full exception is kept only in this log entry; the rethrown
			// ReportHandleException carries just its message.
			smLogger.error("Artifact Created Report View Error :"
					+ report.getId() + "Exception:" + e.getMessage(), e);
			throw new ReportHandleException(e.getMessage());
		}

	}

	/**
	 * Previews a report that is not saved yet. Chart metadata comes from ReportTypeMetaData, and
	 * parameters, title and description come from the request. The chart path matches the view
	 * path, but no grid or project names are produced.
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

			// Parameters are taken straight from the request, without the conversion applied to
			// saved reports.
			Map reportParams = req.getReportParameters();
			
			DateRange dateRange = ReportHelper.getDateRange(reportParams,
					"dateRange");
			String timeScale = super.getComputedTimeScale(dateRange
					.getStartDate(), dateRange.getEndDate());
			IReportChartBuilder chartBuilder = ChartBuilder.getHighChartBuilder();

			chartBuilder.buildChartData(chartMetaConfig, req.getTitle(), req
					.getDescription(), (String) reportParams.get("chartDisplayType"), timeScale,
					dateRange.getStartDate(), dateRange.getEndDate());

			List<String> selectedTrackerIds = (List<String>) reportParams
					.get("trackerIds");
			if ((selectedTrackerIds != null) && !selectedTrackerIds.isEmpty()) {
				String[] selTrackerIds = null;
				
				// Check for "All Trackers" option is selected in the UI or not
				if (selectedTrackerIds.contains("*")) {
					JSONObject reportsJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_FAMILY, timeScale, dateRange
									.getStartDate(), dateRange.getEndDate(), key
									.getGuid());

					// Add the default tracker chart series
					super.addDefaultChartSeries(chartMetaConfig, chartBuilder, reportsJSON, 
							super.getDefaultChartSeriesName(chartMetaConfig, key));

					// Remove the * from selected trackers
					selectedTrackerIds = new ArrayList<String>(selectedTrackerIds);
					selectedTrackerIds.remove("*");
					selTrackerIds = selectedTrackerIds.toArray(new String[selectedTrackerIds
							.size()]);
				} else {
					// Get the selected tracker id's
					selTrackerIds = selectedTrackerIds.toArray(new String[selectedTrackerIds
							.size()]);
				}

				// Add Metrics to chart object for selected trackers.
				if (selTrackerIds.length > 0) {
					JSONObject trackerDataJSON = getReportsMetricJSON(userSessionKey,
							REPORT_METRIC_TRACKER_FAMILY, timeScale, dateRange
									.getStartDate(), dateRange.getEndDate(), key
									.getGuid(), selTrackerIds);

					// The one-argument lookup returns the tracker id to name map directly, because
					// no project names are needed without a grid.
					Map<String, String> trackerDataSeries = getCrossProjectTrackerNamesMap(userSessionKey);

					// Add tracker data to chart series
					super.addChartSeries(chartMetaConfig, chartBuilder,
							trackerDataJSON, trackerDataSeries);
				}
			}

			// Only the chart config is set, since a preview has no grid.
			resp.setChartConfig(chartBuilder.getChartDataAsJsonString());

			return resp;
		} catch (Exception e) {
			smLogger.error("Artifact Created Report Preview Error :"
					+ req.getTitle() + "Exception:" + e.getMessage(), e);
			throw new ReportHandleException(e.getMessage());
		}
	}

}
