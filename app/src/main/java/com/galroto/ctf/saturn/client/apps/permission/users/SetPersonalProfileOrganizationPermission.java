/*
 * Layers the checks for a target username. Null inputs fail, a disabled organization field fails,
 * and reserved internal names fail. After that, a user acting on themselves passes when
 * organization is editable; otherwise the inherited edit check and the super user escalation check
 * must both pass.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SetPersonalProfileOrganizationPermission
        extends GenericSiteWideGeneralPermissionDisplayComponent<String> {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    private NoInternalUserPermission mNoInternalUserPermission;

    @Inject
    private NoSuperUserEscalationPermission nNoSuperUserEscalationPermission;

    @Inject
    private OrganizationInputField nOrganizationInputField;

    public SetPersonalProfileOrganizationPermission() {
        super(UserType.CATEGORY_EDIT.EDIT);
    }

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String targetUsername) {
        // The configuration is fetched before the null checks, so it is read even for calls that
        // are then refused.
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        if (targetUsername == null || currentUser == null) {
            return false;
        }
        if(!nOrganizationInputField.get(sessionKey, currentUser, null)) {
            return false;
        }
        if (!mNoInternalUserPermission.get(sessionKey, currentUser, targetUsername)) {
            return false;
        }
        // A user acting on themselves while organization is not editable is not refused here; they
        // drop to the else branch and need the edit permission like anyone else.
        if (currentUser.getUsername().equals(targetUsername) && configuration.getIsOrganizationEditable()) {
            return true;
        } else {
            return super.get(sessionKey, currentUser, targetUsername) &&
                    nNoSuperUserEscalationPermission.get(sessionKey, currentUser, targetUsername);
        }
    }
}
