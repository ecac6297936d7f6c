package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * The projects a user accessed last, most recent first ({@link RecentProjectRow} elements).
 */
public class RecentProjectList<T> extends DataList<T> {

    private static final long serialVersionUID = -8213346790134217361L;
}
