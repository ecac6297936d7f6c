/*
 * Maps the role_default_user table, which links a role and a project and carries a default user
 * class id. RoleFields reaches this table from the role side through its roleDefaultUserClasses
 * link.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the role_default_user table: default user classes given roles in projects.
 */
public class RoleDefaultUserClassFields extends AbstractFields {

    private static final String TYPE = "SfMain.RoleDefaultUserClass";

    public RoleDefaultUserClassFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RoleDefaultUserClassFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The table name role_default_user does not repeat the class or type name. TYPE is
        // SfMain.RoleDefaultUserClass while the table string is role_default_user, and the two are
        // passed separately.
        schema.table(TYPE, "role_default_user")
            .column("id", "id", "GuidKey")
            .column("defaultUserClassId", "default_user_class_id", "Integer")
            .link("role", RoleFields.class, "role_id")
            .link("project", ProjectFields.class, "project_id");
    }

    public String id() {
        return field("id");
    }

    /**
     * defaultUserClassId is declared Integer and is a plain column, not a link, so the user class
     * it names is not reachable as a fields object.
     */
    public String defaultUserClassId() {
        return field("defaultUserClassId");
    }

    public RoleFields role() {
        return new RoleFields(link("role"));
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
