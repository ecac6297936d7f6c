/*
 * Binds the site-wide permission component to the user disable operation. The inherited check
 * alone decides.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class DisableUserButton extends SiteWideGeneralPermissionDisplayComponent {
    public DisableUserButton() {
        super(UserType.CATEGORY_EDIT.DISABLE);
    }
}
