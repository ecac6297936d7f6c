/*
 * Handles the forgotten administrator password page. A logged-in user is sent to myPage and a
 * request that is not a submission gets the input form. A submission asks the user service to run
 * forgotPassword for the fixed username admin, then forwards to success.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ForgotAdminPasswordAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) {

        // Prevent access if user is already logged in.
        if (isLoggedIn()) {
            return (findForward(mapping, "myPage"));
        }

        if (!isSubmitted()) {            
            return (findInputForward(mapping));
        }
        else {
            try {
                getUserService().forgotPassword("admin", new UserSessionKey[]{getSessionKey()});
            }
            catch (InvalidUsernameException e) {
                // When the fixed account name fails lookup, the request ends with a system
                // exception instead of a form error.
                throw new SfSystemException("The administrator username, admin, does not seem to be valid!");
            }

            return (findForward(mapping, "success"));
        }

    }

}
