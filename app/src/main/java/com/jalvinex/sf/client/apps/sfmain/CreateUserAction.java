/*
 * Shows and processes the form for creating a user account, for administrators who hold the
 * Users-Create permission and for self-registration. protectedExecute first asks the user service
 * to verify the session, then fills request attributes the form page reads: password rules, sorted
 * locales, the permission flag, the username minimum length and the time zones. Next it rejects
 * external authentication, and also rejects callers without the permission when self-creation is
 * disabled or the site is in hosted mode. On submit it resolves the license, status, restriction,
 * locale and time zone, calls createUser, and maps each service exception to a field error.
 * checkPasswordValidity turns a rejected password into a localized HTML rule list, and the result
 * then selects one of three forwards.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.apps.sfmain.core.UserLockException;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserAccountRequestInfo;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.TimeZoneHandler;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This action class will display form to create a new user.
 */
public class CreateUserAction extends AbstractAction {

    // logger instance for this class
    private static final Logger smLogger = Logger.getLogger(CreateUserAction.class);

    /**
     * Request attribute name for the password auto-completion flag.
     */
    private static final String PASSWORD_AUTOCOMPLETE_FLAG = "passwordAutoCompleteFlag";

    /**
     * Executes the specified internal Action.
     * 
     * @param actionMapping the <code>ActionMapping</code> used to select this <code>Action</code> instance.
     * @param actionForm the <code>ActionForm</code> (optionally) associated with this <code>Action</code> instance.
     * @param request <code>HttpServletRequest</code> instance.
     * @param response <code>HttpServletResponse</code> instance.
     * @return <code>ActionForward</code> instance.
     * @throws RBACPermissionDeniedException if privilege to create user is not granted.
     * @throws MessagingException if exception is caused while writing email.
     * @throws UserLimitExceededException if user limit exceeded.
     * @throws InvalidLicenseException if invalid license id is specified.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
        MessagingException, UserLimitExceededException, InvalidLicenseException {
        // Errors gather from license resolution and from the createUser exception handlers;
        // createUser runs only while this is empty, and the success test at the end reads it
        // again.
        ActionErrors errors = new ActionErrors();
        UserSessionKey sessionKey = this.getSessionKey();
        
        // Before anything happens, verify that the session is able to do a createUser operation
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        // The result of this call is not used; any exception it throws leaves the method before
        // anything is written to the request.
        userService.verifyCreateUser(null, new String[] {sessionKey.getGuid()});
        
        // These attributes are set on every pass, plain display or submit, so a form shown again
        // after errors still has its rules and locale choices.
        putPasswordRulesIntoRequest(request);

        putAvailableLocalesIntoRequest(request);

        // check for user (admin) who has Users-Create privileges
        // users who don't have Users-Create can create a user account,
        // but only if user self-creation is not disabled and the site is not in hosted mode
        UserDO currentUserData = this.getUserData();
        // This flag drives most later branches: ACTIVE versus PENDING status, whether the
        // restricted checkbox is honoured, welcome-mail handling and which forward is chosen.
        boolean hasUserCreatePermission = this.hasGeneralSiteWidePermission(UserType.CATEGORY_CREATE.CREATE);

        request.setAttribute("hasUserCreatePermission", new Boolean(hasUserCreatePermission));

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        int minimumUsernameLength = configDO.getMinimumUsernameLength();
        // Stored as a String attribute, so a configured length of 3 becomes "3".
        request.setAttribute("minimumUsernameLength", Integer.toString(minimumUsernameLength));

        // creating users is not allowed when external authentication is used
        if (configDO.getIsUsingExternalUserAuthentication()) {
            smLogger.error("CreateUserAction should not be reachable when using external authentication.");
            throw new RBACPermissionDeniedException();
        }

        // Without the permission a caller may self-register only if self-creation is enabled and
        // the site is not hosted; the self-creation setting is tested first, so its log message
        // wins when both apply.
        if (!hasUserCreatePermission) {
            if (configDO.getDisableUserSelfCreation()) {
                smLogger.error("User self-creation is currently disabled"
                    + " - CreateUserAction should not be reachable by users without Users-Create permission");
                throw new RBACPermissionDeniedException();
            } else if (this.isHostedMode()) {
                smLogger.error("Hosted mode - CreateUserAction should not be reachable"
                    + " by users without Users-Create permission");
                throw new RBACPermissionDeniedException();
            }
        }

        // The mapping must pair this action with CreateUserForm, or this cast fails.
        CreateUserForm form = (CreateUserForm) actionForm;
        // This must run before form.getLicenseType() is read below, because in approval mode it
        // sets the form's license to SCM for callers without the permission.
        setRequestAttributes(request, hasUserCreatePermission, configDO, form);
        request.setAttribute("availableTimeZones", TimeZoneHandler.getAvailableTimeZones());

        // A plain display skips all processing and goes straight to the input page at the end.
        if (isSubmitted()) {
            List<LicenseType> licenseType = null;
            /* Data is submitted. */
            String[] licenseTypes = request.getParameterValues("ngLicenseTypes");
            // When approval is required and the caller lacks the permission, posted ngLicenseTypes
            // are ignored. For example, a self-registering user who posts a license "X" still gets
            // the SCM value that setRequestAttributes put in the form.
            boolean licenseTypeForced = configDO.getApproveNewUserAccounts() && !hasUserCreatePermission;
            if (licenseTypes != null && !licenseTypeForced) {
                licenseType = LicenseType.getInstance(Arrays.asList(licenseTypes));
            }
            else if (form.getLicenseType() != null) {
                licenseType = LicenseType.getInstance(Arrays.asList(form.getLicenseType()));
            }
            else {
                // With no license from either source an error is recorded, which keeps createUser
                // from being called.
                errors.add("licenseType", new ActionMessage("error.empty.licenseType"));
                request.setAttribute("errorLicense", "licenseType");
            }

