package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the role_user table: roles given to users in projects.
 */
public class RoleUserFields extends AbstractFields {

    private static final String TYPE = "SfMain.RoleUser";

    public RoleUserFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RoleUserFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "role_user")
            .column("id", "id", "GuidKey")
            .link("role", RoleFields.class, "role_id")
            .link("user", UserFields.class, "user_id")
            .link("project", ProjectFields.class, "project_id");
    }

    public String id() {
        return field("id");
    }

    public RoleFields role() {
        return new RoleFields(link("role"));
    }

    public UserFields user() {
        return new UserFields(link("user"));
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
