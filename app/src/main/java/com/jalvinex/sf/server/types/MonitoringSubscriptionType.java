/*
 * Holds the single registered type of monitoring subscriptions, with type string
 * "sfmain.MonitoringSubscription" and ids prefixed "mnsb".
 */
package com.jalvinex.sf.server.types;

/**
 * Type of monitoring subscriptions.
 */
public class MonitoringSubscriptionType extends ObjectType {

    private static final long serialVersionUID = 1L;

    /**
     * Created when the class loads; registration keys it by lower-cased type string and by name,
     * so "SFMAIN.monitoringsubscription" also finds it.
     */
    private static final MonitoringSubscriptionType smType = new MonitoringSubscriptionType();

    private MonitoringSubscriptionType() {
        super(SFMAIN_APPLICATION_NAME, "MonitoringSubscription", "mnsb",
                "com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields");
    }

    /**
     * @return the type of monitoring subscriptions
     */
    public static MonitoringSubscriptionType getType() {
        return smType;
    }
}
