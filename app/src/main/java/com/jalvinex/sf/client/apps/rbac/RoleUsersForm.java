/*
 * Struts form that carries the role id and the selected tab for the user and role membership page.
 * Each value is a plain field with a getter and setter, and reset clears both.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * The action form for user - roles membership page.
 */
public class RoleUsersForm extends SfValidatorForm
{
    private static final long serialVersionUID = 7770519470379330129L;

    /**
     * RemoveUsersFromRoleAction reads this value and treats null or "" as a missing role.
     */
    private String mRoleid;

    private String mSelectedTab;

    public String getRoleid() {
        return mRoleid;
    }

    public void setSelectedTab(String selectedTab) {
        mSelectedTab = selectedTab;
    }

    public String getSelectedTab() {
        return mSelectedTab;
    }

    /**
     * Sets the roleid.
     * 
     * @param roleid
     *            The roleid to set
     */
    public void setRoleid(String roleid) {
        mRoleid = roleid;
    }

    /**
     * @see org.apache.struts.action.ActionForm
     *      #reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls reset before populating the form. Clearing both fields here stops values
        // from a previous request from carrying over when a parameter is absent.
        setRoleid(null);
        setSelectedTab(null);
    }
}
