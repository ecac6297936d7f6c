/*
 * Wraps the customizations produced by ListCustomizations; the getter returns the same list object
 * that was passed to the setter.
 */
package com.galroto.ctf.saturn.client.apps.customizations;

import java.util.List;

public class ListCustomizationsResponse {
	List<CustomizationInfo> mCustomizations;

	public List<CustomizationInfo> getCustomizations() {
		return mCustomizations;
	}

	public void setCustomizations(List<CustomizationInfo> customizations) {
		this.mCustomizations = customizations;
	}
}
