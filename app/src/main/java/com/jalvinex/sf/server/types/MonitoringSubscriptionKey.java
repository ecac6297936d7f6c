/*
 * Keys of monitoring subscriptions; getObjectType returns the MonitoringSubscriptionType singleton
 * instead of deriving it from the class name.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a monitoring subscription.
 */
public class MonitoringSubscriptionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public MonitoringSubscriptionKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return MonitoringSubscriptionType.getType();
    }
}
