/*
 * Handles the direct login page: an already logged-in user goes to myPage, a submitted username
 * and password are passed to the inherited doLogin, and each login failure is mapped to a forward
 * or error message. Failures needing a follow-up step, EULA acceptance or a forced password
 * change, store the credentials and return URL in the session for that step. Unsubmitted requests
 * whose URL names a project under the login path are redirected to that project's URL, and all
 * others get the login page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.PasswordExpiredException;
import com.jalvinex.sf.server.services.authentication.UserDisabledLoginException;
import com.jalvinex.sf.server.services.authentication.UserEulaLoginException;
import com.jalvinex.sf.server.services.authentication.UserPendingLoginException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class DirectLoginAction
    extends LoginAction
{
    private static Logger smLogger = Logger.getLogger(DirectLoginAction.class);

    public ActionForward protectedExecute(
                                              ActionMapping actionMapping,
                                              ActionForm actionForm,
                                              HttpServletRequest request,
                                              HttpServletResponse response
                                              )
        throws
            RBACPermissionDeniedException,
            InvalidSiteModeException
    {
        ActionErrors errors = new ActionErrors();
        
        // Set before the logged-in check so every forward from this request, including myPage,
        // carries the flag.
        request.setAttribute("fromDirectLogin", true);

        if (SessionManager.isLoggedIn(request.getSession()))
        {
            return findForward(actionMapping, "myPage");
        }
        // The key is read from the request even when no one is logged in and is passed on to
        // doLogin and the username availability lookup.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        // Hosted mode only adds a flag for a blank menu bar; the login flow itself is the same.
        if (sfConfig.getIsHostedMode())
        {
            request.setAttribute("showBlankMenuBar", Boolean.TRUE);
        }
        String requestUrl = null;

        if (isSubmitted())
        {
            LoginForm loginForm = (LoginForm) actionForm;
            String username = loginForm.getUsername();
            String password = loginForm.getPassword();
            String returnUrl = null;
            if (null != loginForm.getReturnToUrl())
            {
                // The return URL is HTML-unescaped and then, case-insensitively, stripped of
                // script blocks, elements containing javascript:, and elements whose opening tag
                // has whitespace followed by on; for example,
                // /sf/page&lt;script&gt;x&lt;/script&gt; becomes /sf/page.
                returnUrl =
                    StringEscapeUtils.unescapeHtml(loginForm.getReturnToUrl())
                        .replaceAll("(?i)<script.*?>.*?</script.*?>", "")
                        .replaceAll(
                            "(?i)<.*?javascript:.*?>.*?</.*?>", "")
                        .replaceAll(
                            "(?i)<.*?\\s+on.*?>.*?</.*?>", "");
            }
            // Username, password and return URL are already copied into locals, so doLogin and
            // every catch block below work from those values after the form is reset.
            loginForm.reset(actionMapping, request);
            try
            {
                // Passes false for both trailing flags; the same pair goes to the site-mode
                // fallback below.
                return doLogin(
                                request,
                                response,
                                sessionKey,
                                actionMapping,
                                username,
                                password,
                                returnUrl,
                                false,
                                false);
            }
            catch (UserEulaLoginException e)
            {
                // Creates the session if needed so the stored values are available to the
                // accept_eula step.
                HttpSession session = request.getSession(true);
                session.setAttribute("eula_username", username);
                session.setAttribute("eula_password", password);
                session.setAttribute("eula_returnurl", returnUrl);
                return findForward(actionMapping, "accept_eula");
            }
            catch (PasswordExpiredException e)
            {
                // Same pattern as the EULA case, under admin_-prefixed keys, for the
                // force_password_change step.
                HttpSession session = request.getSession(true);
                session.setAttribute("admin_username", username);
                session.setAttribute("admin_password", password);
                session.setAttribute("admin_returnurl", returnUrl);
                return findForward(actionMapping, "force_password_change");
            }
            catch (SiteModeUnsetException e)
            {
                // An unset site mode is not treated as a login failure; it is handed to the
                // inherited handler with the same arguments given to doLogin.
                return setSiteModeAndForwardToMyPage(request,
                                                     response,
                                                     sessionKey,
                                                     actionMapping,
                                                     username,
                                                     password,
                                                     returnUrl,
                                                     false,
                                                     false);
            }
            catch (UserLoginException e)
            {
                // Disabled and pending accounts get their own messages; any other
                // UserLoginException gets error.invalid-login.
                if (e instanceof UserDisabledLoginException)
                {
                    errors.add(
                               ActionErrors.GLOBAL_MESSAGE,
                               new ActionMessage("error.disabledLogin"));
                }
                else if (e instanceof UserPendingLoginException)
                {
                    errors.add(
                               ActionErrors.GLOBAL_MESSAGE,
                               new ActionMessage("error.pendingLogin"));
                }
                else
                {
                    errors.add(
                               ActionErrors.GLOBAL_MESSAGE,
                               new ActionMessage("error.invalid-login"));                                                          
                }
                saveErrors(request, errors);
                request.setAttribute("username", username);
                // Only a pending account sets showSendHashLink.
                if (e instanceof UserPendingLoginException)
                {
                    request.setAttribute(
                                         "showSendHashLink",
                                         Boolean.TRUE);
                }
                // The cleaned return URL is kept on the request as globalLoginReturnToURL for the
                // invalid-login page.
                request.setAttribute("globalLoginReturnToURL", returnUrl);
                loginForm.reset(actionMapping, request);
                request.setAttribute("login_invalid", Boolean.TRUE);
                return findForward(actionMapping, "login_invalid");
            }
            catch(ValidCredentialsUnknownUserException uue)
            {
                errors
                    .add(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionMessage("error.user.account.deleted"));
                saveErrors(request, errors);
                return findForward(actionMapping, "login_invalid");
            }
            catch(ValidCredentialsNoDBException nodbe){
                // Credentials were accepted but no local record exists: a free username sends the
                // user to unknownUser with the name as a parameter, while a taken one is reported
                // as pending.
                boolean userNameAvailability = getUserService().usernameAvailable(username, new UserSessionKey[]{sessionKey});
               
                if(userNameAvailability)
                {
                    HashMap parameters = new HashMap();
                    parameters.put("unknownUsername", username);
                
                    return findForward(actionMapping, "unknownUser",
                                                      parameters);
                }
                
                errors
                    .add(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionMessage("error.user.status.pending"));
                saveErrors(request, errors);
                return findForward(actionMapping, "login_invalid");
            }
        }
        // Reached for unsubmitted requests; a login URL naming a project is rewritten to the
        // project URL, trying the projects. form first and then projects/.
        try
        {
            requestUrl = RequestUtil.getRequestUrl(request);
            String toFind = "/sf/sfmain/do/login/projects.";
            int ind = requestUrl.indexOf(toFind);
            if( ind == -1)
            {
                toFind = "/sf/sfmain/do/login/projects/";
                ind = requestUrl.indexOf(toFind);
            }
            if((requestUrl != null) && (ind != -1))
            {
                String tmpUrl = requestUrl.substring(0,ind);
                // For example, <prefix>/sf/sfmain/do/login/projects.alpha gives project alpha and
                // redirects to <prefix>/sf/projects/alpha; with the slash form the text after
                // projects/ is used the same way.
                String project = requestUrl.substring(ind + toFind.length());

                requestUrl = tmpUrl + "/sf/projects/" + project;
                response.sendRedirect(requestUrl);
                // Returning null after sendRedirect leaves the response to the redirect rather
                // than rendering a forward.
                return null;
            }    
        }
        catch(Exception e)
        {
            // Any failure while building or sending the redirect is only logged at debug level,
            // and the request falls back to the plain login page.
            smLogger.debug("Error during login redirection : " + e.getMessage(), e);
        }
        
        
        return findForward(actionMapping, "login");
    }
}
