/*
 * Decides whether the current user may get authorization keys for a named user. Null input or a
 * NoInternalUserPermission refusal gives false. Users may always reach their own keys, and any
 * other target needs the inherited site-wide user view check.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetAuthorizationKeysPermission extends GenericSiteWideGeneralPermissionDisplayComponent<String> {

    @Inject
    private NoInternalUserPermission noInternalUserPermission;

    public GetAuthorizationKeysPermission() {
        super(UserType.CATEGORY_VIEW.VIEW);
    }

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, String username) {
        if (username == null || currentUser == null) {
            return false;
        }

        // This guard runs before the self-access shortcut, so it applies even when users ask for
        // their own keys.
        if (!noInternalUserPermission.get(userSessionKey, currentUser, username)) {
            return false;
        }

        // A match skips the view permission. The comparison is exact and case-sensitive.
        if (currentUser.getUsername().equals(username)) {
            return true;
        }

        return super.get(userSessionKey, currentUser, username);
    }

}
