/*
 * Decides whether the ALM product appears on the dashboard, using the same rule as the ALM menu: a
 * current user must be present and the session must hold the ALM license.
 */
package com.galroto.ctf.saturn.client.apps.permission.personal;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Permission to see the ALM product on dashboard
 *
 */
@Dependent
public class DashboardMidMenu implements DisplayComponent<Boolean, Void> {

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<Void> getInputType() {
        // No input is read, so no input type is given.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void notUsed) {
        // Without a current user the license service is not consulted at all.
        if (currentUser == null) {
            return false;
        }
        boolean hasAlmLicense = accessControlService.hasRequiredLicense(LicenseType.ALM, sessionKey);
        // The branch passes the license result through unchanged as true or false.
        if (hasAlmLicense) {
            return true;
        }
        return false;
    }

}
