/*
 * Decides from configuration and the current user whether the forgot-password action is shown. It
 * always is under internal authentication. Under external authentication it is shown only when the
 * current username is exactly "admin".
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Forgot password button is available only if the configuration is set to non
 * externally authenticated, or the user is 'admin'
 *
 */
@Dependent
public class ForgotPasswordButton implements DisplayComponent<Boolean, Void> {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // No input is used, so no input class is returned.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser,
            Void ignored) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        // The null check keeps a missing current user from throwing. With external authentication
        // and no current user the result is false.
        return !configuration.getIsUsingExternalUserAuthentication()
                || (currentUser != null && "admin".equals(currentUser.getUsername()));
    }
}
