/*
 * Configures the site-wide general permission superclass with UserType.CATEGORY_VIEW.LIST; no
 * other behaviour is added.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class UsersMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    public UsersMidMenu()
    {
        super(UserType.CATEGORY_VIEW.LIST);
    }
}
