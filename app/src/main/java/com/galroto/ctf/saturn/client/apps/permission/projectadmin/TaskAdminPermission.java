/*
 * Builds the display permission for task administration by passing the task folder ADMIN operation
 * to the GenericProjectContextPermissionDisplayComponent constructor, with no further logic.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.TaskAppFolderType;

import javax.enterprise.context.Dependent;

@Dependent
public class TaskAdminPermission extends
        GenericProjectContextPermissionDisplayComponent {

    public TaskAdminPermission() {
        super(TaskAppFolderType.CATEGORY_ADMIN.ADMIN);
    }
}
