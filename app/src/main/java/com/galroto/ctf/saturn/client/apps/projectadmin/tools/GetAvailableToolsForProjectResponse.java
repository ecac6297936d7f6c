/*
 * Result of the available-tools lookup: a status, a map from tool name to prefixed id, and whether
 * an enabled EventQ link exists, with its base URL.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.Map;

/**
 *  Get Available Tool List For Project
 */
public class GetAvailableToolsForProjectResponse {
	private GetAvailableToolsForProjectResponseType mResponseType;
	/**
	 * Null unless the lookup succeeds; each value is "IAF_" followed by the component GUID.
	 */
	private Map<String, String> mtoolsMap;
	/**
	 * Defaults to false; it becomes true only when an enabled EventQ link is found, and the base
	 * URL below is set with it.
	 */
	private boolean mOrcEnabled;
	private String mOrcBaseURL;

	/**
	 * @return GetAvailableToolsForProjectResponseType
	 */
	public GetAvailableToolsForProjectResponseType getResponseType() {
		return mResponseType;
	}

	/**
	 * @param responseType
	 */
	public void setResponseType(GetAvailableToolsForProjectResponseType responseType) {
		this.mResponseType = responseType;
	}

	/**
	 * @return Map<String, String>
	 */
	public Map<String, String> getToolsMap() {
		return mtoolsMap;
	}

	/**
	 * @param toolsMap
	 */
	public void setToolsMap(Map<String, String> toolsMap) {
		this.mtoolsMap = toolsMap;
	}

	public boolean isOrcEnabled() {
		return mOrcEnabled;
	}

	/**
	 * @param orcEnabled
	 */
	public void setOrcEnabled(boolean orcEnabled) {
		mOrcEnabled = orcEnabled;
	}

	public String getOrcBaseURL() {
		return mOrcBaseURL;
	}

	/**
	 * @param orcBaseURL
	 */
	public void setOrcBaseURL(String orcBaseURL) {
		mOrcBaseURL = orcBaseURL;
	}
}
