package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Event announcing user class ids granted to or revoked from a role. ADD and REMOVE hold the same
 * strings as in RoleGroupEvent, so only the category tells the two event types apart.
 */
public class RoleUserClassMembershipEvent
    extends Event {
    /**
     * Unique identifier, used for serialization.
     */
    private static final long serialVersionUID = -6722095702077774478L;

    /**
     * Event category for role userClass membership events.
     */
    public static final String ROLE_USERCLASS_MEMBERSHIP_CATEGORY = "RoleUserClassMembership";

    /**
     * Add userClass to role event operation.
     */
    public static final String ADD = "add";

    /**
     * Remove userClass from role event operation.
     */
    public static final String REMOVE = "remove";

    /**
     * Ids of the userClasses being granted or revoked to role.
     */
    private Integer[] mUserClassList;

    /**
     * The role Id between user and project relationship.
     */
    private String mRoleId;

    /**
     * Identifier of project to which the userClass is added or removed.
     */
    private ProjectPath mRoleProject;

    /**
     * The scope comes from the caller. The role project comes from the role's creation project.
     */
    private ProjectPath mRoleScope;

    /**
     * Getter for the mUserClassList attribute.
     *
     * @return mUserClassList
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Integer[] getUserClassList() {
        // This returns the stored array itself, not a copy.
        return mUserClassList;
    }

    /**
     * Gets the roleId.
     *
     * @return roleIds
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
     * Gets the role project.
     *
     * @return projectId
     */
    public ProjectPath getRoleProject() {
        return mRoleProject;
    }

    /**
     * Sets the role project.
     *
     * @param roleProject
     *            The roleProject to set
     */
    public void setRoleProject(ProjectPath roleProject) {
        mRoleProject = roleProject;
    }

    /**
     * Gets the role scope.
     *
     * @return role scope
     */
    public ProjectPath getRoleScope() {
        return mRoleScope;
    }

    /**
     * Sets the role scope.
     *
     * @param roleScope
     *            The roleScope to set
     */
    public void setRoleScope(ProjectPath roleScope) {
        mRoleScope = roleScope;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public SfKey getKey() {
        // A new key is built from the current mRoleId on each call.
        return new RoleKey(mRoleId);
    }
    /**
     * Create a RoleUserClassMembershipEvent.
     *
     * @param eventCategory event category for the event.
     * @param eventOperation role operation.
     * @param roledId the role Id to which userClass is added or removed
     * @param roleProject scope to which the role belongs.
     * @param roleScope scope of the role to which userClass is added or removed.
     * @param userClassId list of userClass Ids which is being added or removed of a role
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RoleUserClassMembershipEvent(String eventCategory, String eventOperation, String roledId,
            ProjectPath roleProject, ProjectPath roleScope, Integer[] userClassId) {
       // The argument order is role id, project, then scope, which differs from RoleGroupEvent.
       // Project and scope are both ProjectPath, so swapping them still compiles.
       super(eventCategory, eventOperation);
       mRoleId = roledId;
       mRoleScope = roleScope;
       mRoleProject = roleProject;
       mRoleScope = roleScope;
       // The array is stored as given and not copied.
       mUserClassList = userClassId;

    }
    /**
     * Notify userClass added to role.
     *
     * @param role
     *            The role being updated.
     * @param roleScope
     *           role scope.
     * @param userClassId
     *           list of userClass Ids which is being added to a role
     */
    public static void notifyAddMembers(RoleDO role, ProjectPath roleScope, Integer[] userClassId) {

        // role.key() must not be null. The project is the role's creation project, while the scope
        // is the one passed in.
        notifyUpdate(ADD, role.key(), role.getCreatedInProject(), roleScope, userClassId);
    }

    /**
     * Notify userClass Removed from roles.
     *
     * @param role
     *            The role being updated.
     * @param roleScope
     *           role scope.
     * @param userClassId
     *           list of userClass Ids which are removed from role.
     */
    public static void notifyRemoveMembers(RoleDO role, ProjectPath roleScope, Integer[] userClassId) {
        
        notifyUpdate(REMOVE, role.key(), role.getCreatedInProject(), roleScope, userClassId);
    }
    /**
     * Create a RoleUserClassMembershipEvent and then notify the Event Service
     * that the event has occurred.
     *
     * @param operation
     *            Operation to be performed on the group.
     * @param roleId
     *            Id of the role to which userClass is added or removed.
     * @param roleProject
     *            scope to which the role belongs.
     * @param roleScope
     *            scope of the role to which userClass is added or removed.
     * @param userClassId
     *            list of userClass Ids which is being added or removed of a role.
     */
    private static void notifyUpdate(String operation, RoleKey roleId, ProjectPath roleProject,
            ProjectPath roleScope, Integer[] userClassId) {

        // The arguments follow the constructor order: id, project, scope, ids.
        RoleUserClassMembershipEvent newEvent = new RoleUserClassMembershipEvent(
                ROLE_USERCLASS_MEMBERSHIP_CATEGORY, operation, roleId.getGuid(),
                roleProject, roleScope, userClassId);
        newEvent.notifyEvent();
    }
}
