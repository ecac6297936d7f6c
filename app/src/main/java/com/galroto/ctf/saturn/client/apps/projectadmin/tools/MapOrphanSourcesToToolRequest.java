/*
 * Input for tool mapping: a project path and JSON tool descriptors read by key (orcToolId,
 * sources, toolId, name, serviceName).
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.List;

import org.json.simple.JSONObject;

public class MapOrphanSourcesToToolRequest {

	private List<JSONObject> mTools;
	private String mProjectPath;

	public List<JSONObject> getTools() {
		return mTools;
	}

	public void setTools(List<JSONObject> tools) {
		mTools = tools;
	}

	public String getProjectPath() {
		return mProjectPath;
	}

	public void setProjectPath(String projectPath) {
		this.mProjectPath = projectPath;
	}
}
