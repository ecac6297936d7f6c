/*
 * Maps report type values to one shared validator instance each, all built once when the class
 * loads. getHandler returns the registered handler. Any unregistered or null type falls back to
 * the custom-report handler, so callers never receive null.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.galroto.ctf.common.server.types.ReportType;

import java.util.HashMap;
import java.util.Map;

public class ReportTypeHandler {

	/**
	 * Filled only in the static block and only read afterwards.
	 */
	private static final Map<String, IReportHandler> REPORT_TYPE_TO_HANDLER = new HashMap<String, IReportHandler>();

	private static final String CUSTOM_REPORTS = "CustomReports";

	static {
		REPORT_TYPE_TO_HANDLER.put(ReportType.ArtifactClosed.getValue(),
				new ArtifactClosedReportHandler());
		REPORT_TYPE_TO_HANDLER.put(ReportType.ArtifactCreated.getValue(),
				new ArtifactCreatedReportHandler());
		REPORT_TYPE_TO_HANDLER.put(ReportType.ScmCommits.getValue(),
				new ScmCommitsReportHandler());
		REPORT_TYPE_TO_HANDLER.put(ReportType.Tracker.getValue(),
				new TrackerReportHandler());
		REPORT_TYPE_TO_HANDLER.put(ReportType.Task.getValue(),
				new TaskReportHandler());
		REPORT_TYPE_TO_HANDLER.put(CUSTOM_REPORTS,
				new CustomReportHandler());
	}

	public static IReportHandler getHandler(String type) {
		return REPORT_TYPE_TO_HANDLER.get(type) != null ? REPORT_TYPE_TO_HANDLER
				.get(type) : REPORT_TYPE_TO_HANDLER.get(CUSTOM_REPORTS);
	}
}
