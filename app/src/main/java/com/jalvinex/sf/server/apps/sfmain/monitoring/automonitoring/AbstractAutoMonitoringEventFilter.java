package com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring;

import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.ObjectEvent;

/**
 * Passes the object events that trigger auto-monitoring (see
 * {@link AutoMonitoringUtil#isAutoMonitored(ObjectEvent)}), unless auto-monitoring was switched off
 * for them.
 * <p>
 * The switches are per thread and are read by each event when it is built: setting
 * {@link #OVERRIDE_SET_TO_FALSE} to true makes the events built afterwards bypass auto-monitoring;
 * setting {@link #CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE} to true makes them ask the
 * auto-monitoring listener to check the special subscriber properties. Both start as false.
 */
public abstract class AbstractAutoMonitoringEventFilter implements EventFilter {

    /** When true, the events built on this thread bypass auto-monitoring. */
    public static final ThreadLocal<Boolean> OVERRIDE_SET_TO_FALSE = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /** When true, the events built on this thread have the special subscriber properties checked. */
    public static final ThreadLocal<Boolean> CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * @param event the event
     * @return true for an object event that does not bypass auto-monitoring and that triggers it
     */
    public boolean filterPass(Event event) {
        if (!(event instanceof ObjectEvent) || event.isBypassingAutoMonitoring()) {
            return false;
        }
        return AutoMonitoringUtil.isAutoMonitored((ObjectEvent) event);
    }
}
