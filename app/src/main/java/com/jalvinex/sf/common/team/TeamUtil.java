package com.jalvinex.sf.common.team;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.common.server.team.domain.Team;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.team.TeamRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for the team hierarchy of a project. Teams form a tree: a top level team has the parent
 * id "team-root", every other team the id of its parent team.
 */
public class TeamUtil {

    /** The parent id of top level teams, and the id of the virtual root of the team tree. */
    private static final String ROOT_TEAM_ID = "team-root";

    /** Separator of the team titles of a hierarchy title, e.g. "Team A > Team B". */
    private static final String HIERARCHY_SEPARATOR = " > ";

    /** Stands for the ancestors of a team that a hierarchy title cannot name. */
    private static final String MISSING_ANCESTORS = "...";

    /** Request attribute of the id of the selected team, "" for none. */
    private static final String ATTR_SELECTED_TEAM_ID = "selectedTeamId";

    /** Request attribute telling whether no team is selected. */
    private static final String ATTR_IS_NONE_SELECTED = "isNoneSelected";

    /** Request attribute of the hierarchy title of the selected team. */
    private static final String ATTR_TEAM_TITLE = "teamTitle";

    /** Request attribute of the path that team selection links lead back to. */
    private static final String ATTR_TEAM_REDIRECT_URL = "teamRedirectUrl";

    private TeamUtil() {
    }

    /**
     * Orders teams as their tree is walked depth first from a root: each team is followed by its
     * sub-teams. Siblings keep the order of the given teams; teams whose parent is not reached
     * from the root are left out.
     *
     * @param projectId the project of the teams
     * @param sessionKey the caller's session, used to read the project's teams when none are given
     * @param rootTeamId the id the walk starts below, "team-root" for the whole tree
     * @param teamList the project's teams, or null to read them
     * @return the teams in hierarchy order
     * @throws InvalidProjectException if the teams must be read and the project does not exist
     * @throws PermissionDeniedException if the teams must be read and the caller may not see them
     */
    public static Iterable<Team> generateTeamHierarchy(String projectId, String sessionKey, String rootTeamId,
            Iterable<Team> teamList) throws InvalidProjectException, PermissionDeniedException {
        if (teamList == null) {
            teamList = ServiceUtil.getTeamService().getTeams(projectId, new String[] { sessionKey });
        }
        Map<String, List<Team>> children = new LinkedHashMap<String, List<Team>>();
        for (Team team : teamList) {
            List<Team> siblings = children.get(team.getParentTeamId());
            if (siblings == null) {
                siblings = new ArrayList<Team>();
                children.put(team.getParentTeamId(), siblings);
            }
            siblings.add(team);
        }
        List<Team> hierarchy = new ArrayList<Team>();
        addSubTeams(children, rootTeamId, hierarchy);
        return hierarchy;
    }

    private static void addSubTeams(Map<String, List<Team>> children, String parentId, List<Team> hierarchy) {
        List<Team> subTeams = children.get(parentId);
        if (subTeams == null) {
            return;
        }
        for (Team team : subTeams) {
            // a team already listed closes a cycle of parent ids
            if (!hierarchy.contains(team)) {
                hierarchy.add(team);
                addSubTeams(children, team.getId(), hierarchy);
            }
        }
    }

    /**
     * @param teamList teams, may be null
     * @return the teams by id, in the order given; empty for null
     */
    public static Map<String, Team> convertTeamListToMap(Iterable<Team> teamList) {
        Map<String, Team> teamMap = new LinkedHashMap<String, Team>();
        if (teamList != null) {
            for (Team team : teamList) {
                teamMap.put(team.getId(), team);
            }
        }
        return teamMap;
    }

    /**
     * Builds the hierarchy title of a team: the titles of its ancestors and its own, from the top
     * level team down, e.g. "Team A > Team B > Team C".
     *
     * @param teamDataMap teams by id, holding the team and its ancestors
     * @param teamId the team
     * @param markMissingAncestors whether ancestors the map does not hold are shown as "..." in
     *            front of the title; otherwise the title starts at the highest ancestor the map
     *            holds
     * @return the hierarchy title, null if the map does not hold the team
     */
    public static String generateTeamHierarchyTitle(Map<String, Team> teamDataMap, String teamId,
            boolean markMissingAncestors) {
        Team team = teamDataMap.get(teamId);
        if (team == null) {
            return null;
        }
        StringBuilder title = new StringBuilder(team.getTitle());
        List<String> visited = new ArrayList<String>();
        visited.add(teamId);
        String parentId = team.getParentTeamId();
        while (parentId != null && !ROOT_TEAM_ID.equals(parentId) && !visited.contains(parentId)) {
            Team parent = teamDataMap.get(parentId);
            if (parent == null) {
                if (markMissingAncestors) {
                    title.insert(0, MISSING_ANCESTORS + HIERARCHY_SEPARATOR);
                }
                break;
            }
            title.insert(0, parent.getTitle() + HIERARCHY_SEPARATOR);
            visited.add(parentId);
            parentId = parent.getParentTeamId();
        }
        return title.toString();
    }

