/*
 * Describes the change_trx table. describe maps nine columns and two links under the
 * SfMain.ChangeTransaction type. Column accessors return field lookups by logical name. Link
 * accessors wrap the path returned by link in a new UserFields, so a query can go on into the user
 * table. Instances start either from the type name or from a path reached through another table's
 * link, such as the transaction link in the pending-change fields.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the change_trx table: change approval transactions.
 */
public class ChangeTransactionFields extends AbstractFields {

    private static final String TYPE = "SfMain.ChangeTransaction";

    public ChangeTransactionFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ChangeTransactionFields(String path) {
        super(path);
    }

    /**
     * createdBy and lastModifiedBy both target UserFields, but over separate foreign-key columns,
     * created_by_id and last_modified_by_id. Their logical names tell the two joins apart.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "change_trx")
            .column("id", "id", "ChangeTransactionKey")
            .column("targetId", "target_id", "ObjectKey")
            .column("status", "status", "String")
            .column("pendingTrxId", "pending_trx_id", "String")
            .column("closingTrxId", "closing_trx_id", "String")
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

    public String targetId() {
        return field("targetId");
    }

    public String status() {
        return field("status");
    }

    public String pendingTrxId() {
        return field("pendingTrxId");
    }

    public String closingTrxId() {
        return field("closingTrxId");
    }

    /**
     * Returns a String even though describe declares version as Integer. The date and Boolean
     * accessors below also return String, whatever type their column declares.
     */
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

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
