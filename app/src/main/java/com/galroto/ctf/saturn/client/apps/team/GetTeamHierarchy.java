/*
 * Builds a display tree of a project's teams under a synthetic root node, optionally headed by
 * localized "All" and "None" entries. execute resolves the project id from the request path and
 * fetches that project's teams with the caller's session id. It hands them, with the request
 * locale and flags, to populateTeamList. That method makes one SimpleTeam per team and groups the
 * nodes by parent id in a map. A second pass then gives each node the list stored under its own
 * folder path, and only the root is returned.
 */
package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

/**
 * The Class GetTeamHierarchy.
 */
@Dependent
public class GetTeamHierarchy
        implements Command<GetTeamHierarchyRequest, SimpleTeam> {

    /**
     * Used both as the root node's path and label and as the parent id that marks a team as top
     * level; only teams whose parent id equals it hang directly under the root.
     */
    private static final String ROOT_FOLDER_PATH = "team-root";

    @Inject
    private TeamService teamService;
    
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    
    @Inject
    private CoreService     coreService;

    /**
     * Gets the input class.
     * 
     * @return Class<GetTeamHierarchyRequest>&gt;
     */
    @Override
    public Class<GetTeamHierarchyRequest> getInputClass() {
        return GetTeamHierarchyRequest.class;
    }

    /**
     * Gets the teams.
     * 
     * @param userSessionKey
     *            the user session key
     * @param currentUser
     *            the current use data
     * @param teamHierarchyRequest
     *            {@link GetTeamHierarchyRequest}
     * @return {@link SimpleTeam}
     */
    @Override
    public SimpleTeam execute(
            final UserSessionKey userSessionKey, final UserDO currentUser,
            final GetTeamHierarchyRequest teamHierarchyRequest,
            final Session session) {
        // Stays null when the team lookup throws either caught exception, so callers get null
        // rather than an error in those cases.
        SimpleTeam result = null;
        final HttpServletRequest req = session.getHttpServletRequest();
        String projectId = null;
        // Runs outside the try, so anything this lookup throws reaches the caller instead of
        // producing null.
        projectId = coreService.getProjectKey(
                ProjectPath.fromMercury(teamHierarchyRequest.getProjectPath()),
                new UserSessionKey[] { userSessionKey }).getGuid();
        final ConfigurationDO configDO = configurationHelperBean
                .getConfiguration();
        // Locale for the "None" and "All" labels, taken from the request together with the
        // configuration.
        final Locale locale = RequestUtil.getLocale(req, configDO);
        try {
            final Iterable<Team> teamList = teamService.getTeams(projectId,
                    false, new String[] { userSessionKey.getGuid() });
            result = populateTeamList(userSessionKey, currentUser, teamList,
                    locale, teamHierarchyRequest.isIncludeAllFilter(),
                    teamHierarchyRequest.isIncludeNoneFilter());
        } catch (InvalidProjectException e) {
        } catch (PermissionDeniedException e) {
        }
        return result;
    }

    /**
     * Populate the list of Teams and return
     * 
     * @param userSessionKey
     *            the user session key
     * @param currentUserData
     *            the currrent user
     * @param teamList
     *            {@link SimpleTeam}
     * @param locale
     * @param isIncludeAllFilter
     * @param isIncludeNoneFilter
     * @return {@link SimpleTeam}
     */
    private SimpleTeam populateTeamList(final UserSessionKey userSessionKey,
            final UserDO currentUserData, final Iterable<Team> teamList,
            final Locale locale, final boolean isIncludeAllFilter,
            final boolean isIncludeNoneFilter) {
        // Maps a parent team id to the nodes that name it as parent, in the order teamList yields
        // them; filled by the first loop and read by the second.
        final Map<String, List<SimpleTeam>> parentIdToChildrenListMap = new LinkedHashMap<>();
        final List<SimpleTeam> teams = new ArrayList<>();
        final SimpleTeam rootFolder = new SimpleTeam();
        rootFolder.setFolderPath(ROOT_FOLDER_PATH);
        rootFolder.setText(ROOT_FOLDER_PATH);
        rootFolder.setChildren(new ArrayList<SimpleTeam>());
        teams.add(rootFolder);
        SimpleTeam noTeam = null;
        // The "None" and "All" nodes are made before any team so they can be placed at the head of
        // the top-level list.
        if (isIncludeNoneFilter) {
            noTeam = new SimpleTeam();
            noTeam.setFolderPath("None");
            noTeam.setText(MessageUtil.renderString(locale,
                    TrackerApplication.getName(),
                    "list.artifacts.Team.None"));
            noTeam.setChildren(new ArrayList<SimpleTeam>());
            teams.add(noTeam);
        }
        SimpleTeam allTeam = null;
        if (isIncludeAllFilter) {
            allTeam = new SimpleTeam();
            allTeam.setFolderPath("");
            allTeam.setText(MessageUtil.renderString(locale,
                    TrackerApplication.getName(),
                    "list.artifacts.Team.All"));
            allTeam.setChildren(new ArrayList<SimpleTeam>());
            teams.add(allTeam);
        }
        for (final Team team : teamList) {
            final String parentId = team.getParentTeamId();
            final SimpleTeam teamObj = new SimpleTeam();
            teamObj.setFolderPath(team.getId());
            teamObj.setText(team.getTitle());
            teamObj.setChildren(new ArrayList<SimpleTeam>());
            teams.add(teamObj);
            List<SimpleTeam> children = parentIdToChildrenListMap
                    .get(parentId);
            // The first team seen for a parent creates its list; for the root id, All and then
            // None go in first, ahead of every top-level team. Example with both flags, A under
            // team-root and B under A: the map ends as team-root → [All, None, A] and A → [B].
            if (children == null) {
                children = new ArrayList<SimpleTeam>();
                if (parentId.equals(ROOT_FOLDER_PATH)) {
                    if (allTeam != null) {
                        children.add(allTeam);
                    }
                    if (noTeam != null) {
                        children.add(noTeam);
                    }
                }
                parentIdToChildrenListMap.put(parentId, children);
            }
            children.add(teamObj);
        }
        // A node whose folder path is a key in the map gets that list as children, replacing its
        // empty list; other nodes keep the empty one. If no team has parent team-root, the root
        // stays empty and All and None are attached nowhere. A team whose parent id matches no
        // node's path is left out of the returned tree.
        for (final SimpleTeam team : teams) {
            final List<SimpleTeam> child = parentIdToChildrenListMap
                    .get(team.getFolderPath());
            if (child != null) {
                team.setChildren(
                        parentIdToChildrenListMap.get(team.getFolderPath()));
            }
        }
        return rootFolder;
    }
}
