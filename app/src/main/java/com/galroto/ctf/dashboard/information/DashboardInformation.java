/*
 * Abstract base shared by the dashboard information holders in this package: it keeps a project
 * path and a project title, set once by the package-private constructor and exposed through two
 * getters.
 */
package com.galroto.ctf.dashboard.information;

import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Holds common dasbhboard information
 *
 */
public abstract class DashboardInformation {
	private ProjectPath mProjectPath;
	private String mProjectTitle;

	DashboardInformation(ProjectPath projectPath, String projectTitle) {
		mProjectPath = projectPath;
		mProjectTitle = projectTitle;
	}

	public ProjectPath getProjectPath() {
		return mProjectPath;
	}

	public String getProjectTitle() {
		return mProjectTitle;
	}
}
