package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.access.rbac.RoleDO;

/**
 * Event indicative of object operations on roles. The category is "RoleEvent", not an "object"
 * category: role changes are handled by the access control listeners only.
 */
public class RoleEvent extends ObjectEvent {

    private static final long serialVersionUID = -1177387675028518829L;

    /**
     * Event category of role events.
     */
    public static final String ROLE_CATEGORY = "RoleEvent";

    private RoleEvent(String eventOperation, RoleDO originalDO, RoleDO updateDO) {
        super(ROLE_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyRoleEvent(String eventOperation, RoleDO originalDO, RoleDO updateDO) {
        new RoleEvent(eventOperation, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a new role.
     *
     * @param data the new role
     */
    public static void notifyCreate(RoleDO data) {
        notifyRoleEvent(CREATE, data, data);
    }

    /**
     * Sends the event for a role about to be deleted.
     *
     * @param data the role
     */
    public static void notifyDelete(RoleDO data) {
        notifyRoleEvent(DELETE, data, data);
    }

    /**
     * Sends the event for an updated role.
     *
     * @param originalDO the role before the change
     * @param updateDO the role after the change
     */
    public static void notifyUpdate(RoleDO originalDO, RoleDO updateDO) {
        notifyRoleEvent(UPDATE, originalDO, updateDO);
    }

}
