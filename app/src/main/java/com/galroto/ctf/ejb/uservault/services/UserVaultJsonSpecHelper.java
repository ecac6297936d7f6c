/*
 * Maps each UserVaultData category to the JSON spec that locates its list in a vault, and narrows
 * a list of ids to those still active in a project. getActiveIds picks a check by spec: teams,
 * planning folders and trackers are filtered by their services, while kanban board and
 * closed-artifact board ids pass through unchecked. The lookup map is filled once in a static
 * block and only read afterwards.
 */
package com.galroto.ctf.ejb.uservault.services;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper class for UserVaultJsonSpec that maps UserVaultData to its json spec
 * and filters ids down to the active ones (TeamService, PlanningFolderService, TrackerService, etc)
 *
 */
@Dependent
public class UserVaultJsonSpecHelper {

    @Inject
    protected TeamService teamService;

    @Inject
    protected TrackerService trackerService;

    @Inject
    protected KanbanboardService kanbanboardService;

    @Inject
    private PlanningFolderService planningFolderService;

    /**
     * Holds five entries; STARRED_PROJECTS has no UserVaultData key, so getUserVaultJsonSpec never
     * returns it.
     */
    private static final Map<UserVaultData, UserVaultJsonSpec> USERVAULT_JSON_SPEC_MAP = new HashMap<>();

    static {
        USERVAULT_JSON_SPEC_MAP.put(UserVaultData.RECENTLY_VISITED_TRACKER, UserVaultJsonSpec.TRACKER);
        USERVAULT_JSON_SPEC_MAP.put(UserVaultData.RECENTLY_VISITED_PLANNING_FOLDER, UserVaultJsonSpec.PLANNING_FOLDER);
        USERVAULT_JSON_SPEC_MAP.put(UserVaultData.RECENTLY_VISITED_TEAM, UserVaultJsonSpec.TEAM);
        USERVAULT_JSON_SPEC_MAP.put(UserVaultData.RECENTLY_VISITED_KANBAN_BOARD, UserVaultJsonSpec.KANBAN_BOARD);
        USERVAULT_JSON_SPEC_MAP.put(UserVaultData.KB_WITH_ALL_CLOSED_ARTIFACTS, UserVaultJsonSpec.KB_WITH_ALL_CLOSED_ARTIFACTS);
    }

    public UserVaultJsonSpec getUserVaultJsonSpec(final UserVaultData vaultData) {
        // Returns null for any UserVaultData value that is not one of the five keys above.
        return USERVAULT_JSON_SPEC_MAP.get(vaultData);
    }

    /**
     * For KANBAN_BOARD and KB_WITH_ALL_CLOSED_ARTIFACTS the caller's own list is returned as is,
     * so changes to the result also change the ids argument.
     */
    public List<String> getActiveIds(final UserVaultJsonSpec recentlyVisited, final String projectId, final List<String> ids) {
        // A null spec throws NullPointerException at this switch. STARRED_PROJECTS reaches the
        // default case and throws.
        switch (recentlyVisited) {
            case TEAM:
                /**
                 * Ignoring exceptions for now. This needs to be revisited.
                 *
                 */
                Iterable<Team> teams = Collections.emptyList();
                final List<String> activeIds = new ArrayList<>();
                // Both caught exceptions can only come from getActiveTeamsByIds, before any id is
                // added, so an invalid project or a denied permission gives an empty list instead
                // of an error.
                try{
                    teams = teamService.getActiveTeamsByIds(projectId, ids, new String[0]);
                    for (final Team team : teams) {
                        // Result order follows the order the team service returns, not the order
                        // of ids.
                        activeIds.add(team.getId());
                    }
                }catch(InvalidProjectException e){
                }catch(PermissionDeniedException e){
                }

                return activeIds;
            case PLANNING_FOLDER:
                // The planning folder service does the filtering and its list is returned
                // directly.
                return planningFolderService.getActivePlanningFolderIds(projectId, ids);

            case KANBAN_BOARD:
                // TODO: Check the validity of kanbanboard ids
                return ids;
            case TRACKER:
                // The tracker service does the filtering and its list is returned directly.
                return trackerService.getActiveTrackerIds(projectId, ids);
                //KB_WITH_ALL_CLOSED_ARTIFACTS is not checked for active / inactive
            case KB_WITH_ALL_CLOSED_ARTIFACTS:
                return ids;

            default:
                throw new RuntimeException("Unknown type of RecentlyVisited object");
        }
    }
}
