/*
 * Declares the local operations on kanban board configurations. Boards are created, listed,
 * counted and copied by String project id, while a single board is read, changed, made default or
 * deleted by an int board config id. Every method ends with a String varargs user session key, so
 * a caller may pass none. All but getKanbanBoardCount declare PermissionDeniedException.
 */
package com.galroto.ctf.kanbanboard.service;

import com.galroto.ctf.common.exceptions.DeleteKanbanboardException;
import com.galroto.ctf.common.exceptions.InvalidKanbanStatusException;
import com.galroto.ctf.common.exceptions.InvalidKanbanboardNameException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.KanbanboardSetDefaultException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;

import java.util.List;

/**
 * Local business interface of the KanbanboardServiceImpl session bean.
 */
public interface KanbanboardService {

    /**
     * Builds a board for a project from a name, a list of backlog detail strings and a list of
     * KanbanStatusData. The declared exceptions cover the project, tracker, tracker status, kanban
     * status and board name.
     */
    KanbanboardConfig createKanbanboardConfig(String projectId, String name, List<String> kanbanBacklogDetails,
            List<KanbanStatusData> kanbanStatusDetails, String... userSessionKey) throws InvalidProjectException,
            InvalidTrackerException, InvalidTrackerStatusException, KanbanboardNotConfiguredException,
            InvalidKanbanStatusException, InvalidKanbanboardNameException, PermissionDeniedException;

    /**
     * Takes the same int board config id as the set, default and delete methods.
     */
    KanbanboardConfig getKanbanboardConfig(int boardConfigId, String... userSessionKey)
            throws KanbanboardNotConfiguredException, PermissionDeniedException;

    /**
     * Takes the name and both detail lists together. It declares the validation exceptions of
     * createKanbanboardConfig and adds NoSuchObjectException.
     */
    void setKanbanboardConfig(int boardConfigId, String name, List<String> latestKanbanBacklogDetails,
            List<KanbanStatusData> latestKanbanStatusDetails, String... userSessionKey) throws NoSuchObjectException,
            InvalidProjectException, InvalidTrackerException, InvalidTrackerStatusException,
            KanbanboardNotConfiguredException, InvalidKanbanboardNameException, InvalidKanbanStatusException,
            PermissionDeniedException;

    /**
     * Returns an Iterable, not a List, so callers can walk the configs but cannot index or size
     * them.
     */
    Iterable<KanbanboardConfig> getAllKanbanboardConfigs(String projectId, String... userSessionKey)
            throws KanbanboardNotConfiguredException, PermissionDeniedException;

    /**
     * The capital A in getDefaultKAnbanboardConfig is part of the declared name, and callers and
     * implementations must spell it the same way.
     */
    KanbanboardConfig getDefaultKAnbanboardConfig(String projectId, String... userSessionKey)
            throws KanbanboardNotConfiguredException, PermissionDeniedException;

    /**
     * Takes only the board id and no project id.
     */
    void setDefaultKanbanboardConfig(int boardConfigId, String... userSessionKey) throws KanbanboardSetDefaultException,
            PermissionDeniedException;

    void deleteKanbanboard(int boardConfigId, String... userSessionKey) throws DeleteKanbanboardException,
            KanbanboardNotConfiguredException, PermissionDeniedException;

    /**
     * Copies at project level from a source project id to a target project id, not from one board
     * id to another.
     */
    void copyKanbanBoardConfiguration(String sourceProjectId, String targetProjectId, String... userSessionKey)
            throws KanbanboardNotConfiguredException, PermissionDeniedException;

    /**
     * The only method here that declares no checked exception, so callers need no try block for
     * it.
     */
    int getKanbanBoardCount(String projectId, String... userSessionKey);
}
