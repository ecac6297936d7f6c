/*
 * The result is true only when the user passes the inherited site-wide check, configured with the
 * UserType activate constant, and the configuration's approve-new-user-accounts flag is also true.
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
public class GetUserRequestPermission extends SiteWideGeneralPermissionDisplayComponent {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    public GetUserRequestPermission() {
        super(UserType.CATEGORY_EDIT.ACTIVATE);
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void dummy) {
        // The configuration is fetched before the inherited check runs, so it is read on every
        // call, even when that check fails.
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        return super.get(sessionKey, currentUser, dummy) &&
                configuration.getApproveNewUserAccounts();
    }
}
