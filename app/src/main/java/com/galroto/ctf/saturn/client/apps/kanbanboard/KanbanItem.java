/*
 * Pairs one backlog artifact with a list of task items held as its kanban statuses; both fields
 * stay null until set.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.saturn.client.apps.taskboard.TaskItem;
import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.List;

/**
 * Data Transfer Object pairing a kanban backlog artifact with its status items
 */

public class KanbanItem {

    private SimpleArtifact mKanbanBacklog;
    /**
     * Holds task board items rather than kanban status data, so consumers read each status through
     * the TaskItem type.
     */
    private List<TaskItem> mKanbanStatuses;
    
    public SimpleArtifact getKanbanBacklog() {
        return mKanbanBacklog;
    }

    public void setKanbanBacklog(SimpleArtifact kanbanBacklog) {
        this.mKanbanBacklog = kanbanBacklog;
    }

    public List<TaskItem> getKanbanStatuses() {
        return mKanbanStatuses;
    }

    public void setKanbanStatuses(List<TaskItem> kanbanStatuses) {
        this.mKanbanStatuses = kanbanStatuses;
    }

}
