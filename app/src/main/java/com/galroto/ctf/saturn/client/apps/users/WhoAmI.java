/*
 * Builds a flattened view of the logged-in user from the session's user record. The global
 * configuration decides whether the organization is exposed. With no current user the command
 * returns null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Implementation of the {@link Command} interface for the Users application that will
 * expose the current user information
 */
@Dependent
public class WhoAmI implements Command<Void, SimpleUser> {


    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<Void> getInputClass() {
        // The command reads no input, so it declares no input class.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleUser execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        // The configuration is read before the null-user check, so it is fetched even when no user
        // is present.
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        boolean includeOrganization = configDO.getIncludeOrganizationField();
        SimpleUser result=null;

        if(currentUserData!=null){
            result=new SimpleUser();
            result.setUsername(currentUserData.getUsername());
            result.setFullName(currentUserData.getFullName());
            result.setEmail(currentUserData.getEmail());
            if (includeOrganization) {
                result.setOrganization(currentUserData.getCompanyName());
            }
            // Status is converted by name between two enum types, so an unmatched name makes
            // valueOf throw IllegalArgumentException.
            result.setStatus(Status.valueOf(currentUserData.getStatus().toString()));
            // The license type is expanded into a list of names. Each name is mapped onto the
            // common LicenseType enum, and an unknown name throws.
            List<String> stringList = LicenseUtil.getLicenseList(currentUserData.getLicenseType());
            List<com.galroto.ctf.common.server.types.LicenseType> licenseTypes =
                stringList.stream().map(s -> com.galroto.ctf.common.server.types.LicenseType.valueOf(s))
                    .collect(Collectors.toList());
            result.setLicenseType(licenseTypes);
            result.setRestrictedUser(currentUserData.getIsRestrictedUser());
            result.setSiteAdmin(currentUserData.getIsSuperUser());
        }
        return result;
    }
}
