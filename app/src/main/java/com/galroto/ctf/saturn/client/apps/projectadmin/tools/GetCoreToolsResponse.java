/*
 * Bean for one project's core toolbar settings: a status, a flag for each optional tool, two flags
 * that are always true, and the user's license map.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.Map;

/**
 * Get Core Tools Java bean to represent the tool list that exists in Mercury
 */
public class GetCoreToolsResponse {
	private GetCoreToolsResponseType mResponseType;

	/**
	 * Project home and project admin are constants, so isProjectHome and isProjectAdmin return
	 * true whatever the preference holds.
	 */
	private static final boolean PROJECT_HOME = true;
	/**
	 * Each tool flag defaults to false and stays false when the lookup ends in Error or
	 * PermissionDenied.
	 */
	private boolean mTrackers;
	private boolean mDocuments;
	private boolean mTasks;
	private boolean mScm;
	private boolean mDiscussions;
	private boolean mReports;
	private boolean mFrs;
	private boolean mWiki;
	private boolean mBuildAndTest;
	private boolean mPackageManagement;
	private static final boolean PROJECT_ADMIN = true;
	private boolean mAlmMode;
	private boolean mScmMode;
	private boolean mDevOpsMode;
	private boolean mVcMode;
	/**
	 * Raw Map; GetCoreTools fills it with LicenseType keys and Boolean values, and it stays null
	 * unless that lookup succeeds.
	 */
	private Map mUserLicenseMap;

	public GetCoreToolsResponseType getResponseType() {
		return mResponseType;
	}

	public void setResponseType(GetCoreToolsResponseType responseType) {
		this.mResponseType = responseType;
	}

	public boolean isProjectHome() {
		return PROJECT_HOME;
	}

	public boolean isTrackers() {
		return mTrackers;
	}

	public void setTrackers(boolean trackers) {
		this.mTrackers = trackers;
	}

	public boolean isDocuments() {
		return mDocuments;
	}

	public void setDocuments(boolean documents) {
		this.mDocuments = documents;
	}

	public boolean isTasks() {
		return mTasks;
	}

	public void setTasks(boolean tasks) {
		this.mTasks = tasks;
	}

	public boolean isSCM() {
		return mScm;
	}

	public void setSCM(boolean scm) {
		this.mScm = scm;
	}

	public boolean isDiscussions() {
		return mDiscussions;
	}

	public void setDiscussions(boolean discussions) {
		this.mDiscussions = discussions;
	}

	public boolean isReports() {
		return mReports;
	}

	public void setReports(boolean reports) {
		this.mReports = reports;
	}

	public boolean isFRS() {
		return mFrs;
	}

	public void setFRS(boolean frs) {
		this.mFrs = frs;
	}

	public boolean isWiki() {
		return mWiki;
	}

	public void setWiki(boolean wiki) {
		this.mWiki = wiki;
	}

	public boolean isBuildAndTest() {
		return mBuildAndTest;
	}

	public void setBuildAndTest(boolean buildAndTest) {
		this.mBuildAndTest = buildAndTest;
	}

	public boolean isPackageManagement() {
		return mPackageManagement;
	}

	public void setPackageManagement(boolean packageManagement) {
		this.mPackageManagement = packageManagement;
	}

	public boolean isProjectAdmin() {
		return PROJECT_ADMIN;
	}

	public Map getUserLicenseMap() {
		return mUserLicenseMap;
	}

	/**
	 * The parameter has the same name as the field, so the "this." qualifier is needed to assign
	 * the field.
	 */
	public void setUserLicenseMap(Map mUserLicenseMap) {
		this.mUserLicenseMap = mUserLicenseMap;
	}

}
