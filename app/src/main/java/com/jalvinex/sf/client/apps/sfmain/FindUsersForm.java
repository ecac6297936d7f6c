/*
 * Holds the find-users page input, a match string, a status and a project path, plus the found
 * users and the users picked from them, each list as a String array.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form that deals with finding and selecting users
 */
public class FindUsersForm extends SfValidatorForm {

    private static final long serialVersionUID = -1949916826953802447L;

    private String mMatch;
    private String mStatus;
    private String mProjectPath;
    /**
     * Results and selections are kept as the arrays passed in, with no copying on get or set.
     */
    private String[] mFoundUsers;
    private String[] mSelectedUsers;

    public FindUsersForm() {
        super();
    }

    public String getMatch() {
        return mMatch;
    }

    public void setMatch(String match) {
        mMatch = match;
    }

    public String[] getFoundUsers() {
        return mFoundUsers;
    }

    public void setFoundUsers(String[] foundUsers) {
        mFoundUsers = foundUsers;
    }

    public String[] getSelectedUsers() {
        return mSelectedUsers;
    }

    public void setSelectedUsers(String[] selectedUsers) {
        mSelectedUsers = selectedUsers;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvinex.sf.client.common.validator.ValidatorForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Only the search inputs are cleared; found and selected users survive reset, so an
        // earlier result list stays on the form until it is replaced.
        setMatch(null);
        setStatus(null);
        setProjectPath(null);
    }
}
