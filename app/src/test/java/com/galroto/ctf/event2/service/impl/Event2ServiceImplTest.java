package com.galroto.ctf.event2.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.event.service.EventService;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

public class Event2ServiceImplTest {

    /** Stopping releases the queue executors and the old-event listener that start made; a new start makes them again. */
    @Test
    public void stopReleasesTheExecutorsAndTheOldEventListener() throws Exception {
        final Set<EventListener> listeners = new HashSet<EventListener>();
        final ConfigurationDO configuration = new ConfigurationDO();
        configuration.setMaximumEvent2Threads(2);
        configuration.setMaximumEvent2SearchThreads(1);
        Event2ServiceImpl service = new Event2ServiceImpl();
        service.smLogger = Logger.getLogger(Event2ServiceImpl.class);
        service.threadFactory = Thread::new;
        service.configurationHelperBean = new ConfigurationHelperBean() {
            @Override
            public ConfigurationDO getConfiguration() {
                return configuration;
            }
        };
        service.eventService = new EventService() {
            public void registerEventListener(EventListener eventListener, EventFilter eventFilter) {
                listeners.add(eventListener);
            }

            public boolean removeEventListener(EventListener eventListener) {
                return listeners.remove(eventListener);
            }

            public void notifyEvent(Event event) {
            }

            public Set getListeners() {
                return listeners;
            }

            public EventFilter getFilterForListener(EventListener eventListener) {
                return null;
            }
        };

        service.start(null);
        assertEquals(1, listeners.size());
        List<ThreadPoolExecutor> executors = executors(service);
        assertEquals(3, executors.size());
        service.stop(null);
        assertTrue(listeners.isEmpty());
        for (ThreadPoolExecutor executor : executors) {
            assertTrue(executor.isShutdown());
        }
        service.start(null);
        assertEquals(1, listeners.size());
        assertEquals(3, executors(service).size());
        service.stop(null);
    }

    /** The executors of the general and the search queues. */
    @SuppressWarnings("unchecked")
    private static List<ThreadPoolExecutor> executors(Event2ServiceImpl service) throws Exception {
        List<ThreadPoolExecutor> executors = new ArrayList<ThreadPoolExecutor>();
        for (String name : new String[] {"mAsynchronousQueueExecutorList", "mSearchQueueExecutorList"}) {
            Field field = Event2ServiceImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            executors.addAll((List<ThreadPoolExecutor>) field.get(service));
        }
        return executors;
    }
}
