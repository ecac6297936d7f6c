/*
 * Mutable bean for a linked application's settings: display name, URL, single sign-on and
 * visibility flags, tool type, image path and icon file key.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.jalvinex.sf.server.types.StoredFileKey;

public class LinkedApplicationParameters {

	/**
	 * Exposed through its getter and setter as DisplayName, not as name.
	 */
	private String name;
	private String applicationUrl;
	/**
	 * Both flags are primitives, so they read false until set and can never be null.
	 */
	private boolean singleSignonEnabled;
	private boolean visible;
	private String tooltype;
	private String imagePath;
	private StoredFileKey iconKey;

	public String getDisplayName() {
		return name;
	}

	public void setDisplayName(String name) {
		this.name = name;
	}

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public void setApplicationUrl(String applicationUrl) {
		this.applicationUrl = applicationUrl;
	}

	public boolean getSingleSignonEnabled() {
		return singleSignonEnabled;
	}

	public void setSingleSignonEnabled(boolean singleSignonEnabled) {
		this.singleSignonEnabled = singleSignonEnabled;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getTooltype() {
		return tooltype;
	}

	public void setTooltype(String tooltype) {
		this.tooltype = tooltype;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public StoredFileKey getIconKey() {
		return iconKey;
	}

	public void setIconKey(StoredFileKey iconKey) {
		this.iconKey = iconKey;
	}
}
