/*
 * Drives the forced password change page for a session that is not yet logged in. The current
 * username and password kept in the session under the admin_* keys serve as the old credentials,
 * the authentication service sets the new password taken from the form, and the inherited doLogin
 * then signs the user in. Every request first publishes password-length, rule-text and
 * autocomplete attributes for the page. When the service rejects the new password, each configured
 * rule is checked again here and the failures are shown as an HTML list. If login reports the site
 * mode as unset, the site mode is set and login is tried again.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This Action controls the forced password change interface.
 */
public class ForcePasswordChangeAction extends LoginAction {

    private static Logger smLogger = Logger.getLogger(ForcePasswordChangeAction.class);
    /**
     * Request attribute the page reads for password autocomplete; it is set to "on" or "off" from
     * the browser-cache-password setting on every request.
     */
    private static final String PASSWORD_AUTOCOMPLETE_FLAG = "passwordAutoCompleteFlag";

    /**
     * Session keys for the pending user's name, current password and return URL; isForcedRedirect
     * needs the first two, and protectedExecute reads all three.
     */
    public static final String ADMIN_USERNAME_SESSIONKEY = "admin_username";
    public static final String ADMIN_PASSWORD_SESSIONKEY = "admin_password";
    public static final String ADMIN_RETURNURL_SESSIONKEY = "admin_returnurl";

