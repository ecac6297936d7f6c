/*
 * Maps the frs_statistic table under Statistics.FrsStatistic: describe lists six columns and no
 * links, and each accessor returns the String that field gives for the logical name it passes.
 */
package com.jalvinex.sf.server.fields.statistics;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the frs_statistic table: daily statistics of file releases.
 */
public class FrsStatisticFields extends AbstractFields {

    private static final String TYPE = "Statistics.FrsStatistic";

    public FrsStatisticFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public FrsStatisticFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Logical and column names are equal here, so renaming a logical name means changing both
        // its describe entry and the string in its accessor; id is typed FrsStatisticKey rather
        // than GuidKey.
        schema.table(TYPE, "frs_statistic")
            .column("id", "id", "FrsStatisticKey")
            .column("statDate", "stat_date", "Date")
            .column("context", "context", "String")
            .column("created", "created", "Integer")
            .column("edited", "edited", "Integer")
            .column("downloaded", "downloaded", "Integer");
    }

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

    public String downloaded() {
        return field("downloaded");
    }
}
