/*
 * Reacts to user deletions and project-membership removals by unassigning that user's tasks
 * through the task service. getEventFilter returns a filter that lets only those two operations
 * through, and notifyEvent then tells them apart by event class. A deleted user is unassigned with
 * no project scope, while a removed member is unassigned only within the event's project.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Unassigns tasks from users that are deleted or removed from a project.
 */
public class TaskEventListener implements EventListener {

    /**
     * @see EventListener#notifyEvent(Event)
     */
    public void notifyEvent(Event event) throws SfApplicationException {
        // Events of any other class fall through both branches and are ignored.
        TaskService tasks = ServiceUtil.getTaskService();
        if (event instanceof UserEvent) {
            UserEvent userEvent = (UserEvent) event;
            // The username is read from the event's original data object, which must be a UserDO
            // for the cast to succeed.
            UserDO u = (UserDO) userEvent.getOriginalDO();
            String username = u.getUsername();
            tasks.unassignTasksFor(username, new UserSessionKey[]{});
        } else if (event instanceof ProjectMembershipEvent) {
            ProjectMembershipEvent pme = (ProjectMembershipEvent) event;
            String username = pme.getUsername();
            ProjectPath projectPath = pme.getProjectPath();
            tasks.unassignTasksFor(username, projectPath, new UserSessionKey[]{});
        }
    }

    /**
     * @see EventListener#getEventFilter()
     */
    public EventFilter getEventFilter() {
        return new TaskEventFilter();
    }

    /**
     * Inner class, so each instance is tied to a listener; it passes only the "delete" operation
     * on "object.user" events and the "removeMember" operation on "ProjectMembership" events.
     */
    class TaskEventFilter implements EventFilter {
        /**
         * @see EventFilter#filterPass(Event)
         */
        public boolean filterPass(Event event) throws EventFilterException {
            if (event.eventInCategory("object.user")) {
                if ((event.getEventOperation()).equals("delete")) {
                    return true;
                }
            } else if (event.eventInCategory("ProjectMembership")) {
                if ((event.getEventOperation()).equals("removeMember")) {
                    return true;
                }
            }
            return false;
        }
    }

}
