package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Struts Form that maintains the form data, associated with performing any of the operations
 * on the selected Roles from the global roles listing or project roles listing.
 */
public class SelectRolesForm extends SfValidatorForm {

    /**
     * Unique ID
     */
    private static final long serialVersionUID = -9155616207506610141L;

    /**
     * Holds the "displayList" value that the selection action compares with "global", "inherited"
     * and "direct".
     */
    private String mDisplayList;

    /**
     * @return display list
     */
    public String getDisplayList() {
        return mDisplayList;
    }

    /**
     * @param displayList The display list to set.
     */
    public void setDisplayList(String displayList) {
        mDisplayList = displayList;
    }

    /**
     * @param selectedTab The selectedTab to set.
     */
    public void setSelectedTab(String selectedTab) {
        mSelectedTab = selectedTab;
    }

    /**
     * @return Returns the selectedTab.
     */
    public String getSelectedTab() {
        return mSelectedTab;
    }

    private String mSelectedTab;

    /**
     * Resets the field values of the form.
     *
     * @param mapping struts mapping
     * @param request Servlet Request object
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Both fields are set back to null before each request is populated. A value from an
        // earlier request therefore never survives when its parameter is absent.
        setDisplayList(null);
        setSelectedTab(null);
    }
}
