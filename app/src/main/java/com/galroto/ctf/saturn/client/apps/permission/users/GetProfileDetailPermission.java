/*
 * Shows profile detail unless site configuration disables it. The session, the current user and
 * the input are all ignored, so the answer is the same for every caller.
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
 * Profile detail is viewable if the configuration is not set to suppress it.
 *
 */
@Dependent
public class GetProfileDetailPermission implements DisplayComponent<Boolean, Void> {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // No input is used, so no input class is returned.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, Void ignored) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        // The flag is inverted: disableProfileDetail=true gives false.
        return !configuration.getDisableProfileDetail();
    }

}
