/*
 * Carries the reassignment choice and the chosen user for a task paste. reset preselects
 * "reassignToNewUser" before delegating to the parent reset.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * @see org.apache.struts.action.ActionForm
 */

public class PasteTasksForm
        extends SfValidatorForm {
    // --------------------------------------------------------------- Constants

    private static final long serialVersionUID = -3051466815273005357L;


    // --------------------------------------------------------------- Data Members

    private String mReassignTo;
    /**
     * Not cleared by reset, so it keeps any earlier value unless the request sets it.
     */
    private String mReassignedUser;

    // --------------------------------------------------------- Public Methods

    @Override
    public void reset(ActionMapping actionMapping,
                      HttpServletRequest httpServletRequest) {

        // The default is set before super.reset, so it applies whenever the request posts no
        // reassignTo value.
        setReassignTo("reassignToNewUser");
        super.reset(actionMapping, httpServletRequest);
    }

    // --------------------------------------------------------- Accessor Methods

    public String getReassignTo() {
        return mReassignTo;
    }

    public void setReassignTo(String reassignTo) {
        mReassignTo = reassignTo;
    }

    public String getReassignedUser() {
        return mReassignedUser;
    }


    public void setReassignedUser(String reassignedUser) {
        mReassignedUser = reassignedUser;
    }
}
