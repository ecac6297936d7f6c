/*
 * Binds the site-wide permission component to the group delete operation. The inherited check
 * decides with nothing overridden.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.GroupType;

import javax.enterprise.context.Dependent;

@Dependent
public class DeleteGroupPermission extends SiteWideGeneralPermissionDisplayComponent {
    public DeleteGroupPermission() {
        super(GroupType.CATEGORY_DELETE.DELETE);
    }
}
