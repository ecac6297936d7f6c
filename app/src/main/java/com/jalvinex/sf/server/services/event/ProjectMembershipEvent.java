package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Event announcing that a user was added to or removed from the members of a project. The
 * original and updated data object are the project; the event also carries the user.
 */
public class ProjectMembershipEvent extends ObjectEvent {

    private static final long serialVersionUID = 5030480453264962301L;

    /**
     * Event category for project membership events.
     */
    public static final String PROJECT_MEMBERSHIP_CATEGORY = "ProjectMembership";

    /**
     * Add member event operation.
     */
    public static final String ADD = "addMember";

    /**
     * Remove member event operation.
     */
    public static final String REMOVE = "removeMember";

    /**
     * The user added or removed.
     */
    private UserDO mUserData;

    private ProjectMembershipEvent(String operation, ProjectDO projectDO, UserDO userDO) {
        super(PROJECT_MEMBERSHIP_CATEGORY, operation, projectDO, projectDO);
        mUserData = userDO;
    }

    /**
     * Notify that a user was added to the members of a project.
     *
     * @param projectDO the project
     * @param userDO the new member
     */
    public static void notifyAddMembers(ProjectDO projectDO, UserDO userDO) {
        new ProjectMembershipEvent(ADD, projectDO, userDO).notifyEvent();
    }

    /**
     * Notify that a user was removed from the members of a project.
     *
     * @param projectDO the project
     * @param userDO the former member
     */
    public static void notifyRemoveMembers(ProjectDO projectDO, UserDO userDO) {
        new ProjectMembershipEvent(REMOVE, projectDO, userDO).notifyEvent();
    }

    /**
     * @return the user added or removed
     */
    public UserDO getUserData() {
        return mUserData;
    }

    /**
     * Unlike other events, the username of this event is the one of the member added or removed,
     * not the one of the user who made the change.
     *
     * @return the username of the member
     */
    @Override
    public String getUsername() {
        return mUserData.getUsername();
    }

    /**
     * @return the id of the project
     */
    public ProjectKey getProjectKey() {
        return (ProjectKey) getOriginalDO().getId();
    }

    /**
     * @return the path of the project
     */
    public ProjectPath getProjectPath() {
        return ((ProjectDO) getOriginalDO()).getPath();
    }
}
