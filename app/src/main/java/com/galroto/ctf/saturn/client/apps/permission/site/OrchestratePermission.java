/*
 * Shows the orchestrate feature to a signed-in user only when the pluggable service can find a
 * plug named EventQ. The test is whether the service returns an id for that name.
 */
package com.galroto.ctf.saturn.client.apps.permission.site;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class OrchestratePermission implements DisplayComponent<Boolean, Void> {

    @Inject
    private PluggableService pluggableService;

    @Override
    public Class<Void> getInputType() {
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
        // A null user is refused before the pluggable service is called.
        if (currentUser == null) {
            return false;
        }
        boolean isPlugPresent = false;
        try {
            String plugId = pluggableService.getPlugIdByPlugName("EventQ", sessionKey);
            // A null id means the plug is absent, giving false.
            isPlugPresent = plugId != null;
        }
        catch (NoSuchObjectException ignore) {
            // A lookup that reports no such plug also gives false.
            return false;
        }
        return isPlugPresent;
    }
}
