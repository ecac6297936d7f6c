/*
 * Decides whether the current user may change a named user's email without confirmation. The
 * checks run in order: null input is refused, then NoInternalUserPermission must pass, then both
 * the inherited user-edit check and NoSuperUserEscalationPermission must pass. Any single refusal
 * gives false.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.GenericSiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Whether the email of the given user can be changed without confirmation.
 *
 */
@Dependent
public class ChangeEmailWithoutConfirmationPermission
        extends GenericSiteWideGeneralPermissionDisplayComponent<String> {

    @Inject
    private NoSuperUserEscalationPermission noSuperUserEscalationPermission;

    @Inject
    private NoInternalUserPermission noInternalUserPermission;

    public ChangeEmailWithoutConfirmationPermission() {
        super(UserType.CATEGORY_EDIT.EDIT);
    }

    @Override
    public Class<String> getInputType() {
        // The target username is the input, so callers pass a String.
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, String username) {
        // Both values are needed by the later checks, so null for either ends the decision here.
        if (username == null || currentUser == null) {
            // unreasonable input
            return false;
        }

        // This guard runs before the edit and escalation checks, so a refusal here skips those
        // calls entirely.
        if (!noInternalUserPermission.get(userSessionKey, currentUser, username)) {
            return false;
        }

        // the user must have the permission
        // no super user escalation
        return super.get(userSessionKey, currentUser, username)
                && noSuperUserEscalationPermission.get(userSessionKey, currentUser, username);
    }
}
