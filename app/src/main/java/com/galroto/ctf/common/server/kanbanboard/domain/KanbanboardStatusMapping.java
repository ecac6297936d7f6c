package com.galroto.ctf.common.server.kanbanboard.domain;

/**
 * A tracker status shown in a status column of a kanban board.
 */
public interface KanbanboardStatusMapping {

    /**
     * @return the id of the tracker status value
     */
    String getTrackerStatusId();

    /**
     * @return the status column the tracker status belongs to
     */
    KanbanboardStatusConfig getKanbanboardStatusConfig();
}
