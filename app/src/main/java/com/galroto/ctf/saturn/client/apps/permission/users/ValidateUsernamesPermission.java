/*
 * Adds no logic: the answer is the inherited site-wide check configured with the UserType create
 * constant, the same as the restricted user checkbox.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class ValidateUsernamesPermission extends SiteWideGeneralPermissionDisplayComponent {
    public ValidateUsernamesPermission() {
        super(UserType.CATEGORY_CREATE.CREATE);
    }
}
