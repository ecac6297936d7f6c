package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfKey;

/**
 * Event announcing that an operation cluster (a named set of operations on a resource) was added
 * to or removed from a role. The event key is the role's id.
 */
public class RoleOperationClusterEvent
        extends Event {

    private static final long serialVersionUID = 3358066493281447302L;

    /**
     * Event category for role operation cluster events.
     */
    public static final String ROLE_OPERATION_CLUSTER_CATEGORY = "RoleOperationCluster";

    /**
     * Add cluster event operation.
     */
    public static final String ADD = "add";

    /**
     * Remove cluster event operation.
     */
    public static final String REMOVE = "remove";

    private RoleKey mRoleId;

    private ProjectPath mRoleProjectPath;

    private ProjectKey mRoleProjectKey;

    private String mClusterName;

    private Resource mResource;

    private RoleOperationClusterEvent(String eventOperation, RoleDO role, String clusterName, Resource resource) {
        super(ROLE_OPERATION_CLUSTER_CATEGORY, eventOperation);
        mRoleId = new RoleKey(role.key().getGuid());
        mRoleProjectPath = role.getCreatedInProject();
        mRoleProjectKey = role.getCreatedInProjectId() == null
            ? null : new ProjectKey(role.getCreatedInProjectId().getGuid());
        mClusterName = clusterName;
        mResource = resource;
    }

    /**
     * Notify that a cluster was added to a role.
     *
     * @param role the role
     * @param clusterName the name of the cluster
     * @param resource the resource the cluster applies to
     */
    public static void notifyAddCluster(RoleDO role, String clusterName, Resource resource) {
        new RoleOperationClusterEvent(ADD, role, clusterName, resource).notifyEvent();
    }

    /**
     * Notify that a cluster was removed from a role.
     *
     * @param role the role
     * @param clusterName the name of the cluster
     * @param resource the resource the cluster applied to
     */
    public static void notifyRemoveCluster(RoleDO role, String clusterName, Resource resource) {
        new RoleOperationClusterEvent(REMOVE, role, clusterName, resource).notifyEvent();
    }

    /**
     * @return the id of the role
     */
    public RoleKey getRoleId() {
        return mRoleId;
    }

    /**
     * @return the path of the project the role was created in
     */
    public ProjectPath getRoleProjectPath() {
        return mRoleProjectPath;
    }

    /**
     * @return the id of the project the role was created in
     */
    public ProjectKey getRoleProjectKey() {
        return mRoleProjectKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SfKey getKey() {
        return mRoleId;
    }

    @Override
    public String toString() {
        return super.toString() + ", cluster: " + mClusterName + ", resource: " + mResource;
    }
}
