/*
 * Struts form bean for the project group edit page, holding the title, the description and the
 * administrators as a single comma-separated string of user ids. reset clears all three fields, so
 * values from an earlier request do not carry over before Struts fills the bean. validate adds no
 * rules of its own and returns whatever the superclass validation reports.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Struts Form bean used by the Edit Project Group jsp
 * 
 * 
 */
public class EditProjectGroupForm extends SfValidatorForm {

    /**
     * serialVersionUID - generated to make serializable
     */
    private static final long serialVersionUID = -4222227916274717585L;

    private String mTitle;

    private String mDescription;
    
    /**
     * Comma-separated user GUIDs of the selected administrators; the action treats null or blank
     * as an empty selection.
     */
    private String mProjectGroupAdmins;

    /**
     * Clears all form fields.
     * 
     */
    public void reset(ActionMapping actionMapping,            
            HttpServletRequest httpServletRequest) {
        setTitle(null);
        setDescription(null);
        setProjectGroupAdmins(null);
    }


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


    public void setProjectGroupAdmins(String projectGroupAdmins) {
        mProjectGroupAdmins = projectGroupAdmins;
    }


    public String getProjectGroupAdmins() {
        return mProjectGroupAdmins;
    }


    public ActionErrors validate(ActionMapping actionMapping, 
            HttpServletRequest httpServletRequest) {
        return super.validate(actionMapping, httpServletRequest);
    }
}
