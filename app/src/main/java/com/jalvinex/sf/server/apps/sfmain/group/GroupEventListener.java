/*
 * Keeps group data consistent with user and group lifecycle events. The inner filter passes user
 * update or delete events and group delete events. notifyEvent then removes a user from all groups
 * when the updated user is marked REMOVED or the operation is delete. For a deleted group, it
 * drops the monitoring subscriptions keyed by that group's GUID. Both services are fetched on each
 * call.
 */
package com.jalvinex.sf.server.apps.sfmain.group;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Listener for user status change and user removal events. For affected users, the user will be removed from any group
 * associations. Deleted groups have their monitoring subscriptions removed.
 *
 */
public class GroupEventListener implements EventListener {

    public void notifyEvent(Event event) throws SfApplicationException {
        GroupService gs = ServiceUtil.getGroupService();
        MonitoringService ms = ServiceUtil.getMonitoringService();
        if (event instanceof UserEvent) {
            UserEvent ue = (UserEvent) event;
            // The updated DO carries the user's new state, so a change to REMOVED that arrives as
            // an ordinary update is caught here; updates with any other status do nothing.
            UserDO userDO = (UserDO) ue.getUpdateDO();
            if (userDO.getStatus().equals(UserStatus.REMOVED) || event.getEventOperation().equals("delete")) {
                gs.removeUserFromAllGroups(userDO.getUsername(), new UserSessionKey[0]);
            }
        }
        if (event instanceof GroupEvent) {
            if (event.getEventOperation().equals("delete")) {
                GroupEvent ge = (GroupEvent) event;
                // The original DO, taken from before the delete, supplies the group GUID used to
                // find its monitoring subscriptions.
                GroupDO groupDO = (GroupDO) ge.getOriginalDO();
                ms.removeGroupSubscription(groupDO.key().getGuid(), new UserSessionKey[0]);
            }
        }
    }

    /**
     * Each call returns a new filter instance; the filter keeps no state.
     */
    public EventFilter getEventFilter() {
        return new GroupEventFilter();
    }

    // passes user update/delete events and group delete events
    class GroupEventFilter implements EventFilter {
        /**
         * Category and operation must both match; for example, a group update event fails every
         * branch and returns false.
         */
        public boolean filterPass(Event event) throws EventFilterException {
            if (event.eventInCategory("object.user")) {
                if (event.getEventOperation().equals("update")) {
                    return true;
                }
                if (event.getEventOperation().equals("delete")) {
                    return true;
                }
            }
            if (event.eventInCategory("object.group")) {
                if (event.getEventOperation().equals("delete")) {
                    return true;
                }
            }
            return false;
        }
    }
}
