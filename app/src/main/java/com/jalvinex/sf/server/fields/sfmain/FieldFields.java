/*
 * Describes the field table under the SfMain.Field type. describe maps eighteen columns and four
 * links. Column accessors return field lookups by logical name, and link accessors wrap the path
 * from link in a new Fields object of the target table. This lets a query chain across tables, for
 * example from a field to its folder and on to that folder's project. The no-argument constructor
 * roots the object at the type name, while the path constructor roots it where another table's
 * link arrived.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the field table: fields of the objects of a folder.
 */
public class FieldFields extends AbstractFields {

    private static final String TYPE = "SfMain.Field";

    public FieldFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public FieldFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // displayTypeValue maps to display_type. The logical names isRequired, isDisabled and
        // isHiddenOnCreate keep their is_ prefix, but deleted maps to is_deleted without it, so
        // accessor names follow the logical names, not the columns.
        schema.table(TYPE, "field")
            .column("id", "id", "FieldKey")
            .column("name", "name", "String")
            .column("memberName", "member_name", "String")
            .column("displayTypeValue", "display_type", "String")
            .column("displaySize", "display_size", "Integer")
            .column("displayLines", "display_lines", "Integer")
            .column("valueType", "value_type", "String")
            .column("isRequired", "is_required", "Boolean")
            .column("isDisabled", "is_disabled", "Boolean")
            .column("isHiddenOnCreate", "is_hidden_on_create", "Boolean")
            .column("helpText", "help_text", "String")
            .column("defaultTextValue", "default_text_value", "String")
            .column("pattern", "pattern", "String")
            .column("userFilter", "user_filter", "String")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("folder", FolderFields.class, "folder_id")
            .link("parentField", FieldFields.class, "parent_field_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String memberName() {
        return field("memberName");
    }

    public String displayTypeValue() {
        return field("displayTypeValue");
    }

    public String displaySize() {
        return field("displaySize");
    }

    public String displayLines() {
        return field("displayLines");
    }

    public String valueType() {
        return field("valueType");
    }

    /**
     * Named like a predicate, but it returns the field lookup as a String, as every accessor in
     * this class does, even for Boolean columns.
     */
    public String isRequired() {
        return field("isRequired");
    }

    public String isDisabled() {
        return field("isDisabled");
    }

    public String isHiddenOnCreate() {
        return field("isHiddenOnCreate");
    }

    public String helpText() {
        return field("helpText");
    }

    public String defaultTextValue() {
        return field("defaultTextValue");
    }

    public String pattern() {
        return field("pattern");
    }

    public String userFilter() {
        return field("userFilter");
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
     * Returns a FolderFields rooted at the folder link's path, so a query can continue into that
     * folder's own links, such as project() or parentFolder().
     */
    public FolderFields folder() {
        return new FolderFields(link("folder"));
    }

    /**
     * parentField links back to FieldFields over parent_field_id. Calls can therefore chain, for
     * example parentField().parentField(), and each step builds a new instance from the path that
     * link returns.
     */
    public FieldFields parentField() {
        return new FieldFields(link("parentField"));
    }

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
