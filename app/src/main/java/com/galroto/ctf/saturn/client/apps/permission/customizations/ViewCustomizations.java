/*
 * Uses the SysToolsType.CATEGORY_VIEW.VIEW permission, not the LIST constant used by the system
 * tools menu, for the inherited site-wide general permission check.
 */
package com.galroto.ctf.saturn.client.apps.permission.customizations;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.SysToolsType;

import javax.enterprise.context.Dependent;

@Dependent
public class ViewCustomizations extends SiteWideGeneralPermissionDisplayComponent
{
    public ViewCustomizations()
    {
        super(SysToolsType.CATEGORY_VIEW.VIEW);
    }
}
