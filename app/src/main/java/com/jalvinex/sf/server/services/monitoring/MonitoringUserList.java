package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.user.UserList;

/**
 * The users monitoring an object ({@link MonitoringUserRow} elements): a user list whose rows
 * also tell the object the subscription is on and the group it came through.
 */
public class MonitoringUserList<T> extends UserList<T> {

    private static final long serialVersionUID = 4870418014412282001L;
}
