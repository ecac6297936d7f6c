/*
 * Carries the fields a client sends to edit a report: the stored report's surrogate id and
 * version, the new title, description, access level and parameters, plus the project path, type
 * and category that UpdateReport uses for its checks.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Map;

public class UpdateReportRequest {

	/**
	 * Primitive int, so an absent id reads as 0.
	 */
	private int mReportSurrogateId;
	private String mTitle;
	private String mDescription;
	private String mAccessLevel;
	/**
	 * Raw map passed unchanged to ReportService.update.
	 */
	private Map mReportParameters;
	/**
	 * Passed to update along with the new values; a mismatch there is reported as VersionMismatch.
	 */
	private int mVersion;
	private String mProjectPath;
	/**
	 * Selects the handler and decides whether the datamart check applies.
	 */
	private String mReportType;
	private String mReportCategory;

	public int getReportSurrogateId() {
		return mReportSurrogateId;
	}

	public void setReportSurrogateId(final int reportSurrogateId) {
		mReportSurrogateId = reportSurrogateId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(final String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(final String description) {
		mDescription = description;
	}

	public String getAccessLevel() {
		return mAccessLevel;
	}

	public void setAccessLevel(final String accessLevel) {
		mAccessLevel = accessLevel;
	}

	public Map getReportParameters() {
		return mReportParameters;
	}

	public void setReportParameters(final Map reportParameters) {
		mReportParameters = reportParameters;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(final int version) {
		mVersion = version;
	}

	public String getProjectPath() {
		return mProjectPath;
	}

	public void setProjectPath(final String projectPath) {
		mProjectPath = projectPath;
	}

	public String getReportType() {
		return mReportType;
	}

	public void setReportType(final String reportType) {
		mReportType = reportType;
	}

	public String getReportCategory() {
		return mReportCategory;
	}

	public void setReportCategory(final String reportCategory) {
		mReportCategory = reportCategory;
	}

}
