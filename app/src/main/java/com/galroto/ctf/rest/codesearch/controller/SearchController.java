/*
 * Exposes code search over REST at /search, with GET and POST forms for a single repository, a
 * single project or the whole site. Repositories and projects can be named by folder path or by a
 * prefixed numeric id. Each endpoint resolves its target, builds or receives a
 * PostSearchRequestEntity, and passes it to a shared helper. That helper calls codeSearchService
 * for documents of type "file", filtered by a field and a list of values. Search failures become a
 * RestException carrying HTTP 500, and site searches limit non-superusers to the projects the core
 * service lists for their session.
 */
package com.galroto.ctf.rest.codesearch.controller;

import com.galroto.codesearch.searching.SearchException;
import com.galroto.codesearch.searching.SearchResult;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.codesearch.entities.PostSearchRequestEntity;
import com.galroto.rest.RestException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * REST controller to search files.
 */
@Api(value = "Search", produces = "application/json", consumes = "application/json")
@Path("/search")
public class SearchController extends AbstractSearchController
{

    /**
     * Matches two segments such as projects.p1/scm.r1: the first must be "projects." and the
     * second "scm.", each followed by at least one character, and the criteria arrive as the JSON
     * body.
     */
    @POST
    @Path("/{projectPath:projects\\..+}/{scmPath:scm\\..+}")
    @ApiOperation(value = "Submits search criteria for a single repository", 
            response = SearchResult.class, nickname = "codesearch_repository_path_post")
    public Response searchRepositoryFolderPost(
            @ApiParam(value = "Project folder identifier") @PathParam("projectPath") String projectPath,
            @ApiParam(value = "Repository folder identifier") @PathParam("scmPath") String scmPath,
            @ApiParam(value = "Search criteria", required = true) PostSearchRequestEntity searchCriteria,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        // The criteria are checked before any repository lookup, so a rejected request never
        // reaches the SCM service.
        validate(searchCriteria);
        ProjectPath prjPath = new ProjectPath(projectPath);
        // The repository is located by its folder within the given project rather than by an id.
        FolderPath fp = new FolderPath(prjPath, scmPath);
        RepositoryDO repo = scmService.getRepositoryData(fp, sessionKey);
        return searchSingleRepo(repo, searchCriteria, userDO, sessionKey);
    }

    /**
     * Shared by the four single-repository endpoints: checks the caller's access to the
     * repository, then searches only file documents whose repositoryId is this repository's GUID.
     */
    private Response searchSingleRepo(
            RepositoryDO repo,
            PostSearchRequestEntity searchCriteria,
            UserDO userDO,
            UserSessionKey sessionKey)
    throws SfApplicationException
    {
        // The access check runs before any search is issued, and the project path is taken from
        // the resolved repository itself, not from the request.
        assertAccess(userDO, repo.getPath().getProjectPath(), repo.key(), sessionKey);
        String id = repo.getId().getGuid();
        // A one-element list holding only this repository's GUID, so the filter names exactly one
        // repository.
        List<String> repositories = Arrays.asList(id);
        return search(searchCriteria, "file", "repositoryId", repositories, sessionKey);
    }

