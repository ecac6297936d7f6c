/*
 * Describes the digest_entry table under the SfMain.DigestEntry type, with four String-like
 * columns and no links. Each accessor returns a field lookup by its logical name.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the digest_entry table: entries of mail digests.
 */
public class DigestEntryFields extends AbstractFields {

    private static final String TYPE = "SfMain.DigestEntry";

    public DigestEntryFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public DigestEntryFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // digestUserId maps to user_id and projectId to project_id. Both are declared as String
        // columns, not links, so neither leads on to another table's fields.
        schema.table(TYPE, "digest_entry")
            .column("id", "id", "GuidKey")
            .column("digestUserId", "user_id", "String")
            .column("projectId", "project_id", "String")
            .column("applicationName", "application_name", "String");
    }

    public String id() {
        return field("id");
    }

    public String digestUserId() {
        return field("digestUserId");
    }

    public String projectId() {
        return field("projectId");
    }

    public String applicationName() {
        return field("applicationName");
    }
}