            // determine if user account is restricted (default is true)
            boolean restricted = true;
            String restrictedConfig = SfConfiguration.getConfiguration().getUserAccountRestricted();
            // Only the exact string "false" lifts the default; "FALSE", an empty string or null
            // all leave the account restricted, since equals is case-sensitive.
            if (restrictedConfig != null && restrictedConfig.equals(Boolean.FALSE.toString())) {
                restricted = false;
            }

            UserStatus status;
            // Administrators override the configured restriction with the form checkbox and create
            // active accounts; self-registered accounts stay PENDING with the configured
            // restriction.
            if (hasUserCreatePermission) {
                status = UserStatus.ACTIVE;
                restricted = form.isRestrictedUser();
            } else {
                status = UserStatus.PENDING;
            }

            // In approval mode with no logged-in user, the license chosen so far is replaced by
            // the first valid license type the service reports.
            if (configDO.getApproveNewUserAccounts() && currentUserData == null) {
                licenseType = setLicenseType(request, sessionKey, licenseType);
            }

            // use the locale from the form when available, otherwise the system default
            Locale userLocale = Localizer.getLocaleFromString(form.getLocaleString());
            // Falls back to the system default locale when the form string yields no locale.
            if (userLocale == null) {
                userLocale = SfConfiguration.getConfiguration().getSystemDefaultLocale();
            }

            String userTimeZone = form.getTimeZone();
            // Falls back to the display time zone ID when the form sends none.
            if (userTimeZone == null) {
                userTimeZone = DateUtil.getDisplayTimezone().getID();
            }

            // if this is a non-superuser account and if they are attempting to create a superuser account,
            // throw an exception
            if (!this.isSuperUser()) {
                if (form.isSuperUser()) {
                    throw new RBACPermissionDeniedException();
                }
            }
            
            UserAccountRequestInfo requestInfo = null;
            String username = form.getUsername();
            String password = form.getPassword();
            
