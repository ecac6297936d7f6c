/*
 * Decides whether the current user may see a named user's preferences. Null input or a
 * NoInternalUserPermission refusal gives false. A user's own preferences are always allowed, and
 * any other target needs the user view permission at the root project.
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

@Dependent
public class GetPreferencesPermission implements DisplayComponent<Boolean, String> {

    @Inject
    private NoInternalUserPermission noInternalUserPermission;

    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, String username) {
        if (username == null || currentUser == null) {
            return false;
        }

        if (!noInternalUserPermission.get(userSessionKey, currentUser, username)) {
            return false;
        }

        // The self-check comes after the internal-user guard, so that guard still applies to one's
        // own preferences.
        if (currentUser.getUsername().equals(username)) {
            return true;
        }

        // This calls hasGeneralPermission, not the license-ignoring variant, so licensing can
        // affect the result.
        return accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_VIEW.VIEW, userSessionKey);
    }

}