    /**
     * @param teamDataMap teams by id, holding the team and its ancestors
     * @param teamId the team
     * @return the team and the ancestors the map holds, from the top level team down to the team;
     *         empty if the map does not hold the team
     */
    public static List<Team> loadTeamHierarchy(Map<String, Team> teamDataMap, String teamId) {
        List<Team> hierarchy = new ArrayList<Team>();
        String id = teamId;
        while (id != null && !ROOT_TEAM_ID.equals(id)) {
            Team team = teamDataMap.get(id);
            if (team == null || hierarchy.contains(team)) {
                break;
            }
            hierarchy.add(team);
            id = team.getParentTeamId();
        }
        Collections.reverse(hierarchy);
        return hierarchy;
    }

    /**
     * @param preferences team artifact view preferences, may be null
     * @return the preferences as a list, in the order given
     */
    public static List<TeamArtifactsViewPreference> convertTeamArtifactsViewPreferences(
            Iterable<TeamArtifactsViewPreference> preferences) {
        List<TeamArtifactsViewPreference> list = new ArrayList<TeamArtifactsViewPreference>();
        if (preferences != null) {
            for (TeamArtifactsViewPreference preference : preferences) {
                list.add(preference);
            }
        }
        return list;
    }

    /**
     * Puts the selected team into the request for the team field of an artifact page: its id
     * ("selectedTeamId", "" for none), whether none is selected ("isNoneSelected"), its hierarchy
     * title ("teamTitle", the localized "None" for none) and the path team selection links lead
     * back to ("teamRedirectUrl"). A team that is not one of the project's teams is not selected.
     *
     * @param request the request
     * @param teamKey the selected team, null for none
     * @param projectPathString the path of the project
     * @param teamList the project's teams, or null if they could not be read
     * @param sessionKey the caller's session, used to read the team when the teams are not given
     */
    public static void populateTeamDataFromDB(HttpServletRequest request, TeamKey teamKey, String projectPathString,
            Iterable<Team> teamList, String sessionKey) {
        String selectedTeamId = "";
        String teamTitle = null;

        if (teamKey != null) {
            String teamId = teamKey.getGuid();
            if (teamList != null) {
                Map<String, Team> teamDataMap = convertTeamListToMap(teamList);
                if (teamDataMap.containsKey(teamId)) {
                    selectedTeamId = teamId;
                    teamTitle = generateTeamHierarchyTitle(teamDataMap, teamId, false);
                }
            } else {
                try {
                    Team team = ServiceUtil.getTeamService().getTeamData(teamId, new String[] { sessionKey });
                    selectedTeamId = teamId;
                    teamTitle = team.getTitle();
                } catch (NoSuchObjectException e) {
                    // the team is gone: none is selected
                } catch (PermissionDeniedException e) {
                    // the team cannot be seen: none is selected
                }
            }
        }
        if (teamTitle == null) {
            teamTitle = MessageUtil.renderString(request, TrackerApplication.getName(), "list.artifacts.Team.None");
        }

        request.setAttribute(ATTR_SELECTED_TEAM_ID, selectedTeamId);
        request.setAttribute(ATTR_IS_NONE_SELECTED, Boolean.valueOf(selectedTeamId.length() == 0));
        request.setAttribute(ATTR_TEAM_TITLE, teamTitle);
        request.setAttribute(ATTR_TEAM_REDIRECT_URL, projectPathString);
    }

    /**
     * @param request the request of a project page
     * @return the row of the virtual root of the project's team tree, titled with the localized
     *         "All", that the top level teams hang below
     */
    public static TeamRow getRootTeamRow(HttpServletRequest request) {
        TeamRow root = new TeamRow();
        root.setId(new TeamKey(ROOT_TEAM_ID));
        root.setTitle(MessageUtil.renderString(request, TrackerApplication.getName(), "list.artifacts.Team.All"));
        root.setProjectId(RequestUtil.getProjectKey(request).getGuid());
        return root;
    }

    /**
     * @param teamId a team id
     * @return the query string that selects the team, "teamId=" and the encoded id
     */
    public static String buildTeamQueryString(String teamId) {
        try {
            return "teamId=" + URLEncoder.encode(teamId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "teamId=" + teamId;
        }
    }

    /**
     * Teams are created by project administrators.
     *
     * @return true if the user of the session may create teams in the project
     */
    public static boolean isUserhasCreatePermission(UserSessionKey sessionKey, ProjectPath projectPath) {
        return isProjectAdmin(sessionKey, projectPath);
    }

    /**
     * Teams are deleted by project administrators.
     *
     * @return true if the user of the session may delete teams of the project
     */
    public static boolean isUserhasDeletePermission(UserSessionKey sessionKey, ProjectPath projectPath) {
        return isProjectAdmin(sessionKey, projectPath);
    }

    /**
     * A team is edited by a project administrator or by its owner.
     *
     * @param currentUserDO the user of the session
     * @param ownerId the user id of the team's owner, null if it has none
     * @return true if the user may edit the team
     */
    public static boolean isUserhasEditPermission(UserDO currentUserDO, String ownerId, UserSessionKey sessionKey,
            ProjectPath projectPath) {
        if (ownerId != null && currentUserDO != null && currentUserDO.getId() != null
                && ownerId.equals(currentUserDO.getId().getGuid())) {
            return true;
        }
        return isProjectAdmin(sessionKey, projectPath);
    }

    private static boolean isProjectAdmin(UserSessionKey sessionKey, ProjectPath projectPath) {
        return ServiceUtil.getAccessControlService().hasGeneralPermission(projectPath, ProjectType.CATEGORY_ADMIN.ADMIN,
                new UserSessionKey[] { sessionKey });
    }
}
