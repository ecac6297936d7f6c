package com.jalvinex.sf.server.types;

/**
 * Key of a guest monitoring subscription.
 */
public class GuestMonitoringSubscriptionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public GuestMonitoringSubscriptionKey(String guid) {
        super(guid);
    }
}
