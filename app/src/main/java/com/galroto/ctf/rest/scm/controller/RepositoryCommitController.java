/*
 * Resolves a native revision in a repository addressed by its id, reps followed by digits, to a
 * commit id. The repository is loaded first so that its system GUID and repository path can be
 * passed with the revision to the SCM service, and the result is wrapped in a GetCommitIdEntity.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.scm.entities.GetCommitIdEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

@Api(value = "Commits", produces = "application/json", consumes = "application/json")
@Path("/repositories/{repositoryId:reps(\\d+)}/commits")
public class RepositoryCommitController extends ScmController {
    @GET
    @ApiOperation(value = "Gets commit id.",
            response = GetCommitIdEntity.class, nickname = "getCommitId")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such repository",
                    response = ErrorEntity.class)
    })
    @Path("/by-native-id/{revision}/commitid")
    public GetCommitIdEntity getCommitId(@PathParam("repositoryId") String repositoryId,
            @ApiParam(value = "Revision", required = true)
            @PathParam("revision") String revision,
            @Context UserSessionKey sessionKey, @Context UserDO userDO)
            throws SfApplicationException {
        // getCommitID takes the repository's system GUID and path rather than its id, so the
        // repository record has to be fetched before the commit lookup.
        RepositoryDO repo = scmService.getRepositoryData(new RepositoryKey(repositoryId), sessionKey);
        String commitId = scmService.getCommitID(revision, repo.getSystemId().getGuid(), repo.getRepositoryPath(), sessionKey);
        return new GetCommitIdEntity(commitId);
    }
}
