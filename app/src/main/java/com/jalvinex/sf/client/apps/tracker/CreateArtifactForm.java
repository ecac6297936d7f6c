package com.jalvinex.sf.client.apps.tracker;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for creating (or cloning) an artifact: the fields of {@link ArtifactForm} plus the
 * title and the description of the new artifact.
 *
 * @see CreateArtifactAction
 * @see CloneArtifactAction
 */
public class CreateArtifactForm extends ArtifactForm {

    private static final long serialVersionUID = 1906534186377829402L;

    private String mTitle;
    private String mDescription;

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
     * Resets the artifact fields (see {@link ArtifactForm#reset}) and clears the title and the
     * description.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
    }
}
