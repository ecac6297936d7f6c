/*
 * Form bean carrying the project settings fields between the edit page and EditProjectAction,
 * which reads title, description, home page and preserve-head flag on save and writes home page
 * and preserve-head flag before display. reset clears the four string fields other than the home
 * page before Struts fills the form, while the home page and preserve-head flag keep whatever
 * value they already held.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * {@link EditProjectAction Edit Project action} form backing bean.
 *
 */
public class EditProjectForm extends SfValidatorForm {
    private static final long serialVersionUID = -2244473530021961738L;

    private String mTitle;

    private String mDescription;

    private String mProjectName;

    /**
     * The action writes "index" or "page" here and, on save, treats any value other than "index"
     * as the project page.
     */
    private String mProjectHomePage;

    private String mParentProjectId;

    /**
     * Not touched by reset, so a request that omits it keeps the value already held.
     */
    private boolean mPreserveHtmlHead;

    /**
     * Resets the action form to default values.
     *
     * @param actionMapping      The action mapping for the action servlet.
     * @param httpServletRequest The request.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {

        // Clears the text fields so values from an earlier request cannot carry over into a
        // request that omits them.
        setTitle(null);
        setDescription(null);
        setProjectName(null);
        setParentProjectId(null);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        this.mProjectName = projectName;
    }

    public String getProjectHomePage() {
        return mProjectHomePage;
    }

    public void setProjectHomePage(String projectHomePage) {
        mProjectHomePage = projectHomePage;
    }

    public String getParentProjectId() {
        return mParentProjectId;
    }

    public void setParentProjectId(String parentProjectId) {
        mParentProjectId = parentProjectId;
    }

    public boolean getPreserveHtmlHead() {
        return mPreserveHtmlHead;
    }

    public void setPreserveHtmlHead(boolean preserve) {
        mPreserveHtmlHead = preserve;
    }
}