    /**
     * Common search path: turns the criteria's extensions into two arrays, queries documents of
     * docType restricted by field and values, logs the total hit count at debug level and returns
     * the SearchResult as a 200 response body.
     */
    private Response search(PostSearchRequestEntity searchCriteria, String docType, String field, List<String> values, UserSessionKey sessionKey) throws SfApplicationException {
        try {
            // transformExtensions runs inside the try, but only SearchException is translated
            // here; any other exception propagates unchanged.
            String[][] extArrays = transformExtensions(searchCriteria);
            SearchResult result = codeSearchService.search(searchCriteria.getQuery(), docType, field, values, extArrays[0], extArrays[1], -1, -1, sessionKey);
            smLogger.debug("CodeSearch " + result.getTotalCount() + " hits found");
            return Response.ok().entity(result).build();
        } catch (SearchException e) {
            // The SearchException is kept as the cause of a RestException with status 500 and the
            // label CodeSearchException.
            throw new RestException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "CodeSearchException", e);
        }
    }

    /**
     * Matches one segment of "reps" followed by one or more digits, e.g. reps1001; the whole
     * segment, prefix included, is handed to RepositoryKey.
     */
    @POST
    @Path("/{repositoryId:reps(\\d+)}")
    @ApiOperation(value = "Submits search criteria for a single repository",
        response = SearchResult.class, nickname = "codesearch_repository_id_post")
    public Response searchRepositoryIdPost(
            @PathParam("repositoryId") String repositoryId,
            @ApiParam(value = "Search criteria", required = true) PostSearchRequestEntity searchCriteria,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        validate(searchCriteria);
        RepositoryDO repo = scmService.getRepositoryData(new RepositoryKey(repositoryId), sessionKey);
        return searchSingleRepo(repo, searchCriteria, userDO, sessionKey);
    }

    /**
     * GET form of the folder-path repository search; the search string comes from the q query
     * parameter instead of a body.
     */
    @GET
    @Path("/{projectPath:projects\\..+}/{scmPath:scm\\..+}")
    @ApiOperation(value = "Submits search criteria for a single repository", 
            response = SearchResult.class, nickname = "codesearch_repository_path_get")
    public Response searchRepositoryFolderGet(@ApiParam(value = "Project folder identifier") @PathParam("projectPath") String projectPath,
            @ApiParam(value = "Repository folder identifier") @PathParam("scmPath") String scmPath,
            @ApiParam(value = "Search criteria", required = true) @QueryParam("q") String queryString,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        ProjectPath prjPath = new ProjectPath(projectPath);
        FolderPath fp = new FolderPath(prjPath, scmPath);
        RepositoryDO repo = scmService.getRepositoryData(fp, sessionKey);
        // Built with a null extension array, so GET searches never carry an extension filter.
        PostSearchRequestEntity searchCriteria = new PostSearchRequestEntity(queryString, null);
        return searchSingleRepo(repo, searchCriteria, userDO, sessionKey);
    }

    /**
     * GET form of the id-based repository search, taking its search string from q.
     */
    @GET
    @Path("/{repositoryId:reps(\\d+)}")
    @ApiOperation(value = "Submits search criteria for a single repository", 
            response = SearchResult.class, nickname = "codesearch_repository_id_get")
    public Response searchRepositoryIdGet(
            @PathParam("repositoryId") String repositoryId,
            @ApiParam(value = "Search criteria", required = true) @QueryParam("q") String queryString,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        RepositoryDO repo = scmService.getRepositoryData(new RepositoryKey(repositoryId), sessionKey);
        PostSearchRequestEntity searchCriteria = new PostSearchRequestEntity(queryString, null);
        return searchSingleRepo(repo, searchCriteria, userDO, sessionKey);
    }

    /**
     * Project-wide search by folder path; the path is turned into a ProjectKey through the core
     * service before searching.
     */
    @POST
    @Path("/{projectPath:projects\\..+}")
    @ApiOperation(value = "Submits search criteria for a project's repositories", 
            response = SearchResult.class, nickname = "codesearch_project_path_post")
    public Response searchProjectFolderPost(
            @ApiParam(value = "Project folder identifier") @PathParam("projectPath") String projectPathStr,
            @ApiParam(value = "Search criteria", required = true) PostSearchRequestEntity searchCriteria,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        validate(searchCriteria);
        ProjectPath projectPath = new ProjectPath(projectPathStr);
        // This lookup uses the caller's session key, so the key is resolved in that session's
        // context.
        ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
        return searchProject(projectKey, searchCriteria, sessionKey);
    }

    /**
     * Matches one segment of "proj" followed by digits, e.g. proj1234, which becomes the
     * ProjectKey directly without a core service lookup.
     */
    @POST
    @Path("/{projectId:proj(\\d+)}")
    @ApiOperation(value = "Submits search criteria for a project's repositories",
            response = SearchResult.class, nickname = "codesearch_project_id_post")
    public Response searchProjectIdPost(
            @PathParam("projectId") String projectId,
            @ApiParam(value = "Search criteria", required = true) PostSearchRequestEntity searchCriteria,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        validate(searchCriteria);
        ProjectKey projectKey = new ProjectKey(projectId);
        return searchProject(projectKey, searchCriteria, sessionKey);
    }

    /**
     * GET form of the folder-path project search, taking its search string from q.
     */
    @GET
    @Path("/{projectPath:projects\\..+}")
    @ApiOperation(value = "Submits search criteria for a project's repositories", 
            response = SearchResult.class, nickname = "codesearch_project_path_get")
    public Response searchProjectFolderGet(
            @ApiParam(value = "Project folder identifier") @PathParam("projectPath") String projectPathStr,
            @ApiParam(value = "Search criteria", required = true) @QueryParam("q") String queryString,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        ProjectPath projectPath = new ProjectPath(projectPathStr);
        ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
        PostSearchRequestEntity searchCriteria = new PostSearchRequestEntity(queryString, null);
        return searchProject(projectKey, searchCriteria, sessionKey);
    }

    /**
     * GET form of the id-based project search, taking its search string from q.
     */
    @GET
    @Path("/{projectId:proj(\\d+)}")
    @ApiOperation(value = "Submits search criteria for a project's repositories",
            response = SearchResult.class, nickname = "codesearch_project_id_get")
    public Response searchProjectIdGet(
            @PathParam("projectId") String projectId,
            @ApiParam(value = "Search criteria", required = true) @QueryParam("q") String queryString,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        ProjectKey projectKey = new ProjectKey(projectId);
        PostSearchRequestEntity searchCriteria = new PostSearchRequestEntity(queryString, null);
        return searchProject(projectKey, searchCriteria, sessionKey);
    }

    /**
     * Shared by the four project endpoints: searches file documents whose projectId is the
     * project's GUID.
     */
    private Response searchProject(
            ProjectKey projectKey,
            PostSearchRequestEntity searchCriteria,
            UserSessionKey sessionKey)
    throws SfApplicationException
    {
        return search(searchCriteria, "file", "projectId",
                Arrays.asList(projectKey.getGuid()), sessionKey);
    }

    /**
     * Bound to /search itself with no further path segment; the criteria come from the body.
     */
    @POST
    @ApiOperation(value = "Submits search criteria for all accessible repositories",
            response = SearchResult.class, nickname = "codesearch_site_post")
    public Response searchSitePost(@ApiParam(value = "Search criteria", required = true) PostSearchRequestEntity searchCriteria,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        return searchSite(searchCriteria, sessionKey, userDO);
    }

    /**
     * GET form of the site search, taking its search string from q.
     */
    @GET
    @ApiOperation(value = "Submits search criteria for all accessible repositories",
            response = SearchResult.class, nickname = "codesearch_site_get")
    public Response searchSiteGet(@ApiParam(value = "Search criteria", required = true) @QueryParam("q") String queryString,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException
    {
        PostSearchRequestEntity searchCriteria = new PostSearchRequestEntity(queryString, null);
        return searchSite(searchCriteria, sessionKey, userDO);
    }

    /**
     * Site-wide search: superusers query every file with no field filter, while other users are
     * limited to the projects listed for their session.
     */
    private Response searchSite(PostSearchRequestEntity searchCriteria,
            UserSessionKey sessionKey, UserDO userDO)
    throws SfApplicationException
    {
        SearchResult result;
        String query = searchCriteria.getQuery();
        String[][] extArrays = transformExtensions(searchCriteria);
        try {
            // A null field and null values are passed for superusers, so this call applies no
            // projectId restriction.
            if (userDO.getIsSuperUser()) {
                result = codeSearchService.search(query, "file", null, null, extArrays[0], extArrays[1], -1, -1, sessionKey);
            } else {
                // The project list is fetched with the caller's session key, so its contents
                // depend on that session.
                ProjectList<ProjectRow> projects = coreService.getProjectList(null, sessionKey);
                List<String> projectIds = null;
                // If the service returns null, projectIds stays null; otherwise each row's GUID is
                // collected, e.g. rows with GUIDs a and b give [a, b].
                if (projects != null) {
                    projectIds = new ArrayList<String>(projects.size());
                    for (ProjectRow projectRow : projects) {
                        projectIds.add(projectRow.getId().getGuid());
                    }
                }
                result = codeSearchService.search(query, "file", "projectId", projectIds, extArrays[0], extArrays[1], -1, -1, sessionKey);
            }
        } catch (SearchException e) {
            // Same translation to a 500 RestException as in the shared search helper.
            throw new RestException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "CodeSearchException", e);
        }
        return Response.ok().entity(result).build();
    }
}
