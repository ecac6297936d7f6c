/*
 * Mutable bean for one customization's fields. ListCustomizations fills it from a handler row: the
 * row id's GUID becomes the id, and the row's name becomes the jar name.
 */
package com.galroto.ctf.saturn.client.apps.customizations;

public class CustomizationInfo {
	/**
	 * Package-private, like every field here, so code in the same package can set it directly
	 * without the setter.
	 */
	String mId;
	String mJarName;
	String mCustomizationName;
	String mDescription;
	boolean mEnabled;
	int mPriority;
	
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		this.mId = id;
	}
	public String getJarName() {
		return mJarName;
	}
	public void setJarName(String jarName) {
		this.mJarName = jarName;
	}
	public String getCustomizationName() {
		return mCustomizationName;
	}
	public void setCustomizationName(String customizationName) {
		this.mCustomizationName = customizationName;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}
	public boolean isEnabled() {
		return mEnabled;
	}
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}
	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int priority) {
		this.mPriority = priority;
	}
}
