package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of task counts and hours by assignee and status, one {@link UserSummariesRow} per assignee
 * and status.
 *
 * @param <T> the row class
 */
public class UserSummariesList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -3586695083945544336L;
}
