/*
 * Decides whether the DevOps menu is shown: with a current user present, the answer is the access
 * control service's check of the DEVOPS license for the session.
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
 * Permission to see the DevOps menu
 *
 */
@Dependent
public class DevOpsMenu implements DisplayComponent<Boolean, Void> {

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<Void> getInputType() {
        // Takes no input, so the input type is null.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void notUsed) {
        if (currentUser == null) {
            // A missing user yields false without any license lookup.
            return false;
        }
        boolean isDevOpsLicensed = accessControlService.hasRequiredLicense(LicenseType.DEVOPS, sessionKey);
        return isDevOpsLicensed;
    }

}
