/*
 * Maps the project_statistic table under Statistics.ProjectStatistic with five columns and one
 * link to the project table; scalar accessors return the String from field, and project() wraps
 * the linked path in a ProjectFields.
 */
package com.jalvinex.sf.server.fields.statistics;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;

/**
 * Fields of the project_statistic table: daily access statistics of projects.
 */
public class ProjectStatisticFields extends AbstractFields {

    private static final String TYPE = "Statistics.ProjectStatistic";

    public ProjectStatisticFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ProjectStatisticFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The project link uses the three-argument form and names only project_id on this table,
        // unlike four-argument links that also name the target's column. aggregated maps to
        // is_aggregated, and the two counts are Long rather than Integer.
        schema.table(TYPE, "project_statistic")
            .column("id", "id", "GuidKey")
            .column("statDate", "stat_date", "Date")
            .column("accessCount", "access_count", "Long")
            .column("adminLoginCount", "admin_login_count", "Long")
            .column("aggregated", "is_aggregated", "Boolean")
            .link("project", ProjectFields.class, "project_id");
    }

    public String id() {
        return field("id");
    }

    public String statDate() {
        return field("statDate");
    }

    public String accessCount() {
        return field("accessCount");
    }

    public String adminLoginCount() {
        return field("adminLoginCount");
    }

    public String aggregated() {
        return field("aggregated");
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
