/*
 * Reports whether the site configuration is in hosted mode. The answer depends only on the
 * configuration, not on the session, the user or any input.
 */
package com.galroto.ctf.saturn.client.apps.permission.site;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class HostedModeInfo implements DisplayComponent<Boolean, Void> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
        // The configuration is fetched on every call, and getIsHostedMode's value is returned as
        // it stands.
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        return config.getIsHostedMode();
    }

}
