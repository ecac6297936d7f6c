/*
 * Creates one user account from a CreateUserRequest and returns the outcome in a
 * CreateUserResponse. execute gates on CreateUserPermission, then uses the root-level user-create
 * permission to choose administrator behaviour (active status, the requested restriction and
 * site-admin choice) or normal-user behaviour (pending status, the configured restriction). It
 * then checks license capacity, resolves the locale and password rules, calls
 * UserService.createUser and may send a welcome email. It overwrites the request's license type
 * and site-admin flag before use, and maps each service exception to a response type.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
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
import com.galroto.ctf.common.server.user.domain.MyUserAccountRequestInfo;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.main.validators.password.ViolatedPasswordRulesGenerator;
import com.galroto.ctf.saturn.client.apps.permission.users.AllowUserCreateWithNoPassword;
import com.galroto.ctf.saturn.client.apps.permission.users.CreateUserPermission;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CreateUser implements Command<CreateUserRequest, CreateUserResponse> {

    @Inject private CreateUserPermission mCreateUserPermission;
    /**
     * Decides whether a null password is accepted for this caller.
     */
    @Inject private AllowUserCreateWithNoPassword mAllowUserCreateWithNoPassword;
    @Inject private UserService userService;
    @Inject private ViolatedPasswordRulesGenerator<?> mViolatedPasswordRulesGenerator;
    @Inject private ConfigurationHelperBean configurationHelperBean;
    @Inject private AccessControlService accessControlService;
    @Inject MessagingService msgService;

    @Override
    public Class<CreateUserRequest> getInputClass() {
        return CreateUserRequest.class;
    }

    @Override
    public CreateUserResponse execute(final UserSessionKey sessionKey, final UserDO currentUserData,
            final CreateUserRequest userRequest, final Session session) {

        // Callers without CreateUserPermission receive null instead of a response object.
        if (!mCreateUserPermission.get(sessionKey, currentUserData, null)) {
            return null;
        }

        final ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        final CreateUserResponse response = new CreateUserResponse();
        boolean hasUserCreatePermission =
            accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH,
                UserType.CATEGORY_CREATE.CREATE, sessionKey);
        try {
            // A full license pool stops here, with UserLimitExceededException as the response
            // type, before any request field is read. An InvalidLicenseException here is
            // swallowed.
            userService.verifyCreateUser(LicenseType.ANY.getMercuryLicenseType(),
                    sessionKey.getGuid());
        } catch (final UserLimitExceededException e) {
            response.setResponseType(CreateUserResponseType.UserLimitExceededException);
            return response;
        } catch (InvalidLicenseException e) {
            // ignored
        }

        // When the request's locale string yields no Locale, the configured system default is
        // used. Unlike the bulk path, there is no further JVM fallback.
        Locale locale = Localizer.getLocaleFromString(userRequest.getLocale());
        if (locale == null) {
            locale = configDO.getSystemDefaultLocale();
        }

        UserStatus status;
        // Starts restricted, and the config clears it only for the exact string "false". An
        // administrator then replaces either value with the request's own flag.
        boolean restricted = true;
        String restrictedConfig = configDO.getUserAccountRestricted();
        if (restrictedConfig != null && restrictedConfig.equals(Boolean.FALSE.toString())) {
            restricted = false;
        }

        if (hasUserCreatePermission) {
            status = UserStatus.ACTIVE;
            restricted = userRequest.isRestrictedUser();
        } else {
            // normal user so always just pending until resolved by a user admin
            status = UserStatus.PENDING;
        }
        // only a user administrator may choose the license type and site admin flag freely
        if (configDO.getApproveNewUserAccounts() && !hasUserCreatePermission) {
            // new accounts awaiting approval only get an SCM license
            userRequest.setLicenseType(LicenseType.SCM);
        }
        // Worked cases: with no current user, site admin is always cleared. A non-superuser asking
        // for site admin is cleared too. A superuser's request keeps it, and so does a
        // non-superuser who did not ask.
        if ((currentUserData == null)
                || (!currentUserData.getIsSuperUser() && userRequest.isSiteAdmin())) {
            // override site admin if I am not a superuser and I am trying to set another user as
            // site admin
            userRequest.setSiteAdmin(false);
        }

        MyUserAccountRequestInfo requestInfo = null;
        try {

            // Messages are suppressed only when a known administrator declined the welcome message
            // and supplied a non-empty password. The same administrator with an empty or null
            // password gets false.
            boolean suppressMessages = false;
            if (currentUserData != null && hasUserCreatePermission
                    && !userRequest.isSendWelcomeMessage()) {
                suppressMessages = true;
            }
            if (suppressMessages && StringUtil.isEmpty(userRequest.getPassword())) {
                suppressMessages = false;
            }

            // PASSWORD VALIDATION -------------------------------------
            // ---------------------------------------------------------
            // Configuration value is true.
            if (mAllowUserCreateWithNoPassword.get(sessionKey, currentUserData, null)) {
                // nothing
            }
            // User did not enter a password.
            else {
                // Only null is rejected here. An empty string passes this check and goes on to
                // createUser. When no-password creation is allowed, a null password is passed as a
                // null char array.
                if (userRequest.getPassword() == null) {
                    response.setResponseType(CreateUserResponseType.InvalidPassword);
                    return response;
                }
            }

            char[] password = null;
            if (userRequest.getPassword() != null) {
                password = userRequest.getPassword().toCharArray();
            }

            // The license list holds only the request's license type, which non-approved callers
            // may have had replaced with SCM above. The suppressMessages flag computed earlier is
            // passed along.
            requestInfo =
                    userService.createUser(userRequest.getUsername(), userRequest.getEmail(),
                        userRequest.getFullName(), userRequest.getOrganization(), locale,
                        TimeZone.getDefault(), status.getMercuryStatus(),
                        Arrays.asList(new com.galroto.ctf.common.server.types.LicenseType[] {
                                userRequest.getLicenseType().getMercuryLicenseType() }),
                        userRequest.isSiteAdmin(), restricted,
                        password, suppressMessages, sessionKey.getGuid());

            // if the user is admin and the new user is active then say we created it
            if (hasUserCreatePermission && requestInfo.isUserCreated()) {
                // UserCreatedOk needs both administrator permission and an account that was
                // actually created. Every other success, including every normal-user request,
                // reports UserRequestCreatedOk.
                response.setResponseType(CreateUserResponseType.UserCreatedOk);
            } else {
                response.setResponseType(CreateUserResponseType.UserRequestCreatedOk);
            }

            // try to send welcome note
            try {
                // The welcome email goes out only when a known administrator asked for it. A
                // failure to send keeps the success response type and only sets welcomeEmailSent
                // to false.
                if (currentUserData != null && hasUserCreatePermission
                        && userRequest.isSendWelcomeMessage()) {
                    msgService.sendWelcomeEmail(userRequest.getUsername(), sessionKey);
                    response.setWelcomeEmailSent(true);
                } else {
                    response.setWelcomeEmailSent(false);
                }
            } catch (final InvalidUsernameException e) {
                response.setWelcomeEmailSent(false);
            } catch (final MessagingException e) {
                response.setWelcomeEmailSent(false);
            }
        } // -------------------------------------
          // Errors.
          // -------------------------------------
        catch (final MessagingException e) {
            // Reached only for a MessagingException from createUser, since the welcome-email block
            // catches its own.
            response.setResponseType(CreateUserResponseType.Error);
        } catch (final UserLimitExceededException e) {
            response.setResponseType(CreateUserResponseType.UserLimitExceededException);
        } catch (final InvalidUsernameException e) {
            response.setResponseType(CreateUserResponseType.InvalidUsername);
        } catch (final NameAlreadyExistsException e) {
            response.setResponseType(CreateUserResponseType.UsernameAlreadyExist);
        } catch (final InvalidPasswordException e) {
            response.setResponseType(CreateUserResponseType.InvalidPassword);
            // Extra information lists the password rules that the requested username and password
            // break, as produced by the generator.
            response.setExtraInformation(mViolatedPasswordRulesGenerator.fillViolatedPasswordRules(
                userRequest.getUsername(), userRequest.getPassword(), sessionKey));
        } catch (final InvalidUserEmailException e) {
            response.setResponseType(CreateUserResponseType.InvalidEmail);
        } catch (final InvalidUserHostEmailException e) {
            response.setResponseType(CreateUserResponseType.HostEmail);
        } catch (final InvalidUserFullNameException e) {
            response.setResponseType(CreateUserResponseType.InvalidFullName);
        } catch (final InvalidOrganizationNameException e) {
            response.setResponseType(CreateUserResponseType.InvalidOrganizationName);
        } catch (final InvalidLicenseException e) {
            // ignored
        }
        // An InvalidLicenseException from createUser leaves the response type null.
        return response;
    }

}
