package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for editing an artifact's title and description and moving it to another tracker:
 * the title, the description, the id of the tracker the artifact is to be in, and the version
 * the artifact was loaded with (from {@link SfValidatorForm}).
 *
 * @see EditArtifactAction
 */
public class EditArtifactForm extends SfValidatorForm {

    private static final long serialVersionUID = -5214658412601335672L;

    private String mTitle;
    private String mDescription;
    private String mTrackerType;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the id of the tracker chosen for the artifact
     */
    public String getTrackerType() {
        return mTrackerType;
    }

    public void setTrackerType(String trackerType) {
        mTrackerType = trackerType;
    }

    /**
     * Clears every field.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
        setTrackerType(null);
    }
}
