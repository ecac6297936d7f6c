package com.jalvinex.sf.client.apps.categorization;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for renaming a category: its new title and description, and the version it was
 * loaded with (from {@link SfValidatorForm}), checked when it is saved.
 *
 * @see RenameCategoryAction
 * @see AdminCategoriesAction
 */
public class RenameCategoryForm extends SfValidatorForm {

    private static final long serialVersionUID = -8452217319612180733L;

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
     * Clears the title and the description.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
    }
}
