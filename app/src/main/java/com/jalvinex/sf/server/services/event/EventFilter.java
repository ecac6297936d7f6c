package com.jalvinex.sf.server.services.event;

/**
 * Implement this interface to choose the events an {@link EventListener} is notified of. The
 * event service asks the filter registered with a listener before notifying the listener.
 */
public interface EventFilter
{
    /**
     * Called for every event before the listener the filter was registered with is notified.
     *
     * @param event The event
     * @return true if the listener is to be notified of the event
     * @throws EventFilterException if the event cannot be filtered
     */
    public boolean filterPass(Event event)
        throws EventFilterException;
}
