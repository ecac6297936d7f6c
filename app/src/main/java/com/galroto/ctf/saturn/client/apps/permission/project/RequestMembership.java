/*
 * Decides whether the request-membership option is offered. It extends the site-wide check for the
 * create-project permission. A valid license is always required, and then either that permission
 * or a site configuration that is neither hosted nor restricting project joins.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class RequestMembership extends SiteWideGeneralPermissionDisplayComponent {

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    public RequestMembership() {
        super(ProjectType.CATEGORY_CREATE.CREATE_PROJECT);
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
        // A null user returns false before the inherited permission check or the configuration is
        // read.
        if (currentUser == null) {
            return false;
        }
        // The superclass was built with CREATE_PROJECT, so this tests that site-wide permission.
        boolean hasCreatePermission = super.get(sessionKey, currentUser, input);
        ConfigurationDO config = configurationHelperBean.getConfiguration();

        // For example, with a valid license and no create permission, a non-hosted site with
        // unrestricted joining gives true, while a hosted site gives false.
        return accessControlService.isLicenseValid(new UserSessionKey[] { sessionKey })
                && (hasCreatePermission || (!config.getIsHostedMode() && !config.getRestrictJoinProject()));
    }
}
