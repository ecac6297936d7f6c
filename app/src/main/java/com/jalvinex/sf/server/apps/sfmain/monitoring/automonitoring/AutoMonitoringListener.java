/*
 * Subscribes users to monitor an item or folder when an object event names them in the subscriber
 * properties configured for that object type and operation. notifyEvent reads each configured
 * property from the updated object through getSubscriberValues, which finds a getter with
 * getReadMethod and turns the value into usernames. On anything but "create", names found on the
 * original object are subtracted, so only newly named users are added. Each remaining user except
 * "nobody" gets a subscription on the object's path and key, unless one already exists. The getter
 * cache in smMethodMap is shared by every instance and guarded by synchronizing on it.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.PropertyMap;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.server.apps.sfmain.monitoring.InvalidMonitoringTargetException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.WikiPageType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An event listener used for auto-monitoring.
 *
 */
public class AutoMonitoringListener implements EventListener {
    /**
     * Maps an object type string to the PropertyMap built for the first object class seen with
     * that type; later objects of the same type reuse that entry.
     */
    private static HashMap smMethodMap = new HashMap();
    private static final Logger smLogger = Logger.getLogger(AutoMonitoringListener.class);

    public void notifyEvent(Event event) {
        ObjectEvent objectEvent = (ObjectEvent) event;
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        ObjectDO originalObject = objectEvent.getOriginalDO();
        ObjectDO dataObject = objectEvent.getUpdateDO();
        // Keys are property names to read; each Boolean, when true, lets a single-String value be
        // skipped for events that ask for the special-properties check.
        Map<String, Boolean> subscriberProperties = AutoMonitoringUtil.getSubscriberPropertyEventTaggedMap(objectEvent
                .getObjectType(), objectEvent.getEventOperation());
        Set subscribers = new HashSet();

        // Adding new subscribers
        for (Map.Entry<String, Boolean> entry : subscriberProperties.entrySet()) {
            String userProperty = entry.getKey();
            boolean automonitorUnlessEventTagged = entry.getValue().booleanValue();
            subscribers.addAll(getSubscriberValues(dataObject, userProperty, automonitorUnlessEventTagged, event
                    .isCheckSpecialPropertiesAutoMonitoring()));
        }

        // Removing old subscribers
        if (!"create".equals(event.getEventOperation())) {
            Set oldSubscribers = new HashSet();
            for (Map.Entry<String, Boolean> entry : subscriberProperties.entrySet()) {
                String userProperty = entry.getKey();
                boolean automonitorUnlessEventTagged = entry.getValue().booleanValue();
                oldSubscribers.addAll(getSubscriberValues(originalObject, userProperty,
                        automonitorUnlessEventTagged, event.isCheckSpecialPropertiesAutoMonitoring()));
            }
            subscribers.removeAll(oldSubscribers);
        }

        // Resolve the path and key of the monitored object
        Path objectPath;
        ObjectKey objectKey;
        // Items and folders are the only monitorable targets; any other type is logged and raised
        // as an unchecked error before any subscription is made.
        if (dataObject instanceof ItemDO) {
            ItemDO itemDO = (ItemDO) dataObject;
            objectPath = itemDO.getPath();
            objectKey = itemDO.getId();
        } else if (dataObject instanceof FolderDO) {
            FolderDO folderDO = (FolderDO) dataObject;
            objectPath = folderDO.getPath();
            objectKey = folderDO.getId();
        } else {
            smLogger.error("Tried to auto-monitor an object that was neither a folder nor an item."); // should
                                                                                                      // never happen,
                                                                                                      // but just in case
                                                                                                      // we throw an
                                                                                                      // exceptions
            throw new SfSystemException(new InvalidMonitoringTargetException(dataObject.getType()));
        }

        // A newly created wiki page named "HomePage" gets no subscriptions, even though
        // subscribers were already gathered above.
        if (("create".equals(event.getEventOperation()))
                && originalObject.getType() instanceof WikiPageType) {
            String wikiPageName = ((WikiPageDO) originalObject).getName();
            if ("HomePage".equals(wikiPageName)) {
                return;
            }
        }

        try {
            for (Iterator iterator = subscribers.iterator(); iterator.hasNext(); ) {
                String username = (String) iterator.next();

                // don't care about nobody
                if ("nobody".equals(username)) {
                    continue;
                }
                // if we are creating the object, then the user is definitely not monitoring
                // because the object didn't exist to
                // begin with
                // or if the user is not already monitoring the object, create a monitor subscription for the user
                if ("create".equals(event.getEventOperation())
                        || !monitoringService.isObjectMonitoredByUser(username, objectPath, objectKey)) {
                    monitoringService.createMonitoringSubscription(objectPath, objectKey, username);
                }
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Resolves a no-argument getter for the property, building and caching the type's PropertyMap
     * on first use; an unknown property becomes InvalidSubscriberPropertyException.
     */
    private Method getReadMethod(ObjectDO dataObject, String propertyName) {

        PropertyMap propertyMap;
        synchronized (smMethodMap) {
            propertyMap = (PropertyMap) smMethodMap.get(dataObject.getType().getTypeString());
            if (propertyMap == null) {
                propertyMap = new PropertyMap(dataObject.getClass());
                smMethodMap.put(dataObject.getType().getTypeString(), propertyMap);
            }
        }

        try {
            return propertyMap.getReadMethod(propertyName);
        } catch (UnknownPropertyException e) {
            throw new InvalidSubscriberPropertyException(dataObject.getType(), propertyName);
        }
    }

    /**
     * Calls the property's getter on the object and collects usernames: a String adds one name, a
     * String[] adds every element, null adds nothing, and any other type throws
     * InvalidSubscriberPropertyException.
     */
    private Set getSubscriberValues(ObjectDO dataObject, String userProperty,
                                           boolean automonitorUnlessEventTagged,
                                           boolean isCheckSpecialPropertiesAutoMonitoring) {
        Method readMethod = getReadMethod(dataObject, userProperty);
        Set subscribers = new HashSet();
        ServiceUtil.getAuthenticationService().getCurrentUserData(false).getUsername();

        Object value;
        try {
            // Any reflection failure, including an exception thrown inside the getter, is wrapped
            // in SfSystemException.
            value = readMethod.invoke(dataObject, (Object[]) null);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        } catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException(e);
        }

        if (value instanceof String) {
            // A single-String value is dropped only when both the event's check flag and the
            // property's flag are true; array values ignore both flags.
            if (!(isCheckSpecialPropertiesAutoMonitoring && automonitorUnlessEventTagged)) {
                subscribers.add(value);
            }
        } else if (value instanceof String[]) {
            String[] usernameArray = (String[]) value;
            for (int i = 0; i < usernameArray.length; i++) {
                String username = usernameArray[i];
                subscribers.add(username);
            }

        } else if (value != null) {
            throw new InvalidSubscriberPropertyException(dataObject.getType(), readMethod.getName());
        }
        return subscribers;
    }
}
