package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.GroupType;

import javax.enterprise.context.Dependent;

@Dependent
public class EditGroupPermission extends SiteWideGeneralPermissionDisplayComponent {
    public EditGroupPermission() {
        // The group EDIT operation alone decides; no configuration check applies.
        super(GroupType.CATEGORY_EDIT.EDIT);
    }
}
