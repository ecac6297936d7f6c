package com.jalvinex.sf.server.services.monitoring;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The auto-monitoring of an event operation on an object type: the properties whose users start
 * monitoring the object (each marked whether the users are subscribed only when the event is
 * tagged), and the properties whose change triggers it (none: any change does).
 */
public class AutoMonitoringDescriptor implements Serializable {

    private static final long serialVersionUID = -6003712733021839514L;

    private final Map<String, Boolean> mSubscriberPropertyEventTaggedMap;

    private final Set<String> mTriggerSet;

    /**
     * @param subscriberPropertyEventTaggedMap the subscriber properties, with their event-tagged
     *        flag
     * @param triggerSet the trigger properties; may be null
     */
    public AutoMonitoringDescriptor(Map<String, Boolean> subscriberPropertyEventTaggedMap, Set<String> triggerSet) {
        mSubscriberPropertyEventTaggedMap = subscriberPropertyEventTaggedMap;
        mTriggerSet = triggerSet;
    }

    /**
     * @return the subscriber properties, with their event-tagged flag
     */
    public Map<String, Boolean> getSubscriberPropertyEventTaggedMap() {
        return mSubscriberPropertyEventTaggedMap;
    }

    /**
     * @return the trigger properties, or null
     */
    public Set<String> getTriggerSet() {
        return mTriggerSet;
    }
}
