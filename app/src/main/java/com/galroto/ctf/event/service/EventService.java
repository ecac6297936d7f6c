package com.galroto.ctf.event.service;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;

import java.util.Set;

/**
 * The Interface EventService.
 */
public interface EventService {

    /**
     * Portable global JNDI name of the bean's local view; the part after '!' must be the fully
     * qualified name of this interface, so moving or renaming it means changing this string.
     */
    public static final String GLOBAL_JNDI_NAME = "java:global/teamforge/events-impl/EventServiceImpl!"
            + "com.galroto.ctf.event.service.EventService";
    /**
     * Remote client name; unlike GLOBAL_JNDI_NAME it names EventServiceRemote, not this interface.
     */
    public static final String REMOTE_JNDI_NAME = "ejb:teamforge/events-impl/EventServiceImpl!"
            + "com.galroto.ctf.event.service.EventServiceRemote";

    /**
     * Call this method to register an object listens incoming events from
     * SourceForge.
     * 
     * @param eventListener
     *            eventListener which implements
     *            <code>com.jalvinex.sf.server.services.event.EventListener</code>
     *            interface.
     * @param eventFilter
     *            eventFilter which implements
     *            <code>com.jalvinex.sf.server.services.event.EventFilter</code>
     *            interface.
     */
    void registerEventListener(EventListener eventListener, EventFilter eventFilter);

    /**
     * Removes the event listener.
     * 
     * @param eventListener
     *            the event listener
     * @return true, if successful
     * @throws SfApplicationException
     *             the sf application exception
     */
    boolean removeEventListener(EventListener eventListener) throws SfApplicationException;

    /**
     * Declares no checked exception, unlike removeEventListener.
     */
    public void notifyEvent(com.jalvinex.sf.server.services.event.Event event);

    /**
     * Gets the listeners.
     * 
     * @return the listeners
     */
    Set getListeners();

    /**
     * Gets the eventfilter for the listener.
     * 
     * @param eventListener
     *            the {@link EventListener} object for which we want the {@link EventFilter}.
     * @return the eventfilter object.
     */
    EventFilter getFilterForListener(EventListener eventListener);

}
