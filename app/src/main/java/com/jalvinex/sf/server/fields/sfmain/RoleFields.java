/*
 * Maps the role table: eleven columns plus eight links. Four of the links follow a foreign key on
 * this table (created_in_project, quick_role_user_id, created_by_id, last_modified_by_id). The
 * other four run from this role's id to tables that carry a role_id column. Each link accessor
 * wraps link(...) in the target fields class, so calls such as roleUsers().user().id() can be
 * chained.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the role table: roles.
 */
public class RoleFields extends AbstractFields {

    private static final String TYPE = "SfMain.Role";

    public RoleFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RoleFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The four-argument links pass this table's id and the target's role_id. RoleUserFields,
        // RoleOperationFields, OperationClusterFields and RoleDefaultUserClassFields each declare
        // role_id, linking back to RoleFields. createdInProject uses created_in_project, a column
        // name without an _id suffix.
        schema.table(TYPE, "role")
            .column("id", "id", "RoleKey")
            .column("title", "title", "String")
            .column("description", "description", "String")
            .column("status", "status", "String")
            .column("type", "type", "String")
            .column("blockRecurse", "block_recurse", "Boolean")
            .column("requestable", "requestable", "Boolean")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("createdInProject", ProjectFields.class, "created_in_project")
            .link("quickRoleUser", UserFields.class, "quick_role_user_id")
            .link("roleUsers", RoleUserFields.class, "id", "role_id")
            .link("roleOperations", RoleOperationFields.class, "id", "role_id")
            .link("operationClusters", OperationClusterFields.class, "id", "role_id")
            .link("roleDefaultUserClasses", RoleDefaultUserClassFields.class, "id", "role_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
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

    public String type() {
        return field("type");
    }

    public String blockRecurse() {
        return field("blockRecurse");
    }

    public String requestable() {
        return field("requestable");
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
     * Reached through the created_in_project column; the returned ProjectFields supports the same
     * navigation as a root ProjectFields.
     */
    public ProjectFields createdInProject() {
        return new ProjectFields(link("createdInProject"));
    }

    /**
     * quickRoleUser goes through quick_role_user_id, a separate column from the createdBy and
     * lastModifiedBy links, though all three return UserFields.
     */
    public UserFields quickRoleUser() {
        return new UserFields(link("quickRoleUser"));
    }

    /**
     * This link runs from the role to the role_user rows that point at it. The returned
     * RoleUserFields can go on to user() or project().
     */
    public RoleUserFields roleUsers() {
        return new RoleUserFields(link("roleUsers"));
    }

    public RoleOperationFields roleOperations() {
        return new RoleOperationFields(link("roleOperations"));
    }

    public OperationClusterFields operationClusters() {
        return new OperationClusterFields(link("operationClusters"));
    }

    public RoleDefaultUserClassFields roleDefaultUserClasses() {
        return new RoleDefaultUserClassFields(link("roleDefaultUserClasses"));
    }

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
