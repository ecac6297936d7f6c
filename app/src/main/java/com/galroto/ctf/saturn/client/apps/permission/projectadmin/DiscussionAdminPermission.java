/*
 * Builds the display permission for discussion administration by passing the discussion folder
 * ADMIN operation to the GenericProjectContextPermissionDisplayComponent constructor, and adds no
 * logic of its own.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;

import javax.enterprise.context.Dependent;

@Dependent
public class DiscussionAdminPermission extends
        GenericProjectContextPermissionDisplayComponent {

    public DiscussionAdminPermission() {
        super(DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN);
    }
}
