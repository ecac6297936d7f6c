package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Implement this interface to be notified of events.
 */
public interface EventListener
{
    /**
     * Called when the interface is notified of an event. The Event object is somewhat generic but it may provide
     * more specific methods (from ObjectEvent or subclasses) for getting additional details of the event.
     *
     * @param event The event
     * @throws SfApplicationException
     */
    public void notifyEvent(Event event)
        throws SfApplicationException;
}
