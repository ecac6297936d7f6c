/*
 * Carries the selected group id and role ids for the page that assigns roles to a group. reset
 * sets the id to null and the roles to an empty array rather than null, so getRoles after a reset
 * yields length zero.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form object used to add a role to a group.
 */
public class AddGroupRolesForm extends SfValidatorForm {
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final long serialVersionUID = -760326369151634813L;

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        mGroupId = null;
        mRoles = new String[0];
    }

    public String getGroupId() {
        return mGroupId;
    }

    /**
     * AddGroupRolesAction reads this id when saving, and also when the request has no
     * selectedGroupId parameter.
     */
    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public void setRoles(String[] roles) {
        mRoles = roles;
    }

    public String[] getRoles() {
        return mRoles;
    }
    //~ Member Variables ///////////////////////////////////////////////////////////////////////////////////////////////

    private String mGroupId;
    private String[] mRoles;

}
