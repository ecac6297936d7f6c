/*
 * Form bean holding a preference name and three boolean flags, each with a plain getter and
 * setter.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

/**
 * Purpose: Represents a form with preference name and default sharing preference
 * check boxes.
 * 
 */
public class FolderPreferenceNamePopUpForm extends SfValidatorForm {

	private static final long serialVersionUID = -1409382012805715153L;
	private String mPreferenceName;
	private boolean mDefaultPreference;
	private boolean mDefaultSharedPreference;
	private boolean mOverwritePreference;

	public String getPreferenceName() {
		return mPreferenceName;
	}

	public void setPreferenceName(String preferenceName) {
		// Stored as given, null or blank included, unlike the FieldForm setters that skip empty
		// input.
		mPreferenceName = preferenceName;
	}

	public boolean isDefaultPreference() {
		return mDefaultPreference;
	}

	public void setDefaultPreference(boolean defaultPreference) {
		mDefaultPreference = defaultPreference;
	}

	public boolean isDefaultSharedPreference() {
		return mDefaultSharedPreference;
	}

	public void setDefaultSharedPreference(boolean defaultSharedPreference) {
		mDefaultSharedPreference = defaultSharedPreference;
	}

	public boolean isOverwritePreference() {
		return mOverwritePreference;
	}

	public void setOverwritePreference(boolean mOverwritePreference) {
		this.mOverwritePreference = mOverwritePreference;
	}
}
