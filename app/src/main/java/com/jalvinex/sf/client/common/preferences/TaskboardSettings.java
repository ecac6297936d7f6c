/*
 * Mutable pair of taskboard flags, closed-artifact inclusion and auto-assign, both false until set
 * through their setters; no other state or validation.
 */
package com.jalvinex.sf.client.common.preferences;

public class TaskboardSettings {
    
    private boolean mIncludeClosedArtifacts;
    
    private boolean mAutoAssign;

    public boolean isIncludeClosedArtifacts() {
		return mIncludeClosedArtifacts;
	}

	public void setIncludeClosedArtifacts(boolean includeClosedArtifacts) {
		this.mIncludeClosedArtifacts = includeClosedArtifacts;
	}

	public boolean isAutoAssign() {
		return mAutoAssign;
	}

	public void setAutoAssign(boolean autoAssign) {
		this.mAutoAssign = autoAssign;
	}

}
