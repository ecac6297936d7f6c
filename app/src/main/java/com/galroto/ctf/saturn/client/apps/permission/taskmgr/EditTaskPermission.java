/*
 * Binds the project-context permission component to the task edit operation. The class overrides
 * nothing, so the inherited check alone decides.
 */
package com.galroto.ctf.saturn.client.apps.permission.taskmgr;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.TaskType;

import javax.enterprise.context.Dependent;

@Dependent
public class EditTaskPermission extends GenericProjectContextPermissionDisplayComponent {
    public EditTaskPermission() {
        super(TaskType.CATEGORY_EDIT.EDIT);
    }
}
