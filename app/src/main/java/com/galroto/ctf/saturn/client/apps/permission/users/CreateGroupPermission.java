/*
 * Binds the site-wide permission component to the group create operation. The inherited check
 * alone decides whether groups may be created.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.GroupType;

import javax.enterprise.context.Dependent;

@Dependent
public class CreateGroupPermission extends SiteWideGeneralPermissionDisplayComponent {
    public CreateGroupPermission() {
        super(GroupType.CATEGORY_CREATE.CREATE);
    }
}
