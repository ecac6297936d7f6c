/*
 * Maps the request table: a request's type, status and audit columns, plus links to the creating
 * and modifying users. RequestNamedValueFields links here through request_key_id, which is where a
 * request's named values are reached from.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the request table: requests awaiting approval.
 */
public class RequestFields extends AbstractFields {

    private static final String TYPE = "SfMain.Request";

    public RequestFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RequestFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // requestType and requestStatus map to request_type and request_status. Both are declared
        // String, while version is declared Integer; all accessors return Strings regardless.
        schema.table(TYPE, "request")
            .column("id", "id", "RequestKey")
            .column("requestType", "request_type", "String")
            .column("requestStatus", "request_status", "String")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String requestType() {
        return field("requestType");
    }

    public String requestStatus() {
        return field("requestStatus");
    }

    public String version() {
        return field("version");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    public String dateLastModified() {
        return field("dateLastModified");
    }

    public String deleted() {
        return field("deleted");
    }

    /**
     * createdBy and lastModifiedBy target UserFields through created_by_id and
     * last_modified_by_id, so each builds its own UserFields on a separate link path.
     */
    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
