package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.group.GroupDO;

/**
 * Event indicative of object operations on user groups.
 */
public class GroupEvent extends ObjectEvent {

    private static final long serialVersionUID = -1108611763305260494L;

    /**
     * Event category of group events.
     */
    public static final String GROUP_CATEGORY = "object.group";

    private GroupEvent(String eventOperation, GroupDO originalDO, GroupDO updateDO) {
        super(GROUP_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyGroupEvent(String eventOperation, GroupDO originalDO, GroupDO updateDO) {
        new GroupEvent(eventOperation, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a new group.
     *
     * @param data the new group
     */
    public static void notifyCreate(GroupDO data) {
        notifyGroupEvent(CREATE, data, data);
    }

    /**
     * Sends the event for a group about to be deleted.
     *
     * @param data the group
     */
    public static void notifyDelete(GroupDO data) {
        notifyGroupEvent(DELETE, data, data);
    }

    /**
     * Sends the event for an updated group.
     *
     * @param originalDO the group before the change
     * @param updateDO the group after the change
     */
    public static void notifyUpdate(GroupDO originalDO, GroupDO updateDO) {
        notifyGroupEvent(UPDATE, originalDO, updateDO);
    }

}
