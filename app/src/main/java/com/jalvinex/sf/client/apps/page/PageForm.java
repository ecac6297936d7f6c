/*
 * Holds the inputs for creating or editing a page: its title, the parent page choice, a visibility
 * string, the freeform flag and an edit-structure-source flag. Struts fills it through the getter
 * and setter pairs, and reset restores the defaults before each fill, so a new form starts as a
 * visible, non-freeform page under the current page with no title.
 */
package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * This struct form is to specify the inputs in creating/editing a page.
 */
public class PageForm extends SfValidatorForm {
    private static final long serialVersionUID = -5908556654584683417L;

    // Constants
    public static final String CURRENT_PAGE = "current";

    public static final String TOP_PAGE = "top";

    public static final String VISIBLE = "visible";

    public static final String HIDDEN = "hidden";

    public static final String FREE_FORM = "freeform";

    // Fields
    private String mPageTitle;

    private boolean mEditStructureSource;

    /**
     * Holds a choice string such as CURRENT_PAGE or TOP_PAGE; reset starts it at CURRENT_PAGE.
     */
    private String mParentPage;

    /**
     * Holds a string such as VISIBLE or HIDDEN; reset starts it at VISIBLE.
     */
    private String mVisibility;

    private boolean mFreeform;

    // Setters and Getters
    
    public String getTitle() {
        return mPageTitle;
    }
    
    public void setTitle(String title) {
        this.mPageTitle = title;
    }

    /**
     * Reset the form.
     * @param request The servlet request
     * @param mapping The action mapping
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        // A null title keeps a title from an earlier submission from showing up as a default.
        setTitle(null);
        setParentPage(CURRENT_PAGE);
        setVisibility(VISIBLE);
        setFreeform(false);
    }

    
    public boolean isEditStructureSource() {
        return mEditStructureSource;
    }

    
    public void setEditStructureSource(boolean editStructureSource) {
        this.mEditStructureSource = editStructureSource;
    }
    
    public String getParentPage() {
        return mParentPage;
    }

    public void setParentPage(String parentPage) {
        this.mParentPage = parentPage;
    }

    public String getVisibility() {
        return mVisibility;
    }

    public void setVisibility(String visibility) {
        this.mVisibility = visibility;
    }

    public boolean isFreeform() {
        return mFreeform;
    }

    public void setFreeform(boolean freeform) {
        this.mFreeform = freeform;
    }

}
