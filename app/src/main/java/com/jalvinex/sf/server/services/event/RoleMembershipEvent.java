package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleMembershipDO;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.LinkedList;

/**
 * This class is used to broadcast an event about a user being added or removed to/from a role.
 */
public class RoleMembershipEvent
        extends ObjectEvent {
    /**
     * Unique identifier, used for serialization.
     */
    private static final long serialVersionUID = 3769279196986109453L;

    /**
     * Event category for role membership events.
     */
    public static final String ROLE_MEMBERSHIP_CATEGORY = "RoleMembership";

    /**
     * Add member event operation.
     */
    public static final String ADD = "addMember";

    /**
     * Remove member event operation.
     */
    public static final String REMOVE = "removeMember";

    /**
     * Usernames of the members being added to or removed from the role.
     */
    private String[] mMembers;

    /**
     * The role Id between user and project relationship.
     */
    private String mRoleId;

    /**
     * Identifier of project to which the user is added or removed.
     */
    private ProjectPath mRoleProject;
    
    /**
     * Identifier of scope of the project
     */
    private ProjectPath mRoleScope;

    /**
     * Getter for the mMembers attribute.
     *
     * @return mMembers
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getRoleMembers() {
        // Holds exactly one username, set by the constructor. It stays null when the operation is
        // neither ADD nor REMOVE.
        return mMembers;
    }

    /**
     * Gets the roleIds.
     *
     * @return roleId
     */
    public String getRoleId() {
        return mRoleId;
    }

    /**
     * Set the roleId.
     *
     * @param roleId
     *            The roleId to set
     */
    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    /**
     * Gets the projectId.
     *
     * @return projectId
     */
    public ProjectPath getRoleProject() {
        return mRoleProject;
    }

    /**
     * Sets the projectId.
     *
     * @param roleProject
     *            The roleProject to set
     */
    public void setRoleProject(ProjectPath roleProject) {
        mRoleProject = roleProject;
    }
    /**
     * The constructor sets this to the same value as the role project. The two differ only if a
     * setter changes one of them later.
     */
    public ProjectPath getRoleScope() {
        return mRoleScope;
    }
    public void setRoleScope(ProjectPath roleScope) {
        mRoleScope = roleScope;
    }

    /**
     * DO before role member is added or removed.
     */
    RoleMembershipDO mOriginalDO = null;

    /**
     * DO after role member is added or removed.
     */
    RoleMembershipDO mUpdatedDO = null;

    /**
     * Create a RoleMembershipEvent.
     *
     * @param operation
     *            Operation to be performed on the membership.
     * @param originalDO
     *            The DO before invoking add or remove operation on role membership.
     * @param updateDO
     *            The DO after invoking add or remove operation on role membership
     * @param roleScope
     *            Scope of the role.
     */
    public RoleMembershipEvent(String operation, ObjectDO originalDO, ObjectDO updateDO, ProjectPath roleScope) {
        // Both DOs must be RoleMembershipDO instances, or the casts throw ClassCastException.
        // originalDO must not be null, because the role id is read from it for both operations.
        super(ROLE_MEMBERSHIP_CATEGORY, operation, originalDO, updateDO);
        mOriginalDO = (RoleMembershipDO) originalDO;
        mUpdatedDO = (RoleMembershipDO) updateDO;
        setRoleId(mOriginalDO.getRoleId());
        setRoleScope(roleScope);
        setRoleProject(roleScope);

        // Only one side of the pair carries the username. For ADD it is the updated DO, and for
        // REMOVE the original DO, matching how the notify helpers fill them. getAuditingChanges
        // reads the username from the same side.
        if (ADD.equals(operation)) {

            mMembers = new String[] { mUpdatedDO.getUsername() };

        }
        else if (REMOVE.equals(operation)) {

            mMembers = new String[] { mOriginalDO.getUsername() };

        }
    }

    /**
     * Create a RoleMembershipEvent and then notify the Event Service
     * that the event has occurred.
     *
     * @param operation
     *            Operation to be performed on the membership.
     * @param originalDO
     *            The DO before add or remove operation on role membership.
     * @param updateDO
     *            The DO after add or remove operation on role membership
     * @param roleScope
     *            Scope of the role to which member is added or removed.
     */
    private static void notifyUpdate(String operation, RoleMembershipDO originalDO,
            RoleMembershipDO updateDO, ProjectPath roleScope) {

        RoleMembershipEvent newEvent = new RoleMembershipEvent(operation, originalDO, updateDO, roleScope);
        newEvent.notifyEvent();
    }

    /**
     * Notify Membership Added to Role.
     *
     * @param role
     *            The role being updated.
     * @param projectKey
     *            The identifier of the project.
     * @param roleScope
     *            the scope of the role to which member is added or removed
     * @param members
     *            the list of role members being added or removed 
     */
    public static void notifyAddMembers(RoleDO role, ProjectKey projectKey, ProjectPath roleScope,
            String[] members) {

        // Only members[0] goes into the event. Later entries are not reported, and an empty array
        // throws ArrayIndexOutOfBoundsException.
        RoleMembershipDO originalDO = new RoleMembershipDO();
        originalDO.setId(role.getId());
        originalDO.setProjectId(projectKey.getGuid());
        originalDO.setRoleId(role.getId().getGuid());

        RoleMembershipDO updatedDO = new RoleMembershipDO();
        updatedDO.setId(role.getId());
        updatedDO.setProjectId(projectKey.getGuid());
        updatedDO.setRoleId(role.getId().getGuid());
        // The username is set only on the updated DO, so the pair reads as absent-then-present.
        // The constructor relies on this for ADD.
        updatedDO.setUsername(members[0]);
        notifyUpdate(ADD, originalDO, updatedDO, roleScope);
    }

    /**
     * Notify Membership Removed from Role.
     *
     * @param role
     *            The role being updated.
     * @param projectKey
     *            The identifier of the project.
     * @param roleScope
     *           the scope of the role from the member is removed
     * @param members
     *           list of user ids which are removed from the role
     */
    public static void notifyRemoveMembers(RoleDO role, ProjectKey projectKey, ProjectPath roleScope,
            String[] members) {
        RoleMembershipDO originalDO = new RoleMembershipDO();
        originalDO.setId(role.getId());
        originalDO.setProjectId(projectKey.getGuid());
        originalDO.setRoleId(role.getId().getGuid());
        // The username is set only on the original DO, the mirror of notifyAddMembers. The
        // constructor relies on this for REMOVE.
        originalDO.setUsername(members[0]);

        RoleMembershipDO updatedDO = new RoleMembershipDO();
        updatedDO.setId(role.getId());
        updatedDO.setProjectId(projectKey.getGuid());
        updatedDO.setRoleId(role.getId().getGuid());
        notifyUpdate(REMOVE, originalDO, updatedDO, roleScope);
    }

    /**
     * Returns a single change: "roleAdded" with old null and new username, or "roleRevoked" with
     * old username and new null. It does not call the superclass, so no other changes are
     * reported. Any other operation returns null rather than an empty collection.
     */
    @Override
    public Collection getAuditingChanges() {

        AuditChange change = null;
        if (ADD.equals(getEventOperation())) {
            change = new AuditChange("roleAdded", AuditingPropertyType.USERNAME,
                    null, mUpdatedDO.getUsername());
        }
        else if (REMOVE.equals(getEventOperation())) {
            change = new AuditChange("roleRevoked",
                    AuditingPropertyType.USERNAME, mOriginalDO.getUsername(), null);
        }

        Collection changes = null;
        if (change != null) {
            changes = new LinkedList();
            changes.add(change);
        }
        return changes;
    }
}
