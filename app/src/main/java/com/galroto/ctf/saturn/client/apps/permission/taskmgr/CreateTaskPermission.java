/*
 * Binds the project-context permission component to the task-group create-task operation. The
 * class overrides nothing, so the inherited logic makes the whole decision.
 */
package com.galroto.ctf.saturn.client.apps.permission.taskmgr;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.TaskGroupType;

import javax.enterprise.context.Dependent;

@Dependent
public class CreateTaskPermission extends GenericProjectContextPermissionDisplayComponent {
    public CreateTaskPermission() {
        super(TaskGroupType.CATEGORY_CREATE.CREATE_TASK);
    }
}
