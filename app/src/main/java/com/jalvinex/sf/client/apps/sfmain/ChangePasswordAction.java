/*
 * Handles the change-password page for the signed-in user. Each request publishes the maximum
 * length, the password rules and an autocomplete flag for the page. A submitted form has its old
 * password verified and its new and confirmation fields compared, and the new password is then
 * sent to the authentication service. When the service rejects the new password, the configured
 * policy checks are rerun here to say which rules were broken, with a generic message if none
 * match. Collected errors become one HTML list in errorMessage and send the user back to edit.
 * Success forwards to success with the username.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action that lets the current user change their password and
 * reports which password security rules a rejected new password breaks.
 */
public class ChangePasswordAction extends AbstractAction {

    /**
     * Request attribute that tells the page whether to set autocomplete on the password fields to
     * on or off.
     */
    private static final String PASSWORD_AUTOCOMPLETE_FLAG = "passwordAutoCompleteFlag";

    /**
     * The maximum length and rules are set on the request before the user checks, so they are
     * present even when a permission exception is thrown below.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException, InvalidPasswordException {
        ChangePasswordForm form = (ChangePasswordForm) actionForm;
        UserSessionKey sessionKey = getSessionKey();

        // Collects localized messages from the old-password, mismatch and policy checks. Any entry
        // sends the user back to the edit view.
        ArrayList errDetail = new ArrayList();

        /** get password security settings */
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        int maxPasswordLength = configDO.getMaxPasswordLength();
        // Stored as a String, not an Integer, for the page.
        httpServletRequest.setAttribute("maxPasswordLength", Integer.toString(maxPasswordLength));
        httpServletRequest.setAttribute("pwdRules", getPasswordRules(httpServletRequest, "sfmain"));

        UserDO userDO = getUserData();
        Locale userLocale = RequestUtil.getUserLocale(httpServletRequest);

        // Having no user data for the session is treated as a permission failure.
        if (userDO == null) {
            throw new RBACPermissionDeniedException();
        }

        // If using external user authentication don't allow the password to be changed unless
        // the admin is logged in

        if (configDO.getIsUsingExternalUserAuthentication() && !"admin".equals(userDO.getUsername())) {
            throw new RBACPermissionDeniedException();
        }

