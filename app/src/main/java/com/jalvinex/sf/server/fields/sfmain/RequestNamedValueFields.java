/*
 * Maps the request_named_value table: name and value pairs, each linked to a request. request()
 * returns RequestFields, so a caller can move from a value to its request's status or type.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the request_named_value table: the named values of requests.
 */
public class RequestNamedValueFields extends AbstractFields {

    private static final String TYPE = "SfMain.RequestNamedValue";

    public RequestNamedValueFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RequestNamedValueFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The request link uses the column request_key_id, not request_id, so the column string
        // must stay as written to match the table.
        schema.table(TYPE, "request_named_value")
            .column("id", "id", "RequestNamedValueKey")
            .column("name", "name", "String")
            .column("value", "value", "String")
            .link("request", RequestFields.class, "request_key_id");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String value() {
        return field("value");
    }

    /**
     * Returns a RequestFields built on the request link's path, so request().requestStatus() reads
     * the owning request's status.
     */
    public RequestFields request() {
        return new RequestFields(link("request"));
    }
}
