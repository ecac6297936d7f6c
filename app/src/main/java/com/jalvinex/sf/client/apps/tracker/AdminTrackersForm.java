package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the tracker admin page.
 */
public class AdminTrackersForm extends SfValidatorForm {
    private static final long serialVersionUID = -9082978220987456107L;

    /**
     * Combined with the project path by AdminTrackersAction to build the tracker's FolderPath.
     * Null or empty means no tracker is selected.
     */
    private String mSelectedTracker;

    private String mTrackerIds;

    /**
     * Struts calls reset before populating the form. Clearing both fields means a submission that
     * omits a value reads null, not the previous request's value.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setSelectedTracker(null);
        setTrackerIds(null);
    }

    /**
     * Gets the selectedTracker attribute of the <code>AdminTrackersForm</code> object.
     *
     * @return The selectedTracker value
     */
    public String getSelectedTracker() {
        return mSelectedTracker;
    }

    /**
     * Sets the selectedTracker attribute of the <code>AdminTrackersForm</code> object.
     *
     * @param selectedTracker The new selectedTracker value
     */
    public void setSelectedTracker(String selectedTracker) {
        mSelectedTracker = selectedTracker;
    }

    /**
     * Gets the trackerIds attribute of the <code>AdminTrackersForm</code> object.
     *
     * @return The trackerIds value
     */
    public String getTrackerIds() {
        return mTrackerIds;
    }

    /**
     * Sets the trackerIds attribute of the <code>AdminTrackersForm</code> object.
     *
     * @param trackerIds The new trackerIds value
     */
    public void setTrackerIds(String trackerIds) {
        mTrackerIds = trackerIds;
    }
}
