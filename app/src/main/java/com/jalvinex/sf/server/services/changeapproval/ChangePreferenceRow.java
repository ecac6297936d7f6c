package com.jalvinex.sf.server.services.changeapproval;

import com.jalvinex.sf.server.services.core.CustomDataRow;

/**
 * Row of a {@link ChangePreferenceList}: the change approval preference of one property of a
 * type of object.
 */
public class ChangePreferenceRow extends CustomDataRow {

    private static final long serialVersionUID = -1410305565810788838L;

    private String mPreferenceName;

    private String mPreferenceValue;

    /**
     * @return the name of the property
     */
    public String getPreferenceName() {
        return mPreferenceName;
    }

    public void setPreferenceName(String preferenceName) {
        mPreferenceName = preferenceName;
    }

    /**
     * @return the preference for the property
     */
    public String getPreferenceValue() {
        return mPreferenceValue;
    }

    public void setPreferenceValue(String preferenceValue) {
        mPreferenceValue = preferenceValue;
    }
}
