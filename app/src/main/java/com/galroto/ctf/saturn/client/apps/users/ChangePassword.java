/*
 * Command that sets a user's password and maps the outcome to a ChangePasswordResponse. A
 * permission check on the target username gates everything. A second permission decides whether
 * the current password must be supplied and verified. Failures thrown by the authentication
 * service become response types. For the two password-content errors, the response also carries
 * the rules the new password breaks.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.main.validators.password.ViolatedPasswordRulesGenerator;
import com.galroto.ctf.saturn.client.apps.permission.password.ChangePasswordPermission;
import com.galroto.ctf.saturn.client.apps.permission.password.ChangePasswordWithoutConfirmationPermission;
import com.jalvinex.sf.server.services.authentication.InvalidCurrentPasswordException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ChangePassword implements Command<ChangePasswordRequest, ChangePasswordResponse>
{
    @Inject
    private ViolatedPasswordRulesGenerator<?> mViolatedPasswordRulesGenerator;

    @Inject
    private ChangePasswordPermission mChangePasswordPermission;

    @Inject
    private ChangePasswordWithoutConfirmationPermission mChangePasswordWithoutConfirmationPermission;

    @Inject
    private AuthenticationService authenticationService;

    @Override
    public Class<ChangePasswordRequest> getInputClass()
    {
        return ChangePasswordRequest.class;
    }

    @Override
    public ChangePasswordResponse execute(UserSessionKey sessionKey, UserDO currentUserData, ChangePasswordRequest input, Session session)
    {
        // A null return means the caller may not change this username's password. It differs from
        // a response that holds a failure type.
        if (!mChangePasswordPermission.get(sessionKey, currentUserData, input.getUsername()))
        {
            return null;
        }

        ChangePasswordResponse result = new ChangePasswordResponse();

        try
        {
            // When the caller may skip confirmation, the current password is never read, so it may
            // be absent. Otherwise getCurrentPassword must be non-null, or toCharArray throws.
            if (mChangePasswordWithoutConfirmationPermission.get(sessionKey, currentUserData, input.getUsername()))
            {
                authenticationService.setPassword(input.getUsername(), input.getNewPassword().toCharArray(), false,
                        new UserSessionKey[] { sessionKey });
            }
            else
            {
                authenticationService.setPassword(input.getUsername(), input.getNewPassword().toCharArray(), input.getCurrentPassword()
                        .toCharArray(), false, new UserSessionKey[] { sessionKey });
            }

            // Reached only if setPassword returned without throwing.
            result.setType(ChangePasswordResponseType.PasswordChangeOk);
        }
        catch (SiteModeUnsetException e)
        {
            // Site mode and unknown username errors both map to the generic failure type and carry
            // no extra information.
            result.setType(ChangePasswordResponseType.PasswordChangeFail);
        }
        catch (InvalidCurrentPasswordException e)
        {
            // Even when only the current password was wrong, the extra information lists the rules
            // the new password breaks. It is computed separately by the rules generator, not taken
            // from the exception.
            result.setType(ChangePasswordResponseType.InvalidPasswordCurrent);
            result.setExtraInformation(mViolatedPasswordRulesGenerator.fillViolatedPasswordRules(input.getUsername(), input.getNewPassword(),
                    sessionKey));
        }
        catch (InvalidUsernameException e)
        {
            result.setType(ChangePasswordResponseType.PasswordChangeFail);
        }
        catch (InvalidPasswordException e)
        {
            result.setType(ChangePasswordResponseType.InvalidPassword);
            result.setExtraInformation(mViolatedPasswordRulesGenerator.fillViolatedPasswordRules(input.getUsername(), input.getNewPassword(),
                    sessionKey));
        }

        return result;
    }
}
