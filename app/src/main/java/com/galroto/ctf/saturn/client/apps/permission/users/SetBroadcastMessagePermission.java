/*
 * Adds no logic: the result is the inherited site-wide check configured with the SysToolsType view
 * constant rather than a user constant.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.SysToolsType;

import javax.enterprise.context.Dependent;

@Dependent
public class SetBroadcastMessagePermission extends SiteWideGeneralPermissionDisplayComponent {
    public SetBroadcastMessagePermission() {
        super(SysToolsType.CATEGORY_VIEW.VIEW);
    }
}
