package com.galroto.ctf.common.server.kanbanboard.domain;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A kanban board of a project: its backlog trackers and its status columns.
 */
public interface KanbanboardConfig {

    int getSurrogateId();

    String getProjectId();

    String getName();

    void setName(String name);

    /**
     * @return whether this is the project's default board
     */
    boolean getIsDefault();

    void setIsDefault(boolean isDefault);

    /**
     * @return the trackers whose artifacts make the board's backlog
     */
    <T extends KanbanboardBacklogConfig> Set<T> getKanbanboardBacklogConfig();

    /**
     * @return the status columns of the board, in display order
     */
    <T extends KanbanboardStatusConfig> List<T> getKanbanboardStatusConfig();

    void setDateLastModified(Date dateLastModified);

    void setLastModifiedById(String lastModifiedById);
}
