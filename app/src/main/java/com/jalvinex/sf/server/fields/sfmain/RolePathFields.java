/*
 * Maps the role_path table, which holds a role id, a repository id, a type and a value as plain
 * String columns. No links are declared, so every accessor returns a field value and none leads on
 * to another fields class.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the role_path table: repository paths roles give access to.
 */
public class RolePathFields extends AbstractFields {

    private static final String TYPE = "SfMain.RolePath";

    public RolePathFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RolePathFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // roleId is a String column here, not a link to RoleFields as in the other role tables.
        // RoleFields declares no link to this table, so the two are joined only by value.
        schema.table(TYPE, "role_path")
            .column("id", "id", "GuidKey")
            .column("roleId", "role_id", "String")
            .column("repositoryId", "repository_id", "String")
            .column("type", "type", "String")
            .column("value", "value", "String");
    }

    public String id() {
        return field("id");
    }

    /**
     * Returns the role_id column as a plain field; moving on to the role's own fields needs a
     * separate RoleFields.
     */
    public String roleId() {
        return field("roleId");
    }

    public String repositoryId() {
        return field("repositoryId");
    }

    public String type() {
        return field("type");
    }

    public String value() {
        return field("value");
    }
}
