/*
 * Works out, as a Boolean display flag, whether datamart reporting features are shown. It reads
 * the global report generation setting from the configuration helper and takes no project or user
 * input.
 */
package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DatamartPermission implements DisplayComponent<Boolean, Void> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // Returns null rather than a class, because this component's input type is Void.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
            Void input) {
        ConfigurationDO configurationDO = this.configurationHelperBean
                .getConfiguration();
        // The answer comes only from the global configuration, so it is the same for every session
        // and user.
        return configurationDO.getReportsEnableReportGeneration();
    }

}
