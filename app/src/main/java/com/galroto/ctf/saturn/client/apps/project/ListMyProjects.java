/*
 * Builds the current user's project list, capped at 64 entries, with the user's starred projects
 * moved to the front. execute fetches the user's projects from the core service and the favorite
 * project ids from the user vault service. It then converts each row through getProjectInfo,
 * marking and placing it as it goes. The list is attached to the response before it is filled, so
 * every return carries a non-null list, left empty when there is no user or the username is
 * invalid.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ListMyProjects implements Command<Void, ListMyProjectsResponse> {
    /**
     * No request body is read, so no input class is given.
     */
    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public ListMyProjectsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        ListMyProjectsResponse result = new ListMyProjectsResponse();
        List<ProjectInfo> projects = new ArrayList<>();
        // Stays empty if the favorites lookup fails, and every project is then listed unstarred.
        HashSet<String> starredProjectList = new HashSet<>();
        result.setProjectsInfo(projects);
        if (null != currentUserData) {
            try {
                ProjectList<ProjectRow> preResult = coreService.getUserProjects(currentUserData.getUsername(), false, false, sessionKey);

                // A failure to load favorites is logged and tolerated rather than failing the
                // whole listing.
                try {
                    List<String> favoriteProjects = userVaultService.getFavoriteProjects(sessionKey.getGuid());
                    starredProjectList = new HashSet<>(favoriteProjects);
                } catch (InvalidProjectException | PermissionDeniedException e) {
                    logger.error("Exception occurred while fetching starred project list " + e.getMessage(), e);
                }
                // Insertion index for the next starred project, so starred ones keep their fetched
                // order among themselves. For fetched rows A, B*, C, D* the list becomes B*, D*,
                // A, C.
                int j = 0;
                for (int i = 0; i < MAXIMUM_NUMBER_OF_PROJECTS && i < preResult.size(); i++) {
                    ProjectInfo projectInfo = getProjectInfo(preResult.get(i));
                    if (starredProjectList.contains(projectInfo.getId())) {
                        projectInfo.setProjectAsFavorite(true);
                        projects.add(j, projectInfo);
                        j++;
                    } else {
                        projects.add(projectInfo);
                    }
                }
                // True only when rows beyond the cap were dropped: for example, 70 fetched rows
                // give 64 listed and hasMore true.
                result.setHasMore(preResult.size() > MAXIMUM_NUMBER_OF_PROJECTS);
            } catch (InvalidUsernameException e) {
                // Return a list of no projects
                projects.clear();
            }
        }
        return result;
    }

    /**
     * Copies the key's guid, the title, the path's project name and the description; other fields
     * keep their defaults.
     */
    private ProjectInfo getProjectInfo(ProjectRow projectRow) {
        ProjectInfo result = new ProjectInfo();
        result.setId(projectRow.getId().getGuid());
        result.setTitle(projectRow.getTitle());
        result.setPath(projectRow.getPath().getProjectName());
        result.setDescription(projectRow.getDescription());
        return result;
    }

    private static final int MAXIMUM_NUMBER_OF_PROJECTS = 64;

    @Inject
    CoreService coreService;
    @Inject
    UserVaultService userVaultService;
    @Inject
    private Logger logger;
}
