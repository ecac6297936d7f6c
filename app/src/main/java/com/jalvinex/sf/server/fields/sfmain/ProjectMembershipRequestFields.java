/*
 * Maps the projectmembershiprequest table: a request's type, status, the comments on both sides,
 * and audit columns, plus links to the project and to the creating and modifying users. Plain
 * accessors read fields by property name. project(), createdBy() and lastModifiedBy() return new
 * fields objects on each link's path for further navigation.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the projectmembershiprequest table: requests to join or leave projects.
 */
public class ProjectMembershipRequestFields extends AbstractFields {

    private static final String TYPE = "SfMain.ProjectMembershipRequest";

    public ProjectMembershipRequestFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ProjectMembershipRequestFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // requestComment and responseComment map to request_comment and response_comment. Both are
        // declared String, like type and status, so the schema itself places no limit on their
        // values.
        schema.table(TYPE, "projectmembershiprequest")
            .column("id", "id", "ProjectMembershipRequestKey")
            .column("type", "type", "String")
            .column("status", "status", "String")
            .column("requestComment", "request_comment", "String")
            .column("responseComment", "response_comment", "String")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("project", ProjectFields.class, "project_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    /**
     * The property type maps to a column also named type; what values it holds is not fixed by
     * this class.
     */
    public String type() {
        return field("type");
    }

    public String status() {
        return field("status");
    }

    public String requestComment() {
        return field("requestComment");
    }

    public String responseComment() {
        return field("responseComment");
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
     * Wraps the project link in ProjectFields, so project().path() reads the requested project's
     * path.
     */
    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }

    /**
     * created_by_id and last_modified_by_id are separate links, so the request's creator and its
     * last modifier are reached independently.
     */
    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
