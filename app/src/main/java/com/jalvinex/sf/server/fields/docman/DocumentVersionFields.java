/*
 * Maps document_version rows onto logical names, with links to the owning document, its stored
 * file and the creating user. Accessors read columns through field and follow links through link.
 * Each link accessor wraps the returned path in the target class so navigation can go on, for
 * example from a version to its document and on to that document's currentVersion.
 */
package com.jalvinex.sf.server.fields.docman;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the document_version table: versions of documents.
 */
public class DocumentVersionFields extends AbstractFields {

    private static final String TYPE = "DocMan.DocumentVersion";

    public DocumentVersionFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public DocumentVersionFields(String path) {
        super(path);
    }

    /**
     * Several logical names differ from their columns: versionNumber reads version,
     * dateVersionCreated reads date_created, isVersionDeleted reads is_deleted, and
     * dateVersionDeleted reads date_deleted. The accessors must use the logical names.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "document_version")
            .column("id", "id", "DocumentVersionKey")
            .column("versionNumber", "version", "Integer")
            .column("versionComment", "version_comment", "String")
            .column("status", "status", "String")
            .column("dateVersionCreated", "date_created", "Date")
            .column("storedFileUrl", "stored_file_url", "String")
            .column("isVersionDeleted", "is_deleted", "Boolean")
            .column("dateVersionDeleted", "date_deleted", "Date")
            .link("document", DocumentFields.class, "document_id")
            .link("storedFileId", StoredFileFields.class, "stored_file_id")
            .link("versionCreatedBy", UserFields.class, "created_by_id");
    }

    public String id() {
        return field("id");
    }

    public String versionNumber() {
        return field("versionNumber");
    }

    public String versionComment() {
        return field("versionComment");
    }

    public String status() {
        return field("status");
    }

    public String dateVersionCreated() {
        return field("dateVersionCreated");
    }

    /**
     * A plain column of this table, separate from the storedFileId link below.
     */
    public String storedFileUrl() {
        return field("storedFileUrl");
    }

    public String isVersionDeleted() {
        return field("isVersionDeleted");
    }

    public String dateVersionDeleted() {
        return field("dateVersionDeleted");
    }

    public DocumentFields document() {
        return new DocumentFields(link("document"));
    }

    /**
     * Despite its name, this returns the stored file reached through the stored_file_id link as
     * StoredFileFields, not the key itself.
     */
    public StoredFileFields storedFileId() {
        return new StoredFileFields(link("storedFileId"));
    }

    public UserFields versionCreatedBy() {
        return new UserFields(link("versionCreatedBy"));
    }
}
