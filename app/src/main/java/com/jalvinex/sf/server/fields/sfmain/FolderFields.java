/*
 * Describes the folder table under the SfMain.Folder type. describe maps nine columns and six
 * links. Column accessors return field lookups by logical name, and each link accessor builds a
 * new Fields object of the target table from the path that link returns. The no-argument
 * constructor starts at the type name. The path constructor is used when a folder is reached
 * through another table's link, such as an item's folder or planningFolder.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the folder table: folders, the containers of items.
 */
public class FolderFields extends AbstractFields {

    private static final String TYPE = "SfMain.Folder";

    public FolderFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public FolderFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Two links, folderTypeInternal and containedTypeInternal, both target ObjectTypeFields,
        // over type_id and contained_type_id. parentFolder targets FolderFields itself over
        // parent_folder_id.
        schema.table(TYPE, "folder")
            .column("id", "id", "FolderKey")
            .column("title", "title", "String")
            .column("description", "description", "String")
            .column("path", "path", "String")
            .column("version", "version", "Integer")
            .column("displayPosition", "display_position", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("project", ProjectFields.class, "project_id")
            .link("parentFolder", FolderFields.class, "parent_folder_id")
            .link("folderTypeInternal", ObjectTypeFields.class, "type_id")
            .link("containedTypeInternal", ObjectTypeFields.class, "contained_type_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String title() {
        return field("title");
    }

    public String description() {
        return field("description");
    }

    /**
     * path is a stored String column. It is separate from the link path given to the constructor.
     */
    public String path() {
        return field("path");
    }

    public String version() {
        return field("version");
    }

    public String displayPosition() {
        return field("displayPosition");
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

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }

    /**
     * Each call builds a new FolderFields from the parentFolder link path. For example,
     * folder.parentFolder().parentFolder() reaches the parent of the parent folder.
     */
    public FolderFields parentFolder() {
        return new FolderFields(link("parentFolder"));
    }

    /**
     * Returns ObjectTypeFields over type_id. containedTypeInternal below uses the same target
     * class over contained_type_id.
     */
    public ObjectTypeFields folderTypeInternal() {
        return new ObjectTypeFields(link("folderTypeInternal"));
    }

    public ObjectTypeFields containedTypeInternal() {
        return new ObjectTypeFields(link("containedTypeInternal"));
    }

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
