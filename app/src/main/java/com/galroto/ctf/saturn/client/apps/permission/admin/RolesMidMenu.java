package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.RoleType;

import javax.enterprise.context.Dependent;

@Dependent
public class RolesMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    /**
     * Visibility depends on the site-wide permission RoleType.CATEGORY_VIEW.LIST, which the
     * superclass evaluates.
     */
    public RolesMidMenu()
    {
        super(RoleType.CATEGORY_VIEW.LIST);
    }
}
