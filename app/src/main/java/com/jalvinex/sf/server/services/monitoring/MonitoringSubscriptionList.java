package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * The objects a user monitors ({@link MonitoringSubscriptionRow} elements).
 */
public class MonitoringSubscriptionList<T> extends DataList<T> {

    private static final long serialVersionUID = 2297125911006300314L;
}
