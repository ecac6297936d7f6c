package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of task counts and hours by assignee, one {@link UserDisplaySummariesRow} per assignee.
 *
 * @param <T> the row class
 */
public class UserDisplaySummariesList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -1529930645525376949L;
}
