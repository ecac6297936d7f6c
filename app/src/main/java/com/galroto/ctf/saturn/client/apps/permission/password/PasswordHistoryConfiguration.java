/*
 * Gives the configured password history age when password security is required, and -1 otherwise,
 * so callers get a single number.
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
 * Returns the configured password history age, or -1 if password security is not required
 */
@Dependent
public class PasswordHistoryConfiguration implements DisplayComponent<Integer, Void> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // No input is used, so the input type is null.
        return null;
    }

    @Override
    public Integer get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
        ConfigurationDO configDO = this.configurationHelperBean.getConfiguration();
        // Example: with security required and a stored history age of 5 the result is 5; with
        // security off it is -1, whatever age is stored.
        return configDO.getRequirePasswordSecurity() ? configDO.getPasswordHistoryAge() : -1;
    }
}
