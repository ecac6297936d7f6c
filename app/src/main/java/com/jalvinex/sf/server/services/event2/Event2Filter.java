package com.jalvinex.sf.server.services.event2;

import com.jalvinex.sf.server.services.event.Event;

import java.util.Map;

/**
 * Chooses the events an Event2 listener is notified of, among those of its topics. An event
 * matches if {@link #match(Map)} accepts its properties or, for an event converted from an old
 * event, if {@link #filterPass(Event)} accepts the old event.
 */
public interface Event2Filter {

    /**
     * @param event the old event an Event2 was converted from
     * @return true if the listener is to be notified
     */
    boolean filterPass(Event event);

    /**
     * @param properties the properties of the event (see the field names in {@link Event2})
     * @return true if the listener is to be notified
     */
    boolean match(Map<String, Object> properties);
}
