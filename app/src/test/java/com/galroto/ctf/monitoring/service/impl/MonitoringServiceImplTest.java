/*
 * Checks that stopping the monitoring service removes its asynchronous object-event listener from
 * the event service. A dynamic proxy implements Event2Service and keeps the listeners it is given
 * in a set. The other dependencies are written into private fields by reflection. The listener is
 * registered by hand, as if at start, and stop must then leave the set empty.
 */
package com.galroto.ctf.monitoring.service.impl;

import static org.junit.Assert.assertTrue;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Stopping {@link MonitoringServiceImpl}: the listeners it registered at start are removed.
 */
public class MonitoringServiceImplTest {

    /**
     * Writes a private field declared on MonitoringServiceImpl itself; a wrong name throws
     * NoSuchFieldException, so the test fails rather than running with the field unset.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = MonitoringServiceImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void stopUnregistersTheObjectEventListener() throws Exception {
        Set<Object> registered = new HashSet<>();
        Event2Service event2Service = (Event2Service) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Event2Service.class }, (proxy, method, args) -> {
                    // Only register and unregister change the set, keyed by the listener passed as
                    // the first argument; every other method returns null.
                    if ("registerAsynchronousEventListener".equals(method.getName())) {
                        registered.add(args[0]);
                    } else if ("unregisterAsynchronousEventListener".equals(method.getName())) {
                        registered.remove(args[0]);
                    }
                    return null;
                });
        EventService eventService = (EventService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { EventService.class }, (proxy, method, args) -> Boolean.TRUE);
        MonitoringServiceImpl service = new MonitoringServiceImpl();
        set(service, "smLogger", Logger.getLogger(MonitoringServiceImpl.class));
        set(service, "eventService", eventService);
        set(service, "event2Service", event2Service);
        Field listener = MonitoringServiceImpl.class.getDeclaredField("mEventListener");
        listener.setAccessible(true);
        // Start is never called, so the listener read from the service is registered here through
        // the proxy; the set then holds exactly the one listener that stop must remove.
        event2Service.registerAsynchronousEventListener(
                (com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener) listener.get(service), 1000, null,
                "object.*");

        service.stop(null);

        assertTrue("the object event listener is still registered", registered.isEmpty());
    }
}
