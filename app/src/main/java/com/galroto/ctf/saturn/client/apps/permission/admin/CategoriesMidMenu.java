/*
 * Configures the inherited site-wide general permission component with
 * CategoryType.CATEGORY_VIEW.LIST; this class only chooses the permission constant, and the
 * superclass does the check.
 */
package com.galroto.ctf.saturn.client.apps.permission.admin;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.CategoryType;

import javax.enterprise.context.Dependent;

/**
 * Dependent scope gives each injection point its own instance.
 */
@Dependent
public class CategoriesMidMenu extends SiteWideGeneralPermissionDisplayComponent
{
    public CategoriesMidMenu()
    {
        super(CategoryType.CATEGORY_VIEW.LIST);
    }
}
