/*
 * Maps the planning_folder table to logical field names and typed accessors. describe registers
 * each column as a logical name, a database column and a type name, and adds two links. Column
 * accessors pass the same logical name to field. The link accessors wrap link's result in the
 * target table's Fields class, so a caller can move from a planning folder to its folder row or
 * its status value.
 */
package com.jalvinex.sf.server.fields.planning;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the planning_folder table: planning folders.
 */
public class PlanningFolderFields extends AbstractFields implements FolderExtensionFields {

    /**
     * Passed to super by the no-argument constructor and used as the first argument of
     * schema.table, so a root instance and the schema carry the same type name.
     */
    private static final String TYPE = "Planning.PlanningFolder";

    public PlanningFolderFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PlanningFolderFields(String path) {
        super(path);
    }

    /**
     * Accessors look up the first argument of each column call, not the database column;
     * startDate() asks for "startDate" rather than start_date, so a rename must change both
     * places.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "planning_folder")
            .column("id", "id", "PlanningFolderKey")
            .column("startDate", "start_date", "Date")
            .column("endDate", "end_date", "Date")
            .column("trackerUnitId", "tracker_unit_id", "String")
            .column("capacity", "capacity", "Integer")
            .column("pointsCapacity", "points_capacity", "Integer")
            .link("extensionFolder", FolderFields.class, "id", "id")
            .link("status", FieldValueFields.class, "status_fv");
    }

    public String id() {
        return field("id");
    }

    public String startDate() {
        return field("startDate");
    }

    public String endDate() {
        return field("endDate");
    }

    public String trackerUnitId() {
        return field("trackerUnitId");
    }

    public String capacity() {
        return field("capacity");
    }

    public String pointsCapacity() {
        return field("pointsCapacity");
    }

    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }

    public FieldValueFields status() {
        return new FieldValueFields(link("status"));
    }
}
