/*
 * Handles sign-up for a person whose credentials the authentication service accepts but who has no
 * local account, and also serves the sign-up form. The entry method resolves the username, returns
 * to login if the account already exists, and fills the request attributes the form page needs. On
 * submission it tries a login first. Only when that login reports valid credentials without a
 * known user does it build locale, time zone, restriction and license values and call createUser
 * with PENDING status. Errors collected along the way send the user back to the input page, and
 * the helpers below supply the locale list and the license choices.
 */
package com.jalvinex.sf.client.apps.sfmain;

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
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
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
 * Action to create an authenticated user.
 */
public class CreateAuthenticatedUserAction extends AbstractAction
{
    /**
     * Name used both as the request parameter and as the request attribute for the username typed
     * at login that has no local account.
     */
    public static final String UNKNOWN_USERNAME = "unknownUsername";
    /**
     * Request attribute set to TRUE once the lookup shows that no account exists for the username.
     */
    public static final String IS_CREATING_AUTHENTICATED_USER = "isCreatingAuthenticatedUser";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse httpServletResponse)
            throws  RBACPermissionDeniedException, MessagingException, UserLimitExceededException, InvalidLicenseException 
    {
        // Collects messages from the login, license and createUser steps; if it is non-empty at
        // the end, the form is shown again.
        ActionErrors errors = new ActionErrors();
        UserSessionKey sessionKey = getSessionKey();

        putAvailableLocalesIntoRequest(request);
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        userService.verifyCreateUser(null, new String[] { sessionKey.getGuid() });
        // Without this site-wide create permission, approval mode pins the license to SCM further
        // down.
        boolean hasUserCreatePermission = hasGeneralSiteWidePermission(UserType.CATEGORY_CREATE.CREATE);
        CreateAuthenticatedUserForm form = (CreateAuthenticatedUserForm) actionForm;

        // if the unknownUsername was reset to their typed username, use it
        if (!StringUtil.isEmpty(request.getParameter(UNKNOWN_USERNAME))) {
            form.setUsername(request.getParameter(UNKNOWN_USERNAME));
        }
        // if the form doesn't have a username, return to login
        else if (StringUtil.isEmpty(form.getUsername())) {
            return findForward(actionMapping, "login");
        }

        request.setAttribute(UNKNOWN_USERNAME, form.getUsername());

        // An existing account means this sign-up does not apply, so only the
        // InvalidUsernameException path leads into creation.
        try {
            // see if the user exists, and if so, return to login
            getUserService().getUserData(form.getUsername(), new UserSessionKey[] { sessionKey });
            return findForward(actionMapping, "login");
        }

        // else the user should be created
        catch (InvalidUsernameException e) {
            request.setAttribute(IS_CREATING_AUTHENTICATED_USER, Boolean.TRUE);
            Set<LicenseType> validLicenseTypes = getUserService().getValidUserLicenseTypes(
                    null, new UserSessionKey[] { sessionKey });
            request.setAttribute("validLicenseTypes", validLicenseTypes);
            request.setAttribute("availableTimeZones", TimeZoneHandler.getAvailableTimeZones());

            ConfigurationDO configDO = SfConfiguration.getConfiguration();
            request.setAttribute("includeOrganization", configDO.getIncludeOrganizationField());

            // In approval mode a user without create permission is limited to the SCM license;
            // setLicenseType may still replace that choice later.
            if(configDO.getApproveNewUserAccounts()) {
                request.setAttribute("requireApproval", true);
                if (!hasUserCreatePermission) {
                    form.setLicenseType(LicenseType.SCM.toString());
                }
            }

            // A first visit only renders the form with the attributes set above; the rest of the
            // method runs only on submission.
            if (!isSubmitted()) {
                return findInputForward(actionMapping);
            }

            // Login is tried first. The error added for UserLoginException later keeps createUser
            // from running, so the form is shown again.
            try {
                SessionManager.login(request, form.getUsername(), form.getPassword());
                // the login succeeded, so the user already exists
                return findForward(actionMapping, "myPage");
            }
            // a failed login is reported; valid credentials without a local account go on to account creation
            catch (UserLoginException e1) {
                errors.add("passwordErrors", new ActionMessage("create_authenticated_user.invalid_username_password.error"));
            }
            catch (ValidCredentialsUnknownUserException e1) {}
            catch (ValidCredentialsNoDBException e1) {}

            // Restriction defaults to on and is switched off only when the setting equals the
            // exact string false; null, empty or any other value, such as FALSE, keeps new
            // accounts restricted.
            String restrictedConfig = SfConfiguration.getConfiguration().getUserAccountRestricted();
            boolean restricted = true;
            if (restrictedConfig != null && restrictedConfig.equals(Boolean.FALSE.toString())) {
                restricted = false;
            }

            // Falls back to the system default locale when the form's locale string gives no
            // Locale, and to the display time zone's ID when no time zone was posted.
            Locale userLocale = Localizer.getLocaleFromString(form.getLocaleString());
            if(userLocale == null) {
                userLocale = SfConfiguration.getConfiguration().getSystemDefaultLocale();
            }
            String userTimeZone = form.getTimeZone();
            if(userTimeZone == null) {
                userTimeZone = DateUtil.getDisplayTimezone().getID();
            }
            // getLicenseType adds an error when no license was chosen; in approval mode
            // setLicenseType then replaces the list with one valid type.
            List<LicenseType> licenseType = getLicenseType(request, form, errors);
            if(configDO.getApproveNewUserAccounts()) {
                licenseType = setLicenseType(request, sessionKey, licenseType);
            }

            UserAccountRequestInfo requestInfo = null;
            // Any earlier error, such as a failed login or a missing license, skips creation, so
            // requestInfo stays null and the errors branch below returns first.
            if (errors.isEmpty()) {
                try {
                    // The returned info decides below between the confirm forward and the
                    // request_success forward.
                    requestInfo = getUserService().createUser(
                            form.getUsername(),
                            form.getEmail(),
                            form.getFullName(),
                            form.getCompanyName(),
                            userLocale,
                            TimeZoneHandler.getTimeZone(userTimeZone),
                            UserStatus.PENDING,
                            licenseType,
                            false,
                            restricted,
                            form.getPassword().toCharArray(),
                            new UserSessionKey[] { getSessionKey() });
                } catch (InvalidUsernameException e1) {
                    errors.add("username", new ActionMessage("error.invalid-username", form.getUsername()));
                } catch (NameAlreadyExistsException e1) {
                    errors.add("username", new ActionMessage("error.username-already-exists", form.getUsername()));
                } catch (InvalidUserEmailException e1) {
                    errors.add("email", new ActionMessage("error.invalid-email"));
                } catch (InvalidUserHostEmailException e1) {
                    errors.add("email", new ActionMessage("error.invalid-host-email"));
                } catch (InvalidUserFullNameException e1) {
                    errors.add("fullName", new ActionMessage("error.invalid-fullName"));
                } catch (InvalidOrganizationNameException e1) {
                    errors.add("organizationName", new ActionMessage("error.invalid-organizationName"));
                } catch (InvalidPasswordException e1) {
                    // Each configured rule the password breaks adds its own message, and errKey
                    // collects those keys in check order; for example, a short all-lowercase
                    // password under mixed-case and minimum-length rules yields pwdErrRqMxdCse
                    // then pwdErrMinLen.
                    errors.add("passwordErrors", new ActionMessage("error.new-password-is-invalid"));
                    saveErrors(request, errors);
                    ArrayList<String> errKey = new ArrayList<String>();
                    boolean requiresMixedCase = configDO.getPasswordRequiresMixedCase();
                    if (requiresMixedCase && !PasswordUtil.isPasswordMixedCase(form.getPassword())) {
                        errors.add("pwdErrRqMxdCse", new ActionMessage("error.password_validation.requiresMixedCase"));
                        errKey.add("pwdErrRqMxdCse");
                    }
                    boolean requiresNonAlphaNum = configDO.getPasswordRequiresNonAlphaNum();
                    if (requiresNonAlphaNum
                            && !PasswordUtil.doesPasswordHaveNonAlphnum(form.getPassword())) {
                        errors.add("pwdErrRqAlpNum", new ActionMessage(
                                "error.password_validation.requiresNonAlphaNum"));
                        errKey.add("pwdErrRqAlpNum");
                    }
                    boolean requiresRequiresNumber = configDO.getPasswordRequiresNumber();
                    if (requiresRequiresNumber
                            && !PasswordUtil.doesPasswordHaveNumbers(form.getPassword())) {
                        errors.add("pwdErrRqNum", new ActionMessage(
                                "error.password_validation.requiresRequiresNumber"));
                        errKey.add("pwdErrRqNum");
                    }
                    // The minimum and maximum length checks run only when each limit is configured
                    // above zero.
                    if (configDO.getMinimumPasswordLength() > 0
                            && !PasswordUtil.isPasswordMinimumLength(form.getPassword(), RequestUtil
                                    .getUserSessionKey(request))) {
                        errors.add("pwdErrMinLen", new ActionMessage(
                                "error.password_validation.requiredLength", Integer.valueOf(configDO
                                        .getMinimumPasswordLength())));
                        errKey.add("pwdErrMinLen");
                    }
                    if (configDO.getMaxPasswordLength() > 0
                            && !PasswordUtil.isPasswordWithinMaxLength(form.getPassword(), RequestUtil
                                    .getUserSessionKey(request))) {
                        errors.add("pwdErrMaxLen", new ActionMessage(
                                "error.password_validation.maxPasswordLength", Integer.valueOf(configDO
                                        .getMaxPasswordLength())));
                        errKey.add("pwdErrMaxLen");
                    }
                    if (!configDO.getAllowUsernameInPassword()
                            && PasswordUtil.isUserNameInPassword(form.getPassword(), form.getUsername(),
                                    RequestUtil.getUserSessionKey(request))) {
                        errors
                                .add("pwdErrUsername", new ActionMessage(
                                        "error.password_validation.noUsername"));
                        errKey.add("pwdErrUsername");
                    }
                    // This check runs only when a forbidden-password setting is non-empty, and its
                    // message names the matched word.
                    if (!StringUtil.isEmpty(configDO.getForbiddenPassword())
                            && PasswordUtil.isForbiddenString(form.getPassword(), RequestUtil
                                    .getUserSessionKey(request))) {
                        errors.add("pwdErrForbidden", new ActionMessage(
                                "error.password_validation.noForbiddenPassword", PasswordUtil
                                        .getForbiddenMatchWord(form.getPassword(), RequestUtil
                                                .getUserSessionKey(request))));
                        errKey.add("pwdErrForbidden");
                    }
                    // The dictionary and history checks run only when password security is
                    // required; their lookup exceptions are ignored, so a failed lookup adds no
                    // message.
                    if (configDO.getRequirePasswordSecurity()) {
                        try {
                            if (PasswordUtil.isDictionaryWord(form.getPassword(), RequestUtil.getUserSessionKey(request))) {
                                errors.add("pwdErrDict", new ActionMessage("error.password_validation.noDictionary"));
                                errKey.add("pwdErrDict");
                            }
                            if (!getAuthenticationService().isValidHistoryPassword(form.getUsername(),
                                    form.getPassword().toCharArray(), new UserSessionKey[] { getSessionKey() })) {
                                errors.add("pwdErrHist", new ActionMessage(
                                        "error.password_validation.noHistory", Integer.valueOf(configDO.getPasswordHistoryAge())));
                                errKey.add("pwdErrHist");
                            }
                        } catch (InvalidPasswordException e2) {
                            // do nothing
                        } catch (InvalidUsernameException e2) {
                            // do nothing
                        }
                    }
                    saveErrors(request, errors);
                    // errMap carries the failed rule keys to the page as an array.
                    request.setAttribute("errMap", errKey.toArray());
                }
            }

            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            } else {
                // Reached only when createUser returned without throwing one of the caught
                // exceptions.
                if(requestInfo.isUserCreated() == true ) {
                    UserDO userData = requestInfo.getUserDO();
                    request.setAttribute("userData", userData);
                    return findForward(actionMapping, "confirm");
                } else {
                    // the user was not created; the account request is pending
                    return findForward(actionMapping, "request_success");
                }
            }
        }

    }

    /**
     * Put the list of available locales into the <code>HttpServletRequest</code>.
     * 
     * @param httpServletRequest The http servlet request.
     */
    public static void putAvailableLocalesIntoRequest(HttpServletRequest httpServletRequest)
    {
        SessionManager.getUserSessionKey(httpServletRequest);
        List availableLocales = SfConfiguration.getConfiguration().getSystemSupportedLocales();
        // Orders locales by their display name in the JVM's default display locale.
        Comparator localeComparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Locale) o1).getDisplayName().compareTo(((Locale) o2).getDisplayName());
            }

        };
        // Sorts the list object returned by the configuration in place.
        Collections.sort(availableLocales, localeComparator);
        List<NamedValue> localeBeans = new ArrayList<NamedValue>();
        for (int i = 0; i < availableLocales.size(); i++) {
            Locale locale = (Locale) availableLocales.get(i);
            // Each entry pairs a readable name with the locale's string form, such as en_US, as
            // its value.
            localeBeans.add(new NamedValue(MessageUtil.getLocaleDisplayName(locale), locale.toString()));
        }
        httpServletRequest.setAttribute("availableLocales", localeBeans);
    }

    /**
     * Used only in approval mode: it marks requireApproval and replaces the requested licenses
     * with a single type, the first one the valid-license set's iterator yields. When the service
     * returns null, the incoming list is kept, even if it is null after a license error.
     */
    private List<LicenseType> setLicenseType(HttpServletRequest request, UserSessionKey sessionKey, List<LicenseType> licenseType) {
        request.setAttribute("requireApproval", true);
        Set<LicenseType> validLicenseTypes = getUserService().getValidUserLicenseTypes(
                null, new UserSessionKey[] { sessionKey });
        if(validLicenseTypes != null) {
            LicenseType lc = validLicenseTypes.iterator().next();
            licenseType = LicenseType.getInstance(Arrays.asList(new String[] {lc.toString()}));
        }
        return licenseType;
    }

    /**
     * Chooses licenses in this order: the multi-value ngLicenseTypes parameter, then the form's
     * single license type; otherwise it returns null after adding an error and setting
     * errorLicense for the page.
     */
    private List<LicenseType> getLicenseType(HttpServletRequest request, CreateAuthenticatedUserForm form, ActionErrors errors) {
        String[] licenseTypes = request.getParameterValues("ngLicenseTypes");
        List<LicenseType> licenseType = null;
        if (licenseTypes != null) {
            licenseType = LicenseType.getInstance(Arrays.asList(licenseTypes));
         }
         else if(form.getLicenseType()!=null) {
             licenseType = LicenseType.getInstance(Arrays.asList(new String[] {form.getLicenseType()}));
        }  else {
            errors.add("licenseType", new ActionMessage("error.empty.licenseType"));
            request.setAttribute("errorLicense","licenseType");
        }
        return licenseType;
    }
}
