/*
 * Reports true only when a signed-in user's project can be found and is not locked. The project
 * path is resolved to a project key, the key is used to load the project data, and the locked flag
 * is negated.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ProjectNotLocked implements DisplayComponent<Boolean, String> {

    @Inject
    CoreService coreService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {
        // An anonymous request gets false at once, before any service call.
        if (currentUser == null) {
            return false;
        }
        // This starts as locked, so a missing project, which raises NoSuchObjectException, leaves
        // it true and the method returns false.
        boolean isProjectLocked = true;
        try {
            ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
            // The key must be looked up first because the project data can only be fetched by key,
            // not by path.
            ProjectKey projectKey = coreService.getProjectKey(projectPath, new UserSessionKey[] { sessionKey });
            ProjectDO projectDO = coreService.getProjectData(projectKey, new UserSessionKey[] { sessionKey });
            isProjectLocked = projectDO.getLocked();
        } catch (NoSuchObjectException e) {
            // This project does not exist
        }
        return !isProjectLocked;
    }
}
