/*
 * Carries the title and description typed into the task group edit form from request binding to
 * the action. reset clears both fields to null.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for editing a task group: its title and description.
 *
 * @see EditTaskGroupAction
 */
public class EditTaskGroupForm extends SfValidatorForm {

    private static final long serialVersionUID = 4713094158813064207L;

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
