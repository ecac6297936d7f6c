package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * The active monitoring subscriptions of guests to an object ({@link GuestMonitoringSubscriptionRow}
 * elements).
 */
public class GuestMonitoringSubscriptionList<T> extends DataList<T> {

    private static final long serialVersionUID = -5390473342006402446L;
}
