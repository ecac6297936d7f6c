/*
 * Bulk-creates user accounts from a list of candidates and returns result elements in input order.
 * execute first gates on CreateUserPermission. It then checks the root-level user-create
 * permission to choose between administrator behaviour (active accounts, each candidate's own
 * restriction flag) and normal-user behaviour (pending accounts, the configured default
 * restriction). A license capacity check runs once before the loop. After that, each candidate is
 * created in its own try, so a failure is recorded and the loop moves on.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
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
import com.galroto.ctf.common.server.types.UserStatus;
import com.galroto.ctf.common.server.user.domain.MyUserAccountRequestInfo;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.CreateUserPermission;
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
public class CreateMultipleUsers implements
        Command<CreateMultipleUsersRequest, CreateMultipleUsersResponse> {

    @Inject
    private CreateUserPermission mCreateUserPermission;
    @Inject
    private UserService userService;
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<CreateMultipleUsersRequest> getInputClass() {
        return CreateMultipleUsersRequest.class;
    }

    @Override
    public CreateMultipleUsersResponse execute(final UserSessionKey sessionKey,
                                               final UserDO currentUserData,
                                               final CreateMultipleUsersRequest input,
                                               final Session session) {
        // A caller without CreateUserPermission gets null rather than an empty response, so
        // callers must handle a null return.
        if (!mCreateUserPermission.get(sessionKey, currentUserData, null)) {
            return null;
        }

        final ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        final CreateMultipleUsersResponse response = new CreateMultipleUsersResponse();
        // This check does not gate the call. It only selects between administrator and normal-user
        // behaviour further down.
        boolean hasUserCreatePermission = accessControlService
                .hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_CREATE.CREATE,
                        sessionKey);
        // do a quick test to see if we have enough room in licensing for users to bulk import all
        // the
        // users
        try {
            // If capacity is already exhausted, the response holds a single UserLimitReached
            // element and no candidate is attempted. An InvalidLicenseException here is swallowed
            // and processing continues.
            userService.verifyCreateUser(com.galroto.ctf.common.server.types.LicenseType.ANY,
                    sessionKey.getGuid());
        } catch (final UserLimitExceededException e) {
            response.add(CreateMultipleUsersResponseType.UserLimitReached);
            return response;
        } catch (final InvalidLicenseException e) {
            // ignored
        }

        // Falls back to the JVM default locale. The same locale and the JVM default time zone are
        // applied to every candidate.
        Locale locale = configDO.getSystemDefaultLocale();
        if (locale == null) {
            // if system locale is null then just use default locale
            locale = Locale.getDefault();
        }

        // Accounts default to restricted. Only the exact, case-sensitive string "false" in the
        // configuration turns this off, so "FALSE" or an empty value keeps them restricted.
        boolean defaultRestricted = true;
        final String restrictedConfig = configDO.getUserAccountRestricted();
        if (restrictedConfig != null && restrictedConfig.equals(Boolean.FALSE.toString())) {
            defaultRestricted = false;
        }
        // normal users only create pending accounts until resolved by a user admin
        final UserStatus status = hasUserCreatePermission ? UserStatus.ACTIVE
                : com.jalvinex.sf.common.user.UserStatus.PENDING.getMercuryStatus();
        // Each candidate has its own try. A failure on candidate 2 of 5 adds one error element,
        // and candidates 3 to 5 are still attempted. The for loop needs a non-null candidate list.
        for (final UserCandidate userCandidate : input.getUserCandidates()) {
            try {
                // Administrators honour each candidate's own restricted flag, while normal users
                // always get the configured default. For example, with the config set to "false",
                // a candidate marked restricted by a normal user is still created unrestricted.
                final boolean restricted = hasUserCreatePermission ? userCandidate.isRestricted()
                        : defaultRestricted;
                // Every candidate gets the ANY license and the JVM default time zone. The false
                // and null literals sit where CreateUser passes the site-admin flag and the
                // password.
                final MyUserAccountRequestInfo requestInfo = userService.createUser(
                        userCandidate.getUsername(), userCandidate.getEmail(),
                        userCandidate.getFullName(), userCandidate.getOrganization(), locale,
                        TimeZone.getDefault(), status,
                        Arrays.asList(new com.galroto.ctf.common.server.types.LicenseType[] {
                                com.galroto.ctf.common.server.types.LicenseType.ANY }), false,
                        restricted, null, sessionKey.getGuid());

                // For normal users, isUserCreated separates an account created outright from one
                // left awaiting confirmation. For administrators the flag is not consulted, and
                // every success reports UserCreatedSuccessfully.
                if (!hasUserCreatePermission) {
                    if (requestInfo.isUserCreated()) {
                        response.add(CreateMultipleUsersResponseType.UserCreatedSuccessfullyByNormalUser);
                    } else {
                        response.add(CreateMultipleUsersResponseType.UserPendingConfirmationCreatedSuccessfully);
                    }
                } else {
                    response.add(CreateMultipleUsersResponseType.UserCreatedSuccessfully);
                }
            } catch (final NameAlreadyExistsException e) {
                response.add(CreateMultipleUsersResponseType.UsernameAlreadyExists);
            } catch (final InvalidUsernameException e) {
                response.add(CreateMultipleUsersResponseType.InvalidUsername);
            } catch (final MessagingException e) {
                response.add(CreateMultipleUsersResponseType.MessagingError);
            } catch (final InvalidPasswordException e) {
                response.add(CreateMultipleUsersResponseType.InvalidPassword);
            } catch (final InvalidUserEmailException e) {
                response.add(CreateMultipleUsersResponseType.InvalidEmail);
            } catch (final InvalidUserHostEmailException e) {
                response.add(CreateMultipleUsersResponseType.InvalidHostEmail);
            } catch (final InvalidUserFullNameException e) {
                response.add(CreateMultipleUsersResponseType.InvalidFullName);
            } catch (final InvalidOrganizationNameException e) {
                response.add(CreateMultipleUsersResponseType.InvalidOrganizationName);
            } catch (final UserLimitExceededException e) {
                // Unlike the pre-check, reaching the limit mid-loop only marks this candidate, and
                // the remaining candidates are still tried.
                response.add(CreateMultipleUsersResponseType.UserLimitReached);
            } catch (final InvalidLicenseException e) {
                // ignored
            }
        }
        // An InvalidLicenseException inside the loop adds no element. In that case the list is
        // shorter than the candidate list, and positions after that point no longer match
        // candidates one to one.
        return response;
    }
}
