/*
 * Exposes REST endpoints under /repositories to list, read, create, update and delete source
 * repositories and to fetch checkout commands for one repository. Each single-repository endpoint
 * first loads the RepositoryDO through scmService, because the permission check needs that
 * object's project path and key, and only then acts on it or builds its response entity. The list
 * endpoint collects every project visible to the session via coreService and asks scmService for
 * repositories across those projects. Read and write responses carry the repository version as an
 * ETag, and updates must send that version back in If-Match. getRepositoryLinks and
 * getRepositoriesLink build the hypermedia links that point back into these endpoints.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.SortableRepositoryList;
import com.galroto.ctf.rest.scm.entities.GetCheckoutCommandsEntity;
import com.galroto.ctf.rest.scm.entities.GetRepositoriesEntity;
import com.galroto.ctf.rest.scm.entities.GetRepositoryEntity;
import com.galroto.ctf.rest.scm.entities.PatchRepositoryEntity;
import com.galroto.ctf.rest.scm.entities.PostRepositoryEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Resource class rooted at /repositories; scmService, accessControlService, sort and the
 * getRepositoryEntity and getCheckoutCommandSpecification helpers it calls come from
 * ScmController.
 */
@Api(value = "Repositories", produces = MediaType.APPLICATION_JSON, consumes = MediaType.APPLICATION_JSON)
@Path("/repositories")
public class RepositoryController extends ScmController{
    /**
     * Used to list the caller's projects and to turn a project id into its ProjectPath.
     */
    @Inject
    private CoreService coreService;

    /**
     * Get a list of all repositories for a user.
     * 
     * @param detail
     *            Include detail
     * @param sortby
     *            Sort the list by creation date, id, title, last commit date.
     *            By default by creation date.
     * @param offset
     *            Offset of first item in the result. Default is 0.
     * @param count
     *            Max. number of repositories to be returned in one call. Default is
     *            -1, i.e. return all repositories.
     * @param sessionKey
     *            User session key
     * @param userDO
     *            User/caller
     * @param resourceSpace
     *            response resource space version
     * @return A list of repositories the user has access to.
     * @throws SfApplicationException
     * @throws SfSystemException
     */
    @GET
    @ApiOperation(value = "Gets repository list", response = GetRepositoriesEntity.class, nickname = "getRepositories")
    @ApiResponses(value = { @ApiResponse(code = 500, message = "Invalid sort column", response = ErrorEntity.class) })
    public Response getRepositories(@ApiParam(value = "Include detail", required = false)
                                    @QueryParam("detail") boolean detail,
                                    @ApiParam(value = "Sort by column name", required = false, allowableValues = "id, dateCreated, title, lastCommitDate")
                                    @DefaultValue("dateCreated")
                                    @QueryParam("sortby") String sortby,
                                    @ApiParam(value = "Offset", required = false)
                                    @DefaultValue("0")
                                    @QueryParam("offset") int offset,
                                    @ApiParam(value = "Max. number of repositories to be returned in one call (-1 for all)", required = false)
                                    @DefaultValue("-1")
                                    @QueryParam("count") int count,
                                    @Context UserSessionKey sessionKey,
                                    @Context UserDO userDO,
                                    @Context ResourceSpace resourceSpace
                                    ) throws SfApplicationException, SfSystemException {
        // Validates the sort column before any service call, so a bad sortby fails the request
        // without loading projects or repositories.
        SortableRepositoryList.checkSortBy(sortby);
        // Stays null when the project list is null or when one of the caught exceptions below is
        // thrown, and is then passed on as null to sort and to the entity builder.
        RepositoryList repos = null;
        try {
            // get all the projects the user has access to
            ProjectList<ProjectRow> projects = coreService.getProjectList(null,
                    sessionKey);
            if (projects != null) {
                // Only the project ids are needed for the cross-project repository query.
                List<ProjectKey> projectKeys = new ArrayList<ProjectKey>();
                for (ProjectRow projectRow : projects) {
                    projectKeys.add(projectRow.getId());
                }
                // The detail flag picks between the detailed and the plain summary listing; both
                // take the same project keys and session.
                repos = (detail ? scmService.listCrossProjectRepositorySummaryDetailed(
                        projectKeys, sessionKey) : scmService
                        .listCrossProjectRepositorySummary(projectKeys,
                                sessionKey));
            }
        } catch (RBACPermissionDeniedException ex) {
            // no access to any of the projects
        } catch (SearchQuerySyntaxException ex) {
            // ignored, no repositories listed
        } catch (NoSuchObjectException e) {
            // there was no project available for the current user.
        }
        // Sorting happens here on the full list, before offset and count are applied by the entity
        // builder.
        sort(repos, sortby, sessionKey);
        UriBuilder uriBuilder = UriBuilder
                .fromResource(RepositoryController.class);
        // The builder receives the whole list plus offset and count, so paging is applied when the
        // entity is built rather than in the service query.
        GetRepositoriesEntity result = GetRepositoriesEntity.fromRepositoryList(uriBuilder, repos, true,
                sortby, offset, count, detail, resourceSpace.getVersionNumber());
        // The self link repeats the same sortby, offset and count, so following it requests the
        // same page again.
        result.getLinks().addSelf(getRepositoriesLink(sortby, offset, count));
        return Response.ok().entity(result).build();
    }

