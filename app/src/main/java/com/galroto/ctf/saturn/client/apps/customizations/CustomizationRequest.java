/*
 * Carries the key of the single customization that the delete, disable and enable commands act on.
 */
package com.galroto.ctf.saturn.client.apps.customizations;

public class CustomizationRequest {
	private String mCustomizationKey;

	public String getCustomizationKey() {
		return mCustomizationKey;
	}

	public void setCustomizationKey(String customizationKey) {
		this.mCustomizationKey = customizationKey;
	}
}
