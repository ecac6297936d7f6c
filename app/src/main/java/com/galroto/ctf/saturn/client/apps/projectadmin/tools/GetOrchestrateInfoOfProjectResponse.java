/*
 * Result bean for the orchestrate check: a flag that defaults to false and two strings that stay
 * null unless GetOrchestrateInfoOfProject finds an enabled "EventQ" component.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class GetOrchestrateInfoOfProjectResponse {

	private boolean mOrcAddedToProject;
	private String mOrcPlugId;
	private String mOrcBaseURL;

	public boolean isOrcAddedToProject() {
		return mOrcAddedToProject;
	}

	public void setOrcAddedToProject(boolean orcAddedToProject) {
		this.mOrcAddedToProject = orcAddedToProject;
	}

	public String getOrcPlugId() {
		return mOrcPlugId;
	}

	public void setOrcPlugId(String orcPlugId) {
		this.mOrcPlugId = orcPlugId;
	}

	public String getOrcBaseURL() {
		return mOrcBaseURL;
	}

	public void setOrcBaseURL(String orcURL) {
		this.mOrcBaseURL = orcURL;
	}
}
