package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.user.UserDO;

/**
 * Event indicative of object operations on users. Listeners read the user before and after the
 * change from the original and the updated data object.
 */
public class UserEvent extends ObjectEvent {

    private static final long serialVersionUID = 3723149190595139521L;

    /**
     * Event category of user events.
     */
    public static final String USER_CATEGORY = "object.user";

    private UserEvent(String eventOperation, UserDO originalDO, UserDO updateDO) {
        super(USER_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyUserEvent(String eventOperation, UserDO originalDO, UserDO updateDO) {
        new UserEvent(eventOperation, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a new user.
     *
     * @param data the new user
     */
    public static void notifyCreate(UserDO data) {
        notifyUserEvent(CREATE, data, data);
    }

    /**
     * Sends the event for a deleted user.
     *
     * @param data the deleted user
     */
    public static void notifyDelete(UserDO data) {
        notifyUserEvent(DELETE, data, data);
    }

    /**
     * Sends the event for an updated user.
     *
     * @param originalDO the user before the change
     * @param updateDO the user after the change
     */
    public static void notifyUpdate(UserDO originalDO, UserDO updateDO) {
        notifyUserEvent(UPDATE, originalDO, updateDO);
    }

}
