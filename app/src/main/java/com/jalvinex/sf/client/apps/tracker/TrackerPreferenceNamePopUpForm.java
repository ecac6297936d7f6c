package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

/**
 * Form bean holding only the name of the tracker preference profile. Validation comes from
 * SfValidatorForm.
 */
public class TrackerPreferenceNamePopUpForm extends SfValidatorForm {

    /** Serial version UID for this class. * */
    private static final long serialVersionUID = 6248585668917113172L;

    /** The name of the selected tracker preference profile * */
    private String mPreferenceName;
    
    /**
     * Gets the name of the TrackerPreference.
     * @return TrackerPreference name
     */
    public String getPreferenceName() {
        return mPreferenceName;
    }

    /**
     * Sets the name of the TrackerPreference.
     * @param preferenceName
     *            The new name of the TrackerPreference.
     */
    public void setPreferenceName(String preferenceName) {
        mPreferenceName = preferenceName;
    }
}
