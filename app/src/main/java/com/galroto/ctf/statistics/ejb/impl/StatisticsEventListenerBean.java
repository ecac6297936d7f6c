/*
 * Turns platform events into statistics updates by handing them to a StatisticsService that the
 * constructor fetches once. Asynchronous events are unwrapped to their older Event form and routed
 * by class. Item and folder events produce a list of StatisticRequest objects, which are then
 * applied one by one. Statistics events are handled in a single service call. Field events arrive
 * on the synchronous path. Two nested filters decide which events reach each path: the async one
 * passes certain item, folder and statistics events, and the sync one passes field and statistics
 * events.
 */
package com.galroto.ctf.statistics.ejb.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.statistics.StatisticRequest;
import com.galroto.ctf.statistics.ejb.StatisticsEventListener;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.StatisticsEvent;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FieldType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.TaskType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatisticsEventListenerBean implements StatisticsEventListener {
    /**
     * Get standard logger.
     */
    private final static Logger smLogger =
            Logger.getLogger(StatisticsEventListenerBean.class);

    /**
     * Set once in the constructor; every handler below delegates to this service.
     */
    private StatisticsService statisticsService;

    public StatisticsEventListenerBean() {
        statisticsService = ServiceUtil.getStatisticsService();
    }

    /**
     * Does nothing when the wrapped old event is null, so no transaction is created in that case.
     * Events of classes other than the three tested are also skipped, but inside the transaction.
     */
    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        if(oldEvent != null) {
            // Opens a system-user transaction before any service call; the finally block clears
            // the context even if a service call throws.
            TransactionUtil.createSystemUserTransaction();
            try {
                // Process request for Item Events
                if (oldEvent instanceof ItemEvent) {
                    List statisticRequests =
                            processStatisticUpdate((ItemEvent) oldEvent);
                    processRequests(statisticRequests);
                }
                else if (oldEvent instanceof FolderEvent) {
                    List statisticRequests =
                            processStatisticUpdate((FolderEvent) oldEvent);
                    processRequests(statisticRequests);
                }
                else if (oldEvent instanceof StatisticsEvent) {
                    processStatisticUpdate((StatisticsEvent) oldEvent);
                }
            }
            finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }

    /**
     * Only FieldEvent instances are acted on here; any other event passed in returns without
     * effect.
     */
    public void notifyEvent(Event event) {
        // Process Field Events Synchronously
        if(event instanceof FieldEvent) {
            List statisticRequests = processStatisticUpdate((FieldEvent)event);
            processRequests(statisticRequests);
        }
    }

    @Override
    public void processRequests(List statisticRequests) {
        // Requests are applied in list order. There is no catch, so an exception from one request
        // stops the rest. An empty list does nothing.
        for (Iterator iterator = statisticRequests.iterator(); iterator.hasNext();) {
            StatisticRequest statisticRequest = (StatisticRequest)iterator.next();
            processRequest(statisticRequest);
        }
    }

    private void processRequest(StatisticRequest statisticRequest) {
        statisticsService.processRequest(statisticRequest);
    }

    /**
     * Item events go through processRequestUpdate, while the other overloads call
     * processStatisticUpdate.
     */
    private List processStatisticUpdate(ItemEvent event) {
        return statisticsService.processRequestUpdate(event);
    }

    private List processStatisticUpdate(FolderEvent event) {
        return statisticsService.processStatisticUpdate(event);
    }

    private void processStatisticUpdate(StatisticsEvent event) {
        // The service returns no request list for statistics events, so processRequests is not
        // called on this path.
        statisticsService.processStatisticUpdate(event);
    }

    private List processStatisticUpdate(FieldEvent event) {
        return statisticsService.processStatisticUpdate(event);
    }

    /**
     * Create an event filter to call notifyEvent.
     * @return the event filter
     */
    @Override
    public EventFilter getEventFilter() {
        return new StatisticsEventFilter();
    }

    @Override
    public Event2Filter getAsyncEventFilter() {
        return new StatisticsAsyncEventFilter();
    }

    static class StatisticsAsyncEventFilter implements Event2Filter {
        public boolean filterPass(Event event) {
            // The casts assume the category matches the event class. An item event passes only for
            // task, artifact or document object types. For example, an item event of any other
            // type returns false without reaching the statistics-category check.
            if (event.eventInCategory("object.item")) {
                ItemEvent itemEvent = (ItemEvent) event;
                return TaskType.getType().equals(itemEvent.getObjectType())
                        || ArtifactType.getType().equals(itemEvent.getObjectType())
                        || DocumentType.getType().equals(itemEvent.getObjectType());
            }
            else if (event.eventInCategory("object.folder")) {
                FolderEvent folderEvent = (FolderEvent) event;
                // Folder events pass only when the object type is the package type.
                return PackageType.getType().equals(folderEvent.getObjectType());
            }
            else return event.eventInCategory("statistics");
        }

        public boolean match(final Map<String, Object> properties) {
            return false;
        }
    }

    /**
     * This class is used to filter events.
     */
    static class StatisticsEventFilter implements EventFilter {
        public final boolean filterPass(final Event event) {
            // Field events pass only for FieldType objects. Events outside the field category pass
            // only when they belong to the statistics category.
            if (event.eventInCategory("object.field")) {
                FieldEvent fieldEvent = (FieldEvent) event;
                return FieldType.getType().equals(fieldEvent.getObjectType());
            }
            return event.eventInCategory("statistics");
        }
    }

}
