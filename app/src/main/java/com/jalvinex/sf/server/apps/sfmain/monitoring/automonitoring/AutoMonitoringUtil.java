package com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring;

import com.galroto.ctf.appregistry.service.RestrictedAppRegistryService;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.monitoring.AutoMonitoringDescriptor;
import com.jalvinex.sf.server.types.ObjectType;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether an object event should trigger auto-monitoring, using the descriptor registered
 * for the event's object type and operation.
 */
public class AutoMonitoringUtil
{
    private static final Logger smLogger = Logger.getLogger(AutoMonitoringUtil.class);
    /**
     * Check if an ObjectEvent can be auto-monitored.  Returns false if the descriptor has trigger properties and none
     * of the audited changes is one of them.  If an object has no auto-monitoring descriptor, no subscribers, or if the
     * event is unknown, it will return false also.
     *
     * @param event The object event to analyze.
     *
     * @return If the object can be auto-monitored, it returns true.  Otherwise, it returns false.
     */
    public static boolean isAutoMonitored(ObjectEvent event)
    {
        final String eventOperation = event.getEventOperation();
        // Only create, update and move qualify, and the comparison is case-sensitive, so an
        // operation of "Update" does not pass.
        if(!"create".equals(eventOperation) && !"update".equals(eventOperation) && !"move".equals(eventOperation))
        {
            if (smLogger.isDebugEnabled())
            {
                smLogger.debug("Passed on unknown event operation: " + eventOperation);
            }
            return false;
        }

        // Get the auto-monitoring descriptor.
        final RestrictedAppRegistryService regService = ServiceUtilRestrictedIF.getAppRegistryService();
        final AutoMonitoringDescriptor descriptor = regService.getAutoMonitoringDescriptor
                (event.getObjectType(), event.getEventOperation());

        // Check if there is an auto-monitoring descriptor.
        if(descriptor == null)
        {
            return false;
        }

        // Make sure there are subscribers.
        final Map subscriberMap = descriptor.getSubscriberPropertyEventTaggedMap();

        // A descriptor with no subscribers never qualifies, even when the event has a comment or
        // matching trigger properties.
        if(subscriberMap == null || subscriberMap.size() == 0)
        {
            return false;
        }

        // A non-empty comment qualifies the event on its own, before trigger properties are looked
        // at.
        final String comment = event.getComment();
        if(comment != null && !"".equals(comment))
        {
            return true;
        }

        // Check if there are trigger properties.
        final Set triggerSet = descriptor.getTriggerSet();

        // With no trigger properties, every create, update or move that has subscribers qualifies.
        if(triggerSet == null || triggerSet.size() == 0)
        {
            return true;
        }

        // Analyze the audit changes to see if they contain one of the trigger properties.
        final Collection changes = event.getAuditingChanges();

        // The changes are iterated without a null check, so the event must supply a collection. An
        // empty collection gives false.
        for(final Iterator iterator = changes.iterator(); iterator.hasNext();)
        {
            final AuditChange auditChange = (AuditChange)iterator.next();

            if(triggerSet.contains(auditChange.getPropertyName()))
            {
                // An auto-monitoring trigger property was found.
                return true;
            }
        }

        // No auto-monitoring trigger property was found.
        return false;

    }

    /**
     * Gets the map of the auto-monitoring subscriber properties for the specified object type and event operation.  If
     * an object does not have an auto-monitoring descriptor, it will return null.
     *
     * @param objectType The type of object to get the map of auto-monitoring subscriber properties for.
     * @param eventOperation The event operation type to get auto-monitoring data for.
     *
     * @return The map of the auto-monitoring subscriber properties.
     */
    public static Map<String, Boolean> getSubscriberPropertyEventTaggedMap(ObjectType objectType, String eventOperation)
    {
        // Unlike isAutoMonitored, no operation filtering or subscriber check is done. The
        // descriptor's map is returned as is, even if it is null or empty.
        final RestrictedAppRegistryService regService = ServiceUtilRestrictedIF.getAppRegistryService();
        final AutoMonitoringDescriptor descriptor = regService.getAutoMonitoringDescriptor(objectType, eventOperation);
        // Check if there is an auto-monitoring descriptor.
        if(descriptor == null)
        {
            return null;
        }
        return descriptor.getSubscriberPropertyEventTaggedMap();
    }
}
