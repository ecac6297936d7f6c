/*
 * Binds the site-wide permission component to the group create operation. The inherited check
 * decides with nothing overridden.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.GroupType;

import javax.enterprise.context.Dependent;

@Dependent
public class CreateGroupButton extends SiteWideGeneralPermissionDisplayComponent {
    public CreateGroupButton() {
        super(GroupType.CATEGORY_CREATE.CREATE);
    }
}
