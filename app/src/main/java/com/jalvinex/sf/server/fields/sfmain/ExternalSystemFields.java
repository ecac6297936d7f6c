/*
 * Describes the external_system table under the SfMain.ExternalSystem type, with five columns and
 * no links. Each accessor returns the inherited field lookup for its logical name. The path
 * constructor is used when another table's link reaches this one.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the external_system table: external systems such as SCM servers.
 */
public class ExternalSystemFields extends AbstractFields {

    private static final String TYPE = "SfMain.ExternalSystem";

    public ExternalSystemFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ExternalSystemFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // adapterName and adapterCategory map to adapter_name and adapter_category as plain String
        // columns. The table declares no links.
        schema.table(TYPE, "external_system")
            .column("id", "id", "ExternalSystemKey")
            .column("title", "title", "String")
            .column("description", "description", "String")
            .column("adapterName", "adapter_name", "String")
            .column("adapterCategory", "adapter_category", "String");
    }

    public String id() {
        return field("id");
    }

    public String title() {
        return field("title");
    }

    public String description() {
        return field("description");
    }

    public String adapterName() {
        return field("adapterName");
    }

    public String adapterCategory() {
        return field("adapterCategory");
    }
}
