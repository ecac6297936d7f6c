/*
 * Maps the relationship table, which stores both ends of a relationship as plain columns (id,
 * title and type id for origin and target), together with a type name, two descriptions and audit
 * columns. Only the creating and modifying users are links. Plain accessors return the base
 * class's field value by property name. createdBy() and lastModifiedBy() return UserFields on
 * their link paths.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the relationship table: typed relationships from an origin object to a target object.
 */
public class RelationshipFields extends AbstractFields {

    private static final String TYPE = "SfMain.Relationship";

    public RelationshipFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RelationshipFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // originId and targetId are declared ObjectKey columns rather than links, so no accessor
        // leads from a relationship to the related objects' own fields. Titles and type ids are
        // held as separate columns on this table.
        schema.table(TYPE, "relationship")
            .column("id", "id", "RelationshipKey")
            .column("originId", "origin_id", "ObjectKey")
            .column("originTitle", "origin_title", "String")
            .column("originTypeId", "origin_type_id", "String")
            .column("targetId", "target_id", "ObjectKey")
            .column("targetTitle", "target_title", "String")
            .column("targetTypeId", "target_type_id", "String")
            .column("relationshipTypeName", "relationship_type_name", "String")
            .column("forwardDescription", "forward_description", "String")
            .column("backDescription", "back_description", "String")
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

    /**
     * Reads the origin_id column; the origin object is identified only by this value, not
     * reachable as a linked fields object.
     */
    public String originId() {
        return field("originId");
    }

    /**
     * origin_title is a column of this table, so the title is read here, not through the origin
     * object.
     */
    public String originTitle() {
        return field("originTitle");
    }

    public String originTypeId() {
        return field("originTypeId");
    }

    public String targetId() {
        return field("targetId");
    }

    public String targetTitle() {
        return field("targetTitle");
    }

    public String targetTypeId() {
        return field("targetTypeId");
    }

    /**
     * relationshipTypeName is stored as a String column, not a link, so the type is known only by
     * its name here.
     */
    public String relationshipTypeName() {
        return field("relationshipTypeName");
    }

    /**
     * forwardDescription and backDescription map to forward_description and back_description, one
     * for each direction of the relationship.
     */
    public String forwardDescription() {
        return field("forwardDescription");
    }

    public String backDescription() {
        return field("backDescription");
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
     * The only links on this table are the audit users, each reached through its own column.
     */
    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
