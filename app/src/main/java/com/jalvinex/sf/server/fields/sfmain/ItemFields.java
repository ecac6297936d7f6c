/*
 * Describes the item table under the SfMain.Item type. describe maps eight columns and five links.
 * Column accessors return field lookups by logical name, and each link accessor builds a new
 * Fields object of the target table from the path that link returns. Queries can thus chain from
 * an item into its folders, its object type and its users. The path constructor is used when an
 * item is reached through another table's link, such as the item link of item ranks.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the item table: items, the objects held in folders.
 */
public class ItemFields extends AbstractFields {

    private static final String TYPE = "SfMain.Item";

    public ItemFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ItemFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // team maps to team_id and is declared a TeamKey column, not a link. So team() returns a
        // String rather than a Fields object to navigate.
        schema.table(TYPE, "item")
            .column("id", "id", "ItemKey")
            .column("name", "name", "String")
            .column("title", "title", "String")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .column("team", "team_id", "TeamKey")
            .link("folder", FolderFields.class, "folder_id")
            .link("planningFolder", FolderFields.class, "planning_folder_id")
            .link("typeInternal", ObjectTypeFields.class, "type_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String title() {
        return field("title");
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

    public String team() {
        return field("team");
    }

    /**
     * Follows folder_id. planningFolder below also returns FolderFields, but over
     * planning_folder_id, so the two are separate joins into the same table.
     */
    public FolderFields folder() {
        return new FolderFields(link("folder"));
    }

    public FolderFields planningFolder() {
        return new FolderFields(link("planningFolder"));
    }

    /**
     * Follows type_id into ObjectTypeFields, the same column that FolderFields uses for
     * folderTypeInternal.
     */
    public ObjectTypeFields typeInternal() {
        return new ObjectTypeFields(link("typeInternal"));
    }

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
