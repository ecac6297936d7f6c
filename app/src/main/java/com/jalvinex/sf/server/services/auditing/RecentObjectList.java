package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * The objects (or repositories) a user accessed last, most recent first ({@link RecentObjectRow}
 * elements).
 */
public class RecentObjectList<T> extends DataList<T> {

    private static final long serialVersionUID = -1436412398217590893L;
}
