package com.jalvinex.sf.server.fields.pluggable;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the ia_category table: the categories of integrated applications, by name.
 */
public class IntegratedAppCategoryFields extends AbstractFields {

    private static final String TYPE = "Pluggable.IntegratedAppCategory";

    public IntegratedAppCategoryFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public IntegratedAppCategoryFields(String path) {
        super(path);
    }

    public String category() {
        return field("category");
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "ia_category")
            .column("id", "id", "String")
            .column("category", "category", "String");
    }
}
