package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * The audit history of objects, one {@link AuditHistoryRow} per changed property of an audit
 * entry.
 */
public class AuditHistoryList<T> extends DataList<T> {

    private static final long serialVersionUID = 7602011213861577314L;
}
