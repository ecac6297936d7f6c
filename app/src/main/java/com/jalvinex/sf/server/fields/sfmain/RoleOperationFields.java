/*
 * Maps the role_operation table: an operation's name, category, object type id and resource name
 * and value. It links both to its role and to an operation cluster. role() and operationCluster()
 * return fields objects built on their link paths for further navigation.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the role_operation table: operations a role allows.
 */
public class RoleOperationFields extends AbstractFields {

    private static final String TYPE = "SfMain.RoleOperation";

    public RoleOperationFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RoleOperationFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // objectTypeId is a String column, not a link to ObjectTypeFields. The two links use
        // role_id and cluster_id, and RoleFields' roleOperations link depends on this table's
        // role_id.
        schema.table(TYPE, "role_operation")
            .column("id", "id", "GuidKey")
            .column("operationName", "operation_name", "String")
            .column("operationCategory", "operation_category", "String")
            .column("objectTypeId", "object_type_id", "String")
            .column("resourceName", "resource_name", "String")
            .column("resourceValue", "resource_value", "String")
            .link("role", RoleFields.class, "role_id")
            .link("operationCluster", OperationClusterFields.class, "cluster_id");
    }

    public String id() {
        return field("id");
    }

    public String operationName() {
        return field("operationName");
    }

    public String operationCategory() {
        return field("operationCategory");
    }

    public String objectTypeId() {
        return field("objectTypeId");
    }

    public String resourceName() {
        return field("resourceName");
    }

    public String resourceValue() {
        return field("resourceValue");
    }

    public RoleFields role() {
        return new RoleFields(link("role"));
    }

    /**
     * Goes through cluster_id to OperationClusterFields, whose own role link leads back to
     * RoleFields.
     */
    public OperationClusterFields operationCluster() {
        return new OperationClusterFields(link("operationCluster"));
    }
}
