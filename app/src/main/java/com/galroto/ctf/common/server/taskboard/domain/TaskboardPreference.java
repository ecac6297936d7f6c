package com.galroto.ctf.common.server.taskboard.domain;

import java.util.List;
import java.util.Set;

/**
 * The taskboard settings of a project: the task tracker with its effort field, the backlog
 * trackers and the task statuses shown as columns.
 */
public interface TaskboardPreference {

    String getProjectId();

    /**
     * @return the id of the tracker whose artifacts are the tasks
     */
    String getTaskTrackerId();

    void setTaskTrackerId(String taskTrackerId);

    /**
     * @return the field holding the effort of a task
     */
    String getTaskEffortField();

    void setTaskEffortField(String taskEffortField);

    /**
     * @return the backlog trackers
     */
    Set<? extends TaskboardBacklogPreference> getTaskboardBacklogPreferences();

    /**
     * @return the task statuses shown as columns, in display order
     */
    <T extends TaskboardStatusPreference> List<T> getTaskboardStatusPreferences();
}
