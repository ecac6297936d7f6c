/*
 * Maps the document_statistic table under Statistics.DocumentStatistic with six columns and no
 * links; each accessor passes its logical name, identical here to the column name, to the
 * inherited field method.
 */
package com.jalvinex.sf.server.fields.statistics;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the document_statistic table: daily statistics of documents.
 */
public class DocumentStatisticFields extends AbstractFields {

    private static final String TYPE = "Statistics.DocumentStatistic";

    public DocumentStatisticFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public DocumentStatisticFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Same layout as frs_statistic apart from the id type, GuidKey here against
        // FrsStatisticKey there; it records downloaded where the artifact statistics hold open and
        // closed.
        schema.table(TYPE, "document_statistic")
            .column("id", "id", "GuidKey")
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
