/*
 * Mutable bean carrying the title, description, published flag and the two path strings that a
 * package-creation request needs.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import javax.enterprise.context.Dependent;

@Dependent
public class CreatePackageRequest {

	private String mTitle;
	private String mDescription;
	private boolean mPublished;
	/**
	 * CreatePackage joins this path after the project path with a slash to form the permission
	 * target.
	 */
	private String mFrsPath;
	private String mProjectPath;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public boolean isPublished() {
		return mPublished;
	}

	public void setPublished(boolean published) {
		this.mPublished = published;
	}

	public String getProjectPath() {
		return mProjectPath;
	}

	/**
	 * The value is stored and returned as the project path, which CreatePackage hands to
	 * ProjectPath.fromMercury and to the permission check.
	 */
	public void setProjectPath(String projectId) {
		this.mProjectPath = projectId;
	}

	public String getFrsPath() {
		return mFrsPath;
	}

	public void setFrsPath(String frsPath) {
		this.mFrsPath = frsPath;
	}

}
