/*
 * Serves the REST endpoints for one project's repositories: list, filter, summary, fetch one,
 * create, delete and move. Each handler first turns the projectId path segment into a ProjectPath
 * through getProjectPath. It then calls the SCM, core and access-control services, passing the
 * session as a one-element UserSessionKey array. The list and filter handlers share the same
 * steps: getDetailFields turns the detail flags into field names, GetRepositoriesEntity builds the
 * paged entity, and addRepositoryDetails then fills in optional per-repository data for only the
 * rows on that page. The single-repository handlers check permission against the repository's own
 * project before reading or changing it.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.SortableRepositoryList;
import com.galroto.ctf.rest.scm.entities.FilterRepositoriesRequestEntity;
import com.galroto.ctf.rest.scm.entities.GetCheckoutCommandsEntity;
import com.galroto.ctf.rest.scm.entities.GetRepositoriesEntity;
import com.galroto.ctf.rest.scm.entities.GetRepositoryEntity;
import com.galroto.ctf.rest.scm.entities.GetRepositoryReplicasEntity;
import com.galroto.ctf.rest.scm.entities.GetScmServerEntity;
import com.galroto.ctf.rest.scm.entities.GetSimpleRepositoryEntity;
import com.galroto.ctf.rest.scm.entities.PostRepositoryEntity;
import com.galroto.ctf.rest.scm.entities.RepositoriesSummaryEntity;
import com.galroto.ctf.rest.scm.entities.RepositoryParamEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
 * The projectId template admits either "proj" followed by digits or "projects." followed by
 * lowercase letters, digits, hyphens or underscores; getProjectPath branches on exactly these two
 * shapes.
 */
@Api(value = "Repositories",
produces = MediaType.APPLICATION_JSON,
consumes = MediaType.APPLICATION_JSON)
@Path("/projects/{projectId:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/repositories")
public class ProjectRepositoryController extends ScmController {

    /**
     * These are the same six names that getDetailFields adds when it sees "all", so any change to
     * that list should be made in both places.
     */
    private static final String DETAIL_FIELDS_NOTES = "Supported detail fields are 'checkoutCommands', "
	    + "'commitsThisWeek', 'monitoring', 'scmServer', 'unusedReplicas', 'usedReplicas'. " + "'all' special value is the shortcut to include all available  details.";

    /**
     * Resolves project ids and paths to object keys and canonical paths, and gives the destination
     * project key when moving.
     */
    @Inject
    private CoreService coreService;

    /**
     * Used only by addRepositoryDetails, to answer whether the current user monitors each
     * repository when "monitoring" is requested.
     */
    @Inject
    private MonitoringService monitorService;

