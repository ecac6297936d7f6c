package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.types.SfKey;

/**
 * Event sent by monitoring, for the collection of monitoring statistics: when an object event is
 * handed to monitoring (operation "monitor") and when a monitoring message is sent (operation
 * "messageSent").
 */
public class MonitoringEvent
        extends Event {

    private static final long serialVersionUID = -4290961137744123904L;

    /**
     * Event category for monitoring events.
     */
    public static final String MONITORING_CATEGORY = "monitoring";

    /**
     * An object event was handed to monitoring.
     */
    public static final String MONITOR = "monitor";

    /**
     * A monitoring message was sent.
     */
    public static final String MESSAGE_SENT = "messageSent";

    private SfKey mKey;

    private int mMessageLength;

    private MonitoringEvent(String eventOperation, SfKey key, int messageLength) {
        super(MONITORING_CATEGORY, eventOperation);
        mKey = key;
        mMessageLength = messageLength;
    }

    /**
     * Notify that an event is handed to monitoring.
     *
     * @param event the event monitored
     */
    public static void notifyMonitoring(Event event) {
        new MonitoringEvent(MONITOR, event.getKey(), 0).notifyEvent();
    }

    /**
     * Notify that a monitoring message was sent.
     *
     * @param messageBody the body of the message
     */
    public static void notifyMessageSent(String messageBody) {
        new MonitoringEvent(MESSAGE_SENT, null, messageBody == null ? 0 : messageBody.length()).notifyEvent();
    }

    /**
     * @return the key of the monitored object; null for a sent message
     */
    @Override
    public SfKey getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        return super.toString() + (MESSAGE_SENT.equals(getEventOperation())
            ? ", message length: " + mMessageLength : ", object: " + mKey);
    }
}
