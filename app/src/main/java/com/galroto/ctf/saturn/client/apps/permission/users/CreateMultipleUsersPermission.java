/*
 * Allows bulk user creation only when CreateUserPermission and AllowUserCreateWithNoPassword both
 * answer true. Because get is overridden, the create operation passed to the parent is never
 * checked directly here. Each delegate applies its own configuration rules.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Create multiple users is an available action if the create user is available and
 * we allow no password on creation.
 *
 */
@Dependent
public class CreateMultipleUsersPermission extends SiteWideGeneralPermissionDisplayComponent {
    @Inject
    private CreateUserPermission createUserPermission;

    @Inject
    private AllowUserCreateWithNoPassword allowUserCreateWithNoPassword;

    public CreateMultipleUsersPermission() {
        super(UserType.CATEGORY_CREATE.CREATE);
    }

    @Override
    public Boolean get(UserSessionKey userSessionKey, UserDO currentUser, Void ignored) {
        // Both delegates take no input, so null is passed. The && skips the password-configuration
        // lookup once creation is already denied.
        return createUserPermission.get(userSessionKey, currentUser, null)
                && allowUserCreateWithNoPassword.get(userSessionKey, currentUser, null);
    }
}
