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
 * A Request for a new user account can be approved if and only if the correct setting is
 * enabled and the user has the correct permissions.
 *
 */
@Dependent
public class ApproveUserRequestPermission extends SiteWideGeneralPermissionDisplayComponent {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    public ApproveUserRequestPermission() {
        // Same operation as ActivateUserButton; only the configuration check below differs.
        super(UserType.CATEGORY_EDIT.ACTIVATE);
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, Void ignored) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();

        // Requires both the ACTIVATE operation and the approve-new-accounts setting; with the
        // setting off this returns false even for holders of the operation.
        return super.get(userSessionKey, currentUser, ignored)
                && configuration.getApproveNewUserAccounts();
    }
}