    /**
     * Overridden perform method.  This method is invoked by the superclass to actually perform the forced password change.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, InvalidSiteModeException {
        // The cast needs the mapping to bind a ForcePasswordChangeForm; any other form type throws
        // ClassCastException here.
        ForcePasswordChangeForm form = (ForcePasswordChangeForm) actionForm;
        UserSessionKey sessionKey = getSessionKey();
        // important rules and requirements information is to be
        // presented on the page along with our form fields
        // we will get these values from our ConfigurationDO
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        int maxPasswordLength = configDO.getMaxPasswordLength();
        request.setAttribute("maxPasswordLength", Integer.toString(maxPasswordLength));
        request.setAttribute("pwdRules", getPasswordRules(request, "sfmain"));

        if (!configDO.getUseBrowserCachePassword()) {
            request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "off");
        }
        else {
            request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "on");
        }

        // A request that is not a submission gets the form only when both session credentials are
        // present, and the form is reset first so old field values don't show. Otherwise a
        // logged-in user goes to myPage and anyone else to login.
        if (!this.isSubmitted()) {
            if (this.isForcedRedirect(request)) {
                form.reset(mapping, request);
                return mapping.getInputForward();
            }
            else {
                if (isLoggedIn()) {
                    return (findForward(mapping, "myPage"));
                }
                else {
                    return (findForward(mapping, "login"));
                }
            }
        }

        // Stays null until doLogin or the site-mode fallback assigns it; it is the forward a
        // successful change returns.
        ActionForward forwardConfig = null;
        
        HttpSession session = request.getSession();
        
        // Read before the login check because returnUrl is also needed by the final forward for an
        // already logged-in session.
        String username = (String) session.getAttribute(ADMIN_USERNAME_SESSIONKEY);
        String password = (String) session.getAttribute(ADMIN_PASSWORD_SESSIONKEY);
        String returnUrl = (String) session.getAttribute(ADMIN_RETURNURL_SESSIONKEY);
        
        // Only a session that is not logged in changes the password here; a logged-in session
        // skips to the return-URL forward at the end.
        if(!SessionManager.isLoggedIn(request.getSession()))
        {
            ActionErrors errors = new ActionErrors();

            // The mismatch check runs only when a new password was typed. Both fields are cleared
            // so the form comes back blank, with the error attached to confirmNewPassword.
            if ( form.getNewPassword() != null && form.getNewPassword().length() > 0 ) {
                if (!form.getNewPassword().equals( form.getConfirmNewPassword()) ) {
                    errors.add("confirmNewPassword", new ActionMessage("error.sfmain.resetpassword.password_mismatch"));
                    saveErrors(request, errors);
                    form.setNewPassword(null);
                    form.setConfirmNewPassword(null);
                    return (mapping.getInputForward());
                }
            }


            // Without both stored credentials there is no old password to pass to setPassword, so
            // the user is sent to login.
            if (username == null || password == null) {
                return (findForward(mapping, "login"));
            }
            // Only null is caught here; an empty string goes on to setPassword.
            if (form.getNewPassword() == null) {
                return (mapping.getInputForward());
            }

            try {
                // The stored session password is passed as the old password. An
                // InvalidPasswordException from the service is handled below by listing the
                // configured rules the new password breaks.
                getAuthenticationService().setPassword(username, form.getNewPassword().toCharArray(), password.toCharArray(), new UserSessionKey[] {sessionKey});
            }
            catch (InvalidUsernameException e) {
                // An unknown stored username is raised as a system failure, not shown as a form
                // error.
                throw new SfSystemException(e);
            }
            catch (InvalidPasswordException e) {

                // Each enabled rule is checked again and every failure adds one localized line. If
                // none fails, only the general message is shown.
                ArrayList errDetail = new ArrayList();
                Locale userLocale = RequestUtil.getUserLocale(request);
                String pwdErrors = Localizer.getLocalizedApplicationString("error.new-password-is-invalid", "sfmain", userLocale);

                boolean requiresMixedCase = configDO.getPasswordRequiresMixedCase();
                if (requiresMixedCase) {
                    if (!PasswordUtil.isPasswordMixedCase(form.getNewPassword())) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiresMixedCase", "sfmain", userLocale));
                    }
                }

                boolean requiresNonAlphaNum = configDO.getPasswordRequiresNonAlphaNum();
                if (requiresNonAlphaNum) {
                    if (!PasswordUtil.doesPasswordHaveNonAlphnum(form.getNewPassword())) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiresNonAlphaNum", "sfmain", userLocale));
                    }
                }

                boolean requiresRequiresNumber = configDO.getPasswordRequiresNumber();
                if (requiresRequiresNumber) {
                    if (!PasswordUtil.doesPasswordHaveNumbers(form.getNewPassword())) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiresRequiresNumber", "sfmain", userLocale));
                    }
                }

                // Each length check runs only when its limit is positive. The configured limit
                // fills the message, so a minimum of 8 shows the number 8 in the text.
                if (configDO.getMinimumPasswordLength() > 0)
                {
                    if (!PasswordUtil.isPasswordMinimumLength(form.getNewPassword(), RequestUtil.getUserSessionKey(request))) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiredLength", new Object[] {configDO.getMinimumPasswordLength()}, "sfmain", userLocale));
                    }
                }
                if (configDO.getMaxPasswordLength() > 0)
                {
                    if (!PasswordUtil.isPasswordWithinMaxLength(form.getNewPassword(), RequestUtil.getUserSessionKey(request))) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.maxPasswordLength", new Object[] {configDO.getMaxPasswordLength()}, "sfmain", userLocale));
                    }
                }
                // The username check runs only when the configuration forbids usernames in
                // passwords.
                if (!configDO.getAllowUsernameInPassword())
                {
                    if (PasswordUtil.isUserNameInPassword(form.getNewPassword(), username, RequestUtil.getUserSessionKey(request))) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noUsername", "sfmain", userLocale));
                    }
                }
                if (!StringUtil.isEmpty(configDO.getForbiddenPassword()))
                {
                    // The message names the word that matched, as returned by
                    // getForbiddenMatchWord.
                    if (PasswordUtil.isForbiddenString(form.getNewPassword(), RequestUtil.getUserSessionKey(request))) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noForbiddenPassword", new Object[]{PasswordUtil.getForbiddenMatchWord(form.getNewPassword(), RequestUtil.getUserSessionKey(request))}, "sfmain", userLocale));
                    }
                }
                // now check for possible dynamically generated errors
                if (configDO.getRequirePasswordSecurity()) {
                    // Dictionary and history checks run only when password security is required.
                    // Exceptions from them are ignored, so the rules already gathered are still
                    // reported.
                    try {
                        if (PasswordUtil.isDictionaryWord(form.getNewPassword(), RequestUtil.getUserSessionKey(request))) {
                            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noDictionary", "sfmain", userLocale));
                        }
                        // History is checked through the authentication service with the stored
                        // username; the message shows the configured history age.
                        if (!getAuthenticationService().isValidHistoryPassword(username, form.getNewPassword().toCharArray(), new UserSessionKey[]{getSessionKey()})) {
                            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noHistory", new Object[] {configDO.getPasswordHistoryAge()}, "sfmain", userLocale));
                        }
                    }
                    catch (InvalidPasswordException e1) {
                        // ignore exception errors at this point
                    }
                    catch (InvalidUsernameException e1) {
                        // ignore exception errors at this point
                    }

                }
                // reset the password fields values
                form.setNewPassword(null);
                form.setConfirmNewPassword(null);
                // build up the error message message for displaying and apply directly
                // through the request object
                if (!errDetail.isEmpty()) {
                    // Failures are added as HTML, so two failures give the general text followed
                    // by <ul><li>first</li><li>second</li></ul>. The page reads this from the
                    // errorMessage request attribute, not from Struts errors.
                    pwdErrors += "<ul>" ;
                    for (int i=0; i<errDetail.size(); i++) {
                        pwdErrors += "<li>" + errDetail.get(i) + "</li>";
                    }
                    pwdErrors += "</ul>";
                }
                final String errorMessage = "errorMessage";
                request.setAttribute(errorMessage, pwdErrors);
                clearSubmitted();
                return (mapping.getInputForward());
            }
            // at this point, we know password is valid
            try {
                // A return URL that points at the change-password page is sent to the user view
                // instead. doLogin signs in with the new password and is given the success message
                // key.
                String targetUrl = constructTargetURL(returnUrl);
                forwardConfig = doLogin(request, response, sessionKey, mapping, username, form.getNewPassword(), targetUrl, false, false, "force_password_change.message.success");
            }
            catch (SiteModeUnsetException e) {
                // When doLogin reports the site mode unset, the success message is added directly,
                // the site mode is set to ALM with the current session key, and login is retried
                // with the raw returnUrl, not the rewritten one. The retry's forward is ignored
                // and myPage is used.
                SessionMessages.addSessionMessage(request, "sfmain", "force_password_change.message.success");

                getAccessControlService().setSiteMode("ALM", new UserSessionKey[] {sessionKey});

                try {
                    doLogin(request, response, sessionKey, mapping, username, form.getNewPassword(), returnUrl, false, false, "force_password_change.message.success");
                }
                catch (UserLoginException e1) {
                    throw new SfSystemException(e1);
                }
                catch (ValidCredentialsUnknownUserException e1) {
                    throw new SfSystemException(e1);
                }
                catch (ValidCredentialsNoDBException e1) {
                    throw new SfSystemException(e1);
                }
                clearSubmitted();

                try {
                    // On this path the current user is refreshed here and again after the outer
                    // try, so refreshCurrentUser runs twice.
                    SessionManager.refreshCurrentUser(request, sessionKey);
                }
                catch (InvalidUsernameException e1) {
                    throw new SfSystemException(e1);
                }
                forwardConfig = findForward(mapping, "myPage");
                // setCookies is called only on the site-mode fallback path.
                setCookies(request, response);
            }
            catch (UserLoginException e) {
                throw new SfSystemException(e);
            }
            catch (ValidCredentialsUnknownUserException e) {
                throw new SfSystemException(e);
            }
            catch (ValidCredentialsNoDBException e) {
                throw new SfSystemException(e);
            }

            // Runs on both the normal and the site-mode paths, after forwardConfig has been
            // chosen.
            try {
                SessionManager.refreshCurrentUser(request, sessionKey);
            }
            catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
            return forwardConfig;
        }

        // Reached only by a submission from a session already logged in; it forwards to the stored
        // return URL, which is null if the session holds none.
        return findForward(returnUrl, request, mapping);
    }

    /**
     * True only when the session holds both the username and the password attributes. getSession()
     * creates a session when none exists, so a brand-new request gets false because both
     * attributes are missing.
     */
    private boolean isForcedRedirect(HttpServletRequest request) {
        boolean forcedRedirect = false;
        HttpSession session = request.getSession();
        if (session != null) {
            String adminCredential = (String) session.getAttribute(ADMIN_USERNAME_SESSIONKEY);
            if (adminCredential != null) {
                adminCredential = (String) session.getAttribute(ADMIN_PASSWORD_SESSIONKEY);

                if (adminCredential != null) {
                    forcedRedirect = true;
                }
            }
        }

        return forcedRedirect;
    }
        
    /**
     * Replaces every occurrence of the change-password path, so /sfmain/do/changePassword?x=1
     * becomes /global/do/viewUser?x=1. A null, blank or non-matching URL is returned unchanged.
     */
    private String constructTargetURL(String returnUrl) {
        if(returnUrl != null && returnUrl.trim().length() > 0 && returnUrl.indexOf("/sfmain/do/changePassword") > -1) {
        	returnUrl = returnUrl.replace("/sfmain/do/changePassword", "/global/do/viewUser");
        }
        return returnUrl;
    }
}
