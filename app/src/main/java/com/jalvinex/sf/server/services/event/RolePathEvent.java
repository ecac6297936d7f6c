package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfKey;

/**
 * Event announcing that the repository paths a role grants access to were changed. The event key
 * is the role's id.
 */
public class RolePathEvent
        extends Event {

    private static final long serialVersionUID = 1690528930715734318L;

    /**
     * Event category for role path events.
     */
    public static final String ROLE_PATH_CATEGORY = "RolePath";

    /**
     * Update event operation.
     */
    public static final String UPDATE = "update";

    private RoleKey mRoleId;

    private RepositoryKey mRepositoryId;

    private RolePathEvent(String eventOperation, RoleKey roleId, RepositoryKey repositoryId) {
        super(ROLE_PATH_CATEGORY, eventOperation);
        mRoleId = roleId;
        mRepositoryId = repositoryId;
    }

    /**
     * Notify that the paths of a role in a repository were changed.
     *
     * @param roleId the role
     * @param repositoryId the repository
     */
    public static void notifyUpdateOperation(RoleKey roleId, RepositoryKey repositoryId) {
        new RolePathEvent(UPDATE, roleId, repositoryId).notifyEvent();
    }

    /**
     * @return the id of the role
     */
    public RoleKey getRoleId() {
        return mRoleId;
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
        return super.toString() + ", repository: " + mRepositoryId;
    }
}
