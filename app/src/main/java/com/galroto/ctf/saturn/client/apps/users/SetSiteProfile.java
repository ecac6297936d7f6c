/*
 * Applies a site-profile change to one user on behalf of the session's user. execute checks the
 * basic permission for the target username, loads that user through UserService, and saves the
 * user back. The site-admin, restricted and status values are copied from the request only when a
 * second, stricter permission also holds. A denied basic permission yields null, and a save that
 * completes yields SiteProfileChangeOk. Each checked exception caught from the service calls
 * collapses into SiteProfileChangeFail, so callers cannot tell the causes apart.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.SetSiteProfilePermission;
import com.galroto.ctf.saturn.client.apps.permission.users.SetSpecialSiteProfilePermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope gives each injection point its own instance; no per-request state is kept in
 * fields.
 */
@Dependent
public class SetSiteProfile implements Command<SetSiteProfileRequest, SetSiteProfileResponse> {

    /**
     * Checked first for the target username; without it nothing is loaded or saved.
     */
    @Inject
    private SetSiteProfilePermission mSetSiteProfilePermission;

    /**
     * Checked only after the user is loaded; it decides whether the privileged flags are copied.
     */
    @Inject
    private SetSpecialSiteProfilePermission mSpecialSetSiteProfilePermission;

    @Inject
    private UserService userService;

    @Override
    public Class<SetSiteProfileRequest> getInputClass() {
        return SetSiteProfileRequest.class;
    }

    @Override
    public SetSiteProfileResponse execute(UserSessionKey sessionKey, UserDO currentUserData, SetSiteProfileRequest input,
                                          Session session) {
        try {
            // Denial returns null rather than SiteProfileChangeFail, so a null result means no
            // change was attempted.
            if (!mSetSiteProfilePermission.get(sessionKey, currentUserData, input.getUsername()))
                return null;

            // The session GUID goes in a one-element array; this loaded object is the one mutated
            // and passed to setUserData.
            com.galroto.ctf.common.server.user.domain.User user =
                    userService.getUserData(input.getUsername(), new String[] {sessionKey.getGuid()});

            // site admin, restricted and status flags need the special permission
            if (mSpecialSetSiteProfilePermission.get(sessionKey, currentUserData, input.getUsername())) {
                user.setSuperUser(input.isSiteAdmin());
                user.setRestrictedUser(input.isRestrictedUser());
                // Converts the client Status to the platform value through
                // getCtfStatus().getValue(). The request must carry a non-null status whenever the
                // special permission holds, since a null here throws NullPointerException, which
                // none of the catches below handles.
                user.setStatus(input.getStatus().getCtfStatus().getValue());
            }

            // Runs whether or not the special permission held; without it the user is written back
            // with no field changed by this command.
            userService.setUserData(user, new String[] {sessionKey.getGuid()});

            return SetSiteProfileResponse.SiteProfileChangeOk;
        }
        catch (InvalidUsernameException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (VersionMismatchException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (NoSuchObjectException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch ( LastSuperUserException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (IllegalUserModificationException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (UserLimitExceededException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (InvalidUserEmailException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (InvalidUserHostEmailException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (InvalidUserFullNameException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (InvalidOrganizationNameException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
        catch (InvalidLicenseException e) {
            return SetSiteProfileResponse.SiteProfileChangeFail;
        }
    }
}
