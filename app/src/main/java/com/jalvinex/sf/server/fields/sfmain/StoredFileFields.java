/*
 * Maps the stored_file table for the field layer: describe registers it under SfMain.StoredFile
 * with six columns and no links, so navigation ends here. Each accessor hands one logical name,
 * such as deleted for column is_deleted, to the inherited field method and returns its String.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the stored_file table: stored files.
 */
public class StoredFileFields extends AbstractFields {

    /**
     * Shared by the no-arg constructor and describe, so an instance built without a path names the
     * same type the schema registers.
     */
    private static final String TYPE = "SfMain.StoredFile";

    public StoredFileFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public StoredFileFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "stored_file")
            .column("id", "id", "StoredFileKey")
            .column("fileName", "file_name", "String")
            .column("mimeType", "mime_type", "String")
            .column("fileSize", "file_size", "Long")
            .column("rawFileId", "raw_file_id", "String")
            .column("deleted", "is_deleted", "Boolean");
    }

    public String id() {
        return field("id");
    }

    public String fileName() {
        return field("fileName");
    }

    public String mimeType() {
        return field("mimeType");
    }

    public String fileSize() {
        return field("fileSize");
    }

    public String rawFileId() {
        return field("rawFileId");
    }

    public String deleted() {
        return field("deleted");
    }
}
