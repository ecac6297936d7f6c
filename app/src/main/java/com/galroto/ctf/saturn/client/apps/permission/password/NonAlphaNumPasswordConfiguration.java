/*
 * Reports whether the configuration requires a non-alphanumeric character in passwords, by reading
 * that flag from the configuration helper.
 */
package com.galroto.ctf.saturn.client.apps.permission.password;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * A permission class that checks if TF is configured to enforce nonalphanum password rule
 */
@Dependent
public class NonAlphaNumPasswordConfiguration implements DisplayComponent<Boolean, Void> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // The component takes no input, so its input type is null.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
        ConfigurationDO configDO = this.configurationHelperBean.getConfiguration();
        // The value comes straight from the configuration; the session, user and input are
        // ignored.
        return configDO.getPasswordRequiresNonAlphaNum();
    }
}
