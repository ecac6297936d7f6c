/*
 * Maps the project_activity table, which holds one count and a modification date per row, plus a
 * link to its project. project() returns ProjectFields so a caller can go on to any project
 * property.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the project_activity table: activity counts of projects.
 */
public class ProjectActivityFields extends AbstractFields {

    private static final String TYPE = "SfMain.ProjectActivity";

    public ProjectActivityFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ProjectActivityFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // activityCount is declared Long, while its accessor still returns a String, as every
        // plain accessor in these classes does.
        schema.table(TYPE, "project_activity")
            .column("id", "id", "ProjectActivityKey")
            .column("activityCount", "activity_count", "Long")
            .column("dateLastModified", "date_last_modified", "Date")
            .link("project", ProjectFields.class, "project_id");
    }

    public String id() {
        return field("id");
    }

    public String activityCount() {
        return field("activityCount");
    }

    public String dateLastModified() {
        return field("dateLastModified");
    }

    /**
     * Wraps the project link's path in ProjectFields, so project().title() reads the linked
     * project's title.
     */
    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
