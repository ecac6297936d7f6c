/*
 * Maps the taskmgr_task_group table under TaskMgr.TaskGroup with four columns and the same
 * id-to-id extensionFolder link as the task application folder table; accessors return the String
 * from field, and extensionFolder() wraps the linked path in FolderFields.
 */
package com.jalvinex.sf.server.fields.taskmgr;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the taskmgr_task_group table: task groups, the folders holding tasks.
 */
public class TaskGroupFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "TaskMgr.TaskGroup";

    public TaskGroupFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TaskGroupFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Carries both status and statusRollup, where taskmgr_app_folder carries only
        // statusRollup; overdueTasks is a Boolean column under the same name.
        schema.table(TYPE, "taskmgr_task_group")
            .column("id", "id", "TaskGroupKey")
            .column("status", "status", "String")
            .column("statusRollup", "status_rollup", "String")
            .column("overdueTasks", "overdue_tasks", "Boolean")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    public String status() {
        return field("status");
    }

    public String statusRollup() {
        return field("statusRollup");
    }

    public String overdueTasks() {
        return field("overdueTasks");
    }

    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
