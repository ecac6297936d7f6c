/*
 * Grants the check outright when the given username is the current user's own, and otherwise falls
 * back to the inherited site-wide check configured with the UserType view constant.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class GetUserGroupsListPermission
        extends GenericSiteWideGeneralPermissionDisplayComponent<String> {
    public GetUserGroupsListPermission() {
        super(UserType.CATEGORY_VIEW.VIEW);
    }

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String username) {
        // With no current user the result is null rather than false, so callers get a null Boolean
        // in that case.
        if (currentUser == null) {
            return null;
        } else {
            if (currentUser.getUsername().equals(username)) {
                return true;
            } else {
                return super.get(sessionKey, currentUser, username);
            }
        }
    }
}
