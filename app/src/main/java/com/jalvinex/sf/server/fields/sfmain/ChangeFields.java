package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the pending_change table: the pending property changes of change approval transactions.
 */
public class ChangeFields extends AbstractFields {

    private static final String TYPE = "SfMain.Change";

    public ChangeFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ChangeFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "pending_change")
            .column("id", "id", "ChangeKey")
            .column("propertyName", "property_name", "String")
            .link("transaction", ChangeTransactionFields.class, "transaction_id");
    }

    public String id() {
        return field("id");
    }

    public String propertyName() {
        return field("propertyName");
    }

    public ChangeTransactionFields transaction() {
        return new ChangeTransactionFields(link("transaction"));
    }
}
