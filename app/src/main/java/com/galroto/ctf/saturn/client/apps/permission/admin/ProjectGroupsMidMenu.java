/*
 * Binds the inherited site-wide general permission check to ProjectGroupType.CATEGORY_VIEW.LIST;
 * all of the logic lives in the superclass.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ProjectGroupType;

import javax.enterprise.context.Dependent;

@Dependent
public class ProjectGroupsMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    public ProjectGroupsMidMenu()
    {
        super(ProjectGroupType.CATEGORY_VIEW.LIST);
    }
}
