package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfKey;

/**
 * Event announcing that an operation (permission) on a resource was granted to or taken from a
 * role. It carries the role id, the project the role was created in, the operation and the
 * resource. The event key is built from the role id.
 */
public class RoleOperationEvent
        extends Event {

    private static final long serialVersionUID = -6883150440216468853L;

    /**
     * Event category for role operation events.
     */
    public static final String ROLE_OPERATION_CATEGORY = "RoleOperation";

    /**
     * Add operation to role event operation.
     */
    public static final String ADD = "addPermission";

    /**
     * Remove operation from role event operation.
     */
    public static final String REMOVE = "removePermission";

    private String mRoleId;

    private ProjectPath mRoleProject;

    private Operation mOperation;

    private String mResourceName;

    private String mResourceValue;

    private RoleOperationEvent(String eventOperation, RoleDO role, Operation operation, String resourceName,
            String resourceValue) {
        super(ROLE_OPERATION_CATEGORY, eventOperation);
        mRoleId = role.key().getGuid();
        mRoleProject = role.getCreatedInProject();
        mOperation = operation;
        mResourceName = resourceName;
        mResourceValue = resourceValue;
    }

    /**
     * Notify that an operation was granted to a role.
     *
     * @param role the role
     * @param operation the operation
     * @param resourceName the name of the resource the operation applies to ("*" for all)
     * @param resourceValue the value of the resource, e.g. a folder ("*" for all)
     */
    public static void notifyAddOperation(RoleDO role, Operation operation, String resourceName,
            String resourceValue) {
        new RoleOperationEvent(ADD, role, operation, resourceName, resourceValue).notifyEvent();
    }

    /**
     * Notify that an operation was taken from a role.
     *
     * @param role the role
     * @param operation the operation
     * @param resourceName the name of the resource the operation applied to
     * @param resourceValue the value of the resource
     */
    public static void notifyRemoveOperation(RoleDO role, Operation operation, String resourceName,
            String resourceValue) {
        new RoleOperationEvent(REMOVE, role, operation, resourceName, resourceValue).notifyEvent();
    }

    /**
     * @return the guid of the role
     */
    public String getRoleId() {
        return mRoleId;
    }

    /**
     * @return the project the role was created in
     */
    public ProjectPath getRoleProject() {
        return mRoleProject;
    }

    /**
     * @return the operation granted or taken
     */
    public Operation getOperation() {
        return mOperation;
    }

    /**
     * @return the name of the resource
     */
    public String getResourceName() {
        return mResourceName;
    }

    /**
     * @return the value of the resource
     */
    public String getResourceValue() {
        return mResourceValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SfKey getKey() {
        return new RoleKey(mRoleId);
    }
}
