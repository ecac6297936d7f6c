/*
 * Command that approves a batch of pending user requests for the calling session and returns the
 * request ids that could not be approved. The permission check runs first. A null return means the
 * caller was refused, while an empty list means every request was approved. Each id is handled on
 * its own, so one failed approval does not stop the rest.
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
import com.galroto.ctf.saturn.client.apps.permission.users.ApproveUserRequestPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ApproveUserRequests implements Command<ApproveUserRequestsRequest, List<String>>
{
    @Inject
    private ApproveUserRequestPermission mApproveUserRequestPermission;

    @Inject
    private UserService userService;
    
    @Override
    public Class<ApproveUserRequestsRequest> getInputClass()
    {
        return ApproveUserRequestsRequest.class;
    }

    @Override
    public List<String> execute(UserSessionKey sessionKey,
            UserDO currentUserData,
            ApproveUserRequestsRequest input,
            Session session)
    {
        // The permission is checked with no target object. Returning null rather than an empty
        // list lets callers tell a refused caller from a fully successful batch.
        if(!mApproveUserRequestPermission.get(sessionKey, currentUserData, null)) 
        {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (String userRequestId : input.getUserRequests())
        {
            try
            {
                // Approves with a fixed comment, leaves the third argument null, and passes the
                // session GUID as the only key.
                userService.approveUserRequest(userRequestId, "no comment", null, new String[] { sessionKey.getGuid() });
            }
            catch (InvalidRequestStateException e)
            {
                // Each of the five caught exception types records the id and moves on to the next
                // request; an unchecked exception is not caught and ends the whole batch.
                result.add(userRequestId);
            }
            catch (NameAlreadyExistsException e)
            {
                result.add(userRequestId);
            }
            catch (NoSuchObjectException e)
            {
                result.add(userRequestId);
            }
            catch (UserLimitExceededException e)
            {
                result.add(userRequestId);
            }
            catch (InvalidLicenseException e)
            {
                result.add(userRequestId);
            }
        }
        return result;
    }

}
