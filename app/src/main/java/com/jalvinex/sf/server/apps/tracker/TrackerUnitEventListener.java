package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.tracker.ejb.impl.TrackerUnitsHelperBean;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ProjectEvent;

import java.lang.annotation.Annotation;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * This listener class listens for project delete events
 */
public class TrackerUnitEventListener implements EventListener {

    // Logger for this class
    private static final Logger smLogger = Logger.getLogger(TrackerUnitEventListener.class);

    /**
     * Method is invoked whenever an Event occurs that this EventListener is registered for. On project deletion, it
     * deletes all associated tracker units.
     * 
     * @param event The event that has occurred.
     */
    public void notifyEvent(Event event) {

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("in start notifyEvent");
        }

        // The filter's test is repeated here, so a direct call with another event does nothing.
        // This test is also what makes the ProjectEvent cast below valid.
        if (event.eventInCategory("object.project") && "delete".equals(event.getEventOperation())) {

            // The project key is read from the event's original data object and used to remove
            // that project's units.
            ProjectDO projectDO = (ProjectDO) ((ProjectEvent) event).getOriginalDO();

            // programmatic lookup of the units helper bean in method scope
            Instance<TrackerUnitsHelperBean> instance = CDI.current().select(TrackerUnitsHelperBean.class,
                    new Annotation[0]);
            // The bean is obtained per call and destroyed in finally, so it is released even if
            // the deletion throws.
            TrackerUnitsHelperBean trackerUnitsHelperBean = instance.get();
            try {
                // delete all the units associated with the project
                trackerUnitsHelperBean.deleteAllUnitsForProject(projectDO.key());
            } finally {
                instance.destroy(trackerUnitsHelperBean);
            }
        }
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("end notifyEvent");
        }

    }

    /**
     * Get an EventFilter that represents this EventListener's interest in Events.
     * 
     * @return EventFilter. This cannot be null, implementations that want to see all Events must return an
     *         implementation that always returns true.
     */
    public EventFilter getEventFilter() {
        // A new instance per call is fine because the filter holds no state.
        return new TrackerUnitEventFilter();
    }

    /**
     * This class filters the events
     */
    private static class TrackerUnitEventFilter implements EventFilter {
        /**
         * Method is invoked to determine if an Event passes filter for a particular listener.
         * 
         * @param event The Event that needs to be filtered.
         * @return boolean passes filter
         * @throws EventFilterException if filtering fails
         */
        public boolean filterPass(Event event) throws EventFilterException {
            // A null event fails the filter. Only project delete events pass, the same test that
            // notifyEvent applies.
            if (event != null && event.eventInCategory("object.project") && "delete".equals(event.getEventOperation())) {
                return true;
            } else {
                return false;
            }
        }
    }
}
