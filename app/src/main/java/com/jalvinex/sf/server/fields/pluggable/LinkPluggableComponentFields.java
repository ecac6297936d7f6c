/*
 * Maps ia_project_association, whose rows pair an integrated application with a project. Apart
 * from id it holds only two links. Its accessors return PluggableComponentFields and ProjectFields
 * built from link paths, so a caller can move from an association to either side.
 */
package com.jalvinex.sf.server.fields.pluggable;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;

/**
 * Fields of the ia_project_association table: the integrated applications of projects.
 */
public class LinkPluggableComponentFields extends AbstractFields {

    private static final String TYPE = "Pluggable.LinkPluggableComponent";

    public LinkPluggableComponentFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public LinkPluggableComponentFields(String path) {
        super(path);
    }

    /**
     * The link pluggableId goes through the integrated_application_id column. Look it up by
     * "pluggableId", not by the column.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "ia_project_association")
            .column("id", "id", "GuidKey")
            .link("pluggableId", PluggableComponentFields.class, "integrated_application_id")
            .link("project", ProjectFields.class, "project_id");
    }

    public String id() {
        return field("id");
    }

    /**
     * Returns the linked application's fields rather than an id value.
     * PluggableComponentFields(String) takes the link's path.
     */
    public PluggableComponentFields pluggableId() {
        return new PluggableComponentFields(link("pluggableId"));
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
