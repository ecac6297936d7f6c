/*
 * Handles both showing and submitting the password-reset page. It takes the username and
 * activation code from the submitted ResetPasswordForm, or from request parameters on a plain
 * view, and compares the code with the one the user service returns for that user. Missing values
 * or a mismatch go to "fail", an expired code goes to "expired", and a match on a plain view goes
 * back to the input page. On a matching submission, setPassword checks the retyped password and
 * sets it through the authentication service. It lists any rejected rules in an HTML error
 * message, or else saves the user record and forwards to "success" or "fail".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.ActivationCodeExpiredException;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Sets a user's password after checking the activation code, and forwards to
 * "success", "fail" or "expired". The following values are used:
 * <ul>
 * <li>username: the username of the user to update</li>
 * <li>hashcode: the user's activation code</li>
 * <li>password - the user's new password</li>
 * </ul>
 */
public class ResetPasswordAction extends AbstractAction {

    /**
     * Request attribute name that tells the page whether this is a first password setting, decided
     * from the activation code's "init" prefix.
     */
    private static final String INITIAL_PASSWORD_SETTING = "isInitialPasswordSetting";

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws InvalidUsernameException, NoSuchObjectException,
            VersionMismatchException, UserLimitExceededException {

        ActionErrors errors = new ActionErrors();
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        // get the max password length.
        int maxPasswordLength = sfConfig.getMaxPasswordLength();
        // These attributes are set before any check, so the page has the length limit and the
        // password rules on every forward, including "fail" and "expired".
        request.setAttribute("maxPasswordLength", Integer.toString(maxPasswordLength));
        request.setAttribute("pwdRules", getPasswordRules(request, "sfmain"));

        ResetPasswordForm resetPwdForm = (ResetPasswordForm) form;
        String username = null;
        String hashCode = null;

        // The form was submitted.
        if (isSubmitted()) {
            username = resetPwdForm.getUsername();
            hashCode = resetPwdForm.getHashCode();
        }
        else { // values come from the request parameters.
            username = request.getParameter("username");
            hashCode = request.getParameter("hashcode");
        }
        // Both values are echoed back as request attributes, even when null, before the null check
        // below.
        request.setAttribute("hashCode", hashCode);
        request.setAttribute("username", username);

        // Without the user and activation code values we forward to "fail".
        if (username == null || hashCode == null) {
            // If either value is null, for example on a view with no hashcode parameter, the
            // action stops here before the user service is called.
            return mapping.findForward("fail");
        }

        // The user is looked up by the supplied username. InvalidUsernameException or
        // NoSuchObjectException from this call are declared by protectedExecute and not caught.
        UserDO userDO = getUserService().getUserData(username, new UserSessionKey[] { getSessionKey() });
        String currentActivationCode = null;
        try {
            currentActivationCode = getUserService().getActivationCode(userDO.getUsername(),
                    new UserSessionKey[] { getSessionKey() });
            // A stored code starting with "init" sets the attribute to true. Any other code, or
            // null, sets it to false.
            if (currentActivationCode != null && currentActivationCode.startsWith("init")) {
                request.setAttribute(INITIAL_PASSWORD_SETTING, new Boolean(true));
            }
            else {
                request.setAttribute(INITIAL_PASSWORD_SETTING, new Boolean(false));
            }
        }
        catch (ActivationCodeExpiredException e) {
            // An expired code stops here with a global error that names the user, before the
            // hosted-mode flag is set or the code is compared.
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.activation_code_expired",
                    new Object[] { userDO.getUsername() }));
            saveErrors(request, errors);
            return (mapping.findForward("expired"));
        }

        // if is in hosted mode then want use just show empty menu bar
        if (sfConfig.getIsHostedMode()) {
            // Only this flag depends on hosted mode; the code comparison below runs the same way
            // in either mode.
            request.setAttribute("showBlankMenuBar", Boolean.TRUE);
        }

        // If the activation code doesn't match, then we fail.
        if (currentActivationCode != null && currentActivationCode.equals(hashCode)) {

            // Items are just submitted, try setting a password.
            if (isSubmitted()) {
                // Only a submission whose code equals the stored one gets here; String.equals
                // makes the comparison exact and case-sensitive.
                return setPassword(mapping, request, errors, resetPwdForm, userDO);
            }

            // Viewings of the page will not attempt to set the password.
            else {
                // A plain view with a valid code shows the input page without changing anything.
                return mapping.getInputForward();
            }

        }
        else {
            // A wrong code, or no stored code at all, goes to "fail".
            return mapping.findForward("fail");
        }

    }

    /**
     * Sets the new password and saves the user, relying on protectedExecute to have already
     * checked the activation code. Returns the input forward when the retyped password differs or
     * the password is rejected, "fail" when the save hits LastSuperUserException, and "success"
     * otherwise.
     */
    private ActionForward setPassword(ActionMapping mapping, HttpServletRequest request, ActionErrors errors,
            ResetPasswordForm resetPwdForm, UserDO userDO) throws InvalidUsernameException, VersionMismatchException,
            NoSuchObjectException, UserLimitExceededException {
        // Set the password and then forward to success or fail
        // depending upon what happens in setting their password.
        if (!resetPwdForm.getPassword().equals(resetPwdForm.getPasswordRetype())) {
            // A mismatch is saved as a field error on "password" and returns before the user or
            // the password is changed.
            errors.add("password", new ActionMessage("error.password-mismatch"));
            saveErrors(request, errors);

            return mapping.getInputForward();
        }
        else {
            // A pending user becomes active here.
            if (UserStatus.PENDING.equals(userDO.getStatus())) {
                userDO.setStatus(UserStatus.ACTIVE);
            }

            stripLockedAndExpiredString(userDO);

            try {
                // We explicitly set the password in AuthenticationService instead of
                // UserService.
                getAuthenticationService().setPassword(userDO.getUsername(), resetPwdForm.getPassword().toCharArray(),
                        new UserSessionKey[] { getSessionKey() });
                // userDO is replaced by a fresh copy from the user service, and this copy is the
                // one setUserData saves below.
                userDO = getUserService().getUserData(userDO.getUsername(), new UserSessionKey[] { getSessionKey() });
            }
            catch (InvalidPasswordException e) {
                // The exception is not inspected. Instead, each rule enabled in the configuration
                // is checked again against the new password, and each rule it fails adds a
                // localized line to errDetail.
                ConfigurationDO configDO = SfConfiguration.getConfiguration();
                ArrayList errDetail = new ArrayList();
                String pwdErrors;

                // Localized heading, followed by the list of failed rules below.
                Locale userLocale = RequestUtil.getUserLocale(request);

                pwdErrors = Localizer.getLocalizedApplicationString("error.new-password-is-invalid", "sfmain",
                        userLocale);
                
                boolean requiresMixedCase = configDO.getPasswordRequiresMixedCase();
                if (requiresMixedCase) {
                    if (!PasswordUtil.isPasswordMixedCase(resetPwdForm.getPassword()))
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.requiresMixedCase", "sfmain", userLocale));
                }

                boolean requiresNonAlphaNum = configDO.getPasswordRequiresNonAlphaNum();
                if (requiresNonAlphaNum) {
                    if (!PasswordUtil.doesPasswordHaveNonAlphnum(resetPwdForm.getPassword()))
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.requiresNonAlphaNum", "sfmain", userLocale));
                }
                boolean requiresRequiresNumber = configDO.getPasswordRequiresNumber();
                if (requiresRequiresNumber) {
                    if (!PasswordUtil.doesPasswordHaveNumbers(resetPwdForm.getPassword()))
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.requiresRequiresNumber", "sfmain", userLocale));
                }
                // A length rule applies only when its configured limit is above zero, and the
                // limit is passed into the message: a minimum of 8, for example, gives a message
                // that carries 8.
                if (configDO.getMinimumPasswordLength() > 0) {

                    if (!PasswordUtil.isPasswordMinimumLength(resetPwdForm.getPassword(),
                            RequestUtil.getUserSessionKey(request))) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiredLength",
                                new Object[] { Integer.valueOf(configDO.getMinimumPasswordLength()) }, "sfmain",
                                userLocale));
                    }
                }
                if (configDO.getMaxPasswordLength() > 0) {

                    if (!PasswordUtil.isPasswordWithinMaxLength(resetPwdForm.getPassword(),
                            RequestUtil.getUserSessionKey(request))) {
                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.maxPasswordLength",
                                    new Object[] { Integer.valueOf(configDO.getMaxPasswordLength()) }, "sfmain",
                                    userLocale));
                    }
                }
                // The username check runs only when the configuration disallows usernames in
                // passwords; PasswordUtil decides whether there is a match.
                if (!configDO.getAllowUsernameInPassword()) {
                    if (PasswordUtil.isUserNameInPassword(resetPwdForm.getPassword(), userDO.getUsername(),
                            RequestUtil.getUserSessionKey(request)))

                        errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noUsername",
                                "sfmain", userLocale));

                }

                // The forbidden-word check is skipped when no forbidden password is configured.
                // When it matches, the matched word is placed into the message.
                if (!StringUtil.isEmpty(configDO.getForbiddenPassword())) {
                    if (PasswordUtil.isForbiddenString(resetPwdForm.getPassword(),
                            RequestUtil.getUserSessionKey(request)))
                        errDetail.add(Localizer.getLocalizedApplicationString(
                                "error.password_validation.noForbiddenPassword",
                                new Object[] { PasswordUtil.getForbiddenMatchWord(resetPwdForm.getPassword(),
                                        RequestUtil.getUserSessionKey(request)) }, "sfmain", userLocale));

                }
                // The dictionary and history checks run only when password security is required.
                if (configDO.getRequirePasswordSecurity()) {
                    try {

                        if (PasswordUtil.isDictionaryWord(resetPwdForm.getPassword(),
                                RequestUtil.getUserSessionKey(request)))
                            errDetail.add(Localizer.getLocalizedApplicationString(
                                    "error.password_validation.noDictionary", "sfmain", userLocale));
                        // The history check goes through the authentication service with the
                        // current session key. Its message carries the configured history age.
                        if (!getAuthenticationService().isValidHistoryPassword(userDO.getUsername(),
                                resetPwdForm.getPassword().toCharArray(),
                                new UserSessionKey[] { getSessionKey() }))
                            errDetail.add(Localizer.getLocalizedApplicationString(
                                    "error.password_validation.noHistory",
                                    new Object[] { Integer.valueOf(configDO.getPasswordHistoryAge()) }, "sfmain",
                                    userLocale));

                    }

                    catch (InvalidPasswordException e1) {
                    }
                    catch (InvalidUsernameException e1) {
                    }
                }
                // For example, if mixed case is required and PasswordUtil finds the password is
                // not mixed case, pwdErrors becomes the heading followed by <ul><li>the mixed-case
                // message</li></ul>. If no failing rule is found, errorMessage is not set.
                if (!errDetail.isEmpty()) {
                    pwdErrors = pwdErrors + "<ul>";
                    for (int i = 0; i < errDetail.size(); i++)
                        pwdErrors = pwdErrors + "<li>" + (String) errDetail.get(i) + "</li>";
                    pwdErrors = pwdErrors + "</ul>";
                    String errorMessage = "errorMessage";
                    request.setAttribute(errorMessage, pwdErrors);
                }
                // The input page is returned whether or not any details were found, and the user
                // record is not saved on this path.
                return mapping.getInputForward();
            }
            
            try {
                // Super users are saved with the system session key. An
                // IllegalUserModificationException is not expected here and is
                // converted to a runtime SfSystemException.
                if (userDO.getIsSuperUser()) {
                    getUserService().setUserData(userDO, new UserSessionKey[] { UserConstants.SYSTEM_USERSESSION_KEY });
                }
                else {
                    getUserService().setUserData(userDO, new UserSessionKey[] { getSessionKey() });
                }

            }
            catch (LastSuperUserException e) {
                // Saving would leave no super user, so a global error naming the user is saved and
                // the method forwards to "fail".
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.LAST_SUPER_USER",
                        new Object[] { userDO.getUsername() }));
                saveErrors(request, errors);
                return (mapping.findForward("fail"));
            }
            catch (IllegalUserModificationException e) {
                throw new SfSystemException(e);
            }
            catch (InvalidUserEmailException e) {
                errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
            }
            catch (InvalidUserHostEmailException e) {
                errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
            }
            catch (InvalidUserFullNameException e) {
                // The maxlength message gets the full name and the limit 128 as its two arguments;
                // the organization case below does the same with the company name.
                errors.add("fullName", new ActionMessage("errors.maxlength", userDO.getFullName(),
                        Integer.valueOf(128)));
            }
            catch (InvalidOrganizationNameException e) {
                errors.add("organizationName", new ActionMessage("errors.maxlength", userDO.getCompanyName(),
                        Integer.valueOf(128)));
            }
            catch (InvalidLicenseException e) {
                errors.add("licenseType", new ActionMessage("error.invalid-licenseType", userDO.getLicenseType()));
            }

            // Reached after a normal save and after any of the field-error catches above.
            return (mapping.findForward("success"));
        }

    }

}
