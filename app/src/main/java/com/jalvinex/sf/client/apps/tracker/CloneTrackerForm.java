package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * The bean used to gather the property details of the tracker to be cloned.
 */
public class CloneTrackerForm extends SfValidatorForm {

	private static final long serialVersionUID = -422147427067531634L;
	private String mTrackerTitle;
    private String mTrackerDescription;
    /**
     * Filled from the submitted form only when the "objid" parameter is absent.
     */
    private String mSourceTrackerId;
    /**
     * For display only: set from the loaded tracker on first show, never entered by the user.
     */
    private String mSourceTrackerTitle;

    /**
     * Struts calls reset before populating, so entered fields missing from a request become null
     * rather than earlier values. The source tracker title is not cleared.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setTrackerTitle(null);
        setTrackerDescription(null);
        setSourceTrackerId(null);
    }

    /**
     * @return Returns the trackerTitle.
     */
    public String getTrackerTitle() {
        return mTrackerTitle;
    }

    /**
     * @param tmpTrackerTitle The title to set.
     */
    public void setTrackerTitle(String tmpTrackerTitle) {
        mTrackerTitle = tmpTrackerTitle;
    }

    /**
     * @return Returns the trackerDescription.
     */
    public String getTrackerDescription() {
        return mTrackerDescription;
    }

    /**
     * @param tmpTrackerDescription The description to set.
     */
    public void setTrackerDescription(String tmpTrackerDescription) {
        mTrackerDescription = tmpTrackerDescription;
    }

    /**
     * 
     * @return Returns the sourceTrackerId.
     */
    public String getSourceTrackerId() {
        return mSourceTrackerId;
    }

    /**
     * 
     * @param tmpSourceTrackerId The tracker id of source tracker
     */
    public void setSourceTrackerId(String tmpSourceTrackerId) {
        mSourceTrackerId = tmpSourceTrackerId;
    }

    /**
     * 
     * @return Returns the sourceTrackerTitle.
     */
    public String getSourceTrackerTitle() {
        return mSourceTrackerTitle;
    }

    /**
     * 
     * @param tmpSourceTrackerTitle The title of source tracker
     */
    public void setSourceTrackerTitle(String tmpSourceTrackerTitle) {
        mSourceTrackerTitle = tmpSourceTrackerTitle;
    }

}
