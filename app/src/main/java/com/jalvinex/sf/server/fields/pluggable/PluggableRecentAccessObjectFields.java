package com.jalvinex.sf.server.fields.pluggable;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the ia_recent_access_object table: objects of integrated applications recently accessed.
 */
public class PluggableRecentAccessObjectFields extends AbstractFields {

    private static final String TYPE = "Pluggable.PluggableRecentAccessObject";

    public PluggableRecentAccessObjectFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PluggableRecentAccessObjectFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "ia_recent_access_object")
            .column("id", "id", "String")
            .column("title", "title", "String");
    }

    public String id() {
        return field("id");
    }

    public String title() {
        return field("title");
    }
}
