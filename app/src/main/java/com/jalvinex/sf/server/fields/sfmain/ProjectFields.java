/*
 * Maps the project table: fifteen columns covering identity, display, access, quota and audit
 * data, plus four links. One link points back to ProjectFields itself, one points to the root
 * folder, and two point to users. Plain accessors return the base class's field value for their
 * property. Link accessors return a new fields object built on the link's path, so chains such as
 * parentProject().rootFolder() can be composed.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the project table: projects.
 */
public class ProjectFields extends AbstractFields {

    /**
     * Shared by the root constructor and describe, so the schema entry and a root ProjectFields
     * use the same type name.
     */
    private static final String TYPE = "SfMain.Project";

    public ProjectFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ProjectFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Boolean columns use is_ prefixes in the table (locked to is_locked, deleted to
        // is_deleted). quota is declared Long and accessLevel Integer, though the accessors return
        // Strings.
        schema.table(TYPE, "project")
            .column("id", "id", "ProjectKey")
            .column("path", "path", "String")
            .column("title", "title", "String")
            .column("description", "description", "String")
            .column("status", "status", "String")
            .column("accessLevel", "access_level", "Integer")
            .column("templateId", "template_id", "String")
            .column("homePage", "home_page", "String")
            .column("quota", "quota", "Long")
            .column("locked", "is_locked", "Boolean")
            .column("preserveHtmlHead", "preserve_html_head", "Boolean")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("parentProject", ProjectFields.class, "parent_project_id")
            .link("rootFolder", FolderFields.class, "root_folder_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String path() {
        return field("path");
    }

    public String title() {
        return field("title");
    }

    public String description() {
        return field("description");
    }

    public String status() {
        return field("status");
    }

    public String accessLevel() {
        return field("accessLevel");
    }

    public String templateId() {
        return field("templateId");
    }

    public String homePage() {
        return field("homePage");
    }

    public String quota() {
        return field("quota");
    }

    public String locked() {
        return field("locked");
    }

    public String preserveHtmlHead() {
        return field("preserveHtmlHead");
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
     * parentProject links ProjectFields to itself through parent_project_id. Calls can therefore
     * chain, as parentProject().parentProject(), each step building a new object on a longer path.
     */
    public ProjectFields parentProject() {
        return new ProjectFields(link("parentProject"));
    }

    /**
     * rootFolder goes through root_folder_id to FolderFields, the same class PreferenceFields uses
     * for its folder link.
     */
    public FolderFields rootFolder() {
        return new FolderFields(link("rootFolder"));
    }

    /**
     * createdBy and lastModifiedBy both return UserFields but through separate columns, so they
     * can name different users.
     */
    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
