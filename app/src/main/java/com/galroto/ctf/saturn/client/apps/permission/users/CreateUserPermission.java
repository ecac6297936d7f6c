package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Create a user is possible if the user has privilege to do so, or if the site
 * allows self creation and is not in hosted mode.
 *
 */
@Dependent
public class CreateUserPermission extends SiteWideGeneralPermissionDisplayComponent {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    public CreateUserPermission() {
        super(UserType.CATEGORY_CREATE.CREATE);
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO curentUser, Void ignored) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();

        // Holders of CREATE always pass; others pass only when self-creation is enabled and the
        // site is not hosted.
        if (!super.get(userSessionKey, curentUser, ignored)) {
            if (configuration.getDisableUserSelfCreation()) {
                return false;
            }

            if (configuration.getIsHostedMode()) {
                return false;
            }
        }
        // Reached either by holding CREATE or by passing both configuration checks above.
        return true;
    }
}
