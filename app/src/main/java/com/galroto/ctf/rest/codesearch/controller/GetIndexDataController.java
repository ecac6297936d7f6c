/*
 * Returns the last indexed commit identifiers for one repository as a JSON map. Both endpoints
 * first resolve a repository, either from a project path plus SCM folder path or from a repository
 * id, then share one helper that checks view permission before asking the code search service for
 * the data.
 */
package com.galroto.ctf.rest.codesearch.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api(value = "Get Index Data", produces = "application/json", consumes = "application/json")
@Path("/latestindex")
public class GetIndexDataController extends AbstractSearchController {

    @GET
    @ApiOperation(value = "Gets last indexed revision/sha", response = Map.class, nickname = "getindexdata_repository_path_get")
    @Path("/{projectPath:projects\\..+}/{scmPath:scm\\..+}")
    public Response getIndexDataRepositoryFolder(
        @ApiParam("Project folder identifier")
        @PathParam("projectPath")
        String projectPath,
        @ApiParam("Repository folder identifier")
        @PathParam("scmPath")
        String scmPath,
        @javax.ws.rs.core.Context
        UserSessionKey sessionKey,
        @Context
        UserDO userDO
                                                      ) throws SfApplicationException {
        ProjectPath prjPath = new ProjectPath(projectPath);
        FolderPath fp = new FolderPath(prjPath, scmPath);
        RepositoryDO repo = scmService.getRepositoryData(fp, sessionKey);
        return getIndexData(repo, userDO, sessionKey);
    }

    @GET
    @ApiOperation(value = "Gets last indexed revision/sha", response = Map.class, nickname = "getindexdata_repository_id_get")
    @Path("/{repositoryId:reps(\\d+)}")
    public Response getIndexDataRepositoryIdGet(
        @PathParam("repositoryId")
        String repositoryId,
        @Context
        UserSessionKey sessionKey,
        @Context
        UserDO userDO
                                                   ) throws SfApplicationException {
        RepositoryDO repo = scmService.getRepositoryData(new RepositoryKey(repositoryId), sessionKey);
        return getIndexData(repo, userDO, sessionKey);
    }

    private Response getIndexData(RepositoryDO repo, UserDO userDO, UserSessionKey sessionKey) throws SfApplicationException {
        // The permission check runs before the index lookup, using the repository's project path
        // and its key as the folder, so the lookup is reached only once the check returns.
        assertAccess(userDO, repo.getPath().getProjectPath(), repo.key(),sessionKey);
        Map<String, String> commitIds = codeSearchService.getIndexData(repo, sessionKey);
        // The map from the service goes out unchanged as the 200 response body.
        return Response.ok().entity(commitIds).build();
    }
}
