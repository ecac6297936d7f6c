package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.types.SfProjectNameHandler;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form bean class used for material entered in the CreateProject screen.
 */
public class CreateProjectForm extends SfValidatorForm {

    // *******************************************************************************
    // Static data
    // *******************************************************************************

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -2293433571070283034L;

    // *******************************************************************************
    // Instance data
    // *******************************************************************************

    private String mTitle;
    private String mDescription;
    private String mProjectName;
    /**
     * All four fields are null until populated and again after reset. Only the project name is
     * checked in validate.
     */
    private String mTemplateId;

    // *******************************************************************************
    // Public Methods
    // *******************************************************************************

    /**
     * Reset method clears all form fields.
     *
     * @param actionMapping    The ActionMapping used to select this instance.
     * @param httpServletRequest The HTTP Request we are processing.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls reset before populating the form. Clearing every field here means a field
        // missing from the request stays null instead of keeping an earlier value.
        setTitle(null);
        setDescription(null);
        setProjectName(null);
        setTemplateId(null);
    }

    /**
     * Getter for the template ID
     *
     * @return The associated template ID if the project is being created using
     *         a template. Otherwise, returns null.
     */
    public String getTemplateId() {
        return mTemplateId;
    }

    /**
     * Setter for the template ID
     *
     * @param templateId The template ID.
     */
    public void setTemplateId(String templateId) {
        // The value is stored untrimmed. An empty string is kept, and the action treats it as "no
        // template".
        mTemplateId = templateId;
    }

    /**
     * Getter for the title of the project. <i>Note that a title is distinct from
     * a project name. The title is optional.</i>
     *
     * @return The title of the project.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Setter for the title of the project. This title is optional.
     *
     * @param title The title for the project.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Getter for the description field.
     *
     * @return The description field
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Setter for the description field This field is optional.
     *
     * @param description The description for the project.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Getter for the name of the project.
     *
     * @return The name of the project.
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * Setter for the project name
     *
     * @param projectName The project name.
     */
    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    /**
     * Validation method.
     *
     * @param actionMapping    The ActionMapping used to select this instance.
     * @param httpServletRequest The HTTP request we are processing
     * @return An ActionErrors instance describing any validation errors.
     *         If no errors are discovered, an empty ActionErrors instance is
     *         returned. The ActionErrors returned is never null.
     */
    @Override
    public ActionErrors validate(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        ActionErrors errors = super.validate(actionMapping, httpServletRequest);

        // An empty or null name is not reported here, so any error for it can only come from
        // super.validate. A non-empty invalid name adds one "projectName" error alongside any
        // errors from the superclass.
        if (!StringUtil.isEmpty(getProjectName()) && !SfProjectNameHandler.validate(getProjectName())) {
            errors.add("projectName", new ActionMessage("create_project.error.invalidName"));
        }
        return errors;
    }
}
