/*
 * Binds the site-wide permission component to the user delete operation. The inherited check alone
 * decides.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class DeleteUserButton extends SiteWideGeneralPermissionDisplayComponent {
    public DeleteUserButton() {
        super(UserType.CATEGORY_DELETE.DELETE);
    }
}
