/*
 * Maps the taskmgr_app_folder table under TaskMgr.TaskAppFolder with two columns and a link to the
 * folder table; extensionFolder() wraps that link's path in a FolderFields so a caller can move
 * from this row to the folder fields.
 */
package com.jalvinex.sf.server.fields.taskmgr;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the taskmgr_app_folder table: the task application folders of projects.
 */
public class TaskAppFolderFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "TaskMgr.TaskAppFolder";

    public TaskAppFolderFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TaskAppFolderFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The link joins id to id, so each row pairs with the folder row that has the same id;
        // TaskGroupFields declares the same extensionFolder link.
        schema.table(TYPE, "taskmgr_app_folder")
            .column("id", "id", "TaskAppFolderKey")
            .column("statusRollup", "status_rollup", "String")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    public String statusRollup() {
        return field("statusRollup");
    }

    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
