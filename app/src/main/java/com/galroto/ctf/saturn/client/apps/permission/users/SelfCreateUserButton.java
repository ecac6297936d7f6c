/*
 * Returns true only when the configuration uses no external user authentication, does not disable
 * user self creation and is not in hosted mode. The session, user and input are ignored.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SelfCreateUserButton implements DisplayComponent<Boolean, Void> {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void dummy) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        // Any one of the three flags being set is enough to return false, and && short-circuits,
        // so later flags are not read once an earlier one fails.
        return !configuration.getIsUsingExternalUserAuthentication() &&
                !configuration.getDisableUserSelfCreation() &&
                !configuration.getIsHostedMode();
    }
}
