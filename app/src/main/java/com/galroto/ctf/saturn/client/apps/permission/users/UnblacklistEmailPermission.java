/*
 * The checks run in order: null inputs and reserved internal names fail, and the user's own name
 * passes. Any other target needs the inherited site-wide check with the UserType admin constant,
 * and no super user escalation check is applied.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class UnblacklistEmailPermission extends GenericSiteWideGeneralPermissionDisplayComponent<String> {
    
    @Inject
    private NoInternalUserPermission mNoInternalUserPermission;

    public UnblacklistEmailPermission() {
        super(UserType.CATEGORY_ADMIN.ADMIN);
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
        // Reserved names are refused before the self match, so those accounts fail even when the
        // target is themselves.
        if(!mNoInternalUserPermission.get(sessionKey, currentUser, targetUsername)) {
        	return false;
        }
        if (currentUser.getUsername().equals(targetUsername)) {
            return true;
        } else {
            return super.get(sessionKey, currentUser, targetUsername);    
        }
    }
}
