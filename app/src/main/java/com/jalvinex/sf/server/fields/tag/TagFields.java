package com.jalvinex.sf.server.fields.tag;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the tag table: tags.
 */
public class TagFields extends AbstractFields {

    private static final String TYPE = "Tag.Tag";

    public TagFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TagFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "tag")
            .column("id", "id", "GuidKey")
            .column("name", "name", "String")
            .column("dateDeleted", "date_deleted", "Date");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String dateDeleted() {
        return field("dateDeleted");
    }
}
