/*
 * Input for the activity-sources lookup: the project path and an optional filter of source types.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.List;

public class GetActivitySourcesOfProjectRequest {
	private String mProjectPath;
	/**
	 * A null list means no type filter, and an empty list removes every source.
	 */
	private List<String> mSourceTypes;

	public String getProjectPath() {
		return mProjectPath;
	}

	public void setProjectPath(String projectPath) {
		mProjectPath = projectPath;
	}

	public List<String> getSourceTypes() {
		return mSourceTypes;
	}

	public void setSourceTypes(List<String> sourceTypes) {
		this.mSourceTypes = sourceTypes;
	}

}
