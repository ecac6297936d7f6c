/*
 * Binds the site-wide permission component to the user admin operation. License changes follow
 * that one inherited check with nothing added.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class ChangeUserLicensePermission extends SiteWideGeneralPermissionDisplayComponent {
    public ChangeUserLicensePermission() {
        super(UserType.CATEGORY_ADMIN.ADMIN);
    }
}
