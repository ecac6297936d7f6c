/*
 * Removes a user's email address from the messaging blacklist, as a command whose input is a
 * username string. The permission check runs first, then the user is looked up to get the email,
 * and the messaging service is called with the caller's session key. The result is an ok or fail
 * response, or null when permission is refused.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.UnblacklistEmailPermission;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;

public class UnblacklistEmail implements
        Command<String, UnblacklistEmailResponse> {
    @Inject
    private UnblacklistEmailPermission mUnblacklistEmailPermission;

    @Inject
    private UserService userService;

    @Inject
    private MessagingService msgService;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public UnblacklistEmailResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, String input, Session session) {
        try {
            // A refused permission yields null rather than UnblacklistFail, so callers must handle
            // a null result separately.
            if (!mUnblacklistEmailPermission.get(sessionKey, currentUserData,
                    input)) {
                return null;
            }
            User user = userService.getUserData(input, new String[] { sessionKey.getGuid() });
            msgService.unblacklistEmailAddress(user.getEmail(),
                    new UserSessionKey[] { sessionKey });

            return UnblacklistEmailResponse.UnblacklistOk;
        } catch (InvalidUsernameException e) {
            // An unknown username and a rejected email destination both map to the same
            // UnblacklistFail value.
            return UnblacklistEmailResponse.UnblacklistFail;
        } catch(InvalidMessageDestinationException e) {
            return UnblacklistEmailResponse.UnblacklistFail;
        }
    }
}
