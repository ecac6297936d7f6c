/*
 * Maps the audit_entry table: the object key, operation, change status, transaction id and
 * creation date of an entry, plus a link to the creating user. Column accessors return field's
 * String for their logical names. AuditChangeFields rows point here through audit_entry_id.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the audit_entry table: audit entries, one per changed object and transaction.
 */
public class AuditEntryFields extends AbstractFields {

    private static final String TYPE = "SfMain.AuditEntry";

    public AuditEntryFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public AuditEntryFields(String path) {
        super(path);
    }

    /**
     * objectId is a plain ObjectKey column, like in AttachmentFields. transactionId is a String
     * column in both tables, and changeStatus is registered as Integer.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "audit_entry")
            .column("id", "id", "GuidKey")
            .column("objectId", "object_id", "ObjectKey")
            .column("operation", "operation", "String")
            .column("changeStatus", "change_status", "Integer")
            .column("transactionId", "transaction_id", "String")
            .column("dateCreated", "date_created", "Date")
            .link("userCreatedBy", UserFields.class, "created_by_id");
    }

    public String id() {
        return field("id");
    }

    public String objectId() {
        return field("objectId");
    }

    public String operation() {
        return field("operation");
    }

    /**
     * Returned as a String from field even though it is registered as Integer.
     */
    public String changeStatus() {
        return field("changeStatus");
    }

    public String transactionId() {
        return field("transactionId");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    /**
     * The link is named userCreatedBy here but createdBy in AttachmentFields. Both go through
     * created_by_id to UserFields.
     */
    public UserFields userCreatedBy() {
        return new UserFields(link("userCreatedBy"));
    }
}
