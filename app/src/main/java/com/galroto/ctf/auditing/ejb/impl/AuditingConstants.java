package com.galroto.ctf.auditing.ejb.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AuditingConstants {

    /**
     * Also first in ORDER_TOP_AUDIT_ENTRY_OPERATIONS. In getAuditHistory, only entries with this
     * operation get their changes reordered by ORDER_TOP_AUDIT_FIELDS.
     */
    public static final String OPERATION_MOVE = "move";

    // All changes to these fields should get precedence over the rest
    public static final List<String> ORDER_TOP_AUDIT_FIELDS = Collections.unmodifiableList(
            Arrays.asList("projectId","folderId"));

    // All operations of types specified here should get precedence over the rest
    public static final List<String> ORDER_TOP_AUDIT_ENTRY_OPERATIONS = Collections.unmodifiableList(
            Arrays.asList(OPERATION_MOVE, "update", "create", "eventHandlerChange"));

}
