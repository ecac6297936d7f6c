/*
 * Request bean carrying a linked application's fields for a project: display name, visibility,
 * URL, single sign-on flag and tool type. It also holds the project path and two tool ids, plus an
 * uploaded icon given as content type, bytes, size and name, or a flag to remove the icon.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import javax.enterprise.context.Dependent;

/**
 * Dependent scope gives each injection point its own instance.
 */
@Dependent
public class LinkedApplicationRequest {
	private String displayName;
	private boolean visible;
	private String applicationUrl;
	private boolean singleSignOn;
	private String projectPath;
	private String toolType;
	private String mIconContentType;
	/**
	 * getIconData and setIconData pass this array reference straight through, so a caller that
	 * mutates the array changes the request's icon.
	 */
	private byte[] mIconData;
	/**
	 * The size is stored separately from the array, and nothing here checks it against
	 * mIconData.length.
	 */
	private long mIconSize;
	private String mIconName;
	private String mToolId;
	/**
	 * Primitive, so removal is off unless it is set to true.
	 */
	private boolean mRemoveIcon;
	/**
	 * Exposed as OrcToolId and kept apart from mToolId.
	 */
	private String mOrchestrateToolId;

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public void setApplicationUrl(String applicationUrl) {
		this.applicationUrl = applicationUrl;
	}

	public boolean getSingleSignOn() {
		return singleSignOn;
	}

	public void setSingleSignOn(boolean singleSignOn) {
		this.singleSignOn = singleSignOn;
	}

	public String getToolType() {
		return toolType;
	}

	public void setToolType(String toolType) {
		this.toolType = toolType;
	}

	public String getIconContentType() {
		return mIconContentType;
	}

	public void setIconContentType(String iconContentType) {
		this.mIconContentType = iconContentType;
	}

	public long getIconSize() {
		return mIconSize;
	}

	public void setIconSize(long iconSize) {
		this.mIconSize = iconSize;
	}

	public byte[] getIconData() {
		return mIconData;
	}

	public void setIconData(byte[] iconData) {
		this.mIconData = iconData;
	}

	public String getIconName() {
		return mIconName;
	}

	public void setIconName(String iconName) {
		this.mIconName = iconName;
	}

	public String getToolId() {
		return mToolId;
	}

	public void setToolId(String toolId) {
		this.mToolId = toolId;
	}

	public boolean getRemoveIcon() {
		return mRemoveIcon;
	}

	public void setRemoveIcon(boolean removeIcon) {
		this.mRemoveIcon = removeIcon;
	}

	public String getOrcToolId() {
		return mOrchestrateToolId;
	}

	public void setOrcToolId(String orchestrateToolId) {
		this.mOrchestrateToolId = orchestrateToolId;
	}
}
