package com.jalvinex.sf.server.types;

/**
 * Key of a group monitoring subscription.
 */
public class GroupMonitoringSubscriptionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public GroupMonitoringSubscriptionKey(String guid) {
        super(guid);
    }
}
