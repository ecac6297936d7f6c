/*
 * Keeps a registry from report type strings to handler instances and returns the right handler for
 * a request. Each handler is built once, when the class loads, so every call for a type gets the
 * same shared instance. Any type that is not registered falls back to the custom report handler.
 */
package com.galroto.ctf.saturn.client.apps.reports.handlers;

import com.galroto.ctf.common.server.types.ReportType;
import com.galroto.ctf.saturn.client.apps.reports.handlers.custom.CustomReportHandler;
import com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity.ArtifactClosedReportHandler;
import com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity.ArtifactCreatedReportHandler;
import com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity.ScmCommitsReportHandler;
import com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity.TaskReportHandler;
import com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity.TrackerReportHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Handlers for different report types
 */
public class ReportTypeHandler {

    /**
     * Filled only in the static block and only read afterwards.
     */
    private static final Map<String, IReportHandler> REPORT_TYPE_TO_HANDLER =
            new HashMap<String, IReportHandler>();
    
    /**
     * This key is not a ReportType value. It is used only to store and find the fallback handler.
     */
    private static final String CUSTOM_REPORTS = "CustomReports";

    static {
    	REPORT_TYPE_TO_HANDLER.put(ReportType.ArtifactClosed.getValue(), new ArtifactClosedReportHandler());
    	REPORT_TYPE_TO_HANDLER.put(ReportType.ArtifactCreated.getValue(), new ArtifactCreatedReportHandler());
    	REPORT_TYPE_TO_HANDLER.put(ReportType.ScmCommits.getValue(), new ScmCommitsReportHandler());
    	REPORT_TYPE_TO_HANDLER.put(ReportType.Tracker.getValue(), new TrackerReportHandler());
    	REPORT_TYPE_TO_HANDLER.put(ReportType.Task.getValue(), new TaskReportHandler());
    	REPORT_TYPE_TO_HANDLER.put(CUSTOM_REPORTS, new CustomReportHandler());
    }

    /**
     * @param reportType report type
     * @return the handler for the report type passed, or the custom report
     *         handler if none is registered
     */
    public static IReportHandler getHandler(String reportType) {
    	// An unknown or null type gets null from the map, which selects the custom handler. The
    	// map is read a second time on the success path.
    	if(REPORT_TYPE_TO_HANDLER.get(reportType) != null ) {
	        return REPORT_TYPE_TO_HANDLER.get(reportType);
	    } else {
	        return REPORT_TYPE_TO_HANDLER.get(CUSTOM_REPORTS);
	    }
    }
}
