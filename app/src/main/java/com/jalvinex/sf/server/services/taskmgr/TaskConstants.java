package com.jalvinex.sf.server.services.taskmgr;

/**
 * Constants of tasks.
 */
public final class TaskConstants {

    /** The priorities a task may have: 1 (highest) to 5 (lowest). */
    public static final int[] PRIORITY_ARRAY = { 1, 2, 3, 4, 5 };

    /**
     * The properties of tasks whose changes a project may hold for approval (or ignore), by their
     * names in task data objects.
     */
    public static final String[] CHANGE_APPROVAL_FIELDS_ARRAY = { "title", "description", "status", "priority",
        "assignedTo", "startDate", "endDate", "estimatedHours", "requiredHours", "includeWeekends",
        "accomplishments", "planned", "issues" };

    private TaskConstants() {
    }
}
