/*
 * Maps the operation_cluster table's name and resource columns to properties. One link leads back
 * to the role that owns the cluster, and role() wraps it in RoleFields so navigation can continue
 * from there.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the operation_cluster table: operation clusters of roles.
 */
public class OperationClusterFields extends AbstractFields {

    private static final String TYPE = "SfMain.OperationCluster";

    public OperationClusterFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public OperationClusterFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // role_id is the same column that RoleFields' operationClusters link and
        // RoleOperationFields both point at, so renaming it touches those classes as well.
        schema.table(TYPE, "operation_cluster")
            .column("id", "id", "GuidKey")
            .column("clusterName", "cluster_name", "String")
            .column("resourceName", "resource_name", "String")
            .column("resourceValue", "resource_value", "String")
            .link("role", RoleFields.class, "role_id");
    }

    public String id() {
        return field("id");
    }

    public String clusterName() {
        return field("clusterName");
    }

    public String resourceName() {
        return field("resourceName");
    }

    public String resourceValue() {
        return field("resourceValue");
    }

    /**
     * Returns a RoleFields built from this link's path, so role().title() reaches the owning
     * role's title.
     */
    public RoleFields role() {
        return new RoleFields(link("role"));
    }
}
