/*
 * Passes IntegrationType.CATEGORY_VIEW.LIST to the site-wide general permission superclass, which
 * performs the whole check; nothing else is overridden.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.IntegrationType;

import javax.enterprise.context.Dependent;

@Dependent
public class IntegrationsMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    public IntegrationsMidMenu()
    {
        super(IntegrationType.CATEGORY_VIEW.LIST);
    }
}
