package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * The bean used to gather the property details of the tracker to be cloned.
 */
public class CloneTrackerAcrossProjectDetailsForm extends SfValidatorForm {
	private static final long serialVersionUID = -1630190602950085310L;
	private String mTargetProjectId;
    /**
     * Entered by the user and cleared by reset.
     */
    private String mTrackerTitle;
    private String mTrackerDescription;
    private String mSourceTrackerId;
    /**
     * For display only: loadSourceData fills this and the project title from the loaded tracker
     * and its project.
     */
    private String mSourceTrackerTitle;
    private String mSourceProjectTitle;

    /**
     * Struts calls reset before populating. Only the entered fields and the source id are cleared,
     * so a request that omits them yields null, not a previous value. The target project id and
     * source titles keep their values until set again.
     */
    @Override
    public void reset(ActionMapping actionMapping, 
            HttpServletRequest httpServletRequest) {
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
     * @param tmpTrackerTitle
     *            The title to set.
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
     * @param tmpTrackerDescription
     *            The description to set.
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
     * @param tmpSourceTrackerId
     *            The tracker id of source tracker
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
     * @param tmpSourceTrackerTitle
     *            The title of source tracker
     */
    public void setSourceTrackerTitle(String tmpSourceTrackerTitle) {
        mSourceTrackerTitle = tmpSourceTrackerTitle;
    }

    /**
     * @return target project ID
     */
    public String getTargetProjectId() {
        return mTargetProjectId;
    }

    /**
     * Sets target project ID
     * 
     * @param targetProjectId The target project ID
     */
    public void setTargetProjectId(String targetProjectId) {
        mTargetProjectId = targetProjectId;
    }

    /**
     * Returns Source Project Title.
     * 
     * @return Source Project Title
     */
    public String getSourceProjectTitle() {
        return mSourceProjectTitle;
    }

    /**
     * Sets source project title
     * 
     * @param sourceProjectTitle  The Source Project Title.
     */
    public void setSourceProjectTitle(String sourceProjectTitle) {
        mSourceProjectTitle = sourceProjectTitle;
    }
}
