package com.jalvinex.sf.server.services.taskmgr;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The statuses of tasks (and the status rollups of task groups): Alert, Warning, OK, NotStarted and
 * Complete, in the order they are shown.
 */
public final class TaskStatus {

    /** The statuses in the order they are shown. */
    public static final String[] STATUS_ARRAY = { "Alert", "Warning", "OK", "NotStarted", "Complete" };

    /** The statuses, to check a status. */
    public static final Set<String> STATUS_SET =
        Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(STATUS_ARRAY)));

    private TaskStatus() {
    }
}
