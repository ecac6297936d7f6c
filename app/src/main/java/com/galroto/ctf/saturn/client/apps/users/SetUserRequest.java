/*
 * Approves or rejects a pending user request. execute checks the permission with no target
 * username, wraps the request id in a RequestKey, and branches on the requested status. Approved
 * calls approveUserRequest with the comment and a one-element license list, and Rejected calls
 * rejectUserRequest with the comment. Any other status, null included, returns
 * ErrorInvalidRequestState without a service call. Checked exceptions map to response codes, three
 * of them to ErrorInvalidRequestState.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.SetUserRequestPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SetUserRequest implements Command<SetUserRequestRequest, SetUserRequestResponse> {

    @Inject
    private SetUserRequestPermission mSetUserRequestPermission;

    @Inject
    private UserService userService;

    @Override
    public Class<SetUserRequestRequest> getInputClass() {
        return SetUserRequestRequest.class;
    }

    @Override
    public SetUserRequestResponse execute(UserSessionKey sessionKey, UserDO currentUserData, SetUserRequestRequest input,
                                          Session session) {
        // Null as the target means the permission is not tied to a user; denial returns null, not
        // an error code.
        if (!mSetUserRequestPermission.get(sessionKey, currentUserData, null))
            return null;

        RequestKey key = new RequestKey(input.getRequestId());
        String comment = input.getComment();
        try {
            // The enum is compared by identity, so a null status matches neither branch and falls
            // to the else.
            if (input.getRequestStatus() == UserRequestStatus.Approved) {
                // The request's license type must be non-null here; its platform value is wrapped
                // in a fixed-size one-element list.
                userService.approveUserRequest(key.getGuid(), comment, Arrays.asList(input.getLicenseType().getMercuryLicenseType()),
                        new String[] { sessionKey.getGuid() });
                return SetUserRequestResponse.UserStatusApprovedOk;
            }
            else if (input.getRequestStatus() == UserRequestStatus.Rejected) {
                userService.rejectUserRequest(key.getGuid(), comment, new String[] { sessionKey.getGuid() });
                return SetUserRequestResponse.UserStatusRejectedOk;
            }
            else {
                return SetUserRequestResponse.ErrorInvalidRequestState;
            }
        }
        catch(NoSuchObjectException e){
            // A missing request is reported as an invalid request state.
            return SetUserRequestResponse.ErrorInvalidRequestState;
        }
        catch(NameAlreadyExistsException e){
            return SetUserRequestResponse.ErrorUserNameAlreadyExist;
        }
        catch(InvalidRequestStateException e){
            return SetUserRequestResponse.ErrorInvalidRequestState;
        }
        catch(UserLimitExceededException e){
            return SetUserRequestResponse.ErrorUserLimitExceeded;
        } catch (InvalidLicenseException e) {
            return SetUserRequestResponse.ErrorInvalidRequestState;
        }
    }
}
