/*
 * Supplies ProjectType.CATEGORY_VIEW.LIST to the site-wide general permission superclass, which
 * carries out the check; this class adds no behaviour.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ProjectType;

import javax.enterprise.context.Dependent;

@Dependent
public class ProjectsMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    public ProjectsMidMenu()
    {
        super(ProjectType.CATEGORY_VIEW.LIST);
    }
}
