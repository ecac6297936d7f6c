/*
 * Resolves a native revision of a project-scoped repository to its commit id. The request names
 * the project by id or by path and the repository by its scm path; getProjectPath turns the
 * project part into a ProjectPath, which is joined with the scm path into a FolderPath. The
 * repository is loaded from that path, and its system GUID and repository path go with the
 * revision to the SCM service for the commit id lookup.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.scm.entities.GetCommitIdEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

/**
 * The path template accepts projectId as proj followed by digits or as projects. followed by
 * lowercase letters, digits, hyphens or underscores, and scmPath must start with scm.; for example
 * /projects/proj1234/repositories/scm.app/commits.
 */
@Api(value = "Commits", produces = "application/json", consumes = "application/json")
@Path("/projects/{projectId:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/repositories/{scmPath:scm\\..+}/commits")
public class ProjectRepositoryCommitController extends ScmController {
    /**
     * getProjectPath uses this prefix to tell a project given as a path from one given as an id.
     */
    private static final String PROJECT_PATH_PREFIX = ProjectPath.PROJECTS_BRANCH + ".";

    @Inject
    private CoreService coreService;

    @GET
    @ApiOperation(value = "Gets commit id by projectpath/scmpath/revision",
            response = GetCommitIdEntity.class, nickname = "getCommitIdByPath")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(code = 404,
                    message = "No such project/repository/commit",
                    response = ErrorEntity.class)
    })
    @Path("/by-native-id/{revision}/commitid")
    public GetCommitIdEntity getCommitIdByPath(
            @ApiParam(value = "Project path or id", required = true)
            @PathParam("projectId") String projectId,
            @ApiParam(value = "Repository path", required = true)
            @PathParam("scmPath") String scmPath,
            @ApiParam(value = "Revision", required = true)
            @PathParam("revision") String revision,
            @Context UserSessionKey sessionKey, @Context UserDO userDO)
            throws SfApplicationException {
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        FolderPath fp = new FolderPath(prjPath, scmPath);
        RepositoryDO repo = scmService.getRepositoryData(fp, sessionKey);
        String commitId = scmService.getCommitID(revision, repo.getSystemId().getGuid(), repo.getRepositoryPath(), sessionKey);
        return new GetCommitIdEntity(commitId);
    }

    /**
     * A path-form value such as projects.alpha is looked up as a ProjectPath and any other value,
     * such as proj1234, as an id. If the resolved key is not a project, NoSuchObjectException is
     * thrown before the cast to ProjectPath is reached.
     */
    private ProjectPath getProjectPath(String projectIdStr, UserSessionKey sessionKey) throws NoSuchObjectException {
        ObjectKey objKey = null;
        if (projectIdStr.startsWith(PROJECT_PATH_PREFIX)) {
            ProjectPath tmpPath = new ProjectPath(projectIdStr);
            objKey = coreService.getObjectKey(tmpPath, sessionKey);
        } else {
            objKey = coreService.getObjectKey(projectIdStr, sessionKey);
        }
        if (!objKey.getObjectType().equals(ProjectType.getType())) {
            throw new NoSuchObjectException(projectIdStr);
        }
        return (ProjectPath) coreService.getObjectPath(objKey, sessionKey);
    }
}
