/*
 * Maps the attachment table: rows that tie a stored file to an object, with version, dates, a
 * deleted flag and two user links. Column accessors return field's String for their logical names.
 * The three link accessors wrap link paths in StoredFileFields and UserFields.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the attachment table: files attached to objects.
 */
public class AttachmentFields extends AbstractFields {

    private static final String TYPE = "SfMain.Attachment";

    public AttachmentFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public AttachmentFields(String path) {
        super(path);
    }

    /**
     * objectId is a plain ObjectKey column with no link, so no accessor here follows it to the
     * object. createdBy and lastModifiedBy both target UserFields but through different columns,
     * created_by_id and last_modified_by_id.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "attachment")
            .column("id", "id", "AttachmentKey")
            .column("objectId", "object_id", "ObjectKey")
            .column("transactionId", "transaction_id", "String")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("attachedFileId", StoredFileFields.class, "file_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String objectId() {
        return field("objectId");
    }

    public String transactionId() {
        return field("transactionId");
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

    /**
     * The logical name deleted maps to the column is_deleted.
     */
    public String deleted() {
        return field("deleted");
    }

    /**
     * Returns the stored file's fields through the file_id link, not an id value.
     */
    public StoredFileFields attachedFileId() {
        return new StoredFileFields(link("attachedFileId"));
    }

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    /**
     * Resolves through last_modified_by_id, so it can lead to a different user than createdBy().
     */
    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
