/*
 * Maps the tracker table. describe registers TYPE with eleven columns and a link to FolderFields
 * joined on id at both ends, and the accessors read these back by the logical names given there.
 * The no-argument constructor roots the fields at TYPE, and the path constructor serves links from
 * other tables, such as the tracker link of AutoAssignFields.
 */
package com.jalvinex.sf.server.fields.tracker;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the tracker table: trackers, the folders holding artifacts.
 */
public class TrackerFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "Tracker.Tracker";

    public TrackerFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TrackerFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Logical and column names must stay paired here. Each accessor below passes the first
        // argument of a column call to field, and extensionFolder passes the link name.
        schema.table(TYPE, "tracker")
            .column("id", "id", "TrackerKey")
            .column("icon", "icon", "String")
            .column("trackerUnitId", "tracker_unit_id", "String")
            .column("autoAssignField", "auto_assign_field", "String")
            .column("planningToolEnabled", "planning_tool_enabled", "Boolean")
            .column("planningToolField", "planning_tool_field", "String")
            .column("remainingEffortDisabled", "remaining_effort_disabled", "Boolean")
            .column("estimatedEffortDisabled", "estimated_effort_disabled", "Boolean")
            .column("actualEffortDisabled", "actual_effort_disabled", "Boolean")
            .column("pointsDisabled", "points_disabled", "Boolean")
            .column("autosumForeignChildren", "autosum_foreign_children", "Boolean")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    public String icon() {
        return field("icon");
    }

    public String trackerUnitId() {
        return field("trackerUnitId");
    }

    public String autoAssignField() {
        return field("autoAssignField");
    }

    /**
     * The column is declared Boolean in describe, but like every accessor here this returns the
     * String that field gives back.
     */
    public String planningToolEnabled() {
        return field("planningToolEnabled");
    }

    public String planningToolField() {
        return field("planningToolField");
    }

    public String remainingEffortDisabled() {
        return field("remainingEffortDisabled");
    }

    public String estimatedEffortDisabled() {
        return field("estimatedEffortDisabled");
    }

    public String actualEffortDisabled() {
        return field("actualEffortDisabled");
    }

    public String pointsDisabled() {
        return field("pointsDisabled");
    }

    public String autosumForeignChildren() {
        return field("autosumForeignChildren");
    }

    public FolderFields extensionFolder() {
        // Wraps the path that link returns in a new FolderFields, so callers can go on to folder
        // columns from a tracker.
        return new FolderFields(link("extensionFolder"));
    }
}
