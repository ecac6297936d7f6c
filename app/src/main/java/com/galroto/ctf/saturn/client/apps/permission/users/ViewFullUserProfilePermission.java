package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Checks whether the current user has permission to see another user's full
 * profile.
 * 
 */
@Dependent
public class ViewFullUserProfilePermission implements
        DisplayComponent<Boolean, String> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private NoSuperUserEscalationPermission noSuperUserEscalationPermission;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
            String username) {
        // Anonymous callers are refused before the configuration is read, so even with the setting
        // off they never see a full profile.
        if (currentUser == null) {
            return false;
        }
        // if the SF config item is false then access control is disabled and
        // the user can view all profiles
        ConfigurationDO sfConfig = configurationHelperBean.getConfiguration();
        // With the setting off everyone sees every profile, so the own-profile and permission
        // checks below only apply when it is on.
        if (!sfConfig.getNeedPermissionToViewFullUserDetails()) {
            return true;
        }

        // user can always view its own profile
        if (currentUser.getUsername().equals(username)) {
            return true;
        }
        // if a user has the view all users global permission then they can view
        // any user's full profile
        if (accessControlService.hasGeneralPermission(
                ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_VIEW.VIEW,
                sessionKey)) {
            // Site view permission alone is enough. Otherwise the user needs edit permission and
            // must also pass NoSuperUserEscalationPermission, which && runs only for editors.
            return true;
        } else {
            // if not a global user viewer but is a user editor then can view
            // any non-superuser's full profile
            return accessControlService.hasGeneralPermission(
                    ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_EDIT.EDIT,
                    sessionKey)
                    && noSuperUserEscalationPermission.get(sessionKey,
                            currentUser, username).booleanValue();
        }
    }

}
