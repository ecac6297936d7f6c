/*
 * Plain bean holding a project path and a folder path as strings, each set and read through its
 * own pair of accessors.
 */
package com.galroto.ctf.saturn.client.apps.frs;

public class GetPackageDataRequest { 
	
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
