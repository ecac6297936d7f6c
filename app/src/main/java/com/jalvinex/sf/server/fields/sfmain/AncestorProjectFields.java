package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the ancestor_project table: the ancestors of each project in the project hierarchy.
 */
public class AncestorProjectFields extends AbstractFields {

    private static final String TYPE = "SfMain.AncestorProject";

    public AncestorProjectFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public AncestorProjectFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "ancestor_project")
            .column("id", "id", "GuidKey")
            .column("parentTypeDescription", "parent_type", "String")
            .link("project", ProjectFields.class, "project_id")
            .link("ancestorProject", ProjectFields.class, "ancestor_project_id");
    }

    public String id() {
        return field("id");
    }

    public String parentTypeDescription() {
        return field("parentTypeDescription");
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }

    public ProjectFields ancestorProject() {
        return new ProjectFields(link("ancestorProject"));
    }
}
