/*
 * Returns the configuration's include-organization-field flag regardless of session or user. The
 * organization profile permission calls it as its first gate.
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
public class OrganizationInputField implements DisplayComponent<Boolean, Void> {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputType() {
        // Returning null signals that no input is taken, and the organization profile permission
        // passes null as the argument.
        return null;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void dummy) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        return configuration.getIncludeOrganizationField();
    }
}
