/*
 * Struts form bean carrying a role id and the raw comma-separated user id string. reset sets both
 * to null so values from an earlier request are not carried over.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AddUsersToRoleForm extends SfValidatorForm {

    private static final long serialVersionUID = 2886226483823525926L;
    /**
     * Raw text, split on commas by AddUsersToRoleAction.
     */
    private String mUsernames;
    private String mRoleid;

    public String getRoleid() {
        return mRoleid;
    }

    public void setRoleid(String roleid) {
        mRoleid = roleid;
    }

    public String getUsernames() {
        return mUsernames;
    }

    public void setUsernames(String usernames) {
        mUsernames = usernames;
    }

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setUsernames(null);
        setRoleid(null);
    }
}
