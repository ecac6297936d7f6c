package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Event announcing that groups were added to or removed from a role. It carries the role id, the
 * project the role was created in, and the group ids. The event key is built from the role id.
 */
public class RoleGroupEvent
        extends Event {
    /**
	 * Unique identifier, used for serialization.
	 */
	private static final long serialVersionUID = 4614052772805286546L;

    /**
     * Event category for role group events.
     */
    public static final String ROLE_GROUP_CATEGORY = "RoleGroup";

    /**
     * Add group to role event operation.
     */
    public static final String ADD = "add";

    /**
     * Remove group from role event operation.
     */
    public static final String REMOVE = "remove";

    /**
     * Guid of the group being added or removed to a role.
     */
    private String[] mGroups;

    /**
     * The role Id in which group is being added or removed.
     */
    private String mRoleId;

    /**
     * Identifier of project to which the role to which groups are added or removed.
     */
    private ProjectPath mRoleProject;

    /**
     * Creates a RoleGroupEvent object.
     * 
     * @param eventCategory event category for the role group event.
     * @param eventOperation role operation.
     * @param roleProject  project of the role to which group is added or removed
     * @param roledId the role Id to which group is added or removed
     * @param groups list of groups which is being added or removed of a role
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RoleGroupEvent(String eventCategory, String eventOperation, ProjectPath roleProject,
            String roledId, String[] groups) {
        super(eventCategory, eventOperation);
        mRoleProject = roleProject;
        mRoleId = roledId;
        // The array is stored as given and not copied. Later changes the caller makes to it show
        // up in this event.
        mGroups = groups;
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
     * @param roleId the roleId to set
     */
    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    /**
     * Gets project of the role to which group is added or removed.
     * 
     * @return project
     */
    public ProjectPath getRoleProject() {
        return mRoleProject;
    }

    /**
     * Sets project of the role to which group is added or removed.
     * 
     * @param roleProject
     *            The roleProject to set
     */
    public void setRoleProject(ProjectPath roleProject) {
        mRoleProject = roleProject;
    }

    /**
     * Gets the group Ids.
     * 
     * @return group Ids list.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getGroup() {
        // This returns the stored array itself, so writing to it changes the event.
        return mGroups;
    }

    /**
     * Set the group Ids.
     * 
     * @param groups the group Ids to set
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setGroup(String[] groups) {
        mGroups = groups;
    }

    /**
     * Notify groups are added to a role.
     *
     * @param role
     *            role to which groups are added.
     * @param groups
     *            list of group Ids which are added to a role.
     */
    public static void notifyAddGroups(RoleDO role, String[] groups) {
        // The project recorded is the role's creation project. The id recorded is the guid of
        // role.key(), which must not be null.
        notifyUpdate(ADD, role.getCreatedInProject(), role.key(), groups);
    }

    /**
     * Notify groups are removed from a role.
     *
     * @param role
     *            role from which groups are removed.
     * @param groups
     *            list of group Ids which are removed from a role.
     */
    public static void notifyRemoveGroups(RoleDO role, String[] groups) {
        notifyUpdate(REMOVE, role.getCreatedInProject(), role.key(), groups);
    }

    /**
     * Create a RoleGroupEvent and populate its values and then notify the Event Service
     * that the event has occurred.
     *
     * @param operation
     *            Operation to be performed on the group.
     * @param roleProject
     *            scope to which the role belongs.
     * @param roleId
     *            Id of the role to which group is added or removed.
     * @param groups
     *            list of Ids of the group being added or removed.
     * 
     */
    private static void notifyUpdate(String operation, ProjectPath roleProject,
            RoleKey roleId, String[] groups) {

        // The role key is reduced to its guid string here. getKey() rebuilds a RoleKey from that
        // string on each call.
        RoleGroupEvent event = new RoleGroupEvent(ROLE_GROUP_CATEGORY, operation, roleProject,
                roleId.getGuid(), groups);
        // Every field is set before notifyEvent. Nothing is changed afterwards, so listeners see
        // the complete event.
        event.notifyEvent();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public SfKey getKey() {
        // A new key is built from the current mRoleId, so it follows any later setRoleId call.
        return new RoleKey(mRoleId);
    }

}
