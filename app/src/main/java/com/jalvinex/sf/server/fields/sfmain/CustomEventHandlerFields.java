/*
 * Describes the custom_event_handler table under the SfMain.CustomEventHandler type. It has six
 * columns and no links, so every accessor returns a String from the inherited field lookup by
 * logical name. The path constructor lets the table be reached from another table's link.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the custom_event_handler table: uploaded custom event handlers.
 */
public class CustomEventHandlerFields extends AbstractFields {

    private static final String TYPE = "SfMain.CustomEventHandler";

    public CustomEventHandlerFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public CustomEventHandlerFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The logical name enabled maps to the is_enabled column, and priority is declared
        // Integer. The priority and enabled accessors still return String.
        schema.table(TYPE, "custom_event_handler")
            .column("id", "id", "CustomEventHandlerKey")
            .column("name", "name", "String")
            .column("description", "description", "String")
            .column("customizationName", "customization_name", "String")
            .column("priority", "priority", "Integer")
            .column("enabled", "is_enabled", "Boolean");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String description() {
        return field("description");
    }

    public String customizationName() {
        return field("customizationName");
    }

    public String priority() {
        return field("priority");
    }

    public String enabled() {
        return field("enabled");
    }
}
