/*
 * Handles the forgot-password page for logged-out users. It publishes password rules and display
 * flags, then, on a submission with a non-empty username, asks the user service to run
 * forgotPassword and forwards to success. Sites using external user authentication get the 404
 * forward, and logged-in users are sent to myPage.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handler for the SFEE forgot password page. This page allows logged out users to reset their password.
 */
public class ForgotPasswordAction extends AbstractAction {
    private static final String PASSWORD_AUTOCOMPLETE_FLAG = "passwordAutoCompleteFlag";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {        
        SessionManager.getUserSessionKey(request);
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        request.setAttribute("pwdRules", getPasswordRules(request, "sfmain"));

        // Hosted mode asks the page for a blank menu bar. This flag and the rules attribute are
        // set before any early return, so the 404 and myPage forwards also carry them.
        if (sfConfig.getIsHostedMode()) {
            request.setAttribute("showBlankMenuBar", Boolean.TRUE);
        }
                
        // this functionality is turned off for externally authenticated users
        if (sfConfig.getIsUsingExternalUserAuthentication()) {
            return (findForward(mapping, "404"));
        }

        UsernameForm form = (UsernameForm) actionForm;

        // Prevent access if user is already logged in.
        if (isLoggedIn()) {
            return (findForward(mapping, "myPage"));
        }

        if (!sfConfig.getUseBrowserCachePassword()) {
            request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "off");
        } else {
            request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "on");
        }

        // A null or empty username is handled like a request that is not a submission: the form is
        // shown again without an error.
        if (!isSubmitted() || form.getUsername() == null || "".equals(form.getUsername())) {
            return (findInputForward(mapping));
        }
        else {
            try {
                // An unknown username still forwards to success, so the response is the same
                // whether or not the account exists.
                getUserService().forgotPassword(form.getUsername(), new UserSessionKey[]{getSessionKey()});
            }
            catch (InvalidUsernameException e) {
                // Unknown usernames are ignored.
            }

            return (findForward(mapping, "success"));
        }

    }
}
