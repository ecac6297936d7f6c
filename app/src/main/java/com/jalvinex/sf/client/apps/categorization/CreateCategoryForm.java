/*
 * Struts form bean that holds the title and description typed in for a new category; reset clears
 * both.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for creating a category: its title and description.
 *
 * @see CreateCategoryAction
 */
public class CreateCategoryForm extends SfValidatorForm {

    private static final long serialVersionUID = 3390245186921532815L;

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
        // Struts calls reset before it fills the bean from request parameters. Clearing both
        // fields after the superclass reset means a field that is missing from a request stays
        // null instead of keeping an earlier value.
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
    }
}
