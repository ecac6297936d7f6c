/*
 * Maps the object_type table's four columns to properties of the same names. Each accessor returns
 * the base class's field value for its property.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the object_type table: object types.
 */
public class ObjectTypeFields extends AbstractFields {

    private static final String TYPE = "SfMain.ObjectType";

    public ObjectTypeFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ObjectTypeFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // No links are declared, so no accessor here leads on to another table. Adding a column
        // means adding both a column call here and a matching accessor that passes the same
        // property string.
        schema.table(TYPE, "object_type")
            .column("id", "id", "ObjectTypeKey")
            .column("name", "name", "String")
            .column("application", "application", "String")
            .column("prefix", "prefix", "String");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String application() {
        return field("application");
    }

    public String prefix() {
        return field("prefix");
    }
}
