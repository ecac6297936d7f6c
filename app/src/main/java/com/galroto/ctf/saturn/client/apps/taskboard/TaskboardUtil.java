/*
 * Static helpers for taskboard handlers: checking that a taskboard preference is complete,
 * checking tracker view permission, and turning a flat team list into a tree. Validation throws
 * the exceptions whose messages SetTaskboardPreference maps to response types. The team tree is
 * built in two passes. First every team is wrapped and grouped under its parent id; then each
 * wrapper whose folder path appears as a parent id receives that group as its children.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.saturn.client.apps.team.SimpleTeam;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TaskboardUtil {
    /**
     * Checks run in a fixed order. With both the task tracker and the backlog trackers missing,
     * the preference is reported as not configured. Otherwise the task tracker, the backlog
     * trackers and at least two statuses are checked in turn. For example, a preference with a
     * task tracker, one backlog tracker and one status fails with "Minimum task statuses".
     */
    public static void validateTaskboardPreference(TaskboardPreference taskboardPreference)
            throws InvalidTaskboardPreferenceException, TaskboardNotConfiguredException {
        if (StringUtil.isEmpty(taskboardPreference.getTaskTrackerId()) &&
                taskboardPreference.getTaskboardBacklogPreferences().size() == 0) {
            throw new TaskboardNotConfiguredException();
        }
        if (StringUtil.isEmpty(taskboardPreference.getTaskTrackerId())) {
            throw new InvalidTaskboardPreferenceException("No task tracker");
        }
        else if (taskboardPreference.getTaskboardBacklogPreferences().size() == 0) {
            throw new InvalidTaskboardPreferenceException("No backlog tracker");
        }
        else if (taskboardPreference.getTaskboardStatusPreferences().size() < 2) {
            throw new InvalidTaskboardPreferenceException("Minimum task statuses");
        }
    }


    /**
     * Returns false for an unknown tracker id instead of throwing. Otherwise it asks access
     * control for VIEW permission on that tracker within the given project.
     */
    public static boolean hasTrackerViewPermission(UserSessionKey sessionKey, String trackerId, ProjectPath projectPath) {
        TrackerKey trackerKey = null;
        try {
            // The cast requires the folder to be a tracker; any other folder type throws
            // ClassCastException.
            trackerKey = (TrackerKey) ServiceUtil.getCoreService().getFolderKey(trackerId, sessionKey);
        } catch (NoSuchObjectException e) {
            return false;
        }
        return getAccessControlService().hasPermission(projectPath,
                TrackerType.CATEGORY_VIEW.VIEW, trackerKey, sessionKey);
    }

    /**
     * Returns a synthetic root with folder path "team-root". Teams whose parent id is "team-root"
     * become the root's children, preceded by a "None" entry with localized text.
     */
    public static SimpleTeam generateSimpleTeamHierarchy(Iterable<Team> teamList, Locale locale) {
        Map<String, List<SimpleTeam>> parentIdToChildrenListMap = new LinkedHashMap<>();
        List<SimpleTeam> teams = new ArrayList<>();

        SimpleTeam rootTeam = new SimpleTeam();
        rootTeam.setFolderPath("team-root");
        rootTeam.setText("team-root");
        rootTeam.setChildren(new ArrayList<SimpleTeam>());
        teams.add(rootTeam);

        SimpleTeam noTeam = new SimpleTeam();
        noTeam.setFolderPath("None");
        noTeam.setText(MessageUtil.renderString(locale, TrackerApplication.getName(), "list.artifacts.Team.None"));
        noTeam.setChildren(new ArrayList<SimpleTeam>());
        teams.add(noTeam);

        // Mapping of parent team ID to list of child SimpleTeams
        for (Team team : teamList) {
            String parentId = team.getParentTeamId();
            SimpleTeam teamObj = new SimpleTeam();
            teamObj.setFolderPath(team.getId());
            teamObj.setText(team.getTitle());
            teamObj.setChildren(new ArrayList<SimpleTeam>());
            teams.add(teamObj);

            // A team with a null parent id throws NullPointerException at the equals check below,
            // but only when it is the first team seen with that parent.
            List<SimpleTeam> children = parentIdToChildrenListMap.get(parentId);
            if (children == null) {
                children = new ArrayList<>();
                // "None" is added only when the first root-level team is seen, so it always comes
                // first among the root's children. If no team has parent "team-root", the root
                // keeps an empty list and "None" does not appear.
                if (parentId.equals("team-root")) {
                    children.add(noTeam);
                }
                parentIdToChildrenListMap.put(parentId, children);
            }
            children.add(teamObj);
        }

        // Teams whose parent id matches no wrapper's folder path stay out of the tree. For
        // example, A (parent team-root) and B (parent A) give root: [None, A] and A: [B]. Two
        // teams with the same id would share one child list.
        for(SimpleTeam team : teams) {
            List<SimpleTeam> child = parentIdToChildrenListMap.get(team.getFolderPath());
            if (child != null) {
                team.setChildren(parentIdToChildrenListMap.get(team.getFolderPath()));
            }
        }

        return rootTeam;
    }

    /**
     * Looked up through ServiceUtil on every call, since all of this class's methods are static
     * and it has no fields.
     */
    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }
}
