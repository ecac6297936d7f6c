/*
 * Grants the check when the username is the current user's own and otherwise defers to the
 * inherited site-wide check configured with the RoleType admin constant.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class GetUserRolesListPermission
        extends GenericSiteWideGeneralPermissionDisplayComponent<String> {
    public GetUserRolesListPermission() {
        super(RoleType.CATEGORY_ADMIN.ADMIN);
    }

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String username) {
        // A missing current user yields false here, whereas the otherwise identical check built on
        // the UserType view constant returns null in the same case.
        if (currentUser == null) {
            return false;
        } else {
            if (currentUser.getUsername().equals(username)) {
                return true;
            } else {
                return super.get(sessionKey, currentUser, username);
            }
        }
    }
}
