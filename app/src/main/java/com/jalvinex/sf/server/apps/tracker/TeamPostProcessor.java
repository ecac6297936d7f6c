/*
 * Loads, at construction, the teams visible for a project, or for all projects when the project
 * resolves to the projects root. Each team id is mapped to a hierarchy title built with the full
 * set of fetched teams. protectedProcessRow then copies that title onto artifact detail, report
 * and plain artifact rows whose team id is in the map. An invalid project or denied permission
 * leaves the map without those teams, and rows with unknown team ids keep their current title.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides post processing capabilities for the team field
 *
 */
public class TeamPostProcessor extends AbstractPostProcessor {

    /**
     * Filled once by getTeamValues and only read while rows are processed.
     */
    private Map<String, String> mTeamIdToTitleHierarchyMap = new HashMap<String, String>();

    // project id
    private String mProjectId;

    /**
     * Constructor.
     * 
     * @param projectKey
     *            the project in the context for which post processing will be done
     */
    public TeamPostProcessor(ProjectKey projectKey) {
        mProjectId = projectKey.getGuid();
        // The map is fully loaded before any row is processed.
        getTeamValues();
    }

    /**
     * Gets the team name for a team field
     */
    public void getTeamValues() {
        try {
            TeamService teamService = ServiceUtil.getTeamService();

            // get the project path (stays null when the project cannot be resolved)
            ProjectPath projectPath = null;
            // With no project id, the path stays null and the per-project branch below is taken.
            if (mProjectId != null) {
                CoreService coreService = ServiceUtil.getCoreService();
                ObjectKey objKey = null;
                try {
                    objKey = coreService.getObjectKey(mProjectId, new UserSessionKey[0]);
                    projectPath = (ProjectPath) coreService.getObjectPath(objKey, new UserSessionKey[0]);
                } catch (NoSuchObjectException ex) {
                    // Falls back to the teams of the given project id
                }
            }

            // get the current session key
            String sessionKey = ServiceUtil.getAuthenticationService().getCurrentSessionKey().getGuid();

            Iterable<Team> teamList = null;
            // If projectPath is root node = search in all projects; otherwise search one project only
            if (ProjectPath.PROJECTS_BRANCH.equals(projectPath)) {
                teamList = teamService.getAllTeams(new String[] { sessionKey });
            } else {
                teamList = teamService.getTeams(mProjectId, new String[] { sessionKey });
            }

            // Built before the loop because the whole map is handed to each hierarchy title call,
            // letting every title draw on the other fetched teams.
            Map<String, Team> teamData = TeamUtil.convertTeamListToMap(teamList);
            String id, title, teamHiearchyTitle;
            for (Team team : teamList) {
                id = team.getId();
                title = team.getTitle();
                teamHiearchyTitle = TeamUtil.generateTeamHierarchyTitle(teamData, id, true);
                // A team id that appears twice keeps the title computed last.
                mTeamIdToTitleHierarchyMap.put(id, teamHiearchyTitle);
            }
        } catch (InvalidProjectException ex) {
            // Proceed without team titles
        } catch (PermissionDeniedException ex) {
            // Proceed without team titles
        }
    }

    /**
     * @see AbstractPostProcessor#protectedProcessRow(DataRow)
     */
    public boolean protectedProcessRow(DataRow dataRow) {
        // The same lookup is applied to the three row types; any other row passes through
        // unchanged.
        if (dataRow instanceof ArtifactDetailRow) {
            ArtifactDetailRow artfRow = (ArtifactDetailRow) dataRow;
            if (artfRow.getTeamId() != null) {
                String id = artfRow.getTeamId().getGuid();
                if (mTeamIdToTitleHierarchyMap.containsKey(id)) {
                    artfRow.setTeamTitle(mTeamIdToTitleHierarchyMap.get(id));
                }
            }
        } else if (dataRow instanceof ArtifactReportRow) {
            ArtifactReportRow artfRow = (ArtifactReportRow) dataRow;
            if (artfRow.getTeamId() != null) {
                String id = artfRow.getTeamId().getGuid();
                if (mTeamIdToTitleHierarchyMap.containsKey(id)) {
                    artfRow.setTeamTitle(mTeamIdToTitleHierarchyMap.get(id));
                }
            }
        } else if (dataRow instanceof ArtifactRow) {
            ArtifactRow artfRow = (ArtifactRow) dataRow;
            if (artfRow.getTeamId() != null) {
                String id = artfRow.getTeamId().getGuid();
                if (mTeamIdToTitleHierarchyMap.containsKey(id)) {
                    artfRow.setTeamTitle(mTeamIdToTitleHierarchyMap.get(id));
                }
            }
        }
        // Returns true for every row, whether a title was set or not.
        return true;
    }

}
