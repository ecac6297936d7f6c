/*
 * Passes GroupType.CATEGORY_VIEW.LIST to the inherited site-wide general permission check; the
 * superclass holds every bit of the logic.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.GroupType;

import javax.enterprise.context.Dependent;

@Dependent
public class UserGroupsMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    public UserGroupsMidMenu()
    {
        super(GroupType.CATEGORY_VIEW.LIST);
    }
}