        // check to see if we need to stop the browser from auto-caching the password
        if (!configDO.getUseBrowserCachePassword()) {
            // tell the JSP to set the autocomplete attribute to off
            httpServletRequest.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "off");
        } else {
            // leave it intact as the default is on
            httpServletRequest.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "on");
        }


        // Is the form already submitted to the server?
        if (isSubmitted()) {
            String username = userDO.getUsername();

            // Becomes true only when a non-empty new password matches its confirmation. With an
            // empty new password and a correct old one, no error is recorded and the request
            // forwards to success without any change.
            boolean setPassword = false;
            // Kept as a char array because both verifyUserPassword and setPassword take the old
            // password in that form.
            char[] oldPassword = form.getOldPassword().toCharArray();

            // The localized heading serves both as the fallback error when no specific rule
            // explains a rejection and as the prefix of the final HTML message.
            String pwdErrors = Localizer.getLocalizedApplicationString(
                    "error.new-password-is-invalid", "sfmain", userLocale);

            // first make sure that the old password is good
            if (!getAuthenticationService().verifyUserPassword(username.toCharArray(), oldPassword,
                    new UserSessionKey[]{sessionKey})) {
                // A wrong old password does not end processing here; the new-password checks below
                // still run, and the entry alone sends the user back to edit.
                errDetail.add(Localizer.getLocalizedApplicationString(
                        "error.INVALID_PASSWORD", "sfmain", userLocale));
            }

            // if the new password is there check it to see if it is good
            if (form.getNewPassword() != null && form.getNewPassword().length() > 0) {
                // does the confirm field match the new password field?
                if (!form.getNewPassword().equals(form.getConfirmNewPassword())) {
                    errDetail.add(Localizer.getLocalizedApplicationString(
                            "error.sfmain.resetpassword.password_mismatch", "sfmain", userLocale)
                    );
                    // Both new fields are cleared so the page shows them empty, and setPassword
                    // stays false.
                    form.setNewPassword(null);
                    form.setConfirmNewPassword(null);
                } else {
                    // set the password
                    setPassword = true;
                }
            }

            // if the password should be set then try it
            if (setPassword) {
                // call the authentication service to set the password
                try {
                    // Only an InvalidPasswordException from the service leads to the rule checks
                    // below, which explain the rejection rather than decide it.
                    getAuthenticationService().setPassword(username, form.getNewPassword().toCharArray(),
                            oldPassword, new UserSessionKey[]{sessionKey});
                    SessionMessages.addSessionMessage(httpServletRequest, "change_password.message.success");
                } catch (InvalidUsernameException e) {
                    // We should never get this, so just throw a generic system exception
                    throw new SfSystemException(e);
                } catch (InvalidPasswordException e) {
                    // Check this new password to see if it fits within our security policies
                    boolean requiresMixedCase = configDO.getPasswordRequiresMixedCase();
                    // Each rule is reported only when the configuration turns it on and the new
                    // password breaks it, so several messages can appear together.
                    if (requiresMixedCase && !PasswordUtil.isPasswordMixedCase(form.getNewPassword())) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.requiresMixedCase", "sfmain", userLocale));
                    }
                    boolean requiresNonAlphaNum = configDO.getPasswordRequiresNonAlphaNum();
                    if (requiresNonAlphaNum && !PasswordUtil.doesPasswordHaveNonAlphnum(form.getNewPassword())) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.requiresNonAlphaNum", "sfmain", userLocale));
                    }
                    boolean requiresRequiresNumber = configDO.getPasswordRequiresNumber();

                    if (requiresRequiresNumber && !PasswordUtil.doesPasswordHaveNumbers(form.getNewPassword())) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.requiresRequiresNumber", "sfmain", userLocale));
                    }
                    // Length rules apply only when their configured limit is above zero, and the
                    // limit fills the message's placeholder; for example, a minimum of 8 gives a
                    // message naming 8.
                    if (configDO.getMinimumPasswordLength() > 0 && !PasswordUtil.isPasswordMinimumLength(
                            form.getNewPassword(), RequestUtil.getUserSessionKey(httpServletRequest))) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.requiredLength",
                                new Object[]{configDO.getMinimumPasswordLength()}, "sfmain", userLocale));
                    }
                    if (configDO.getMaxPasswordLength() > 0 && !PasswordUtil.isPasswordWithinMaxLength(
                            form.getNewPassword(), RequestUtil.getUserSessionKey(httpServletRequest))) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.maxPasswordLength",
                                new Object[]{configDO.getMaxPasswordLength()}, "sfmain", userLocale));
                    }

                    // Reported only when usernames are not allowed in passwords and PasswordUtil
                    // finds the username in the new one.
                    if (!configDO.getAllowUsernameInPassword() && PasswordUtil.isUserNameInPassword(
                            form.getNewPassword(), username, RequestUtil.getUserSessionKey(httpServletRequest))) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.noUsername", "sfmain", userLocale));
                    }
                    // Checked only when a forbidden-password setting is present, and the message
                    // names the word that getForbiddenMatchWord finds in the new password.
                    if (!StringUtil.isEmpty(configDO.getForbiddenPassword()) &&
                            PasswordUtil.isForbiddenString(form.getNewPassword(),
                                    RequestUtil.getUserSessionKey(httpServletRequest))) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.noForbiddenPassword",
                                new Object[]{
                                        PasswordUtil.getForbiddenMatchWord(form.getNewPassword(),
                                                RequestUtil.getUserSessionKey(httpServletRequest))
                                }, "sfmain", userLocale));
                    }
                    // check dictionary and password history
                    if (configDO.getRequirePasswordSecurity()) {
                        // Dictionary and history checks run only when password security is
                        // required. Exceptions from them are ignored, so a failing check simply
                        // adds no message.
                        try {
                            if (PasswordUtil.isDictionaryWord(form.getNewPassword(),
                                    RequestUtil.getUserSessionKey(httpServletRequest))) {
                                errDetail.add(Localizer.getLocalizedApplicationString(
                                        "error.password_validation.noDictionary", "sfmain", userLocale));
                            }
                            // The history message is filled with the configured password history
                            // age.
                            if (!getAuthenticationService().isValidHistoryPassword(username,
                                    form.getNewPassword().toCharArray(), new UserSessionKey[]{getSessionKey()})) {
                                errDetail.add(Localizer.getLocalizedApplicationString(
                                        "error.password_validation.noHistory",
                                        new Object[]{
                                                configDO.getPasswordHistoryAge()}, "sfmain", userLocale));
                            }

                        } catch (InvalidPasswordException e1) {
                            // ignored
                        } catch (InvalidUsernameException e1) {
                            // ignored
                        }
                    }
                    // If the service rejected the password but no rule here explains it, the
                    // heading is added as the only error so the edit view is still shown. The
                    // final message is then the heading followed by a one-item list holding the
                    // heading again.
                    if (errDetail.isEmpty()) {
                        errDetail.add(pwdErrors);
                    }
                }
            }

            // Are there any errors?
            if (!errDetail.isEmpty()) {
                // Clean out the "submitted" flag.
                clearSubmitted();
                // set up the error message
                pwdErrors += "<ul>";
                // Example: errors A and B give the heading followed by
                // <ul><li>A</li><li>B</li></ul>, with entries in the order they were added.
                for (int i = 0; i < errDetail.size(); i++) {
                    pwdErrors += "<li>" + errDetail.get(i) + "</li>";
                }
                pwdErrors += "</ul>";

                String errorMessage = "errorMessage";
                httpServletRequest.setAttribute(errorMessage, pwdErrors);
                // And reset the user and password
                form.setOldPassword(null);
                form.setNewPassword(null);
                form.setConfirmNewPassword(null);
                // tell the JSP whether the user is a super user
                httpServletRequest.setAttribute("isSuperUser", userDO.getIsSuperUser());
                return actionMapping.findForward("edit");
            } else {
                // Clean out the "submitted" flag.
                clearSubmitted();
                // Everything went well.
                Map forwardParameters = new HashMap();
                // The username goes to the success forward as a parameter through AbstractAction's
                // findForward.
                forwardParameters.put("username", userDO.getUsername());
                return findForward(actionMapping, "success", forwardParameters);
            }
        } else {
            // Clear out fields.
            form.reset(actionMapping, httpServletRequest);
            // An unsubmitted request resets the form fields and shows the edit view.
            return actionMapping.findForward("edit");
        }
    }

}
