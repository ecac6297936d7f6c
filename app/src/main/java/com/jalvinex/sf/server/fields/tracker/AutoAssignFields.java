/*
 * Maps the auto_assign table for the fields layer. describe declares four columns and one link
 * under logical names, and each accessor reads its value back by that same name, so renaming only
 * one side breaks the lookup. The tracker link goes through the tracker_id column to
 * TrackerFields.
 */
package com.jalvinex.sf.server.fields.tracker;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the auto_assign table: the users artifacts are assigned to by field value.
 */
public class AutoAssignFields extends AbstractFields {

    private static final String TYPE = "Tracker.AutoAssign";

    public AutoAssignFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public AutoAssignFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The logical name autoAssignFieldValue reads the auto_assign_field column, and the
        // accessors below use only the logical name.
        schema.table(TYPE, "auto_assign")
            .column("id", "id", "GuidKey")
            .column("autoAssignFieldValue", "auto_assign_field", "String")
            .column("valueId", "value_id", "String")
            .column("autoAssignUserId", "auto_assign_user_id", "String")
            .link("tracker", TrackerFields.class, "tracker_id");
    }

    public String id() {
        return field("id");
    }

    public String autoAssignFieldValue() {
        return field("autoAssignFieldValue");
    }

    public String valueId() {
        return field("valueId");
    }

    public String autoAssignUserId() {
        return field("autoAssignUserId");
    }

    public TrackerFields tracker() {
        return new TrackerFields(link("tracker"));
    }
}
