/*
 * Carries the title and description typed into the project group creation form from request
 * binding to the action. reset clears both fields to null.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for creating a project group: its title and description.
 *
 * @see CreateProjectGroupAction
 */
public class CreateProjectGroupForm extends SfValidatorForm {

    private static final long serialVersionUID = 5502969740981837725L;

    /**
     * Both stay null until the request binds values, and they return to null after reset.
     */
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
        // The base form's reset runs before the two fields are cleared, so whatever it resets is
        // handled first.
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setDescription(null);
    }
}
