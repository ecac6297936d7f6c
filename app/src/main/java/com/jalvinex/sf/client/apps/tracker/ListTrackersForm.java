/*
 * Holds one selected tracker value for a Struts form, and reset clears it to null so that the
 * selection comes only from the current request.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Represents the form for listing trackers
 *
 *
 */
public class ListTrackersForm extends SfValidatorForm
{
    private static final long serialVersionUID = -1041768526004438045L;

    /**
     * This is the selected tracker as the request submitted it, and it stays null until the
     * request populates it.
     */
    private String mSelectedTracker;

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        setSelectedTracker(null);
    }

    public String getSelectedTracker()
    {
        return mSelectedTracker;
    }

    public void setSelectedTracker(String selectedTracker)
    {
        mSelectedTracker = selectedTracker;
    }
}
