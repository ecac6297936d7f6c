/*
 * Answers from site configuration alone whether a user may be created without a password. The
 * session key, the current user and the input are all ignored, so every caller gets the same
 * answer for a given configuration.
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
 * Whether you can create a user without specifying a password through this
 * client.
 */
@Dependent
public class AllowUserCreateWithNoPassword implements DisplayComponent<Boolean, Void> {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // The component takes no input, so no input class is returned.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO curentUser, Void ignored) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        // The result is true under internal authentication. Under external authentication it is
        // true only if the no-password setting is on. For example, external=true with
        // allowNoPassword=false gives false.
        return !configuration.getIsUsingExternalUserAuthentication()
                || configuration.getIsAllowNoPasswordOnUserCreation();
    }
}
