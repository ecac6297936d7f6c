/*
 * The answer comes in stages: null inputs fail, and the user's own name passes without any service
 * call. Any other target needs the access control service to grant both the UserType view and
 * manage-keys permissions at the root project path, and only then does the super user escalation
 * check run.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Class that determines whether the current user can manage access keys for a
 * given user
 */
@Dependent
public class SetAuthorizationKeysPermission implements DisplayComponent<Boolean, String> {

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private NoSuperUserEscalationPermission noSuperUserEscalationPermission;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String targetUsername) {
        if (currentUser == null || targetUsername == null) {
            return false;
        }
        if (currentUser.getUsername().equals(targetUsername)) {
            return true;
        }
        // Lacking view permission fails at once, so the manage-keys lookup and the escalation
        // check, which may load the target user, are both skipped.
        if(!accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_VIEW.VIEW, sessionKey)) {
            return false;
        }
        return accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_EDIT.MANAGE_KEYS, sessionKey) &&
                noSuperUserEscalationPermission.get(sessionKey, currentUser, targetUsername);
    }
}
