package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.RoleType;

import javax.enterprise.context.Dependent;

/**
 * This class is used to check if user has View Roles Security Permission.
 * Returns true if user is a site wide super user or has view roles security
 * permission.
 * 
 */
@Dependent
public class ViewRolesPermission extends
        SiteWideGeneralPermissionDisplayComponent {

    /**
     * The required permission is the admin category of RoleType, checked site-wide by the base
     * class.
     */
    public ViewRolesPermission() {
        super(RoleType.CATEGORY_ADMIN.ADMIN);
    }
}
