/*
 * Request bean holding only the project path whose webhook field mappings are fetched; it is
 * stored as given.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class GetOrchestrateWebhookFieldMappingsRequest {
	private String mProjectPath;
	

	public String getProjectPath() {
		return mProjectPath;
	}

	public void setProjectPath(String projectPath) {
		this.mProjectPath = projectPath;
	}
}
