package com.jalvinex.sf.client.apps.frs;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for editing a file release package: its title, description and whether it is
 * published, and the version it was loaded with (from {@link SfValidatorForm}).
 *
 * @see EditPackageAction
 */
public class EditPackageForm extends SfValidatorForm {

    private static final long serialVersionUID = -1062390733521839104L;

    private String mTitle;
    private String mDescription;
    private boolean mIsPublished;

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

    public boolean getIsPublished() {
        return mIsPublished;
    }

    public void setIsPublished(boolean isPublished) {
        mIsPublished = isPublished;
    }

    /**
     * Clears the title and the description. The published flag is a check box, which a browser
     * does not send when it is cleared, so it is reset to false before each population.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
        setIsPublished(false);
    }
}
