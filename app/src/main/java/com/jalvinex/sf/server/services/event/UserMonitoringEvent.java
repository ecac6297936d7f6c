package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Event announcing that a user no longer monitors an object. It is audited on the object as a
 * change of the "monitoring" property, from the username to nothing.
 */
public class UserMonitoringEvent
        extends ObjectEvent {

    private static final long serialVersionUID = -735129011451592440L;

    /**
     * Event category for user monitoring events.
     */
    public static final String USER_MONITORING_CATEGORY = "UserMonitoring";

    /**
     * Remove monitoring event operation.
     */
    public static final String REMOVE = "removeMonitoring";

    /**
     * Name of the audited property.
     */
    public static final String MONITORING_AUDIT_PROPERTY = "monitoring";

    private String mMonitoringUsername;

    private UserMonitoringEvent(String operation, ObjectDO objectDO, UserDO userData) {
        super(USER_MONITORING_CATEGORY, operation, objectDO, objectDO);
        mMonitoringUsername = userData.getUsername();
    }

    /**
     * Notify that a user's monitoring subscription to an object was removed.
     *
     * @param objectDO the object that was monitored
     * @param userData the user
     */
    public static void notifyRemoveUsersMonitoring(ObjectDO objectDO, UserDO userData) {
        new UserMonitoringEvent(REMOVE, objectDO, userData).notifyEvent();
    }

    /**
     * Returns a single change of the "monitoring" property, with the username as the old value.
     */
    @Override
    public Collection getAuditingChanges() {
        Collection changes = new LinkedList();
        changes.add(new AuditChange(MONITORING_AUDIT_PROPERTY, AuditingPropertyType.USERNAME, mMonitoringUsername,
            null));
        return changes;
    }
}
