package com.jalvinex.sf.server.types;

/**
 * Key of a monitoring subscription exception.
 */
public class MonitoringSubscriptionExceptionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public MonitoringSubscriptionExceptionKey(String guid) {
        super(guid);
    }
}
