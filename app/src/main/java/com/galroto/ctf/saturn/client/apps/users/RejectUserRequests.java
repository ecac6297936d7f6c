package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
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
public class RejectUserRequests implements Command<RejectUserRequestsRequest, List<String>> {
    /** approve user request permission used to block admin operations unless you are an admin */
    @Inject
    private ApproveUserRequestPermission mApproveUserRequestPermission;

    /** user service used for rejecting user requests */
    @Inject
    private UserService mUserService;

    /** Creates an instance */
    public RejectUserRequests() {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.galroto.ctf.saturn.client.apps.common.Command#getInputClass()
     */
    @Override
    public Class<RejectUserRequestsRequest> getInputClass() {
        return RejectUserRequestsRequest.class;
    }

    /**
     * Rejects the pending user requests passed in the input
     * @param sessionKey user session for the user that is currently logged on 
     * @param currentUserData data object for current logged in user
     * @param input pending user requests which are to be rejected
     * @param session current session contains information about this request,
     *            e.g. logged in user, date format, collection of error messages
     *            ...
     * @return the identifiers of the user requests which could not be rejected,
     *         or {@code null} if the permission is missing
     */
    @Override
    public List<String> execute(UserSessionKey sessionKey, UserDO currentUserData,
            RejectUserRequestsRequest input, Session session) {
        // The permission check comes before any rejection. Without it the method returns null
        // rather than an empty list, so callers can tell "not allowed" apart from "nothing
        // failed".
        if (!mApproveUserRequestPermission.get(sessionKey, currentUserData, null)) {
            return null;
        }

        // This list collects only the ids whose rejection threw, so an empty list means every
        // request was rejected.
        List<String> result = new ArrayList<String>();
        // The input must carry a non-null list. Duplicate ids are each tried in turn.
        for (String userRequestId : input.getUserRequests()) {
            try {
                // Each request is rejected on its own with a fixed comment. A failure does not
                // undo earlier rejections or stop later ones.
                mUserService.rejectUserRequest(userRequestId, "no comment", new String[] { sessionKey.getGuid() });
            } catch (InvalidRequestStateException e) {
                result.add(userRequestId);
            } catch (NoSuchObjectException e) {
                result.add(userRequestId);
            }
        }
        return result;
    }
}
