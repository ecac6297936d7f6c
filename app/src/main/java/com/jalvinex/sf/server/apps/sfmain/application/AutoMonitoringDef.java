package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.server.services.monitoring.AutoMonitoringDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The auto-monitoring of an object type, read from the descriptor: for each event operation
 * (create, update, move) the properties whose users start monitoring the object (each marked
 * whether the users are subscribed unless the event is tagged otherwise), and the properties
 * whose change triggers it.
 */
public class AutoMonitoringDef implements Serializable {

    private static final long serialVersionUID = 8917622716316402733L;

    /** The subscriber properties by event operation. */
    private final Map<String, Map<String, Boolean>> mSubscriberProperties = new HashMap<String, Map<String, Boolean>>();

    /** The trigger properties by event operation. */
    private final Map<String, Set<String>> mTriggerProperties = new HashMap<String, Set<String>>();

    public class Tag {
        public static final String AUTO_MONITORING_EVENT = "auto-monitoring-event";
        public static final String EVENT_OPERATION = "event-operation";
        public static final String SUBSCRIBER_PROPERTY = "subscriber-property";
        public static final String EVENT_TAGGED = "event-tagged";
        public static final String TRIGGER_PROPERTY = "trigger-property";
    }

    void readFromDescriptor(Element elAutoMonitoring) {
        for (Element elEvent = XmlHelper.getFirstChildOfType(elAutoMonitoring, Tag.AUTO_MONITORING_EVENT); elEvent != null; elEvent = XmlHelper.getNextChildOfType(elEvent, Tag.AUTO_MONITORING_EVENT)) {
            String eventOperation = XmlHelper.getChildElementText(elEvent, Tag.EVENT_OPERATION);
            Map<String, Boolean> subscribers = new LinkedHashMap<String, Boolean>();
            for (Element elSubscriber = XmlHelper.getFirstChildOfType(elEvent, Tag.SUBSCRIBER_PROPERTY); elSubscriber != null; elSubscriber = XmlHelper.getNextChildOfType(elSubscriber, Tag.SUBSCRIBER_PROPERTY)) {
                subscribers.put(elSubscriber.getTextContent().trim(),
                    Boolean.valueOf(elSubscriber.getAttribute(Tag.EVENT_TAGGED)));
            }
            Set<String> triggers = new HashSet<String>();
            for (Element elTrigger = XmlHelper.getFirstChildOfType(elEvent, Tag.TRIGGER_PROPERTY); elTrigger != null; elTrigger = XmlHelper.getNextChildOfType(elTrigger, Tag.TRIGGER_PROPERTY)) {
                triggers.add(elTrigger.getTextContent().trim());
            }
            mSubscriberProperties.put(eventOperation, subscribers);
            mTriggerProperties.put(eventOperation, triggers);
        }
    }

    /**
     * @param eventOperation an event operation
     * @return the auto-monitoring of the event operation, or null if it has none
     */
    public AutoMonitoringDescriptor getAutoMonitoringDescriptor(String eventOperation) {
        Map<String, Boolean> subscribers = mSubscriberProperties.get(eventOperation);
        if (subscribers == null) {
            return null;
        }
        return new AutoMonitoringDescriptor(subscribers, mTriggerProperties.get(eventOperation));
    }
}
