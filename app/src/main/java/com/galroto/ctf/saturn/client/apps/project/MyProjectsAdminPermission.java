/*
 * Reports, for up to 64 of the current user's projects, whether the user administers each one,
 * sorted by title. execute fetches the user's projects and fills a map from project guid to
 * ProjectInfoPartial, using the superuser flag as the first admin value. For a non-superuser it
 * then asks the core service for each project's admin usernames, and the flag becomes whether the
 * username is in that list. The response type starts as Success and changes only for a missing
 * user or an invalid username.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectAdminsInfo;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class MyProjectsAdminPermission implements Command<Void, MyProjectsAdminPermissionResponse> {
    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public MyProjectsAdminPermissionResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        MyProjectsAdminPermissionResponse response = new MyProjectsAdminPermissionResponse();
        // Set up front so the early return for a user with no projects reports success with the
        // default empty list.
        response.setResponseType(MyProjectsAdminPermissionResponseType.Success);
        if (null == currentUserData) {
            response.setResponseType(MyProjectsAdminPermissionResponseType.InvalidUserSession);
            return response;
        }
        String username = currentUserData.getUsername();
        Map<String, ProjectInfoPartial> projectInfoMap = new HashMap<>();
        try {
            ProjectList<ProjectRow> userProjects = coreService.getUserProjects(username, false, false, sessionKey);
            // No projects: the response keeps its empty list and hasMore stays false.
            if (userProjects.size() < 1) {
                return response;
            }
            List<String> projectIds = new ArrayList<>();
            // A superuser counts as admin of every project, so the per-project admin lookup is
            // skipped for them.
            boolean isAdmin = currentUserData.getIsSuperUser();
            for (int i = 0; i < MAXIMUM_NUMBER_OF_PROJECTS && i < userProjects.size(); i++) {
                ProjectRow row = userProjects.get(i);
                String projectId = row.getId().getGuid();
                projectIds.add(projectId);
                projectInfoMap.put(projectId, new ProjectInfoPartial(projectId,row.getTitle(),row.getDescription(),row.getPath().getProjectName(), isAdmin));
            }
            response.setHasMore(userProjects.size() > MAXIMUM_NUMBER_OF_PROJECTS);
            if (!isAdmin) {
               ProjectAdminsInfo projectAdminsInfo = coreService.getProjectAdmins(projectIds, sessionKey);
               // The map is raw; its keys are cast to ProjectKey and its values to lists of
               // usernames.
               Map projectKeyUserNameMap = projectAdminsInfo.getProjectAdminUsernamesMap();
               for (Object key : projectKeyUserNameMap.keySet()) {
                  ProjectKey projectKey =  (ProjectKey) key;
                  List<String> projectAdmins = (List<String>) projectKeyUserNameMap.get(projectKey);
                  ProjectInfoPartial projectInfoPartial = projectInfoMap.get(projectKey.getGuid());
                  // Projects missing from the returned map keep the false flag they got from a
                  // non-superuser's status.
                  projectInfoPartial.setIsAdmin(projectAdmins.contains(username));
                  projectInfoMap.put(projectKey.getGuid(), projectInfoPartial);
               }
            }
            List<ProjectInfoPartial> projectInfoPartials = new ArrayList<>(projectInfoMap.values());
            // The HashMap does not keep fetch order, so the output order comes only from this sort
            // by title.
            Collections.sort(projectInfoPartials, (p1, p2) -> (p1.getTitle().compareTo(p2.getTitle())));
            response.setProjectInfoPartialList(projectInfoPartials);
        } catch (InvalidUsernameException e) {
            // The error goes into the log and the response type; the partial list stays the
            // default empty one because its setter was never reached.
            logger.error(String.format("InvalidUsernameException for user %s",currentUserData.getUsername()));
            response.setResponseType(MyProjectsAdminPermissionResponseType.InvalidUserName);
        }
        return response;
    }

    private static final Logger logger = Logger.getLogger(MyProjectsAdminPermission.class);
    private static final int MAXIMUM_NUMBER_OF_PROJECTS = 64;
    @Inject
    CoreService coreService;
}
