/*
 * Describes the sfgroup table under the SfMain.Group type. describe maps seven columns and two
 * links to UserFields. Column accessors return field lookups by logical name. createdBy and
 * lastModifiedBy wrap their link paths in new UserFields objects. Other tables, such as the
 * monitoring subscription and exception tables, link here and reach this class through the path
 * constructor.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the sfgroup table: user groups.
 */
public class GroupFields extends AbstractFields {

    private static final String TYPE = "SfMain.Group";

    public GroupFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public GroupFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // fullName maps to full_name. The table carries version, creation and modification dates,
        // a deleted flag over is_deleted, and two user links over separate foreign-key columns.
        schema.table(TYPE, "sfgroup")
            .column("id", "id", "GroupKey")
            .column("fullName", "full_name", "String")
            .column("description", "description", "String")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String fullName() {
        return field("fullName");
    }

    public String description() {
        return field("description");
    }

    public String version() {
        return field("version");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    public String dateLastModified() {
        return field("dateLastModified");
    }

    public String deleted() {
        return field("deleted");
    }

    /**
     * Follows created_by_id. lastModifiedBy below targets the same class over last_modified_by_id.
     */
    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
