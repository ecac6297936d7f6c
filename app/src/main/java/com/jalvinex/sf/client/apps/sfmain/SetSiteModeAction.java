/*
 * Struts action for the site-mode page, built on the login logic of its parent class. On a
 * submitted form where the session is already logged in, it clears the queued messages and
 * forwards to the return URL. Otherwise it sets the mode through the access control service and,
 * if an admin username is stored in the session, logs back in with the stored username, password
 * and return URL. After that it removes those attributes and refreshes the current user. A form
 * that was not submitted is reset and sent back to the input page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Sets the site mode.  If we are currently logged out, we will attempt to log back in
 * with the admin credentials kept in the session.
 */
public class SetSiteModeAction extends LoginAction {

	/**
	 * Logger scoped to this action class.
	 */
	Logger mLogger = Logger.getLogger(SetSiteModeAction.class);
    /**
     * This key and the next two name the session attributes read in protectedExecute. All three
     * are removed after a successful re-login.
     */
    public static final String ADMIN_USERNAME_SESSIONKEY = "admin_username";
    public static final String ADMIN_PASSWORD_SESSIONKEY = "admin_password";
    public static final String ADMIN_RETURNURL_SESSIONKEY = "admin_returnurl";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException
    {
        SetSiteModeForm form = (SetSiteModeForm) actionForm;

        // Only a submitted form changes the mode. Any other request falls through to the reset and
        // input forward at the end.
        if (isSubmitted())
        {
            UserSessionKey sessionKey = getSessionKey();
            ActionForward forwardTarget = null;
        	
            HttpSession session = request.getSession();
            String username = (String) session.getAttribute(ADMIN_USERNAME_SESSIONKEY);
            String password = (String) session.getAttribute(ADMIN_PASSWORD_SESSIONKEY);
            String returnUrl = (String) session.getAttribute(ADMIN_RETURNURL_SESSIONKEY);
            // The success message is queued before any branch. The logged-in branch then clears
            // it, and the failure branch adds a failure message alongside it.
            SessionMessages.addSessionMessage(request, "sfmain", "set_site_mode.success",
                    MessageUtil.renderString(request, "sfmain", "set_site_mode."+form.getSiteMode()));

            // user is logged in
            if (SessionManager.isLoggedIn(request.getSession()))
            {
            	// Clearing here drops the success message queued just above before forwarding to
            	// the stored return URL. In this branch setSiteMode is not called.
            	SessionMessages.clearAllSessionMessages(request);
            	return findForward(returnUrl, request, actionMapping);
            }
            
            
           try
            {
            	// Applies the form's mode with the current session key. An unknown mode raises
            	// InvalidSiteModeException.
            	getAccessControlService().setSiteMode(form.getSiteMode(), new UserSessionKey[] { sessionKey });
            } catch (InvalidSiteModeException e)
            {
                SessionMessages.addSessionMessage(request, "sfmain", "set_site_mode.failure", 
    			form.getSiteMode());
            	
            	// Reset sets the form's mode back to "ALM", as defined in SetSiteModeForm, before
            	// the input page is shown again.
            	form.reset(actionMapping, request);
            	return actionMapping.getInputForward();
            }
            // With no stored username there is nothing to log back in with. The mode has already
            // been set at this point, and the user is returned to the input page.
            if (StringUtil.isEmpty(username))
            {
            	// admin_username is not found in session, most likely log out is done
            	form.reset(actionMapping, request);
            	return actionMapping.getInputForward();
            }
            
            // log back in as an admin
            try
			{
				// Logs in with the credentials and return URL read from the session. The resulting
				// forward becomes this action's result once the cleanup below succeeds.
				forwardTarget = doLogin(request, response, sessionKey, actionMapping, username, password, returnUrl, false, false);
	            // The session is fetched again so the attribute removals below act on the session
	            // the request holds after login.
	            session = request.getSession();
			} catch (UserLoginException e)
			{
				// Each of the three login exceptions is rethrown wrapped in SfSystemException. The
				// method only declares RBACPermissionDeniedException, so the wrapper must be
				// unchecked.
				throw new SfSystemException(e);
			} catch (ValidCredentialsUnknownUserException e)
			{
				throw new SfSystemException(e);
			} catch (ValidCredentialsNoDBException e)
			{
				throw new SfSystemException(e);
			}

	        // Removing the stored username means a repeat of this request takes the empty-username
	        // branch instead of logging in again.
	        session.removeAttribute(ADMIN_USERNAME_SESSIONKEY);
	        session.removeAttribute(ADMIN_PASSWORD_SESSIONKEY);
	        session.removeAttribute(ADMIN_RETURNURL_SESSIONKEY);
	        // Clears the submitted flag so the same submission is not processed twice.
	        clearSubmitted();
            
        	try
			{
				// set up the session credentials
				SessionManager.refreshCurrentUser(request, sessionKey);
			} catch (InvalidUsernameException e)
			{
				throw new SfSystemException(e);
			}
            
            // The same success message is queued a second time, after the login and user refresh.
            SessionMessages.addSessionMessage(request, "sfmain", "set_site_mode.success",
                    MessageUtil.renderString(request, "sfmain", "set_site_mode."+form.getSiteMode()));
            
            
            return forwardTarget;
        } else
        {
            // Resetting puts "ALM" into the form before the input page renders.
            form.reset(actionMapping, request);
            return actionMapping.getInputForward();
        }

    }

}
