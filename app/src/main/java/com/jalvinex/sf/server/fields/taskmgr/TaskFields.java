/*
 * Maps the taskmgr_task table under TaskMgr.Task: describe registers thirteen columns, an id-to-id
 * link to the item table and one relationship to users. Scalar accessors return the String from
 * field; extensionItem() wraps the linked path in ItemFields; relationshipUser(name) passes a
 * relationship type name along with the declared relationship, so one declaration serves every
 * such name.
 */
package com.jalvinex.sf.server.fields.taskmgr;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the taskmgr_task table: tasks, the items of task groups.
 */
public class TaskFields extends AbstractFields implements ItemExtensionFields {

    private static final String TYPE = "TaskMgr.Task";

    public TaskFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TaskFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The logical name accomplished maps to column accomplishments; description is a String
        // column here, whereas artifact declares its description as Clob. relationshipUser is
        // declared once without a column, and the relationship name is supplied per call.
        schema.table(TYPE, "taskmgr_task")
            .column("id", "id", "TaskKey")
            .column("description", "description", "String")
            .column("status", "status", "String")
            .column("priority", "priority", "Integer")
            .column("startDate", "start_date", "Date")
            .column("endDate", "end_date", "Date")
            .column("estimationStart", "estimation_start", "Date")
            .column("estimatedHours", "estimated_hours", "Integer")
            .column("requiredHours", "required_hours", "Integer")
            .column("includeWeekends", "include_weekends", "Boolean")
            .column("accomplished", "accomplishments", "String")
            .column("planned", "planned", "String")
            .column("issues", "issues", "String")
            .link("extensionItem", ItemFields.class, "id", "id")
            .relationship("relationshipUser", UserFields.class, false);
    }

    public String id() {
        return field("id");
    }

    public String description() {
        return field("description");
    }

    public String status() {
        return field("status");
    }

    public String priority() {
        return field("priority");
    }

    public String startDate() {
        return field("startDate");
    }

    public String endDate() {
        return field("endDate");
    }

    public String estimationStart() {
        return field("estimationStart");
    }

    public String estimatedHours() {
        return field("estimatedHours");
    }

    public String requiredHours() {
        return field("requiredHours");
    }

    public String includeWeekends() {
        return field("includeWeekends");
    }

    /**
     * Passes accomplished, the logical name, not the column accomplishments.
     */
    public String accomplished() {
        return field("accomplished");
    }

    public String planned() {
        return field("planned");
    }

    public String issues() {
        return field("issues");
    }

    /**
     * Follows the id-to-id link, so the returned ItemFields addresses the item row with this
     * task's id.
     */
    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }

    /**
     * @param relationshipName the name of the relationship type
     * @return the fields of the object at the other end of such a relationship
     */
    public UserFields relationshipUser(String relationshipName) {
        // Hands the caller's relationship type name to link as its second argument, so each name
        // gives its own path under the single relationshipUser declaration.
        return new UserFields(link("relationshipUser", relationshipName));
    }
}
