/*
 * The three local checks come first: a missing current user fails, and a super user or a user
 * naming themselves passes. Only when none of these decides is the target loaded through the user
 * service to see whether it is a super user.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Class that determines whether the current user may act on a given user without
 * gaining control over a super user account.
 */
@Dependent
public class NoSuperUserEscalationPermission implements DisplayComponent<Boolean, String> {
    @Inject
    UserService userService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String targetUsername) {
        if (currentUser == null) {

            return false;
        }
        if (currentUser.getIsSuperUser()) {
            return true;
        }
        if (currentUser.getUsername().equals(targetUsername)) {
            return true;
        }
        try {
            // An unknown target name raises InvalidUsernameException, which this method turns into
            // a refusal rather than letting it propagate.
            UserDO targetUser = userService.getUserData(targetUsername, sessionKey);
            return !targetUser.getIsSuperUser();
        } catch (InvalidUsernameException e) {

            return false;
        }
    }
}