    /**
     * The path pattern accepts only ids of the form reps followed by digits, for example reps1234;
     * other ids do not match this route.
     */
    @GET
    @ApiOperation(value = "Gets repository data by id.", response = GetRepositoryEntity.class,
            notes = "Provide replicaId in order to get replica specific checkout commands and API endpoint",
            nickname = "getRepository", responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG, description = "Repository data version", response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                            @ApiResponse(code = 404, message = "No such repository/replica server", response = ErrorEntity.class) })
    @Path("/{repositoryId:reps(\\d+)}")
    public Response getRepository(@PathParam("repositoryId") String repositoryId,
                                  @ApiParam(value = "Replica server id", required = false)
                                  @DefaultValue("") @QueryParam("replicaId") String replicaId,
                                  @Context UserSessionKey sessionKey,
                                  @Context UserDO userDO,
                                  @Context ResourceSpace resourceSpace
                                  ) throws SfApplicationException{
        // Its initial false value is replaced by the result of the hasPermission call below.
        boolean canEdit = false;
        // The repository must be loaded before any permission check, since the check needs its
        // project path and key.
        RepositoryDO repo = scmService.getRepositoryData(new RepositoryKey(repositoryId), sessionKey);
        // The returned value is not used; this call is the VIEW gate for the request, matching the
        // declared 403 response.
        accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW, repo.key(), sessionKey);
        // Unlike the VIEW check, this only asks whether EDIT is granted and records the answer, so
        // readers without edit rights still get the data with canEdit false.
        canEdit = accessControlService.hasPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_EDIT.EDIT, repo.key(), sessionKey);
        // replicaId defaults to an empty string when the query parameter is absent; per the
        // operation notes, it selects replica-specific checkout commands and API endpoint.
        GetRepositoryEntity repoEntity = getRepositoryEntity(userDO, repo, replicaId, canEdit, sessionKey, resourceSpace.getVersionNumber());
        // The ETag is the repository version marked weak (second argument true), so version 7
        // becomes W/"7".
        return Response.ok().entity(repoEntity).tag(new EntityTag(String.valueOf(repoEntity.getVersion()), true)).build();
    }

    @PATCH
    @ApiOperation(value = "Updates repository data by id", response = GetRepositoryEntity.class, consumes = MediaType.APPLICATION_JSON, nickname = "updateRepository")
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                            @ApiResponse(code = 404, message = "No such repository", response = ErrorEntity.class),
                            @ApiResponse(code = 409, message = "Conflict", response = ErrorEntity.class),
                            @ApiResponse(code = 412, message = "Missing If-Match header", response = ErrorEntity.class) })
    @Path("/{repositoryId:reps(\\d+)}")
    public Response updateRepository(@ApiParam(value = "Updated repository info", required = true) PatchRepositoryEntity repoEntity,
            @ApiParam(value = "Repository version", required = true) @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
            @PathParam("repositoryId") String repositoryId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Built from the already pattern-checked path id, for example reps42.
        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);
        // EDIT is checked before the If-Match comparison, so a caller without rights is refused
        // whether or not its version is current.
        accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_EDIT.EDIT, repo.key(), sessionKey);
        // Compares the client's If-Match tag against the stored version as a strong tag, for
        // example "7" against version 7; the declared 412 and 409 responses cover a missing header
        // and a version mismatch.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(repo.getVersion()), false));
        // The patch body is validated only after permission and version checks pass, and before it
        // touches the loaded object.
        repoEntity.validate();
        // update repository data object
        repoEntity.updateRepositoryDo(repo);
        // send to service
        scmService.setRepositoryData(repo, sessionKey);
        // Reads the repository back after saving so the returned entity and its ETag carry the
        // version stored after the update, not the pre-update copy; canEdit is passed as true
        // since EDIT was just confirmed.
        GetRepositoryEntity entity = getRepositoryEntity(userDO, scmService.getRepositoryData(repo.key(), sessionKey), true, sessionKey, resourceSpace.getVersionNumber());
        // This ETag is strong (second argument false), unlike the weak one returned by
        // getRepository.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(entity.getVersion()), false)).build();
    }

    @GET
    @ApiOperation(value = "Gets repository checkout commands", response = GetCheckoutCommandsEntity.class)
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such repository", response = ErrorEntity.class) })
    @Path("/{repositoryId:reps(\\d+)}/checkout-commands")
    public Response getCheckoutCommands(@PathParam("repositoryId") String repositoryId,
                                        @Context UserSessionKey sessionKey,
                                        @Context UserDO userDO,
                                        @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        // Same load-then-check order as getRepository, using the VIEW permission.
        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);
        accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW, repo.key(), sessionKey);
        // A null replica argument is passed here, so no replica is selected for these commands.
        CheckoutCommand.CheckoutCommandSpecification specification = getCheckoutCommandSpecification(userDO, repo, null, sessionKey);
        // The raw path id and a null replica id are passed through to the entity along with the
        // specification.
        GetCheckoutCommandsEntity entity = GetCheckoutCommandsEntity.fromCheckoutCommandSpecification(repositoryId, null, specification, resourceSpace.getVersionNumber());
        return Response.ok().entity(entity).build();
    }

    @POST
    @ApiOperation(value = "Creates repository", response = GetRepositoryEntity.class, code = 201, nickname = "createRepository",
            responseHeaders = @ResponseHeader(name = HttpHeaders.LOCATION, description = "New repository resource", response = URI.class))
    @ApiResponses(value = { @ApiResponse(code = 202, message = "Repository creation is requested, waiting for admin approval ", response = GetRepositoryEntity.class),
                            @ApiResponse(code = 400, message = "Invalid parameter", response = ErrorEntity.class),
                            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                            @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class),
                            @ApiResponse(code = 500, message = "Repository already exists/invalid name/SCM limitation.", response = ErrorEntity.class)
     })
    public Response createRepository(@ApiParam(value = "New repository data", required = true) PostRepositoryEntity repoEntity,
                                     @Context UserSessionKey sessionKey,
                                     @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException{
        // The body is validated before the project lookup, so malformed input is rejected without
        // any service call.
        repoEntity.validate();
        // Resolves the project id to its path; an id that names something other than a project
        // fails here with NoSuchObjectException.
        ProjectPath prjPath = getProjectPath(repoEntity.getProjectId(), sessionKey);
        // The permission is checked on the project's SCM application folder with
        // CREATE_REPOSITORY, since the repository itself has no key yet.
        accessControlService.checkPermission(userDO.getUsername(), prjPath, ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY, ScmApplication.getApplicationFolder(prjPath), sessionKey);
        // The system id from the body becomes the key of the external SCM integration the
        // repository is created on.
        ExternalSystemKey integrationKey = new ExternalSystemKey(repoEntity.getSystemId());
        String comment = repoEntity.getComment();
        // Passes every request field to the service; the parameter list is converted with
        // ProjectRepositoryController's helper.
        RepositoryDO repo = scmService.createRepository(prjPath,
                repoEntity.getRepositoryDirectory(), repoEntity.getTitle(),
                repoEntity.getDescription(), repoEntity.isIdRequiredOnCommit(),
                integrationKey, comment, repoEntity.isHideMonitoringDetails(),
                repoEntity.isSearchEnabled(),
                ProjectRepositoryController.toRepositoryParamDOArray(repoEntity.getParameters()),
                sessionKey);
        // A null return means the creation was only requested, and the request is answered with
        // 202 instead of 201.
        if (repo == null) {
            // creation was requested but not done yet (waiting for approval)
            GetRepositoryEntity requestedEntity = new GetRepositoryEntity(
                    null,
                    null,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    repoEntity.getTitle(),
                    repoEntity.getDescription(),
                    repoEntity.getProjectId(), repoEntity.isIdRequiredOnCommit(), false,
                    repoEntity.isSearchEnabled(),
                    repoEntity.getRepositoryDirectory(),
                    null, null,
                    repoEntity.getSystemId(),
                    null,
                    repoEntity.isHideMonitoringDetails(), false,
                    repoEntity.getParameters(),
                    null,
                    null,
                    null
            );
            // No Location header or ETag is sent here because there is no resource to point at.
            return Response.accepted().entity(requestedEntity).build();
        }
        // canEdit is set to true directly for the new repository, with no hasPermission call as in
        // getRepository.
        boolean canEdit = true;
        GetRepositoryEntity result =  getRepositoryEntity(userDO, repo , canEdit, sessionKey, resourceSpace.getVersionNumber());
        URI location = null;
        // The Location header is taken from the entity's self link rather than built separately,
        // so it matches the link in the body.
        Link locationLink = result.getLinks().getSelf();
        if (locationLink != null) {
            try {
                // The self link is resolved against the resource space base URI to give an
                // absolute URI.
                location = locationLink.toAbsoluteUri(resourceSpace
                        .getBaseUri());
            } catch (MalformedURLException ex) {
                // leave location unset
            }
        }
        // The 201 response carries the new repository, its Location and a strong ETag of its
        // version.
        return Response.created(location)
                .entity(result)
                .tag(new EntityTag(String.valueOf(result.getVersion()), false)).build();
    }

    @DELETE
    @ApiOperation(value = "Deletes a repository by id", code=204, nickname = "deleteRepository")
    @ApiResponses(value = { @ApiResponse(code = 204, message = "Repository is deleted"),
                            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                            @ApiResponse(code = 404, message = "No such repository", response = ErrorEntity.class) })
    @Path("/{repositoryId:reps(\\d+)}")
    public Response deleteRepository(@PathParam("repositoryId") String repositoryId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The key is built once and reused for both the lookup and the delete call.
        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        // Loading first supplies the project path for the DELETE check and raises the declared 404
        // for an unknown repository before anything is removed.
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);
        accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_DELETE.DELETE, repo.key(), sessionKey);
        scmService.deleteRepository(repoKey, sessionKey);
        // A successful delete returns 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Turns any object id into a ProjectPath, accepting only ids that belong to a project.
     */
    private ProjectPath getProjectPath(String projectId,
            UserSessionKey sessionKey) throws NoSuchObjectException {
        // The lookup works for objects of any type, so the type must be checked before the result
        // is treated as a project.
        ObjectKey objectKey = this.coreService.getObjectKey(projectId,
                sessionKey);
        // An id of another type, such as a repository id, resolves to an object but is rejected
        // here as if no such project existed.
        if (!objectKey.getObjectType().equals(ProjectType.getType())) {
            throw new NoSuchObjectException(projectId);
        }
        // The cast relies on the type check above, which leaves only project keys at this point.
        return (ProjectPath) this.coreService.getObjectPath(objectKey,
                sessionKey);
    }

    /**
     * Builds the links a repository entity advertises, all derived from the repository id.
     */
    public static LinkMap getRepositoryLinks(String repositoryId, int version) {
        LinkMap result = new LinkMap();
        // The self link targets getRepository, so its href has the form /repositories/reps42 for
        // id reps42.
        result.addSelf(Link.toMethod(RepositoryController.class,
                "getRepository", repositoryId));
        // Delete and update share the self href and differ only in the HTTP method attached to
        // each link.
        result.add("delete", result.getSelf().getHref(), "DELETE");
        result.add("update", result.getSelf().getHref(), "PATCH");
        // Points at the checkout-commands sub-resource, for example
        // /repositories/reps42/checkout-commands.
        result.add("checkoutCommands", Link.toMethod(RepositoryController.class,
                "getCheckoutCommands", repositoryId));
        return result;
    }

    /**
     * Gets a link to the list of repositories.
     *
     * @param sortby
     *            Sort by column name
     * @param offset
     *            Offset of the bulk
     * @param count
     *            Max. number of repositories to be included in the list on each
     *            page
     * @return A link pointing to list of repositories
     */
    private static Link getRepositoriesLink(String sortby, int offset, int count) {
        // With sortby title, offset 20 and count 10 this gives
        // /repositories?sortby=title&offset=20&count=10, taking the base path from the class's
        // @Path.
        UriBuilder uriBuilder = UriBuilder
                .fromResource(RepositoryController.class)
                .queryParam("sortby", sortby)
                .queryParam("offset", offset)
                .queryParam("count", count);
        // The built URI is prefixed with a tilde before being wrapped in a Link.
        return new Link("~" + uriBuilder.build().toString());
    }
}
