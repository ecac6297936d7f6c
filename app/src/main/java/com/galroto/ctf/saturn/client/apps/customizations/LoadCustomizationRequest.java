/*
 * Carries the jar name that LoadCustomization passes to processNewJar.
 */
package com.galroto.ctf.saturn.client.apps.customizations;

public class LoadCustomizationRequest {
	private String mJarName;

	public String getJarName() {
		return mJarName;
	}

	public void setJarName(String jarName) {
		this.mJarName = jarName;
	}
}
