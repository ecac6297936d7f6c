/*
 * The checks run in order: null inputs fail, and reserved internal names fail even when the user
 * names themselves. The user's own name then passes, and any other target needs both the inherited
 * edit check and the super user escalation check.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Class that determines whether the current user has enough privileges to edit
 * the personal profile for a given username.
 */
@Dependent
public class SetPersonalProfilePermission
        extends GenericSiteWideGeneralPermissionDisplayComponent<String> {

    @Inject
    private NoSuperUserEscalationPermission noSuperUserEscalationPermission;

    @Inject
    private NoInternalUserPermission mNoInternalUserPermission;

    public SetPersonalProfilePermission() {
        super(UserType.CATEGORY_EDIT.EDIT);
    }

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String targetUsername) {
        if (targetUsername == null || currentUser == null) {
            return false;
        }

        // The internal-name filter runs before the self match, so a current user holding one of
        // the reserved names cannot pass even for their own name.
        if (!mNoInternalUserPermission.get(sessionKey, currentUser, targetUsername)) {
            return false;
        }

        if (currentUser.getUsername().equals(targetUsername)) {
            return true;
        } else {
            // The && short-circuits, so the target user is looked up by the escalation check only
            // when the inherited check passes.
            return super.get(sessionKey, currentUser, targetUsername) &&
                    noSuperUserEscalationPermission.get(sessionKey, currentUser, targetUsername);
        }
    }
}
