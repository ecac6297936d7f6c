package com.galroto.ctf.common.server.kanbanboard.domain;

/**
 * A backlog tracker of a kanban board.
 */
public interface KanbanboardBacklogConfig {

    /**
     * @return the id of the tracker
     */
    String getBacklogTrackerId();

    /**
     * @return the board the tracker belongs to
     */
    KanbanboardConfig getKanbanboardConfig();
}
