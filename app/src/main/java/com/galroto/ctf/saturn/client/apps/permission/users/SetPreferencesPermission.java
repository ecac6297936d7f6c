/*
 * Follows the same sequence as the personal profile check, but with the UserType manage-preference
 * constant. Null inputs and reserved internal names fail, the user's own name passes, and other
 * targets need the inherited check plus the super user escalation check.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SetPreferencesPermission extends GenericSiteWideGeneralPermissionDisplayComponent<String> {
    
    @Inject
    private NoSuperUserEscalationPermission noSuperUserEscalationPermission;

    @Inject
    private NoInternalUserPermission mNoInternalUserPermission;

    public SetPreferencesPermission() {
        super(UserType.CATEGORY_EDIT.MANAGE_PREFERENCE);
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
        // Because this filter precedes the self match, the reserved accounts cannot pass even for
        // themselves.
        if(!mNoInternalUserPermission.get(sessionKey, currentUser, targetUsername)) {
        	return false;
        }
        if (currentUser.getUsername().equals(targetUsername)) {
            return true;
        } else {
            // The escalation check runs only if the inherited check succeeds, which avoids the
            // user lookup when permission is missing.
            return super.get(sessionKey, currentUser, targetUsername) &&
                    noSuperUserEscalationPermission.get(sessionKey, currentUser, targetUsername);
        }
    }
}
