/*
 * Input to GetMaturityList, carrying a project path and a folder path as plain strings. The
 * project path decides which application folder's maturity field is read.
 */
package com.galroto.ctf.saturn.client.apps.frs;

public class GetMaturityListRequest {
	private String mProjectPath;
	private String mFolderPath;

	public String getProjectPath() {
		return mProjectPath;
	}

	public void setProjectPath(String projectPath) {
		this.mProjectPath = projectPath;
	}

	public String getFolderPath() {
		return mFolderPath;
	}

	public void setFolderPath(String folderPath) {
		this.mFolderPath = folderPath;
	}
}
