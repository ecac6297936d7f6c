package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Exception thrown when filtering the given event for notification fails.
 */
public class EventFilterException
    extends SfApplicationException
{
    private static final long serialVersionUID = -2840170169474604677L;

    /**
     * Constructor with the Event and event state.
     *
     * @param event Event that failed
     * @param eventState Attempted state of event
     */
    public EventFilterException(Event event,
                                String eventState)
    {
        // The event must be non-null, since its toString() is used. Example message: Error while
        // trying to filter Event (object.folder.x#update, ...) with event state: (s).
        super("Error while trying to filter Event (" + event.toString() + ") with event state: (" + eventState + ")");
    }

    /**
     * Constructor with the originating exception.
     *
     * @param event        Event that failed
     * @param eventState Attempted state of event
     * @param ex           Originating exception
     */
    public EventFilterException(Event event,
                                String eventState,
                                Exception ex)
    {
        // Same message as above, with the originating exception kept as the cause.
        super("Error while trying to filter Event (" + event.toString() + ") with event state: (" + eventState + ")",
              ex);
    }
}