    /**
     * Lists the project's repositories sorted by sortby, then pages them by offset and count,
     * where a count of -1 returns all of them.
     */
    @GET
    @ApiOperation(value = "Gets project repository list.", response = GetRepositoriesEntity.class,
	    nickname = "getProjectRepositories", notes = DETAIL_FIELDS_NOTES)
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	    @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class),
	    @ApiResponse(code = 500, message = "Invalid sort column", response = ErrorEntity.class) })
    public Response getProjectRepositories(@PathParam(value = "projectId") String projectId,
	    @ApiParam(value = "Include detail", required = false) @QueryParam(value = "detail") boolean detail,
	    @ApiParam(value = "Comma-separated list of detail fields to include in the response", required = false) @QueryParam(value = "detailFields") String detailFields,
	    @ApiParam(value = "Sort by column name", required = false,
		    allowableValues = "id, dateCreated, title, lastCommitDate") @QueryParam(value = "sortby") @DefaultValue(value = "dateCreated") String sortby,
	    @ApiParam(value = "Offset", required = false) @QueryParam(value = "offset") @DefaultValue(value = "0") int offset,
	    @ApiParam(value = "Max. number of repositories to be returned in one call (-1 for all)", required = false) @QueryParam(value = "count") @DefaultValue(value = "-1") int count,
	    @Context UserSessionKey sessionKey, @Context UserDO userDO,
	    @Context ResourceSpace resourceSpace) throws SfApplicationException, SfSystemException {
	// Validates the sort column before any project lookup, so a bad sortby fails without any
	// further service calls.
	SortableRepositoryList.checkSortBy(sortby);

	ProjectPath projectPath = getProjectPath(projectId, sessionKey);

	GetRepositoriesEntity result = getRepositoryList(projectId, projectPath, offset, count, sortby, detail,
		detailFields, sessionKey, userDO, resourceSpace);

	return Response.ok().entity(result).build();
    }

    /**
     * Like the GET list, except that filter, sort, offset and count come from the request body,
     * and the entity is returned directly with the default 200 status.
     */
    @POST
    @ApiOperation(value = "Filters project repository list", response = GetRepositoriesEntity.class,
	    nickname = "filterProjectRepositories", notes = DETAIL_FIELDS_NOTES, code = 200,
	    consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
    @ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid sort field", response = ErrorEntity.class),
	    @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	    @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class) })
    @Path(value = "/filter")
    public GetRepositoriesEntity filterProjectRepositories(@PathParam(value = "projectId") String projectId,
	    @ApiParam(value = "Include detail", required = false) @QueryParam(value = "detail") boolean detail,
	    @ApiParam(value = "Comma-separated list of detail fields to include in the response", required = false) @QueryParam(value = "detailFields") String detailFields,
	    @ApiParam(value = "filter repositories", required = false) FilterRepositoriesRequestEntity filterInfo,
	    @Context UserSessionKey sessionKey, @Context UserDO userDO,
	    @Context ResourceSpace resourceSpace) throws SfApplicationException {
	ProjectPath projectPath = getProjectPath(projectId, sessionKey);
	// Builds the collection path with projectId substituted, for example
	// "/projects/proj1004/repositories"; filterRepositoryDetails appends the detail query
	// parameters to it for the page links.
	Map<String, String> pathParamMap = new HashMap<String, String>();
	pathParamMap.put("projectId", projectId);
	UriBuilder uriBuilder = UriBuilder.fromPath(UriBuilder.fromResource(ProjectRepositoryController.class)
		.buildFromMap(pathParamMap).getPath());

	return filterRepositoryDetails(uriBuilder, projectPath, projectId, detail,
		detailFields, filterInfo, resourceSpace, sessionKey, userDO);

    }

    /**
     * Scans every repository in the project to report three things: the distinct SCM server ids in
     * use, whether any repository has search enabled, and whether any Git repository has a
     * non-default RepoCategory.
     */
    @GET
    @ApiOperation(value = "Gets a summary of project repositories features.",
	    response = RepositoriesSummaryEntity.class, nickname = "getProjectRepositoriesSummary")
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	    @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class) })
    @Path("/summary")
    public Response getProjectRepositoriesSummary(
	    @ApiParam("Project identifier") @PathParam("projectId") String projectId,
	    @Context UserSessionKey sessionKey, @Context UserDO userDO,
	    @Context ResourceSpace resourceSpace) throws SfApplicationException {
	// A list rather than a set keeps the server ids in first-seen order; the contains check below
	// keeps each id only once.
	List<String> serverIds = new ArrayList<String>();
	boolean searchEnabled = false;
	boolean gitReviewsEnabled = false;
	ProjectPath projectPath = getProjectPath(projectId, sessionKey);

	// The list rows lack the search flag and parameters, so the full RepositoryDO is fetched for
	// each row, which makes one extra service call per repository.
	RepositoryList<RepositoryRow> repos = this.scmService.listRepositories(projectPath,
		new UserSessionKey[] { sessionKey });

	for (RepositoryRow repoRow : repos) {
	    RepositoryDO repoDO = this.scmService.getRepositoryData(repoRow.getPath(),
		    new UserSessionKey[] { sessionKey });
	    String systemId = repoDO.getSystemId().getGuid();
	    if (!serverIds.contains(systemId)) {
		serverIds.add(systemId);
	    }
	    if (repoDO.getSearchEnabled()) {
		searchEnabled = true;
	    }
	    // Once one Git repository has qualified, the parameter scan is skipped for the rest of the
	    // repositories.
	    if (!gitReviewsEnabled) {
		// The adapter name is compared exactly and case-sensitively, so only adapters reporting
		// "Git" are examined.
		if (repoDO.getScmAdapterName().equals("Git")) {
		    RepositoryParamDO[] repoParams = repoDO.getParams();

		    for (RepositoryParamDO repoParam : repoParams) {
			// Only the first RepoCategory parameter counts: the loop breaks after it whether or
			// not it enabled reviews.
			if ("RepoCategory".equals(repoParam.getParamKey())) {
			    // For example, a value of "reviewed" enables reviews, while null, "" or "default"
			    // leaves the flag unchanged.
			    if (repoParam.getParamValue() != null && !repoParam.getParamValue().isEmpty() && !"default".equals(repoParam.getParamValue())) {
				gitReviewsEnabled = true;
			    }

			    break;
			}
		    }
		}
	    }
	}

	LinkMap links = new LinkMap();
	// The collection path is built from the positional projectId, and "/summary" is then appended
	// to form the self link.
	String path = UriBuilder.fromResource(ProjectRepositoryController.class).build(new Object[] { projectId }).getPath() + "/summary";
	links.addSelf(new Link(path));

	RepositoriesSummaryEntity result = new RepositoriesSummaryEntity(searchEnabled, gitReviewsEnabled, serverIds, links);

	return Response.ok().entity(result).build();
    }

    /**
     * The scmPath segment must start with "scm.". An empty replicaId is the default and is passed
     * through to getRepositoryEntity unchanged.
     */
    @GET
    @ApiOperation(
			value = "Gets repository data by repository path.",
		    response = GetRepositoryEntity.class,
		    notes = "Provide replicaId in order to get replica specific checkout commands and API endpoint",
		    nickname = "getProjectRepository",
		    responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG,
				    description = "Repository data version",
				    response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	    @ApiResponse(code = 404, message = "No such repository/replica server",
		    response = ErrorEntity.class) })
    @Path(value = "/{scmPath:scm\\..+}")
    public Response getProjectRepository(@ApiParam(value = "Project identifier") @PathParam(value = "projectId") String projectId,
	    @PathParam(value = "scmPath") String scmPath,
	    @ApiParam(value = "Replica server id", required = false) @QueryParam(value = "replicaId") @DefaultValue(value = "") String replicaId,
	    @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
		boolean canEdit = false;
		final ProjectPath prjPath = this.getProjectPath(projectId, sessionKey);
		// The repository is addressed by its folder path inside the resolved project rather than
		// by key.
		final FolderPath fp = new FolderPath(prjPath, scmPath);
		final RepositoryDO repo = this.scmService.getRepositoryData(fp, new UserSessionKey[] { sessionKey });
		
		// The VIEW check throws on denial and stops the request. The EDIT check below does not
		// throw; it only sets the canEdit flag that shapes the returned entity.
		accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW,
                repo.key(), new UserSessionKey[] { sessionKey });
		
		canEdit = accessControlService.hasPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_EDIT.EDIT,
                repo.key(), new UserSessionKey[] { sessionKey });
		
		final GetRepositoryEntity result = this.getRepositoryEntity(userDO, repo, replicaId, canEdit, sessionKey, resourceSpace.getVersionNumber());
		// The ETag carries the entity version as a weak tag (second argument true).
		return Response.ok().entity(result).tag(new EntityTag(String.valueOf(result.getVersion()), true)).build();
    }

    /**
     * Returns 201 with Location and ETag when the repository is created immediately, or 202 with
     * an echo of the request when creation awaits approval.
     */
    @POST
    @ApiOperation(
    		value = "Creates repository",
    		response = GetRepositoryEntity.class,
    		code = 201,
		    consumes = MediaType.APPLICATION_JSON,
		    nickname = "createProjectRepository",
		    responseHeaders = {
		    		@ResponseHeader(name = HttpHeaders.ETAG,
		    			    description = "Repository data version",
		    			    response = String.class),
		    		@ResponseHeader(name = HttpHeaders.LOCATION,
  			    			description = "New repository resource",
  			    			response = URI.class)
		    })
    @ApiResponses(value = { @ApiResponse(code = 202,
			    message = "Repository creation is requested, waiting for admin approval ",
			    response = GetRepositoryEntity.class),
	    @ApiResponse(code = 400, message = "Invalid parameter", response = ErrorEntity.class),
	    @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	    @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class),
	    @ApiResponse(code = 500, message = "Repository already exists/invalid name/SCM limitation.",
		    response = ErrorEntity.class) })
    public Response createProjectRepository(
	    @ApiParam(value = "New repository data", required = true) PostRepositoryEntity repoEntity,
	    @PathParam(value = "projectId") String projectId, @Context UserSessionKey sessionKey,
	    @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {

		// The body is validated before the project is resolved or any permission is checked.
		repoEntity.validate();
		
		final ProjectPath prjPath = this.getProjectPath(projectId, sessionKey);
		// Creation is authorised against the project's SCM application folder, not against any
		// repository.
		accessControlService.checkPermission(userDO.getUsername(), prjPath, ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY,
                ScmApplication.getApplicationFolder(prjPath), new UserSessionKey[] { sessionKey });
		
		final ExternalSystemKey integrationKey = new ExternalSystemKey(repoEntity.getSystemId());
		String comment = repoEntity.getComment();
		// A null parameter list is passed on as a null array, because toRepositoryParamDOArray
		// maps null to null.
		RepositoryDO repo = this.scmService.createRepository(prjPath, repoEntity.getRepositoryDirectory(), repoEntity.getTitle(), repoEntity.getDescription(), repoEntity.isIdRequiredOnCommit(), integrationKey, comment, repoEntity.isHideMonitoringDetails(), repoEntity.isSearchEnabled(), toRepositoryParamDOArray(repoEntity.getParameters()), new UserSessionKey[] { sessionKey });
		// A null result means the request was queued for approval: the 202 entity is built only
		// from request fields, with no id, no links and version -1.
		if (repo == null) {// Approval flow
		    GetRepositoryEntity requestedEntity = new GetRepositoryEntity(null, null, null, null, null, -1, null, repoEntity.getTitle(), repoEntity.getDescription(), projectId, repoEntity.isIdRequiredOnCommit(), false, repoEntity.isSearchEnabled(), repoEntity.getRepositoryDirectory(), null, null, repoEntity.getSystemId(), null, repoEntity.isHideMonitoringDetails(), false, repoEntity.getParameters(), null, null, null);
		    return Response.accepted().entity(requestedEntity).build();
		}
		// canEdit is set here without a hasPermission call, unlike the get and move handlers.
		boolean canEdit = true;
		final GetRepositoryEntity result = this.getRepositoryEntity(userDO, repo, canEdit, sessionKey, resourceSpace.getVersionNumber());
		
		URI location = null;
		// The Location header comes from the result's self link, made absolute against the base
		// URI; if there is no link or it is malformed, location stays null.
		final Link locationLink = result.getLinks().getSelf();
		if (locationLink != null) {
		    try {
			location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
		    } catch (MalformedURLException e) {
		    }
		}
		// Unlike the get and move handlers, this ETag is strong (second argument false).
		return Response.created(location).entity(result).tag(new EntityTag(String.valueOf(result.getVersion()), false)).build();
    }

    @DELETE
    @ApiOperation(value = "Deletes a repository by repository path", code = 204,
	    nickname = "deleteProjectRepository")
    @ApiResponses(value = { @ApiResponse(code = 204, message = "Repository is deleted."),
	    @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	    @ApiResponse(code = 404, message = "No such project/repository", response = ErrorEntity.class) })
    @Path(value = "/{scmPath:scm\\..+}")
    public Response deleteProjectRepository(@PathParam(value = "projectId") String projectId,
	    @PathParam(value = "scmPath") String scmPath, @Context UserSessionKey sessionKey,
	    @Context UserDO userDO) throws SfApplicationException {
	// The repository is loaded first so that DELETE permission is checked against its key and its
	// own project path; a missing repository fails before the check.
	final FolderPath fp = new FolderPath(this.getProjectPath(projectId, sessionKey), scmPath);
	final RepositoryDO repo = this.scmService.getRepositoryData(fp, new UserSessionKey[] { sessionKey });
	accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_DELETE.DELETE, repo.key(), new UserSessionKey[] { sessionKey });
	
	this.scmService.deleteRepository(repo.key(), new UserSessionKey[] { sessionKey });
	return Response.noContent().build();
    }

	/**
     * Moves a repository into a different project
     */
    @PUT
    @ApiOperation(value = "Moves a repository into a project",
		    code = 200,
		    consumes = MediaType.APPLICATION_JSON,
		    nickname = "moveRepositoryIntoProject",
		    produces = MediaType.APPLICATION_JSON,
		    response = GetRepositoryEntity.class)
    @ApiResponses(value = 
		    { @ApiResponse(code = 200, message = "Repository is moved successfully."),
	          @ApiResponse(code = 403, message = "Permission denied"),
	          @ApiResponse(code = 404, message = "Invalid project or repository identifier") })
    @Path(value = "/{repositoryId:reps(\\d+)}")
    public Response moveRepository(
	    @ApiParam(value = "Project id", required = true) @PathParam(value = "projectId") String projectId,
	    @ApiParam(value = "Repository id", required = true) @PathParam(value = "repositoryId") String repositoryId,
	    @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
	    throws SfApplicationException {
	// The path's projectId names the destination project; repositoryId must match "reps" followed
	// by digits.
	RepositoryKey repositoryKey = new RepositoryKey(repositoryId);
	ProjectPath destinationProjectPath = getProjectPath(projectId, sessionKey);
	ProjectKey destinationProjectKey = this.coreService.getProjectKey(destinationProjectPath, sessionKey);

	RepositoryDO repositoryData = this.scmService.getRepositoryData(repositoryKey,
		new UserSessionKey[] { sessionKey });
	// Moving a repository into the project it is already in is rejected as invalid input on the
	// "projectId" field.
	if (repositoryData.getProjectId().equals(destinationProjectKey)) {
	    throw new InvalidInputException("projectId",
		    "Repository " + repositoryId + " is already in project " + projectId + ".");
	}
	
	// A move needs DELETE on the repository in its current project and CREATE_REPOSITORY in the
	// destination project; both checks run before the move.
	accessControlService.checkPermission(userDO.getUsername(), repositoryData.getPath().getProjectPath(),
            RepositoryType.CATEGORY_DELETE.DELETE, repositoryData.key(), new UserSessionKey[] { sessionKey });
        checkGeneralPermission(userDO.getUsername(), destinationProjectPath,
            ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY, sessionKey);
		
	this.scmService.moveRepository(repositoryKey, destinationProjectKey, new UserSessionKey[] { sessionKey });

	// The repository is re-read after the move so that its path and the EDIT check reflect the
	// destination project.
	RepositoryDO repo = this.scmService.getRepositoryData(repositoryKey, new UserSessionKey[] { sessionKey });
	boolean canEdit = accessControlService.hasPermission(userDO.getUsername(), repo.getPath().getProjectPath(),
			RepositoryType.CATEGORY_EDIT.EDIT, repo.key(), new UserSessionKey[] { sessionKey });
	GetRepositoryEntity result = getRepositoryEntity(userDO, repo, null,  canEdit, sessionKey, resourceSpace.getVersionNumber());
	return Response.ok().entity(result).tag(new EntityTag(String.valueOf(result.getVersion()), true)).build();
    }

    /**
     * Maps the legacy detail flag and the comma-separated field list to a set of names. For
     * example, detail=true with " monitoring , ALL" gives commitsThisWeek and monitoring, and then
     * all six names. Names are trimmed and kept as given; only "all" is matched
     * case-insensitively.
     */
    private Set<String> getDetailFields(boolean detail, String detailFieldsStr) {
	Set<String> detailFields = new HashSet<String>();
	// "commitsThisWeek" detail is the legacy one.
	if (detail) {
	    detailFields.add("commitsThisWeek");
	}
	if (!StringUtil.isEmpty(detailFieldsStr)) {

	    String[] fieldArr = detailFieldsStr.split(",");
	    for (String field : fieldArr) {
		String useField = field.trim();
		if (StringUtil.isEqual("all", useField.toLowerCase())) {
		    detailFields.add("checkoutCommands");
		    detailFields.add("commitsThisWeek");
		    detailFields.add("monitoring");
		    detailFields.add("scmServer");
		    detailFields.add("unusedReplicas");
		    detailFields.add("usedReplicas");
		    // Entries after "all" are not read, since "all" already covers every known field;
		    // entries before it stay in the set.
		    break;
		} else {
		    detailFields.add(useField);
		}
	    }

	}
	return detailFields;
    }

    /**
     * Runs the GET list: chooses a plain or detailed listing, sorts it, builds the paged entity,
     * then adds any extra details.
     */
    private GetRepositoriesEntity getRepositoryList(String projectId, ProjectPath path, int offset, int count,
	    String sortby, boolean detail, String detailFieldsStr, UserSessionKey sessionKey, UserDO userDO,
	    ResourceSpace resourceSpace)
	    throws SfApplicationException {

	Set<String> detailFields = getDetailFields(detail, detailFieldsStr);
	boolean obsoleteDetail = detailFields.contains("commitsThisWeek");
	// commitsThisWeek is the only detail computed by the service listing itself, so it alone
	// selects listRepositoriesDetailed.
	RepositoryList repos = (obsoleteDetail) ? this.scmService.listRepositoriesDetailed(path, new UserSessionKey[] { sessionKey }) : this.scmService.listRepositories(path, new UserSessionKey[] { sessionKey });

	this.sort(repos, sortby, sessionKey);
	Map<String, String> pathParamMap = new HashMap<String, String>();
	pathParamMap.put("projectId", projectId);
	UriBuilder uriBuilder = UriBuilder.fromPath(UriBuilder.fromResource(ProjectRepositoryController.class)
		.buildFromMap(pathParamMap).getPath());
	// Echoing detail and detailFields into the builder keeps them on the page links built from it,
	// so following a link requests the same details.
	if (detail) {
	    uriBuilder = uriBuilder.queryParam("detail", detail);
	}
	if (!StringUtil.isEmpty(detailFieldsStr)) {
	    uriBuilder = uriBuilder.queryParam("detailFields", detailFieldsStr);
	}
	// The whole sorted list is passed, and the entity applies offset and count; true with sortby
	// marks it as a sortable list.
	GetRepositoriesEntity result = GetRepositoriesEntity.fromRepositoryList(uriBuilder, repos, true, sortby,
		offset, count, obsoleteDetail, resourceSpace.getVersionNumber());
	if (!detailFields.isEmpty()) {
	    addRepositoryDetails(detailFields, repos, result, resourceSpace.getVersionNumber(), userDO, sessionKey);
	}
	return result;
    }

    /**
     * Runs the filter variant: a service-side filter and an optional sorter replace the sortby
     * column. The caller supplies the base URI builder, so callers other than this controller can
     * reuse it.
     */
    protected GetRepositoriesEntity filterRepositoryDetails(UriBuilder uriBuilder, ProjectPath projectPath, String pathParamId, boolean detail, String detailFieldsStr,
	    FilterRepositoriesRequestEntity filterInfo, ResourceSpace resourceSpace, UserSessionKey sessionKey, UserDO userDO) throws SfApplicationException {
	Set<String> detailFields = getDetailFields(detail, detailFieldsStr);
	boolean obsoleteDetail = detailFields.contains("commitsThisWeek");
	// A missing body is replaced by an empty request, so the filter, sort, offset and count
	// getters below are still called on an object.
	if (filterInfo == null) {
	    filterInfo = new FilterRepositoriesRequestEntity();
	}
	Filter filter = this.scmService.getRepositoryListFilter(filterInfo.getFilter(), new UserSessionKey[] { sessionKey });
	// Only fields in REPOSITORIES_SORTING_ALLOWED_FIELDS may be sorted on; a null sorter leaves
	// the list in the order the service returned.
	DataListSorter sorter = getDataListSorter(filterInfo.getSort(), GetRepositoriesEntity.REPOSITORIES_SORTING_ALLOWED_FIELDS);
	RepositoryList repositoryList = (obsoleteDetail) ? this.scmService.listRepositoriesDetailed(projectPath, filter, new UserSessionKey[] { sessionKey }) : this.scmService.listRepositories(projectPath, filter, new UserSessionKey[] { sessionKey });
	if (sorter != null) {
	    sorter.sort(repositoryList);
	}
	// A missing count becomes -1, meaning all rows from the offset on.
	int count = (filterInfo.getCount() != null) ? filterInfo.getCount().intValue() : -1;
	if (detail) {
	    uriBuilder = uriBuilder.queryParam("detail", detail);
	}
	if (!StringUtil.isEmpty(detailFieldsStr)) {
	    uriBuilder = uriBuilder.queryParam("detailFields", detailFieldsStr);
	}
	// Passes false and a null sortby, since ordering came from the body's sort rather than a named
	// column.
	GetRepositoriesEntity result = GetRepositoriesEntity.fromRepositoryList(uriBuilder, repositoryList, false, null, filterInfo.getOffset(), count, obsoleteDetail, resourceSpace
		.getVersionNumber());
	if (!detailFields.isEmpty()) {
	    addRepositoryDetails(detailFields, repositoryList, result, resourceSpace.getVersionNumber(), userDO, sessionKey);
	}
	return result;
    }

    // Resolves a project id or project path string to the project path.
    private ProjectPath getProjectPath(String projectIdStr, UserSessionKey sessionKey) throws NoSuchObjectException {
	ObjectKey objKey = null;
	if (projectIdStr.startsWith("projects.")) {
	    ProjectPath tmpPath = new ProjectPath(projectIdStr);
	    objKey = this.coreService.getObjectKey(tmpPath, new UserSessionKey[] { sessionKey });
	} else {
	    objKey = this.coreService.getObjectKey(projectIdStr, new UserSessionKey[] { sessionKey });
	}
	if (!objKey.getObjectType().equals(ProjectType.getType())) {
	    throw new NoSuchObjectException(projectIdStr);
	}
	return (ProjectPath) this.coreService.getObjectPath(objKey, new UserSessionKey[] { sessionKey });
    }

    /**
     * Fills optional fields on the entities of the current page only. It walks the full sorted
     * list, matching rows by id, and fetches full repository data at most once per row.
     */
    private void addRepositoryDetails(Collection<String> detailFields, RepositoryList repoList, GetRepositoriesEntity reposEntity, int resourceVersion, UserDO currentUser, UserSessionKey sessionKey) throws SfApplicationException {
	// An empty page needs no details, so no service calls are made.
	if (reposEntity == null || reposEntity.getPageSize() == 0) {
	    return;
	}
	if (detailFields == null || detailFields.isEmpty()) {
	    return;
	}
	// legacy support
	if (detailFields.size() == 1 && detailFields.contains("commitsThisWeek")) {
	    return;
	}

	boolean addMonitoring = detailFields.contains("monitoring");
	boolean addCheckoutCommands = detailFields.contains("checkoutCommands");
	boolean addUsedReplicas = detailFields.contains("usedReplicas");
	boolean addUnusedReplicas = detailFields.contains("unusedReplicas");
	boolean addScmServer = detailFields.contains("scmServer");

	// Unknown field names are ignored; if only unknown names were requested, the method returns
	// here.
	if (!addMonitoring && !addCheckoutCommands && !addUsedReplicas && !addUnusedReplicas && !addScmServer) {
	    return;
	}
	Collection<GetSimpleRepositoryEntity> entityCollection = reposEntity.getItems();

	// Indexes the page entities by id; Collectors.toMap throws IllegalStateException if two
	// entities share an id.
	Map<String, GetSimpleRepositoryEntity> entityMap = entityCollection.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
	Map<String, GetScmServerEntity> serverEntities = new HashMap<String, GetScmServerEntity>();
	int counter = 0;
	// Walks rows in the same order used for paging. For example, with offset 20 and page size 10,
	// rows 1 to 20 do not match, rows 21 to 30 are filled in, and the loop returns after row 30.
	Iterator iterator = repoList.iterator();
	while (iterator.hasNext()) {
	    Object rowObject = iterator.next();
	    RepositoryRow rRow = (RepositoryRow) rowObject;
	    String repoId = rRow.getId().getGuid();
	    if (entityMap.containsKey(repoId)) {
		GetSimpleRepositoryEntity repoEntity = entityMap.get(repoId);
		// Filled lazily by the checkout-commands step, so the SCM server step can reuse it instead
		// of fetching again.
		RepositoryDO rDo = null;
		++counter;
		if (addMonitoring) {
		    boolean isMonitoring = this.monitorService.isObjectMonitoredByUser(currentUser.getUsername(),
			    rRow.getPath(), rRow.getId(), new UserSessionKey[] { sessionKey });
		    repoEntity.setMonitoring(isMonitoring);
		}

		if (addCheckoutCommands) {
		    rDo = this.scmService.getRepositoryData((RepositoryKey) rRow.getId(),
			    new UserSessionKey[] { sessionKey });
		    CheckoutCommand.CheckoutCommandSpecification specification = getCheckoutCommandSpecification(
			    currentUser, rDo, null, sessionKey);

		    GetCheckoutCommandsEntity coEntity = GetCheckoutCommandsEntity
			    .fromCheckoutCommandSpecification(repoEntity.getId(), null, specification, resourceVersion);
		    repoEntity.setCheckoutCommands(coEntity);
		}
		// One replica listing serves both views: flags (true, false) select used replicas and
		// (false, true) unused ones. The view that was not requested is set to null.
		if ((addUsedReplicas || addUnusedReplicas)) {
		    
		    RepositoryReplicaServerList replicas = this.scmService.listRepositoryReplicas((RepositoryKey) rRow.getId(), new UserSessionKey[] { sessionKey });
		    
		    GetRepositoryReplicasEntity used = (addUsedReplicas) ? GetRepositoryReplicasEntity.fromRepositoryReplicaServerList(repoEntity.getId(), replicas, true, false, resourceVersion) : null;
		    repoEntity.setUsedReplicas(used);
		    GetRepositoryReplicasEntity unused = (addUnusedReplicas) ? GetRepositoryReplicasEntity.fromRepositoryReplicaServerList(repoEntity.getId(), replicas, false, true, resourceVersion) : null;
		    repoEntity.setUnusedReplicas(unused);
		}
		
		if (addScmServer) {
		    // The row's system id is preferred. Only when it is null is the full repository data
		    // fetched, or reused if checkout commands already fetched it.
		    ExternalSystemKey esk = rRow.getSystemId();

		    if (esk == null) {
			if (rDo == null) {
			    rDo = this.scmService.getRepositoryData((RepositoryKey) rRow.getId(),
				    new UserSessionKey[] { sessionKey });
			}
			esk = rDo.getSystemId();
		    }
		    if (esk != null) {
			GetScmServerEntity scmServerEntity = null;
			// Servers are cached per request by id, so repositories sharing a server cause one
			// integration lookup rather than one per repository.
			if (serverEntities.containsKey(esk.getGuid())) {
			    scmServerEntity = serverEntities.get(esk.getGuid());
			}
			if (scmServerEntity == null) {
			    ExternalSystemDO sDo = this.integrationService.getExternalSystemData(esk,
				    new UserSessionKey[] { sessionKey });
			    scmServerEntity = GetScmServerEntity.fromExternalSystemDo(sDo, null, resourceVersion);
			    serverEntities.put(scmServerEntity.getId(), scmServerEntity);
			}
			repoEntity.setScmServer(scmServerEntity);
		    }
		}
	    }
	    // Checked after every row, matched or not, so the walk stops as soon as the page's last
	    // entity has been filled.
	    if (counter == reposEntity.getPageSize()) {
		return;
	    }
	}
    }
    
    /**
     * Converts request parameter entities in list order. A null list gives null, while an empty
     * list gives an empty array.
     */
    public static RepositoryParamDO[] toRepositoryParamDOArray(List<RepositoryParamEntity> paramEntities) {
	List<RepositoryParamDO> params = null;
	if (paramEntities != null) {
	    params = new ArrayList<RepositoryParamDO>();
	    for (RepositoryParamEntity entry : paramEntities) {
		params.add(entry.toRepositoryParamDO());
	    }
	}
	
	return (params == null) ? null : params.toArray(new RepositoryParamDO[0]);
    }

    
}
