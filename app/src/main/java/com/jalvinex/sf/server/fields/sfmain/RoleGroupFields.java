package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the role_group table: roles given to user groups in projects.
 */
public class RoleGroupFields extends AbstractFields {

    private static final String TYPE = "SfMain.RoleGroup";

    public RoleGroupFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RoleGroupFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "role_group")
            .column("id", "id", "GuidKey")
            .link("role", RoleFields.class, "role_id")
            .link("group", GroupFields.class, "group_id")
            .link("project", ProjectFields.class, "project_id");
    }

    public String id() {
        return field("id");
    }

    public RoleFields role() {
        return new RoleFields(link("role"));
    }

    public GroupFields group() {
        return new GroupFields(link("group"));
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
