/*
 * There is no null guard, no internal-name filter and no shortcut for a user's own name. The
 * result is just the inherited check with the UserType edit constant combined with the super user
 * escalation check.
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
 * the site profile for a given username.
 */
@Dependent
public class SetSiteProfilePermission extends GenericSiteWideGeneralPermissionDisplayComponent<String> {

    @Inject
    private NoSuperUserEscalationPermission noSuperUserEscalationPermission;

    public SetSiteProfilePermission() {
        super(UserType.CATEGORY_EDIT.EDIT);
    }

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String targetUsername) {
        // The escalation check is evaluated only when the inherited check returns true, so the
        // target user is not looked up otherwise.
        return super.get(sessionKey, currentUser, targetUsername) &&
                noSuperUserEscalationPermission.get(sessionKey, currentUser, targetUsername);
    }
}
