/*
 * Builds the chart and grid responses for a source-commit activity report, either from a saved
 * report (view) or from request parameters (preview). Both paths parse the chart metadata JSON,
 * derive a date range and time scale, and start a chart through the high-chart builder before any
 * series are added. A "*" entry in repositoryIds adds a project-wide series from the scmCommits
 * metric family, and any other ids add per-repository series from scmCommitsByRepository. Only the
 * view path also builds grid configurations by merging the grid data of both families. Any failure
 * is logged and rethrown as ReportHandleException.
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

/**Handler class for Commits Report*/
public class ScmCommitsReportHandler extends AbstractActivityReportHandler{
		
	/** Report metric family name */
	private static final String REPORT_METRIC_FAMILY = "scmCommits";

	/** Report metric family name for repository */
	private static final String REPORT_METRIC_REPOSITORY_FAMILY = "scmCommitsByRepository";
		
	/** Standard GalroTo logging API. */
	private static Logger smLogger =
		Logger.getLogger(ScmCommitsReportHandler.class);
	
	/**
	 * The report is valid only when isValidListParameter accepts the "repositoryIds" list
	 * parameter.
	 */
	@Override
	protected boolean isRequiredFieldsValid(Map reportParameters) {
		return isValidListParameter(reportParameters,
		        "repositoryIds");		
	}
	
