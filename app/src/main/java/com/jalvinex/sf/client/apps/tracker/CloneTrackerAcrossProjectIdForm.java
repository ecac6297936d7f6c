package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * The bean used to gather the source tracker id.
 */
public class CloneTrackerAcrossProjectIdForm extends SfValidatorForm {

	private static final long serialVersionUID = -6741476923123666914L;
	private String mSourceTrackerId;

    /**
     * Struts calls reset before populating, so a request without the parameter leaves the id null
     * instead of reusing an earlier one.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setSourceTrackerId(null);
    }

    /**
     * @return Returns the sourceTrackerId.
     */
    public String getSourceTrackerId() {
        return mSourceTrackerId;
    }

    /**
     * @param tmpSourceTrackerId The sourceTrackerId to set
     */
    public void setSourceTrackerId(String tmpSourceTrackerId) {
        mSourceTrackerId = tmpSourceTrackerId;
    }
}
