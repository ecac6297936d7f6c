/*
 * Deletes a batch of projects named by id and reports each outcome in a DeleteProjectsResponse,
 * grouped by result type. One permission check, made with no project input, guards the whole
 * batch. Each project is handled on its own, so a failure on one is recorded and the loop moves on
 * to the next.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.DeleteProject;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DeleteProjects implements
    Command<DeleteProjectsRequest, DeleteProjectsResponse> {
    
    @Inject
    private CoreService coreService;

    @Inject
    private DeleteProject        mDeleteProject;

    @Override
    public Class<DeleteProjectsRequest> getInputClass() {
    	return DeleteProjectsRequest.class;
    }

    @Override
    public DeleteProjectsResponse execute(UserSessionKey sessionKey,
        UserDO currentUserData, DeleteProjectsRequest input, Session session) {
        // The check runs once for the whole request with a null input, so it does not depend on
        // which projects are listed; a denied caller gets null rather than an empty response.
        if (!mDeleteProject.get(sessionKey, currentUserData, null)) {
            return null;
        }
        DeleteProjectsResponse result = new DeleteProjectsResponse();
        
        // Ids are processed in list order, and the catches sit inside the loop, so one failed
        // deletion never stops the remaining ones.
        for (String projectIdString : input.getProjects()) {
        	ProjectKey projectId = new ProjectKey(projectIdString);
        	ProjectDO projectDO = null;
        	// Stays null until the project data has been read, so a project whose path or data
        	// lookup throws NoSuchObjectException is recorded under NoSuchObject with a null
        	// title.
        	String projectTitle = null;
        	try {
        		ProjectPath path = coreService.getProjectPath(projectId, sessionKey);
        		projectDO = coreService.getProjectData(projectId, sessionKey);
        		projectTitle = projectDO.getTitle();
        		// The look project is reserved and must not be deleted.
        		if (path.equals(ProjectPath.LOOK_PROJECT_PATH)) {
        			result.addDeleteResponse(DeleteProjectsResponseType.ReservedProject, projectTitle);
        		} else {
        			coreService.deleteProject(projectId, false, true, sessionKey);
        			result.addDeleteResponse(DeleteProjectsResponseType.ProjectsDeletedOk, projectTitle);
        		}
        	} catch (NoSuchObjectException ex) {
        		result.addDeleteResponse(DeleteProjectsResponseType.NoSuchObject, projectTitle);
        	} catch (ChildProjectsFoundException ex) {
        		// When deleteProject raises one of these, the title has already been read and is
        		// recorded with the outcome.
        		result.addDeleteResponse(DeleteProjectsResponseType.ChildProjectsFound, projectTitle);
        	} catch (ParentRoleUsedInChildProjectsException ex) {
        		result.addDeleteResponse(DeleteProjectsResponseType.ParentRoleUsedInChild, projectTitle);
        	}
        }
        
        return result;
    }
    
}
