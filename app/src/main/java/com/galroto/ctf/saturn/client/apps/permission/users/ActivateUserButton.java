/*
 * Binds the site-wide permission component to the user activate operation. The inherited get
 * decides, and no configuration check is added here.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class ActivateUserButton extends SiteWideGeneralPermissionDisplayComponent {
    public ActivateUserButton() {
        super(UserType.CATEGORY_EDIT.ACTIVATE);
    }
}
