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
 * The license combo box is visible if the user has the admin permission, or if the
 * configuration does not require approving new users.
 *
 */
@Dependent
public class ChangeLicenseUserCombo extends SiteWideGeneralPermissionDisplayComponent {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    public ChangeLicenseUserCombo() {
        // Uses ADMIN, like ChangeUserLicensePermission, which has no configuration fallback.
        super(UserType.CATEGORY_ADMIN.ADMIN);
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, Void ignored) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        // Either condition suffices: with new-account approval off, the combo shows even to users
        // without ADMIN.
        return super.get(userSessionKey, currentUser, ignored)
                || !configuration.getApproveNewUserAccounts();
    }
}
