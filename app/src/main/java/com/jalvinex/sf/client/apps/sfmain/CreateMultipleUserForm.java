package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * <pre>
 * This is created for Create Multiple User feature.
 * 
 * Methods
 * 
 * public String getUsers() 
 * public void setUsers(String users)
 * public void reset(ActionMapping actionMapping, HttpServletRequest request) 
 * </pre>
 * 
 */
public class CreateMultipleUserForm extends SfValidatorForm {
    private static final long serialVersionUID = -942727851135625998L;

    /**
     * Raw text holding one user per line, parsed by CreateMultipleUserAction.
     */
    private String mUsers;

    public String getUsers() {
        return mUsers;
    }

    public void setUsers(String users) {
        mUsers = users;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest request) {
        // Clearing the text means the input page no longer shows the lines that were already
        // submitted.
        setUsers(null);
    }

}
