package com.galroto.ctf.common.server.kanbanboard.domain;

import java.util.Set;

/**
 * A status column of a kanban board, with its work-in-progress limits and the tracker statuses
 * it shows.
 */
public interface KanbanboardStatusConfig {

    int getSurrogateId();

    String getName();

    String getDescription();

    /**
     * @return whether the work-in-progress limits apply
     */
    boolean getIsCountWip();

    int getCountWipMin();

    int getCountWipMax();

    /**
     * @return the tracker statuses shown in the column
     */
    <T extends KanbanboardStatusMapping> Set<T> getKanbanboardStatusMapping();

    /**
     * @return the board the column belongs to
     */
    KanbanboardConfig getKanbanboardConfig();
}