	/**
	 * @see AbstractReportHandler#handleViewReport
	 */
	public GetViewReportResponse handleViewReport(GetViewReportResponse response,
			Report report, ProjectKey projectkey, UserSessionKey userKey,
			Session session) throws ReportHandleException {

		try {
			
		    // Parsing failure of the stored chart config falls through to the catch below and
		    // becomes a ReportHandleException.
		    ChartMetaConfig chartMetaConfig = new JSONMapper().read(report.getReportTypeMetaData().getChartConfig(),
		            ChartMetaConfig.class);		    
    		Map reportParameters = getParametersMap(report.getParameters());
    	
            DateRange dateRange = ReportHelper.getDateRange(reportParameters,
                    "dateRange");

            // The same time scale goes to the chart builder and to every metric query below, so
            // chart setup and fetched data use one granularity.
            String timeScale = getComputedTimeScale(dateRange.getStartDate(),
                    dateRange.getEndDate());
		    
            // building main chart component
            IReportChartBuilder reportChartBuilder = ChartBuilder.getHighChartBuilder();
            reportChartBuilder.buildChartData(chartMetaConfig, report.getTitle(),
                    report.getDescription(), (String) reportParameters
                            .get("chartDisplayType"), timeScale,
                    dateRange.getStartDate(), dateRange.getEndDate());

    		// Project-wide metrics are fetched here for every view, but their series and grid data
    		// are used only in the "*" branch.
    		JSONObject reportsJSON = getReportsMetricJSON(userKey, 
    		        REPORT_METRIC_FAMILY, timeScale, dateRange
                            .getStartDate(), dateRange.getEndDate(),
                    projectkey.getGuid());
	    	
	    	List<GridConfig> gridConfigs = new ArrayList<GridConfig>();
	    	// Stays null unless "*" is selected, which later keeps the current project out of the
	    	// selected project list.
	    	String currentProjectTitle = null;
	    	JSONArray allrepositoriesGridData = null;
	    	JSONArray repositoriesGridData = null;
	    	// Filled in place by getCrossProjectRepositoryNamesMap and later read by
	    	// getSelectedProjectNames.
	    	Map<String, String> projectNamesMap = new HashMap<String, String>();
	    	
	    	List<String> repoIdsList = (List<String>) reportParameters
                    .get("repositoryIds"); 
                                
	    	Map<String, String> repositoryNamesMap = null;
	    	
	    	// With no repository selection, no series are added and the grid list stays empty;
	    	// only the bare chart is returned.
	    	if (repoIdsList != null && !repoIdsList.isEmpty()) {	    				
	    		String repositoryIds[];	   			
	    		
    			if (repoIdsList.contains("*")) {    
    				
    		        addDefaultChartSeries(chartMetaConfig, reportChartBuilder,
                            reportsJSON, getDefaultChartSeriesName(
                                    chartMetaConfig, projectkey));
    			    			     		    
	    			allrepositoriesGridData = (JSONArray) reportsJSON.get("reportGridData");
	    			
	    			// A copy is taken so removing "*" does not change the stored parameter list;
	    			// remove drops only the first "*", so ["*", "r1", "r2"] yields ["r1", "r2"]
	    			// and ["*"] yields an empty array.
	    			List<String> repositoryList = new ArrayList<String>(repoIdsList);
		    		repositoryList.remove("*");
		    		repositoryIds = repositoryList.toArray(new String[repositoryList.size()]);
	    			
	    			// The current project title is fetched only in the wildcard case so it can be
	    			// listed among the selected projects.
	    			currentProjectTitle = ServiceUtil.getCoreService()
                            .getProjectData(projectkey,
                                    new UserSessionKey[] { userKey }).getTitle();
	    			
	    		} else {
	    			
	    			repositoryIds = repoIdsList.toArray(new String[repoIdsList.size()]);
	    		}	    				    			   
    	
    			// Skipped when "*" was the only selection, leaving repositoriesGridData null.
    			if(repositoryIds.length > 0){
	    			        			    				
	    			JSONObject repositoryJSON = getReportsMetricJSON(userKey,
	                        REPORT_METRIC_REPOSITORY_FAMILY, timeScale, dateRange
	                                .getStartDate(), dateRange.getEndDate(),
	                        projectkey.getGuid(), repositoryIds);
	    				    			
	    			repositoryNamesMap = new HashMap<String, String>();
	    			// Fills both maps at once: repository names label the chart series, project
	    			// names feed the grid's project list.
	    			getCrossProjectRepositoryNamesMap(userKey, repositoryNamesMap, projectNamesMap);
	    			
	    			addChartSeries(chartMetaConfig, reportChartBuilder,
	                        repositoryJSON, repositoryNamesMap);
	    			
	    			repositoriesGridData = (JSONArray) repositoryJSON.get("reportGridData");
	    		}
	    		
	    		Map<String, String> gridColumnLabelMap = getGridColumnLabelMap(
	                    session, REPORT_METRIC_REPOSITORY_FAMILY);
	    		
	    		// Without "*" the repository ids are non-empty, so the repository grid data is
	    		// used alone; with both present the two arrays are merged.
	    		JSONArray gridData = allrepositoriesGridData != null ? 
	    		        ReportGridDataBuilder.mergeGridDataArray(allrepositoriesGridData,
	    		        repositoriesGridData) : repositoriesGridData;
	    				
	    		List<String> selectedProjects = ReportGridDataBuilder.getSelectedProjectNames(
	    		        projectNamesMap, repositoryIds);	    		
	    		// Appends the current project only when it is known and not already present, so it
	    		// never appears twice.
	    		if (!StringUtil.isEmpty(currentProjectTitle)
	                    && !selectedProjects.contains(currentProjectTitle)) {
	    		    selectedProjects.add(currentProjectTitle);
	    		}
	    		
	    		// Appends the built grid configurations to gridConfigs, which is then set on the
	    		// response.
	    		ReportGridDataBuilder.buildGridConfigData(gridData, 
	    		                        session.getHttpServletRequest(), 
	    		                        gridConfigs,
	    				                gridColumnLabelMap,
	    				                REPORT_METRIC_REPOSITORY_FAMILY,
	    				                currentProjectTitle,
	    				                selectedProjects);
	    		 
	    	}	    
    		    
    		// Serialized only after every series has been added; calling it earlier would leave
    		// the added series out.
    		response.setChartConfig(reportChartBuilder.getChartDataAsJsonString());
    		response.setGridConfig(gridConfigs);
    
    		return response;
    		} catch (Exception e) {
    			// Only the exception message is passed to ReportHandleException; the full stack
    			// trace is kept only in the log.
    			smLogger.error("Scm Commits Report View Error :" + report.getId()
    					+ "Exception:" + e.getMessage(), e);
    			throw new ReportHandleException(e.getMessage());
    		}
    	}

