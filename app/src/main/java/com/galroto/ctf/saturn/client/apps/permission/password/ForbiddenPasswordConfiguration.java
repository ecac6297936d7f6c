/*
 * Reports whether a forbidden-password value is configured, by testing the configuration's
 * forbidden-password setting with StringUtil.isEmpty.
 */
package com.galroto.ctf.saturn.client.apps.permission.password;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * A permission class that checks if TF is configured with forbidden passwords
 */
@Dependent
public class ForbiddenPasswordConfiguration implements DisplayComponent<Boolean, Void> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // No input is taken, so the input type is reported as null.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
        ConfigurationDO configDO = this.configurationHelperBean.getConfiguration();
        // The result is true only when StringUtil.isEmpty rejects the configured value. The
        // caller's session and identity play no part in it.
        return !StringUtil.isEmpty(configDO.getForbiddenPassword());
    }
}
