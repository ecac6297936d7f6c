package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * The groups monitoring an object: the rows hold the group id, its full name and the object.
 */
public class GroupMonitoringSubscriptionList<T> extends DataList<T> {

    private static final long serialVersionUID = 8140597223051463212L;
}