	/**
	 * @see AbstractReportHandler#handlePreViewReport
	 */
	public PreviewReportResponse handlePreViewReport(PreviewReportRequest request,
			PreviewReportResponse response, ReportTypeMetaData reportMetaData,
			ProjectKey projectID, UserSessionKey userKey, Session session) throws ReportHandleException{
	
		try {
		    
		    ChartMetaConfig chartMetaConfig = new JSONMapper().read(reportMetaData.getChartConfig(),
		            ChartMetaConfig.class);
		   
    		// Parameters come straight from the request here, not from a stored report, so no
    		// getParametersMap conversion is applied.
    		Map reportParameters = request.getReportParameters();		    
                
            DateRange dateRange = ReportHelper.getDateRange(reportParameters,
                    "dateRange");

            String timeScale = getComputedTimeScale(dateRange.getStartDate(),
                    dateRange.getEndDate());
		    		    
            IReportChartBuilder reportChartBuilder = ChartBuilder.getHighChartBuilder();
            reportChartBuilder.buildChartData(chartMetaConfig, request.getTitle(),
                    request.getDescription(), (String) reportParameters
                            .get("chartDisplayType"), timeScale,
                    dateRange.getStartDate(), dateRange.getEndDate());

	    	List<String> repoIdsList = (List<String>) reportParameters
                    .get("repositoryIds");	    	    	

	    	if (repoIdsList != null && !repoIdsList.isEmpty()) {
	    		
	    		String repositoryIds[];	    				    		
	    		
	    		if (repoIdsList.contains("*")) {	    
	    		    
	    		    // Unlike the view path, the project-wide metrics are fetched only when "*" is
	    		    // selected.
	    		    JSONObject reportsJSON = getReportsMetricJSON(userKey, 
                            REPORT_METRIC_FAMILY, timeScale, 
                            dateRange.getStartDate(), dateRange.getEndDate(),
                            projectID.getGuid());
	    		    
	    		    addDefaultChartSeries(chartMetaConfig, reportChartBuilder,
	                        reportsJSON, getDefaultChartSeriesName(
	                                chartMetaConfig, projectID));
		    		
	    			// Copied before removing "*" so the request's parameter list is left
	    			// unchanged.
	    			List<String> repositoryList = new ArrayList<String>(repoIdsList);
		    		repositoryList.remove("*");		    		
                    
	    			repositoryIds = repositoryList.toArray(new String[repositoryList.size()]);
		    		
	    		} else {
	    			
	    			repositoryIds = repoIdsList.toArray(new String[repoIdsList.size()]);
	    		}	  
    
	    		if(repositoryIds.length > 0){
	    			
	    		    JSONObject trackerJSON = getReportsMetricJSON(userKey,
                            REPORT_METRIC_REPOSITORY_FAMILY, timeScale, 
                            dateRange.getStartDate(), dateRange.getEndDate(),
                            projectID.getGuid(), repositoryIds);
	    			
	    		    // The one-argument overload returns the names map directly; project names are
	    		    // not needed because preview builds no grid.
	    		    Map<String, String> repositoryNamesMap = getCrossProjectRepositoryNamesMap(userKey);
	    		    
	    		    addChartSeries(chartMetaConfig, reportChartBuilder,
                            trackerJSON, repositoryNamesMap);
		    		    		
		    	}
	    	}
		    
    		// Preview returns only the chart configuration; no grid configuration is set.
    		response.setChartConfig(reportChartBuilder.getChartDataAsJsonString());
    
    		return response;
    
    		} catch (Exception e) {
    			smLogger.error("Scm Commits Report Preview Error :"
    					+ request.getTitle() + "Exception:" + e.getMessage(), e);
    			throw new ReportHandleException(e.getMessage());
    		}
	}

}