            boolean isValidPassword = true;
            try {
                boolean suppressMessages = false;
                // Messages are suppressed only for a logged-in administrator who left the welcome
                // box unticked.
                if (currentUserData != null && hasUserCreatePermission && !form.isSendWelcome()) {
                    suppressMessages = true;
                }
                // An empty password turns suppression back off: an administrator with sendWelcome
                // false and password "" still gets messages sent.
                if (suppressMessages && StringUtil.isEmpty(password)) {
                    suppressMessages = false;
                }
                // Skipped when license resolution already recorded an error, so the handlers below
                // see only exceptions from this call.
                if (errors.isEmpty()) {
                    requestInfo = this
                        .getUserService()
                        .createUser(username, form.getEmail(), form.getFullName(), form.getCompanyName(), userLocale,
                            TimeZoneHandler.getTimeZone(userTimeZone), status, licenseType, form.isSuperUser(),
                            restricted, password.toCharArray(), suppressMessages, new UserSessionKey[] {this.getSessionKey()});
                }
            } catch (InvalidUsernameException e) {
                errors.add("username", new ActionMessage("error.invalid-username", username));
            } catch (NameAlreadyExistsException e) {
                errors.add("username", new ActionMessage("error.username-already-exists", username));
            } catch (InvalidPasswordException e) {
                // The service's rejection is turned into a detailed rule list by checking the
                // password locally. If no local rule fails, only the headline is shown.
                isValidPassword = false;
                // A password rejection does not add to errors, so isValidPassword is what blocks
                // the success path. When no local rule fails, checkPasswordValidity returns true
                // and only the headline is set as errorMessage; otherwise it has already stored
                // the detailed list.
                if (checkPasswordValidity(configDO, request, errors, password, username)) {
                    request.setAttribute("errorMessage", Localizer.getLocalizedApplicationString(
                        "error.new-password-is-invalid", "sfmain", RequestUtil.getUserLocale(request)));
                }
            } catch (InvalidUserEmailException e) {
                errors.add("email", new ActionMessage("error.invalid-email"));
            } catch (InvalidUserHostEmailException e) {
                errors.add("email", new ActionMessage("error.invalid-host-email"));
            } catch (InvalidUserFullNameException e) {
                errors.add("fullName", new ActionMessage("error.invalid-fullName"));
            } catch (InvalidOrganizationNameException e) {
                errors.add("organizationName", new ActionMessage("error.invalid-organizationName"));
            } catch (InvalidLicenseException e) {
                errors.add("licenseType", new ActionMessage("error.invalid-licenseType"));
            } catch (SfSystemException e) {
                // Only a system exception whose cause's cause is a UserLockException becomes a
                // concurrent-operation message; a null first cause short-circuits, and every other
                // system exception propagates.
                if (e.getCause() != null && e.getCause().getCause() instanceof UserLockException) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.concurrent-user-operation"));
                } else {
                    throw e;
                }
            }

            // An empty errors at this point means createUser ran and returned normally, so
            // requestInfo is set for the branches below.
            if (errors.isEmpty() && isValidPassword) { // success
                // The lowercase form uses the new user's locale; for "JSmith" it gives "jsmith",
                // which differs, so a session message shows both names.
                String usernameLowercase = username.toLowerCase(userLocale);
                if (!username.equals(usernameLowercase)) // means there's a mixed case
                {
                    SessionMessages.addSessionMessage(request, "create_user.message.cvsMixedCase.instruction",
                        new Object[] {
                            username, usernameLowercase
                        });
                }

                // A welcome mail goes out only when a logged-in administrator ticked the box; the
                // account already exists, so a messaging failure becomes a session message rather
                // than a form error.
                if (currentUserData != null && hasUserCreatePermission && form.isSendWelcome()) {
                    try {
                        ServiceUtil.getMessagingService().sendWelcomeEmail(username,
                            new UserSessionKey[] {this.getSessionKey()});

                        SessionMessages.addSessionMessage(request, "sfmain", "create_user.message.sendWelcome.success",
                            form.getEmail());
                    } catch (InvalidUsernameException e) {
                        // The account was just created under this name, so a username rejection
                        // here is wrapped as a system exception.
                        throw new SfSystemException(e);
                    } catch (MessagingException e) {
                        SessionMessages.addSessionMessage(request, "sfmain", "create_user.message.sendWelcome.error",
                            form.getEmail());
                    }
                }

                // Administrators return to the user list. Self-registration shows a confirmation
                // when the account was created outright, and otherwise stores the request's ID as
                // a session result for the request-submitted page.
                if (hasUserCreatePermission) {

                    SessionMessages.addSessionMessage(request, "sfmain", "create_user.message.success", username);
                    return this.findForward(actionMapping, "listUsers");
                } else if (requestInfo.isUserCreated()) {
                    UserDO userData = requestInfo.getUserDO();

                    request.setAttribute("userData", userData);
                    return this.findForward(actionMapping, "confirm");
                } else {
                    SessionMessages.addSessionResult(request, requestInfo.getRequestDO().getId());
                    return this.findForward(actionMapping, "request_success");
                }
            }

            // Any failure goes back to the input page with the errors saved for display.
            this.saveErrors(request, errors);

            return this.findInputForward(actionMapping);
        }

        return this.findInputForward(actionMapping);
    }

    /**
     * Marks the request as requiring approval and picks the first valid license type, if any.
     * 
     * @param request <code>HttpServletRequest</code> instance.
     * @param sessionKey current session key.
     * @param licenseType license types chosen so far.
     * @return license types to use for the new account.
     */
    private List<LicenseType> setLicenseType(HttpServletRequest request, UserSessionKey sessionKey,
            List<LicenseType> licenseType)
    {
        // Marks the page as requiring approval, as setRequestAttributes does under the same
        // setting.
        request.setAttribute("requireApproval", true);
        Set validLicenseTypes = this.getUserService().getValidUserLicenseTypes(null, new UserSessionKey[] {sessionKey});
        // A null set leaves the license passed in unchanged; otherwise the first element the set's
        // iterator yields is turned into a one-item list through its string form.
        if(validLicenseTypes != null)
        {
            LicenseType lc = (LicenseType)validLicenseTypes.iterator().next();
            licenseType = LicenseType.getInstance(Arrays.asList(lc.toString()));
        }
        return licenseType;
    }

    /**
     * 
     * @param request to set attributes into
     * @param hasUserCreatePermission current user's permission
     * @param configDO configuration object
     * @param form create user form
     */
    private void setRequestAttributes(HttpServletRequest request, boolean hasUserCreatePermission,
        ConfigurationDO configDO, CreateUserForm form) {
        // check if approval is required to create a user
        if (configDO.getApproveNewUserAccounts()) {
            // The view reads requireApproval, and for self-registration the form license becomes
            // SCM, which protectedExecute later uses in place of any posted value.
            request.setAttribute("requireApproval", true);
            // self-registration always uses the SCM license type
            if (!hasUserCreatePermission) {
                form.setLicenseType(LicenseType.SCM.toString());
            }
        }

        // check if we need to disable password caching in the browser
        if (!configDO.getUseBrowserCachePassword()) {
            // The page reads "off" or "on" from this attribute according to the browser
            // password-caching setting.
            request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "off");
        } else {
            request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "on");
        }

        // check whether to show Organization Name field
        request.setAttribute("includeOrganization", configDO.getIncludeOrganizationField());
    }

    /**
     * Checks password validity.
     * 
     * @param configDO <code>ConfigurationDO</code> instance.
     * @param request <code>HttpServletRequest</code> instance.
     * @param errors <code>ActionErrors</code> instance.
     * @param password user password.
     * @param username user login ID.
     * @return <code>true</code> if password is valid; otherwise <code>false</code>.
     */
    private boolean checkPasswordValidity(ConfigurationDO configDO, HttpServletRequest request, ActionErrors errors,
        String password, String username) {
        ArrayList errDetail = new ArrayList();
        Locale userLocale = RequestUtil.getUserLocale(request);
        // The localized headline comes first; each failed rule adds one localized line after it.
        String pwdErrors = Localizer.getLocalizedApplicationString("error.new-password-is-invalid", "sfmain", userLocale);

        boolean requiresMixedCase = configDO.getPasswordRequiresMixedCase();
        // Each rule adds a line only when it is enabled in configuration and the password breaks
        // it.
        if (requiresMixedCase && !PasswordUtil.isPasswordMixedCase(password)) {
            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiresMixedCase", "sfmain", userLocale));
        }

        boolean requiresNonAlphaNum = configDO.getPasswordRequiresNonAlphaNum();
        if (requiresNonAlphaNum && !PasswordUtil.doesPasswordHaveNonAlphnum(password)) {
            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiresNonAlphaNum", "sfmain", userLocale));
        }

        boolean requiresRequiresNumber = configDO.getPasswordRequiresNumber();
        if (requiresRequiresNumber && !PasswordUtil.doesPasswordHaveNumbers(password)) {
            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiresRequiresNumber", "sfmain", userLocale));
        }

        // Length limits apply only when configured above zero; with a minimum of 8, "abc" adds the
        // required-length line with 8 filled in.
        if (configDO.getMinimumPasswordLength() > 0
                && !PasswordUtil.isPasswordMinimumLength(password, RequestUtil.getUserSessionKey(request))) {
            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiredLength", new Object[] {configDO.getMinimumPasswordLength()}, "sfmain",userLocale));
        }

        if (configDO.getMaxPasswordLength() > 0
                && !PasswordUtil.isPasswordWithinMaxLength(password, RequestUtil.getUserSessionKey(request))) {
            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.maxPasswordLength", new Object[] {configDO.getMaxPasswordLength()}, "sfmain",userLocale));
        }

        if (!configDO.getAllowUsernameInPassword()
                && PasswordUtil.isUserNameInPassword(password, username, RequestUtil.getUserSessionKey(request))) {
            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noUsername", "sfmain", userLocale));
        }

        // The message names the forbidden word that PasswordUtil matched inside the password.
        if (!StringUtil.isEmpty(configDO.getForbiddenPassword())
                && PasswordUtil.isForbiddenString(password, RequestUtil.getUserSessionKey(request))) {
            errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noForbiddenPassword", new Object[] {
                PasswordUtil.getForbiddenMatchWord(password, RequestUtil.getUserSessionKey(request))},"sfmain", userLocale));
        }

        // The dictionary and history checks run only when password security is required; an
        // InvalidPasswordException or InvalidUsernameException from them is swallowed, and the
        // lines already gathered are kept.
        if (configDO.getRequirePasswordSecurity()) {
            try {
                // reject passwords that are dictionary words
                if (PasswordUtil.isDictionaryWord(password, RequestUtil.getUserSessionKey(request))) {
                    errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noDictionary", "sfmain", userLocale));
                }
                // History is checked for the username being created, with the current session's
                // key.
                if (!this.getAuthenticationService().isValidHistoryPassword(username, password.toCharArray(),
                        new UserSessionKey[] {this.getSessionKey()})) {
                    errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.noHistory", new Object[] {configDO.getPasswordHistoryAge()}, "sfmain", userLocale));
                }
            } catch (InvalidPasswordException e) {
                // ignored
            } catch (InvalidUsernameException e) {
                // ignored
            }

        }
        // The result is the headline followed by an HTML list, for example headline, "<ul>", then
        // two "<li>" items for two failures, then "</ul>". It is stored as errorMessage, and false
        // tells the caller the detail is already set.
        if (!errDetail.isEmpty()) {
            pwdErrors += "<ul>";
            for (int i = 0; i < errDetail.size(); i++) {
                pwdErrors += "<li>" + errDetail.get(i) + "</li>";
            }
            pwdErrors += "</ul>";

            String errorMessage = "errorMessage";
            request.setAttribute(errorMessage, pwdErrors);

            return false;
        }

        // True means no local rule failed, so the caller shows only the headline.
        return true;
    }

    /**
     * Puts password rules into request context.
     * 
     * @param request <code>HttpServletRequest</code> instance.
     */
    public static void putPasswordRulesIntoRequest(HttpServletRequest request) {
        // Also publishes the maximum length as a String, so a maximum of 0 still gives "0".
        request.setAttribute("pwdRules", getPasswordRules(request, "sfmain"));

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        int maxPasswordLength = configDO.getMaxPasswordLength();
        request.setAttribute("maxPasswordLength", Integer.toString(maxPasswordLength));
    }

    /**
     * Puts locale display names and strings into <code>HttpServletRequest</code>.
     * 
     * @param request <code>HttpServletRequest</code> instance.
     */
    public static void putAvailableLocalesIntoRequest(HttpServletRequest request) {
        SessionManager.getUserSessionKey(request);
        // The configured supported locales are sorted by Locale.getDisplayName(), which names each
        // locale in the JVM default locale, so the order can differ from the labels shown.
        List availableLocales = SfConfiguration.getConfiguration().getSystemSupportedLocales();

        Comparator localeComparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Locale) o1).getDisplayName().compareTo(((Locale) o2).getDisplayName());
            }
        };

        Collections.sort(availableLocales, localeComparator);

        List localeBeans = new ArrayList();

        for (int i = 0; i < availableLocales.size(); i++) {
            Locale locale = (Locale) availableLocales.get(i);

            // Each bean pairs a display label with locale.toString(), such as en_US, the string
            // form that becomes the form's locale string and is parsed back at submit.
            localeBeans.add(new NamedValue(MessageUtil.getLocaleDisplayName(locale), locale.toString()));
        }

        request.setAttribute("availableLocales", localeBeans);
    }

    /**
     * Puts all user license types into <code>HttpServletRequest</code>.
     * 
     * @param request <code>HttpServletRequest</code> instance.
     */
    public static void putAvailableLicensesIntoRequest(HttpServletRequest request) {
        // Publishes the set of license types the service reports as valid for the caller's
        // session.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        Set validLicenseTypes = getUserService().getValidUserLicenseTypes(null, new UserSessionKey[] {sessionKey});
        request.setAttribute("validLicenseTypes", validLicenseTypes);
    }
}
