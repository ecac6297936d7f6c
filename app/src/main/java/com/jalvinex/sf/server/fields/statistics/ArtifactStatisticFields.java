/*
 * Maps the artifact_statistic table under Statistics.ArtifactStatistic: describe registers seven
 * columns and no links, and each accessor returns the String that field gives for one logical
 * name.
 */
package com.jalvinex.sf.server.fields.statistics;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the artifact_statistic table: daily statistics of artifacts.
 */
public class ArtifactStatisticFields extends AbstractFields {

    private static final String TYPE = "Statistics.ArtifactStatistic";

    public ArtifactStatisticFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ArtifactStatisticFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Only open differs from its column, opened; the other six logical names equal their
        // column names. task_statistic pairs open with opened the same way.
        schema.table(TYPE, "artifact_statistic")
            .column("id", "id", "ArtifactStatisticKey")
            .column("statDate", "stat_date", "Date")
            .column("context", "context", "String")
            .column("created", "created", "Integer")
            .column("edited", "edited", "Integer")
            .column("open", "opened", "Integer")
            .column("closed", "closed", "Integer");
    }

    /**
     * id is typed ArtifactStatisticKey, whereas the document and project statistics tables use
     * GuidKey.
     */
    public String id() {
        return field("id");
    }

    public String statDate() {
        return field("statDate");
    }

    public String context() {
        return field("context");
    }

    public String created() {
        return field("created");
    }

    public String edited() {
        return field("edited");
    }

    public String open() {
        return field("open");
    }

    public String closed() {
        return field("closed");
    }
}
