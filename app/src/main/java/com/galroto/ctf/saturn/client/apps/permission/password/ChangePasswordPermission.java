/*
 * Decides whether the current user may change the password of the user whose name is given as
 * input. A null user or a null input gives false. Under external user authentication, any target
 * other than the username "admin" is refused first. Otherwise users may change their own password
 * directly. For anyone else, the site-wide user edit permission handled by the superclass and the
 * separate no-escalation check must both pass.
 */
package com.galroto.ctf.saturn.client.apps.permission.password;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.galroto.ctf.saturn.client.apps.permission.users.NoSuperUserEscalationPermission;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * A permission class that checks change-password/user permission
 */
@Dependent
public class ChangePasswordPermission extends GenericSiteWideGeneralPermissionDisplayComponent<String> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    @Inject
    private NoSuperUserEscalationPermission noSuperUserEscalationPermission;

    public ChangePasswordPermission() {
        // This user edit permission is handed to the superclass, which super.get in the method
        // below relies on.
        super(UserType.CATEGORY_EDIT.EDIT);
    }

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String input) {
        if (currentUser != null && input != null) {
            ConfigurationDO configDO = this.configurationHelperBean.getConfiguration();
            // Under external authentication this refuses even the caller's own account unless the
            // input is exactly "admin"; for "admin" the checks below still run.
            if (configDO.getIsUsingExternalUserAuthentication() && !"admin".equals(input)) {
                return false;
            }

            // String.equals is exact and case-sensitive, so the input "Alice" does not match the
            // stored username "alice".
            if (currentUser.getUsername().equals(input)) {
                return true;
            }

            // If User has Edit permission then he can change his own password or any other password (i.e. Admin is Super User)
            return super.get(sessionKey, currentUser, input) && this.noSuperUserEscalationPermission.get(sessionKey, currentUser, input);
        } else {
            return false;
        }
    }
}
