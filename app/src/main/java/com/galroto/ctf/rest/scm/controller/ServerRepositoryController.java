/*
 * A JAX-RS resource nested under one SCM server's path that lists that server's repositories,
 * keeping only those the caller may view. It checks the sort column first, loads the parent
 * external system, and then fetches a plain or detailed repository list from scmService. It maps
 * each row's repository path to a folder path and checks the VIEW permission on it through
 * accessControlService. Rows that cannot be mapped or are denied are dropped. The rest are sorted
 * and turned into a GetRepositoriesEntity, together with the sort and paging values and a self
 * link that repeats them.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.SortableRepositoryList;
import com.galroto.ctf.rest.scm.entities.GetRepositoriesEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

@Api(value = "Repositories",
     produces = MediaType.APPLICATION_JSON,
     consumes = MediaType.APPLICATION_JSON)
@Path("/servers/{serverId:exsy(?:\\d+)}/repositories")
public class ServerRepositoryController extends ScmController {

    @GET
    @ApiOperation(
    	value = "Gets repository list on a SCM server",
        notes = "The list will include only the repositories which current user can view.",
        response = GetRepositoriesEntity.class,
        nickname = "getServerRepositories")
    @ApiResponses(value = {
        @ApiResponse(code = 403, message = "Permission denied",
                     response = com.galroto.rest.ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such server",
                     response = com.galroto.rest.ErrorEntity.class),
        @ApiResponse(code = 500, message = "Invalid sort column",
                     response = com.galroto.rest.ErrorEntity.class)
    })
    public Response getServerRepositories(
            @PathParam("serverId") String serverId,
            @ApiParam(value = "Include detail", required = false)
            @QueryParam("detail") boolean detail,
            @ApiParam(value = "Sort by column name", required = false, allowableValues = "id, dateCreated, title, lastCommitDate")
            @DefaultValue("dateCreated") @QueryParam("sortby") String sortby,
            @ApiParam(value = "Offset", required = false)
            @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of repositories to be returned in one call (-1 for all)", required = false)
            @DefaultValue("-1") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException,
        SfSystemException {
        // The sort column is checked before any service call, so a bad column fails without
        // touching the backend; the API docs list that failure as a 500.
        SortableRepositoryList.checkSortBy(sortby);
        ExternalSystemKey systemKey = new ExternalSystemKey(serverId);
        // The loaded data is not used; this lookup only decides, through any exception it throws,
        // whether the server may be listed.
        integrationService.getExternalSystemData(systemKey,
                new UserSessionKey[] { sessionKey });
        RepositoryList allRepos;
        // The detail flag picks which listing call is made, detailed or plain; both calls take the
        // same arguments.
        allRepos = detail
            ? scmService.listRepositoriesDetailed(systemKey,
                new UserSessionKey[] { sessionKey })
            : scmService.listRepositories(systemKey,
                new UserSessionKey[] { sessionKey });
        RepositoryList reposWithViewAccess = new RepositoryList();
        // The filtered list keeps the source list's column names, so the entity builder reads its
        // rows with the same layout.
        reposWithViewAccess.setColumnNames(allRepos.getColumnNames());
        for (Object rRowObj : allRepos) {
            // Filter out the repos for which user doesn't have view access
            RepositoryRow rRow = (RepositoryRow) rRowObj;
            boolean userHasViewAccess = true;
            String repositoryPath = rRow.getRepositoryPath();
            // Two failures only hide the row: an unresolvable repository or a denied VIEW
            // permission. Any other exception from these calls ends the whole request.
            try {
                FolderPath folderPath =
                    scmService.getFolderPathFromRepositoryDirectory(systemKey,
                        repositoryPath, new UserSessionKey[] { sessionKey });
                // VIEW is checked against the project path of the resolved folder and against the
                // folder itself, for the calling user.
                accessControlService.checkPermission(userDO.getUsername(),
                    folderPath.getProjectPath(),
                    RepositoryType.CATEGORY_VIEW.VIEW, folderPath,
                    new UserSessionKey[] { sessionKey });
            } catch (NoSuchRepositoryException e) {
                // Skip repositories that cannot be resolved to a folder path
                userHasViewAccess = false;
            } catch (RBACPermissionDeniedException e) {
                userHasViewAccess = false;
            }
            if (userHasViewAccess) {
                reposWithViewAccess.add(rRow);
            }
        }
        // Sorting runs after filtering, so the offset and count passed below refer to positions in
        // the filtered, sorted list.
        sort(reposWithViewAccess, sortby, sessionKey);
        Map<String, String> pathParamMap = new HashMap<String, String>();
        pathParamMap.put("serverId", serverId);
        // Fills serverId into this class's path template, giving for example
        // "/servers/exsy1001/repositories". The entity builder receives that path without any
        // query parameters.
        UriBuilder uriBuilder = UriBuilder.fromPath(UriBuilder.fromResource(
            ServerRepositoryController.class).buildFromMap(pathParamMap).getPath());
        GetRepositoriesEntity result = GetRepositoriesEntity.fromRepositoryList(uriBuilder,
        		reposWithViewAccess, true, sortby, offset, count, detail,
                resourceSpace.getVersionNumber());
        result.getLinks().addSelf(getRepositoriesLink(serverId, sortby, offset, count));
        return Response.ok().entity(result).build();
    }

    /**
     * Builds the self link from the same template plus the paging query. For serverId "exsy1001",
     * sortby "dateCreated", offset 0 and count -1 the href is
     * "~/servers/exsy1001/repositories?sortby=dateCreated&offset=0&count=-1".
     */
    private static Link getRepositoriesLink(String serverId, String sortby, int offset, int count) {
        String path =
        		UriBuilder.fromResource(ServerRepositoryController.class).build(serverId).getPath();
        UriBuilder uriBuilder =
        		UriBuilder.fromPath(path).queryParam("sortby", sortby).queryParam(
                "offset", offset).queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
