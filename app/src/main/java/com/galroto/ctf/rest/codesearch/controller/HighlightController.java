/*
 * Serves highlighted excerpts for already found search documents, scoped to one repository, one
 * project or the whole site. Each endpoint validates the request body, resolves its scope, checks
 * access, then calls one shared helper that bounds the document id list and passes the query, the
 * scope field and values, and the split extension filters to the code search service. Repository
 * scopes use the inherited view-permission check, whereas project and site scopes rely on the
 * caller's visible project list unless the caller is a superuser.
 */
package com.galroto.ctf.rest.codesearch.controller;

import com.galroto.codesearch.searching.SearchException;
import com.galroto.codesearch.searching.SearchResult;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.codesearch.entities.PostHighlightRequestEntity;
import com.galroto.rest.RestException;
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

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api(value = "Highlighted excerpts of search results", produces = "application/json", consumes = "application/json")
@Path("/highlight")
public class HighlightController extends AbstractSearchController {

    /**
     * Upper bound on document ids per request; the lower bound is 1.
     */
    private static final int MAX_DOCUMENTS = 100;

    @POST
    @ApiOperation(value = "Highlights search results for a single repository", response = SearchResult.class, nickname = "codesearch_highlight_repository_path_post")
    @Path("/{projectPath:projects\\..+}/{scmPath:scm\\..+}")
    public Response highlightRepositoryFolderPost(
            @ApiParam("Project folder identifier")
            @PathParam("projectPath")
            String projectPath,
            @ApiParam("Repository folder identifier")
            @PathParam("scmPath")
            String scmPath,
            @ApiParam(value = "Search criteria", required = true)
            PostHighlightRequestEntity searchCriteria,
            @javax.ws.rs.core.Context
            UserSessionKey sessionKey,
            @javax.ws.rs.core.Context
            UserDO userDO
    ) throws SfApplicationException {
        // Validation comes first, so the repository lookup happens only after the body passes it.
        validate(searchCriteria);
        ProjectPath prjPath = new ProjectPath(projectPath);
        FolderPath fp = new FolderPath(prjPath, scmPath);
        RepositoryDO repo = scmService.getRepositoryData(fp, sessionKey);
        return highlightSingleRepo(repo, searchCriteria, userDO, sessionKey);
    }

    private Response highlightSingleRepo(RepositoryDO repo, PostHighlightRequestEntity searchCriteria, UserDO userDO, UserSessionKey sessionKey) throws SfApplicationException {
        assertAccess(userDO, repo.getPath().getProjectPath(), repo.key(), sessionKey);
        // The search is limited to the repositoryId field with this single GUID as its only value.
        String id = repo.getId().getGuid();
        List<String> repositories = Arrays.asList(id);
        return highlight(searchCriteria, "repositoryId", repositories, sessionKey);
    }

