package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.GroupType;

import javax.enterprise.context.Dependent;

/**
 * This class is used to check if user has View User Groups Permission. Returns
 * true if user is a site wide super user or has view user groups permission.
 * Returns false otherwise.
 * 
 */
@Dependent
public class ViewUserGroupPermission extends
        SiteWideGeneralPermissionDisplayComponent {

    /**
     * Passes the GroupType view permission to the site-wide base check, so no project context is
     * involved.
     */
    public ViewUserGroupPermission() {
        super(GroupType.CATEGORY_VIEW.VIEW);
    }

}
