/*
 * Defines the storage contract for a project's kanban board configurations: creating a configured
 * board, looking boards up by id, by project or as the project default, listing board names,
 * counting boards and removing one.
 */
package com.galroto.ctf.ejb.kanbanboard.domain;

import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.util.List;

public interface KanbanboardConfigRepository extends Repository {

    /**
     * In the JPA implementation, kanbanBacklogDetails must be non-null, while kanbanStatusDetails
     * may be null.
     */
    KanbanboardConfig create(String projectId, String name, boolean isDefault, List<String> kanbanBacklogDetails,
                             List<KanbanStatusData> kanbanStatusDetails, String currentUserId);

    /**
     * The JPA implementation returns null when no board has this id.
     */
    KanbanboardConfig findKanbanboardConfig(int boardConfigId);

    Iterable<KanbanboardConfig> findAllKanbanBoardConfigs(String projectId);

    /**
     * The JPA implementation returns null when the project has no default board.
     */
    KanbanboardConfig findDefaultKanbanboardConfig(String projectId);

    List<String> findAllBoardNames(String projectId, int boardConfigId);

    /**
     * The JPA implementation accepts only instances of its own entity class.
     */
    void remove(KanbanboardConfig config);

    int getKanbanBoardCount(String projectId);

}
