/*
 * Form bean that carries the user's reassignment choice and the chosen user ID for a cross-project
 * paste; reset sets the choice to REASSIGN_TO_NEW_USER.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class PasteInterProjectForm extends SfValidatorForm {

    private static final long serialVersionUID = 5462192949066288506L;
    private String mReassignTo;
    private String mReassignedUser;

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // PasteInterProjectAction calls equals on this value, so it must not be null; any value
        // other than REASSIGN_TO_NEW_USER assigns the pasted items to the current user.
        setReassignTo(PasteInterProjectAction.REASSIGN_TO_NEW_USER);
        super.reset(actionMapping, httpServletRequest);
    }

    public String getReassignTo() {
        return mReassignTo;
    }

    public void setReassignTo(String reassignTo) {
        mReassignTo = reassignTo;
    }

    public String getReassignedUser () {
        return mReassignedUser;
    }

    public void setReassignedUser (String reassignedUser) {
        this.mReassignedUser = reassignedUser;
    }
}