    /**
     * field names the index field to filter on and values the allowed entries; the site endpoint
     * passes null for both when the caller is a superuser.
     */
    private Response highlight(PostHighlightRequestEntity searchCriteria, String field, List<String> values, UserSessionKey sessionKey) throws SfApplicationException {
        List<String> documentIds = searchCriteria.getDocumentIds();
        // A missing list, an empty one or, for example, 101 ids gets a 400 before extensions are
        // parsed or the index is searched.
        if (documentIds == null || documentIds.isEmpty() || documentIds.size() > MAX_DOCUMENTS) {
            return Response.status(400).entity("Must provide 1-" + MAX_DOCUMENTS + " document_ids").build();
        }
        try {
            String[][] extArrays = transformExtensions(searchCriteria);
            // extArrays[0] holds the included extensions and extArrays[1] the excluded ones, as
            // built by transformExtensions.
            SearchResult result = codeSearchService.getHighlights(documentIds, searchCriteria.getQuery(), field, values, extArrays[0], extArrays[1], 0, sessionKey);
            return Response.ok().entity(result).build();
        } catch (SearchException e) {
            // Search failures become a 500 RestException tagged CodeSearchException, keeping the
            // original as cause.
            throw new RestException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "CodeSearchException", e);
        }
    }

    @POST
    @ApiOperation(value = "Highlights search results for a single repository", response = SearchResult.class, nickname = "codesearch_highlight_repository_id_post")
    @Path("/{repositoryId:reps(\\d+)}")
    public Response highlightRepositoryIdPost(
            @PathParam("repositoryId")
            String repositoryId,
            @ApiParam(value = "Search criteria", required = true)
            PostHighlightRequestEntity searchCriteria,
            @javax.ws.rs.core.Context
            UserSessionKey sessionKey,
            @javax.ws.rs.core.Context
            UserDO userDO
    ) throws SfApplicationException {
        validate(searchCriteria);
        RepositoryDO repo = scmService.getRepositoryData(new RepositoryKey(repositoryId), sessionKey);
        return highlightSingleRepo(repo, searchCriteria, userDO, sessionKey);
    }

    @POST
    @ApiOperation(value = "Highlights search results for a project's repositories", response = SearchResult.class, nickname = "codesearch_highlight_project_path_post")
    @Path("/{projectPath:projects\\..+}")
    public Response highlightProjectFolderPost(
            @ApiParam("Project folder identifier")
            @PathParam("projectPath")
            String projectPathStr,
            @ApiParam(value = "Search criteria", required = true)
            PostHighlightRequestEntity searchCriteria,
            @javax.ws.rs.core.Context
            UserSessionKey sessionKey,
            @javax.ws.rs.core.Context
            UserDO userDO
    ) throws SfApplicationException {
        validate(searchCriteria);
        ProjectPath projectPath = new ProjectPath(projectPathStr);
        // The project key is looked up from the path, unlike the id endpoint, which builds it
        // straight from the id string.
        ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
        return highlightProject(projectKey, searchCriteria, userDO, sessionKey);
    }

    @POST
    @ApiOperation(value = "Highlights search results for a project's repositories", response = SearchResult.class, nickname = "codesearch_highlight_project_id_post")
    @Path("/{projectId:proj(\\d+)}")
    public Response highlightProjectIdPost(
            @PathParam("projectId")
            String projectId,
            @ApiParam(value = "Search criteria", required = true)
            PostHighlightRequestEntity searchCriteria,
            @javax.ws.rs.core.Context
            UserSessionKey sessionKey,
            @javax.ws.rs.core.Context
            UserDO userDO
    ) throws SfApplicationException {
        validate(searchCriteria);
        // The id string, "proj" followed by digits, is wrapped directly as the key; no access
        // check happens until highlightProject.
        ProjectKey projectKey = new ProjectKey(projectId);
        return highlightProject(projectKey, searchCriteria, userDO, sessionKey);
    }

    private Response highlightProject(ProjectKey projectKey, PostHighlightRequestEntity searchCriteria, UserDO userDO, UserSessionKey sessionKey) throws SfApplicationException {
        String projectGuid = projectKey.getGuid();
        // Superusers skip the membership test; other callers need the project's GUID in their own
        // project list, and a null list counts as no access, giving 403.
        if (!userDO.getIsSuperUser()) {
            List<String> projectIds = getProjectIds(sessionKey);
            if (projectIds == null || !projectIds.contains(projectGuid)) {
                return Response.status(Response.Status.FORBIDDEN.getStatusCode()).entity("Access to project denied").build();
            }
        }
        // Filters on projectId with the one GUID.
        return highlight(searchCriteria, "projectId", Arrays.asList(projectGuid), sessionKey);
    }

    @POST
    @ApiOperation(value = "Highlights search results for all accessible repositories", response = SearchResult.class, nickname = "codesearch_highlight_site_post")
    public Response highlightSitePost(
            @ApiParam(value = "Search criteria", required = true)
            PostHighlightRequestEntity searchCriteria,
            @javax.ws.rs.core.Context
            UserSessionKey sessionKey,
            @javax.ws.rs.core.Context
            UserDO userDO
    ) throws SfApplicationException {
        validate(searchCriteria);
        if (userDO.getIsSuperUser()) {
            // No field or values are passed, so no project filter is supplied for a superuser.
            return highlight(searchCriteria, null, null, sessionKey);
        } else {
            // Other users are scoped to the GUIDs of their listed projects, passed through as
            // returned, null included.
            List<String> projectIds = getProjectIds(sessionKey);
            return highlight(searchCriteria, "projectId", projectIds, sessionKey);
        }
    }
}
