/*
 * Maps reviews of document versions onto document_review: title, status, due and end dates, a
 * version number, audit dates and a deleted flag. It also links to the reviewed version and to the
 * creating and modifying users, plus a relationship to users that is addressed by type name.
 * Accessors pass describe's names to field or link, and the relationship accessor adds the
 * relationship type as a second argument to link.
 */
package com.jalvinex.sf.server.fields.docman;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the document_review table: reviews of document versions.
 */
public class DocumentReviewFields extends AbstractFields {

    private static final String TYPE = "DocMan.DocumentReview";

    public DocumentReviewFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public DocumentReviewFields(String path) {
        super(path);
    }

    /**
     * Logical names differ from columns in places: deleted reads is_deleted, and createdById and
     * modifiedById are links on created_by_id and last_modified_by_id, not columns.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "document_review")
            .column("id", "id", "DocumentReviewKey")
            .column("title", "title", "String")
            .column("description", "description", "String")
            .column("status", "status", "String")
            .column("dueDate", "due_date", "Date")
            .column("endDate", "end_date", "Date")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("documentVersion", DocumentVersionFields.class, "document_version_id")
            .link("createdById", UserFields.class, "created_by_id")
            .link("modifiedById", UserFields.class, "last_modified_by_id")
            .relationship("relationshipUser", UserFields.class, false);
    }

    public String id() {
        return field("id");
    }

    public String title() {
        return field("title");
    }

    public String description() {
        return field("description");
    }

    public String status() {
        return field("status");
    }

    public String dueDate() {
        return field("dueDate");
    }

    public String endDate() {
        return field("endDate");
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
     * Returns the is_deleted value as the String that field gives, although the column is
     * registered as Boolean.
     */
    public String deleted() {
        return field("deleted");
    }

    public DocumentVersionFields documentVersion() {
        return new DocumentVersionFields(link("documentVersion"));
    }

    /**
     * Despite the Id suffix, this returns a UserFields on the created_by_id link, not the key
     * value itself.
     */
    public UserFields createdById() {
        return new UserFields(link("createdById"));
    }

    public UserFields modifiedById() {
        return new UserFields(link("modifiedById"));
    }

    /**
     * @param relationshipName the name of the relationship type
     * @return the fields of the object at the other end of such a relationship
     */
    public UserFields relationshipUser(String relationshipName) {
        // Passing relationshipName lets the single registered relationship, relationshipUser,
        // serve any relationship type, each name giving link a different second argument.
        return new UserFields(link("relationshipUser", relationshipName));
    }
}
