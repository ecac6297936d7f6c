/*
 * Hands SysToolsType.CATEGORY_VIEW.LIST to the site-wide general permission superclass, which runs
 * the check; this class only picks the permission.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.SysToolsType;

import javax.enterprise.context.Dependent;

@Dependent
public class SystemToolsMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    public SystemToolsMidMenu()
    {
        super(SysToolsType.CATEGORY_VIEW.LIST);
    }
}
