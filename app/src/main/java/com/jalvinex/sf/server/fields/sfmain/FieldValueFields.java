/*
 * Describes the field_value table under the SfMain.FieldValue type. describe maps six columns and
 * one link to FieldFields. Column accessors return field lookups by logical name. field() wraps
 * the link path so a query can move from a value to the field that owns it.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the field_value table: values of dropdown and multiselect fields.
 */
public class FieldValueFields extends AbstractFields {

    private static final String TYPE = "SfMain.FieldValue";

    public FieldValueFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public FieldValueFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The only link, field, goes over field_id. displayOrder is declared Integer and
        // isDefaultValue is declared Boolean, yet their accessors return String.
        schema.table(TYPE, "field_value")
            .column("id", "id", "FieldValueKey")
            .column("value", "value", "String")
            .column("valueClass", "value_class", "String")
            .column("displayOrder", "display_order", "Integer")
            .column("isDefaultValue", "is_default_value", "Boolean")
            .column("deleted", "is_deleted", "Boolean")
            .link("field", FieldFields.class, "field_id");
    }

    public String id() {
        return field("id");
    }

    public String value() {
        return field("value");
    }

    public String valueClass() {
        return field("valueClass");
    }

    public String displayOrder() {
        return field("displayOrder");
    }

    public String isDefaultValue() {
        return field("isDefaultValue");
    }

    public String deleted() {
        return field("deleted");
    }

    /**
     * From the returned FieldFields, folder() and parentField() can be followed in turn, giving
     * paths several tables long.
     */
    public FieldFields field() {
        return new FieldFields(link("field"));
    }
}
