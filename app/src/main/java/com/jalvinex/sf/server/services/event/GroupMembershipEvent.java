package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.SfKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Event announcing that users were added to or removed from a user group. It carries the group
 * and the users; the event key is the group's id.
 */
public class GroupMembershipEvent
        extends Event {

    private static final long serialVersionUID = -2286311578370851167L;

    /**
     * Event category for group membership events.
     */
    public static final String GROUP_MEMBERSHIP_CATEGORY = "GroupMembership";

    /**
     * Add member event operation.
     */
    public static final String ADD = "addMember";

    /**
     * Remove member event operation.
     */
    public static final String REMOVE = "removeMember";

    private GroupDO mGroupData;

    private List<UserDO> mUserData;

    private GroupMembershipEvent(String operation, GroupDO groupDO, List users) {
        super(GROUP_MEMBERSHIP_CATEGORY, operation);
        mGroupData = groupDO;
        // A copy, so that later changes to the caller's list do not show up in the event.
        mUserData = new ArrayList<UserDO>(users);
    }

    /**
     * Notify that users were added to a group.
     *
     * @param groupDO the group
     * @param users the users added (UserDO elements)
     */
    public static void notifyAddMembers(GroupDO groupDO, List users) {
        new GroupMembershipEvent(ADD, groupDO, users).notifyEvent();
    }

    /**
     * Notify that users were removed from a group.
     *
     * @param groupDO the group
     * @param users the users removed (UserDO elements)
     */
    public static void notifyRemoveMembers(GroupDO groupDO, List users) {
        new GroupMembershipEvent(REMOVE, groupDO, users).notifyEvent();
    }

    /**
     * @return the users added or removed
     */
    public List<UserDO> getUserData() {
        return mUserData;
    }

    /**
     * @return the usernames of the users added or removed, joined with commas, e.g. "jane,joe"
     */
    public String getUserNames() {
        StringBuilder names = new StringBuilder();
        for (UserDO user : mUserData) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(user.getUsername());
        }
        return names.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SfKey getKey() {
        return mGroupData.getId();
    }
}
