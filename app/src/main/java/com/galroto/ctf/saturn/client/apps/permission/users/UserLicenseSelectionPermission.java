/*
 * Uses OR rather than AND: the result is true when the user passes the inherited check with the
 * UserType admin constant, or when the configuration does not require approval of new user
 * accounts.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class UserLicenseSelectionPermission extends SiteWideGeneralPermissionDisplayComponent {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    public UserLicenseSelectionPermission() {
        super(UserType.CATEGORY_ADMIN.ADMIN);
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void dummy) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        // A user without admin rights still gets true whenever approval is off. Because ||
        // short-circuits, the flag is read only when the inherited check is false.
        return super.get(sessionKey, currentUser, dummy) ||
                !configuration.getApproveNewUserAccounts();

    }
}
