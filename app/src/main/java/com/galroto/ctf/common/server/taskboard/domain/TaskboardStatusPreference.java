package com.galroto.ctf.common.server.taskboard.domain;

/**
 * A task status shown as a column of a taskboard.
 */
public interface TaskboardStatusPreference {

    String getTaskStatus();

    /**
     * @return the taskboard settings the status belongs to
     */
    TaskboardPreference getTaskboardPreference();
}
