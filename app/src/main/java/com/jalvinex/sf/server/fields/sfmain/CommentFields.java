/*
 * Describes the sfcomment table under the SfMain.Comment type, with five columns and one link.
 * Column accessors return field lookups by logical name. createdBy wraps the link path in a new
 * UserFields so the comment's author can be reached.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the sfcomment table: comments on objects.
 */
public class CommentFields extends AbstractFields {

    private static final String TYPE = "SfMain.Comment";

    public CommentFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public CommentFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // description is declared Clob, not String. objectId and transactionId are plain columns
        // rather than links, so neither can be followed to another table's fields from here.
        schema.table(TYPE, "sfcomment")
            .column("id", "id", "CommentKey")
            .column("objectId", "object_id", "ObjectKey")
            .column("description", "description", "Clob")
            .column("transactionId", "transaction_id", "String")
            .column("dateCreated", "date_created", "Date")
            .link("createdBy", UserFields.class, "created_by_id");
    }

    public String id() {
        return field("id");
    }

    public String objectId() {
        return field("objectId");
    }

    public String description() {
        return field("description");
    }

    public String transactionId() {
        return field("transactionId");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }
}
