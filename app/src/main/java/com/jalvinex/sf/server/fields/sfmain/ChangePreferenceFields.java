/*
 * Describes the change_preference table so queries can address it by logical names. describe
 * registers the table under the SfMain.ChangePreference type with five columns and no links. Each
 * accessor passes the matching logical name to the inherited field lookup. The no-argument
 * constructor starts from the type name, and the path constructor is used when another table's
 * link leads here.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the change_preference table: change approval settings by object type.
 */
public class ChangePreferenceFields extends AbstractFields {

    private static final String TYPE = "SfMain.ChangePreference";

    public ChangePreferenceFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ChangePreferenceFields(String path) {
        super(path);
    }

    /**
     * Some logical names differ from their column names: preferenceName maps to name,
     * preferenceValue to value, and objectTypeString to object_type. Accessors use the logical
     * name, not the column.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "change_preference")
            .column("id", "id", "ChangePreferenceKey")
            .column("objectTypeString", "object_type", "String")
            .column("context", "context", "String")
            .column("preferenceName", "name", "String")
            .column("preferenceValue", "value", "String");
    }

    public String id() {
        return field("id");
    }

    public String objectTypeString() {
        return field("objectTypeString");
    }

    public String context() {
        return field("context");
    }

    public String preferenceName() {
        return field("preferenceName");
    }

    public String preferenceValue() {
        return field("preferenceValue");
    }
}
