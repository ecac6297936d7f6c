/*
 * Shows the monitoring entry whenever a current user is present; no license or permission is
 * checked and the session key is ignored.
 */
package com.galroto.ctf.saturn.client.apps.permission.personal;

import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class MyMonitoringMidMenu implements DisplayComponent<Boolean, Void> {

    @Override
    public Class<Void> getInputType() {
        // No input is used, so the input type is null.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void notUsed) {
        return (currentUser != null);
    }

}
