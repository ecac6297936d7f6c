/*
 * Serves the /artifacts REST resource. It turns either GET query parameters or a JSON filter
 * request into AND/OR filter trees over tracker artifacts, runs them through the tracker service
 * and maps the rows into a GetSimpleArtifactsEntity page with pagination links and optional
 * tracker icon links. getArtifacts handles a fixed parameter set in one listing call.
 * filterArtifacts first resolves container ids into project and tracker keys, then translates flex
 * field filters per tracker, and then takes one of three query paths: per-tracker flex queries,
 * per-project detail queries, or one listing query. The request entity is shared mutable state
 * that carries resolved keys, filter names, per-tracker flex filters and fetch flags between these
 * helpers, so they must run in the order filterArtifacts calls them.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.FilterArtifactsFilterEntity;
import com.galroto.ctf.rest.tracker.entities.FilterArtifactsRequestEntity;
import com.galroto.ctf.rest.tracker.entities.GetSimpleArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.GetSimpleArtifactsEntity;
import com.galroto.ctf.rest.tracker.entities.GetTrackerEntity;
import com.galroto.ctf.rest.tracker.util.DateRangeEnum;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.BooleanFilterable;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.NumericFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TagType;
import com.jalvinex.sf.server.types.TeamType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * /artifacts
 */
@Api(value = "Artifacts", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/artifacts")
public class ArtifactsController extends AbstractTrackerController {

    /**
     * Supplies the configuration whose artifact list limit caps both the page size (count) and the
     * row limit passed to the listing queries.
     */
    @Inject
    protected ConfigurationHelperBean configurationHelperBean;

    /**
     * Used to look up planning folder titles for filtered artifacts and to list child planning
     * folders when a planning folder filter is recursive.
     */
    @Inject
    protected PlanningFolderService pfService;

    /**
     * Used to look up team titles, the child teams of a recursive team filter, and the project
     * that a team id belongs to.
     */
    @Inject
    protected TeamService teamService;

    /**
     * Used only to find the project of a tag id while deriving candidate projects from detail
     * filter values.
     */
    @Inject
    protected TagService tagService;

    /**
     * Resolves usernames to user keys when user-type flex field filter values are translated to
     * user ids.
     */
    @Inject
    protected UserService userService;

    /**
     * GET /artifacts
     * 
     * @param containerId
     *            project or tracker id (null for all projects within the site)
     * @param assignedTos
     *            usernames of assigned to ('@self' for the current user)
     * @param owners
     *            usernames of submitted by ('@self' for the current user)
     * @param status
     *            'Open' or 'Close'
     * @param priorities
     *            priority values
     * @param createdOn
     *            the epoch time range or the {@link DateRangeEnum} value the
     *            artifacts were submitted in (see notes)
     * @param modifiedOn
     *            the epoch time range or the {@link DateRangeEnum} value the
     *            artifacts were last modified in (see notes)
     * @param includeIconLinks
     *            enable/disable tracker icon links
     * @param sortBy
     *            column to sort the list by ('-' prefix for descending order)
     * @param offset
     *            offset for the results (0-based)
     * @param count
     *            limit of number of results returned
     * @param includeFullPageInfo
     *            Whether to include full pagination info (e.g., count &
     *            previous/next)
     * @param sessionKey
     *            session key of the current user
     * @param userDO
     *            the current user
     * @param resourceSpace
     *            resource space of the request
     * @return GetSimpleArtifactsEntity
     * @throws com.galroto.ctf.base.SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets artifacts", response = GetSimpleArtifactsEntity.class, notes = "Valid date range "
            + "options are 'Last7Days', 'Last30Days', 'Last90Days', 'WeekToDate', 'MonthToDate', 'QuarterToDate', "
            + "'YearToDate', 'PreviousWeek', 'PreviousMonth', 'PreviousQuarter', 'PreviousYear' and '[from]-[to]' "
            + "where from and to are epoch times", nickname = "getArtifacts")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returned artifacts successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Container is not found"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response getArtifacts(
            @ApiParam(value = "Container id (null or project/tracker id)", required = false) @QueryParam("containerid") String containerId,
            @ApiParam(value = "Assigned to username ('@self' for current user)", required = false) @QueryParam("assignedTo") List<String> assignedTos,
            @ApiParam(value = "Submitted by username ('@self' for current user)", required = false) @QueryParam("owner") List<String> owners,
            @ApiParam(value = "Status ('Open' or 'Close')", required = false, allowableValues = "Open,Close") @QueryParam("status") String status,
            @ApiParam(value = "Priority", required = false, allowableValues = "range[0, 5]") @QueryParam("priority") List<Integer> priorities,
            @ApiParam(value = "Submitted On date range (see the notes above for valid options)", required = false) @QueryParam("createdOn") String createdOn,
            @ApiParam(value = "Modified On date range (see the notes above for valid options)", required = false) @QueryParam("modifiedOn") String modifiedOn,
            @ApiParam(value = "Whether to include tracker icon links", required = false) @DefaultValue("false") @QueryParam("includeIconLinks") boolean includeIconLinks,
            @ApiParam(value = "Sort by column", required = false, allowableValues = "priority,-priority,lastModifiedDate,-lastModifiedDate,submittedDate,-submittedDate,id,-id") @DefaultValue("-lastModifiedDate") @QueryParam("sortBy") String sortBy,
            @ApiParam(value = "Offset", required = false) @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of artifacts to be returned in one call", required = false) @DefaultValue("-1") @QueryParam("count") int count,
            @ApiParam(value = "Whether to include full pagination info", required = false) @DefaultValue("true") @QueryParam("fullPageInfo") boolean includeFullPageInfo,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // Process the query parameters to SOAP API parameters --------------

        // get the project or tracker key
        Object o = null;
        // An empty or absent containerId leaves o null, which later selects the site-wide project
        // query with a null project key.
        if (!StringUtil.isEmpty(containerId)) {
            // The project and tracker prefix checks run independently. o is set only by a branch
            // that matches, so an id that starts with neither prefix reaches the
            // NoSuchObjectException below.
            if (containerId.startsWith(ProjectType.getType().getPrefix())) {
                o = getProjectKey(containerId, sessionKey);
            }
            if (containerId.startsWith(TrackerType.getType().getPrefix())) {
                // An id can start with the tracker prefix and still resolve to another key type.
                // Only a TrackerKey is accepted; any other key leaves o null, and the request
                // fails as not found.
                ObjectKey aKey = coreService.getObjectKey(containerId, sessionKey);
                if (aKey instanceof TrackerKey) {
                    o = aKey;
                }
            }
            if (o == null) {
                throw new NoSuchObjectException(containerId);
            }
        }

        // Every filter built from the query parameters goes into this one AND combiner, so an
        // artifact must satisfy all of the given parameters. The number of filters in it also
        // decides below whether the query may run without a row limit.
        FilterAndCombiner filters = new FilterAndCombiner();

        // Repeated assignedTo values become one equals filter or one IN filter. '@self' is
        // replaced by the current user's username. The result is null when no usernames were sent,
        // and then nothing is added.
        StringFilter assignedToFilter = getUsernameFilter(ArtifactListFilter.ASSIGNED_TO_USERNAME, assignedTos, userDO);
        if (assignedToFilter != null) {
            filters.add(assignedToFilter);
        }

        // Same as the assignedTo filter above, applied to the submitter's username. Both filters
        // are ANDed together when both are given.
        StringFilter ownerFilter = getUsernameFilter(ArtifactListFilter.SUBMITTED_BY_USERNAME, owners, userDO);
        if (ownerFilter != null) {
            filters.add(ownerFilter);
        }

        // The status text is passed to the status class filter as given; only its emptiness is
        // checked here.
        if (!StringUtil.isEmpty(status)) {
            filters.add(StringFilter.newEqualsFilter(ArtifactListFilter.STATUS_CLASS, status));
        }

        // Each priority becomes an equality filter, and several are OR-combined. For example,
        // priority=1&priority=3 matches either value. A single value yields a plain filter, and no
        // values yield null.
        Filter priorityFilter = getPriorityFilter(priorities);
        if (priorityFilter != null) {
            filters.add(priorityFilter);
        }

        // if date is the one of the date ranges, it has precedence
        Filter[] dateFilters = getDateFilters(ArtifactListFilter.SUBMITTED_DATE, createdOn);

        // For createdOn, getDateFilters returns null when the text is empty, one filter for an
        // open range such as '1000-', and an after and a before filter for a closed range. Each
        // returned filter is ANDed into the query.
        if (dateFilters != null) {
            for (Filter dFilter : dateFilters) {
                filters.add(dFilter);
            }
        }

        // The same variable is reused for the last-modified range. Both ranges can apply at once,
        // and each narrows the result further.
        dateFilters = getDateFilters(ArtifactListFilter.LAST_MODIFIED_DATE, modifiedOn);

        if (dateFilters != null) {
            for (Filter dFilter : dateFilters) {
                filters.add(dFilter);
            }
        }

        // '-lastModifiedDate' becomes column lastModifiedDate with ascending false. A value
        // without '-' sorts ascending. An empty sortBy, possible only when the client sends the
        // parameter with no value, becomes null.
        String useSortBy = sortBy;
        boolean ascending = true;
        if (!StringUtil.isEmpty(useSortBy)) {
            if (useSortBy.startsWith("-")) {
                useSortBy = useSortBy.substring(1);
                ascending = false;
            }
        } else {
            useSortBy = null; // default will be used
        }

        // Total limit for the query
        int useCount = count;
        // The configured maximum caps the page size. With a maximum of 500, count=-1 and count=800
        // both become 500 and count=50 stays 50. A maximum of 0 or below leaves count untouched,
        // so -1 stays -1.
        ConfigurationDO configDo = configurationHelperBean.getConfiguration();
        int maxLimit = configDo.getSoapArtifactListLimit();
        if (maxLimit > 0 && (useCount < 0 || useCount > maxLimit)) {
            useCount = maxLimit;
        }

        int useLimit = -1;
        // When full page info is requested, the query may run with useLimit -1 in three cases: no
        // maximum is configured, a single tracker is queried, or more than one filter narrows the
        // result. The filter-count test counts the filters in the AND combiner, not the
        // parameters.
        boolean allowNoLimit = includeFullPageInfo
                && (maxLimit < 0 || o instanceof TrackerKey || filters.getFilterSet().size() > 1);
        if (allowNoLimit) {
            useLimit = -1;
        } else {
            // Otherwise the row limit covers the offset plus one page plus one extra row. With
            // full page info the configured maximum is the page size; without it, useCount is. For
            // example, useCount 500 and offset 20 give 500 + 20 + 1 = 521. A negative offset adds
            // nothing.
            useLimit = includeFullPageInfo ? maxLimit : useCount;
            useLimit += Math.max(0, offset);
            useLimit += 1;
        }

        // QUERY SERVICE -------------------------------------------------

        ArtifactList artifacts = null;

        // A tracker container uses the tracker overload, which takes no recursion or title flags.
        if (o instanceof TrackerKey) {
            TrackerKey trKey = (TrackerKey) o;
            artifacts = trackerService.listArtifacts(trKey, filters, useLimit, useSortBy, ascending,
                    new UserSessionKey[] { sessionKey });
        } else {
            // o is either null or a ProjectKey here. A null key is passed through for the
            // all-projects query. recursive is always true for this endpoint, and the last two
            // boolean flags are always false.
            ProjectKey prjKey = (o == null) ? null : (ProjectKey) o;
            boolean recursive = true;
            artifacts = trackerService.listArtifacts(prjKey, filters, recursive, useLimit, useSortBy, ascending, false,
                    false, new UserSessionKey[] { sessionKey });
        }

        // CONVERT OUTPUT ------------------------------------------------

        // build the link builder
        UriBuilder linkBuilder = UriBuilder.fromPath(//
                UriBuilder.fromResource(ArtifactsController.class).build().getPath());

        // add query params
        if (!StringUtil.isEmpty(containerId)) {
            // The link builder re-adds each non-empty request parameter so that the links built by
            // fromArtifactList repeat the same query. offset, count and includeIconLinks are not
            // added here.
            linkBuilder.queryParam("containerid", containerId);
        }

        // Each list value is added as its own repeated parameter, for example
        // assignedTo=u1&assignedTo=u2, and null entries are skipped. Priorities are added the same
        // way below.
        addQueryParams(linkBuilder, "assignedTo", assignedTos);
        addQueryParams(linkBuilder, "owner", owners);

        if (!StringUtil.isEmpty(status)) {
            linkBuilder.queryParam("status", status);
        }
        addQueryParams(linkBuilder, "priority", priorities);

        if (!StringUtil.isEmpty(createdOn)) {
            linkBuilder.queryParam("createdOn", createdOn);
        }

        if (!StringUtil.isEmpty(modifiedOn)) {
            linkBuilder.queryParam("modifiedOn", modifiedOn);
        }

        if (!StringUtil.isEmpty(sortBy)) {
            linkBuilder.queryParam("sortBy", sortBy);
        }

        // fullPageInfo defaults to true, so it is written into the links only when the client
        // turned it off.
        if (!includeFullPageInfo) {
            linkBuilder.queryParam("fullPageInfo", includeFullPageInfo);
        }

        // map the artifacts back to entity object
        GetSimpleArtifactsEntity result = GetSimpleArtifactsEntity.fromArtifactList(artifacts, offset, useCount,
                linkBuilder, resourceSpace.getVersionNumber());

        // Icon links are keyed by tracker id and attached to the result as one map, so each
        // tracker's icon appears once however many artifacts it has.
        if (includeIconLinks) {
            LinkMap trIcons = new LinkMap();
            String serverUrl = null;
            // For a single tracker container only that tracker is looked up, once, whatever the
            // number of returned artifacts.
            if (o instanceof TrackerKey) {
                TrackerDO trDo = trackerService.getTrackerData((TrackerKey) o, false, new UserSessionKey[] { sessionKey });
                GetTrackerEntity.addIconLink(trIcons, trDo.getId().getGuid(), serverUrl, trDo.getIcon());
            } else {
                // Otherwise one tracker lookup is made for each distinct folder id among the
                // returned page items. trIcons.containsKey skips trackers already handled, and the
                // server root URL is fetched at most once.
                for (GetSimpleArtifactEntity entity : result.getItems()) {
                    if (!trIcons.containsKey(entity.getFolderId())) {
                        TrackerDO trDo = trackerService.getTrackerData(new TrackerKey(entity.getFolderId()), false,
                                new UserSessionKey[] { sessionKey });
                        // resolve the server URL only once, when the first icon is found
                        if (serverUrl == null && !StringUtil.isEmpty(trDo.getIcon())) {
                            serverUrl = NetworkUtil.getAppServerRootUrl();
                        }
                        GetTrackerEntity.addIconLink(trIcons, entity.getFolderId(), serverUrl, trDo.getIcon());
                    }
                }
            }
            result.setIcons(trIcons);
        }

        return Response.ok().entity(result).build();
    }

    /**
     * POST /artifacts/filter
     * 
     * @param filter
     *            FilterArtifactsRequestEntity filter to be applied
     * @param offset
     *            offset for the results (0-based)
     * @param count
     *            limit of number of results returned
     * @param includeFullPageInfo
     *            Whether to include full pagination info (e.g., count &
     *            previous/next)
     * @param sessionKey
     *            session key of the current user
     * @param userDO
     *            the current user
     * @param resourceSpace
     *            resource space of the request
     * @return GetSimpleArtifactsEntity
     * @throws com.galroto.ctf.base.SfApplicationException
     */
    @POST
    @ApiOperation(value = "Applies the given filter and returns the artifacts that satisfy the filter", response = GetSimpleArtifactsEntity.class, notes = "Valid date range "
            + "options are 'Last7Days', 'Last30Days', 'Last90Days', 'WeekToDate', 'MonthToDate', 'QuarterToDate', "
            + "'YearToDate', 'PreviousWeek', 'PreviousMonth', 'PreviousQuarter', 'PreviousYear' and '[from]-[to]' "
            + "where from and to are epoch times", nickname = "filterArtifacts")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returned artifacts successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Container is not found"),
            @ApiResponse(code = 500, message = "System Error") })
    @Path("/filter")
    public Response filterArtifacts(
            @ApiParam(value = "Filter", required = false) FilterArtifactsRequestEntity filter,
            @ApiParam(value = "Offset", required = false) @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of artifacts to be returned in one call", required = false) @DefaultValue("-1") @QueryParam("count") int count,
            @ApiParam(value = "Whether to include full pagination info", required = false) @DefaultValue("true") @QueryParam("fullPageInfo") boolean includeFullPageInfo,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // use an empty request when no filter is given; default sortBy is set on the request
        final FilterArtifactsRequestEntity filterRequest = (filter == null) ? new FilterArtifactsRequestEntity() : filter;
        // An empty or missing sortBy is replaced by '-lastModifiedDate', both in the local
        // variable and on the request entity.
        String sortBy = filterRequest.getSortBy();
        if (StringUtil.isEmpty(sortBy)) {
            sortBy = "-lastModifiedDate";
            filterRequest.setSortBy(sortBy);
        }

        // Discover projects/tracker ids
        processContainerIds(filterRequest, sessionKey); // throws NoSuchObjectException
        
        // Detail filters cover dependencies, reported or resolved releases, and tags. When no flex
        // field filter is present, this flag selects the per-project detailed query path and makes
        // a project key mandatory.
        boolean hasDetailFilters = hasDetailFilters(filterRequest);

        // Check for flex field filters
        // This call returns true even if there are no matching trackers for each of the specified flex fields
        boolean hasFlexFieldFilters = false;
        boolean returnEmptyList = false;
        // processFlexFieldFilters returns true when any filter name matches no built-in
        // filterable. In that case it narrows containerIds to the trackers that define every such
        // field, rebuilds the key arrays and stores translated per-tracker filters. Unknown fields
        // or values that cannot be translated raise IllegalArgumentException.
        if (processFlexFieldFilters(filterRequest, userDO, sessionKey)) { // throws NoSuchObjectException, IllegalArgumentException
            hasFlexFieldFilters = true;
            List<String> containerIds = filterRequest.getContainerIds();
            if ((containerIds == null) || (containerIds.isEmpty())) {
                // this occurs if there are no matches for flex field names in the specified container
                returnEmptyList = true;
            }
        } else {
            // project id is required for detail filters (unless we have flex field filters);
            // without one, find the possible projects using the filter with min. number of ids
            if ((filterRequest.getProjectKeys() == null || filterRequest.getProjectKeys().length == 0) && hasDetailFilters) {
                // Candidate projects are derived from the ids of whichever detail-related filter
                // has the fewest values. null means none of those filters carries ids, so there is
                // nothing to derive a project from. An empty array means the ids map to no
                // project.
                ProjectKey[] possibleProjectKeys = discoverProjects(filterRequest, sessionKey);
                if (possibleProjectKeys == null) {
                    String msg = "Project id is required for the specified filters";
                    throw new InvalidInputException("containerIds", msg);
                }
                // No project can contain matching artifacts, so the query is skipped and an empty
                // page is returned.
                if (possibleProjectKeys.length == 0) {
                    returnEmptyList = true;
                } else {
                    // The derived projects replace the empty project keys, so the detail path
                    // below queries each of them.
                    filterRequest.setProjectKeys(possibleProjectKeys);
                }
            }
        }

        // CALL THE SERVICES -------------------------------------------
        DataList dataList = null;
        
        // Total limit for the query
        int useCount = count;

        // map sort order
        String useSortBy = sortBy;
        boolean ascending = true;
        boolean needsSorting = true;
        
        // Both single keys are read only after container and flex processing have rewritten the
        // request's key arrays. The site-wide path uses them to choose the query scope, the limit
        // rule and whether titles are fetched.
        ProjectKey singlePrjKey = null;
        TrackerKey singleTrKey = null;
        
        // When returnEmptyList is set no service is called. dataList stays null and useCount keeps
        // the client's count.
        if (!returnEmptyList) {            
            ConfigurationDO configDo = configurationHelperBean.getConfiguration();
            int maxLimit = configDo.getSoapArtifactListLimit();
            // Same cap as in getArtifacts: a positive configured maximum replaces a negative or
            // larger count.
            if (maxLimit > 0 && (useCount < 0 || useCount > maxLimit)) {
                useCount = maxLimit;
            }
    
            // useLimit stays -1 on the flex and detail paths. Only the site-wide path below
            // computes a bounded limit.
            int useLimit = -1;
            if (!StringUtil.isEmpty(useSortBy)) {
                if (useSortBy.startsWith("-")) {
                    useSortBy = useSortBy.substring(1);
                    ascending = false;
                }
            } else {
                useSortBy = null; // default will be used
            }
        
            singlePrjKey = filterRequest.getSingleProjectKey();
            singleTrKey = filterRequest.getSingleTrackerKey();
                        
            // The flex path queries each candidate tracker separately because the flex filter
            // values were translated into ids that belong to that tracker's own field definition.
            if (hasFlexFieldFilters) {
                // query each tracker with its own flex field filters and combine the results
                for (TrackerKey trKey : filterRequest.getTrackerKeys()) {
                    // A fresh AND combiner per tracker lets addFilters substitute this tracker's
                    // translated flex filter entities for the raw ones of the same name.
                    FilterCombiner trFilter = new FilterAndCombiner();
                    addFilters(trFilter, filterRequest, userDO, trKey.getGuid(), sessionKey);
                    // No limit or sort is passed on this path. needsSorting stays true, and the
                    // combined rows are sorted in memory below.
                    ArtifactDetailArrangedList trResult = trackerService.listArtifactsDetailedArranged(trKey, trFilter, new UserSessionKey[] { sessionKey });
                    // The first tracker's list becomes the accumulator, and the rows of later
                    // trackers are appended to it.
                    if (dataList == null) {
                        dataList = trResult;
                    } else {
                        ((ArtifactList) dataList).addAll(trResult);
                    }
                }
            } else if (hasDetailFilters) {
                // All projects share one filter set, built once without a tracker id, so no
                // per-tracker flex substitution happens on this path.
                FilterCombiner prjFilter = new FilterAndCombiner();
                addFilters(prjFilter, filterRequest, userDO, null, sessionKey);
                // When trackers were named in containerIds, a FOLDER_ID IN filter restricts every
                // project query to those trackers.
                TrackerKey[] trKeys = filterRequest.getTrackerKeys();
                if (trKeys != null && trKeys.length > 0) {
                    String[] trIds = Arrays.stream(trKeys)
                            .map(p -> p.getGuid())
                            .toArray(String[]::new);
                    prjFilter.add(StringFilter.newInFilter(ArtifactListFilter.FOLDER_ID, trIds));
                }
                // The project keys are non-empty here. They either came from containerIds, or
                // discoverProjects filled them, because an empty or null discovery result already
                // ended this path.
                for (ProjectKey prjKey : filterRequest.getProjectKeys()) {
                    ArtifactDetailList prjResult = trackerService.listArtifactsDetailed(
                            prjKey, prjFilter, filterRequest.getIncludeSubprojects(),
                            null, useLimit, filterRequest.includeTrackerIcon(),
                            new UserSessionKey[] { sessionKey });
                    // Rows of later projects are appended to the first project's list. Sorting
                    // happens afterwards across the whole combined list.
                    if (dataList == null) {
                        dataList = prjResult;
                    } else {
                        ((ArtifactList) dataList).addAll(prjResult);
                    }
                }
            } else {
                // With neither flex nor detail filters, one listing call covers all requested
                // containers, scoped by a single project key or by IN filters.
                FilterCombiner siteFilter = new FilterAndCombiner();
                addFilters(siteFilter, filterRequest, userDO, null, sessionKey);
                ProjectKey[] prjKeys = filterRequest.getProjectKeys();
                // A PROJECT_ID IN filter is added only when two or more project keys were
                // resolved.
                if (prjKeys != null && prjKeys.length > 1) {
                    String[] prjIds = Arrays.stream(prjKeys)
                        .map(p -> p.getGuid())
                        .toArray(String[]::new);
                    siteFilter.add(StringFilter.newInFilter(ArtifactListFilter.PROJECT_ID, prjIds));
                }
                TrackerKey[] trKeys = filterRequest.getTrackerKeys();
                if (trKeys != null && trKeys.length > 0) {
                    String[] trIds = Arrays.stream(trKeys)
                        .map(p -> p.getGuid())
                        .toArray(String[]::new);
                    // The FOLDER_ID IN filter limits the listing to the named trackers, ANDed with
                    // any project restriction above.
                    siteFilter.add(StringFilter.newInFilter(ArtifactListFilter.FOLDER_ID, trIds));
                }
                
                // Same unlimited-query rule as in getArtifacts. Here a single resolved tracker key
                // and the site filter's size take the place of the TrackerKey container and the
                // parameter filters.
                boolean allowNoLimit = includeFullPageInfo
                        && (maxLimit < 0 || singleTrKey != null || siteFilter.getFilterSet().size() > 1);
                if (allowNoLimit) {
                    useLimit = -1;
                } else {
                    // Worked as in getArtifacts: without full page info, useCount 100 and offset
                    // 40 give a row limit of 141.
                    useLimit = includeFullPageInfo ? maxLimit : useCount;
                    useLimit += Math.max(0, offset);
                    useLimit += 1;
                }
                // The sort column and direction go to the service, so this path skips the
                // in-memory sort below.
                needsSorting = false;
                // The planning folder and team title flags are forwarded only when a single
                // project key is set. Otherwise both are false.
                dataList = trackerService.listArtifacts(singlePrjKey, siteFilter,
                        filterRequest.getIncludeSubprojects(), useLimit, useSortBy, ascending,
                        (singlePrjKey != null) && filterRequest.includePlanningFolderTitle(),
                        (singlePrjKey != null) && filterRequest.includeTeamTitle(),
                        new UserSessionKey[] { sessionKey });
            }
        }
        
        // Sorting and fetch marking only matter when rows exist. A null or empty list goes
        // straight to mapping.
        if ((dataList != null) && !((ArtifactList) dataList).isEmpty()) {
            // dataList will have planningfoldertitle & teamtitle fetched as needed
            // to simplify mapping, mark all for fetch
            if (hasDetailFilters || hasFlexFieldFilters || (singlePrjKey != null)) {
                filterRequest.setFieldFetched("planningFolderTitle", true);
                filterRequest.setFieldFetched("teamTitle", true);
            }

            // needsSorting is still true only on the flex and detail paths, whose rows come from
            // several separate queries in query order.
            if (needsSorting) {
                DataListSorter sorter = new DataListSorter();
                // Sorting by '-priority' uses column priority descending, and ties are broken by
                // id in the same direction. When the column is already id, no second comparator is
                // added.
                DataListComparator comparator = new ColumnComparator(useSortBy, ascending);
                sorter.addComparator(comparator);
                // add secondary sort comparator with artifact id
                if (!StringUtil.isEqual(useSortBy, "id")) {
                    DataListComparator idComparator = new ColumnComparator("id", ascending);
                    sorter.addComparator(idComparator);
                }

                // sort the dataList at app layer
                sorter.sort(dataList);
            }
        }

        // CONVERT OUTPUT ------------------------------------------------

        // build the link builder
        UriBuilder linkBuilder = UriBuilder.fromPath(UriBuilder.fromMethod(ArtifactsController.class, "filterArtifacts").build().getPath());

        // As in getArtifacts, fullPageInfo appears in the links only when it was turned off. No
        // other request data is added, because the filter travels in the POST body.
        if (!includeFullPageInfo) {
            linkBuilder.queryParam("fullPageInfo", includeFullPageInfo);
        }

        // map the artifacts back to entity object
        GetSimpleArtifactsEntity result = GetSimpleArtifactsEntity.fromArtifactList((ArtifactList) dataList, offset, useCount,
                linkBuilder, resourceSpace.getVersionNumber());
    
        // Fills in planning folder and team titles that the listing left empty and, when the
        // request asks for it, attaches tracker icon links built from dataList.
        postProcessFilteredArtifacts(result, filterRequest, (ArtifactList) dataList, sessionKey);

        return Response.ok().entity(result).build();
    }
    
    /**
     * Treats filter names that match no built-in filterable as flex field names. Returns false
     * when there are none. Otherwise it returns true after it narrows containerIds to the trackers
     * that define every one of those fields and stores, for each tracker, filter entities whose
     * values are translated to that tracker's ids. It throws IllegalArgumentException for an
     * unknown field, for fields that are not all defined in the given containers, or for values
     * that cannot be translated.
     */
    private boolean processFlexFieldFilters(
            final FilterArtifactsRequestEntity req, final UserDO selfUser,
            final UserSessionKey sessionKey)
            throws NoSuchObjectException {
        List<String> flexFieldNames = getFlexFieldFilterNames(req);
        if ((flexFieldNames == null) || (flexFieldNames.isEmpty())) {
            // no flex fields present
            return false;
        }
        /*- Note: proceed only when there are flex field filters in the request -*/
        
        List<String> containerIds = req.getContainerIds();
        // look for tracker keys by using the 'flexfields by name' query
        List<String> possibleTrackerIds = null;
        // The candidate trackers are the intersection over all flex field names. With field A
        // defined in t1 and t2 and field B in t2 and t3, only t2 remains.
        for (String ffn : flexFieldNames) {
            List<FieldData> fFields = fieldService
                    .getFlexFieldListByName(ffn, sessionKey);
            // A name that is neither a built-in filter nor a known flex field anywhere is rejected
            // here.
            if (fFields == null || fFields.isEmpty()) {
                throw new IllegalArgumentException("Invalid field: '" + ffn + "'");
            }
            
            // Each tracker that defines the field is collected once. When containerIds is given, a
            // tracker is kept only if its own id or its project's id is among them.
            List<String> ffTrackerIdList = new ArrayList<>();
            for (FieldData ff : fFields) {
                String trId = ff.getFolderId();
                if (!ffTrackerIdList.contains(trId)) {
                    String prjId = ff.getProjectId();
                    if (containerIds == null || containerIds.isEmpty()
                            || containerIds.contains(trId)
                            || containerIds.contains(prjId)) {
                        ffTrackerIdList.add(trId);
                    }
                }
            }

            // The first field seeds the candidate list, and every later field intersects it.
            if (possibleTrackerIds == null) {
                possibleTrackerIds = new ArrayList<>(ffTrackerIdList);
            } else {
                // retainAll returns true only when it removed something. Once the intersection is
                // empty no later field can refill it, so the loop stops early.
                if (possibleTrackerIds.retainAll(ffTrackerIdList)
                        && possibleTrackerIds.isEmpty()) {
                    break;
                }
            }
        }
        if (possibleTrackerIds != null) {
            // update the request with the possible tracker keys
            if (possibleTrackerIds.isEmpty()) {
                // An empty intersection within explicit containers is a client error. Without
                // containers, the empty list is stored instead, and the caller turns it into an
                // empty result.
                if (req.getContainerIds() != null
                        && !req.getContainerIds().isEmpty()) {
                    String msg = "At least one of the flex fields isn't defined in specified container(s)";
                    throw new IllegalArgumentException(msg);
                }
                //set to containers to empty list without further processing
                req.setContainerIds(possibleTrackerIds);
            } else {
                // re-generate the keys based on the matching trackers
                req.setContainerIds(possibleTrackerIds);
                // Re-running processContainerIds replaces the request's project and tracker keys
                // with those of the matching trackers. getTrackerKeys then lists exactly these
                // trackers, and getProjectKeys lists their projects.
                processContainerIds(req, sessionKey);
                for (TrackerKey trKey : req.getTrackerKeys()) {
                    Map<String, FilterArtifactsFilterEntity> flexFilters = new HashMap<>();
                    // add filter for each of the possible trackerId
                    for (String ffn : flexFieldNames) {
                        // The same flex field name is looked up again for each tracker, because
                        // each tracker has its own field definition, member name and field values.
                        FieldDO fieldDo = fieldService.getFieldData(trKey, ffn, sessionKey);
                        String memberName = fieldDo.getMemberName();
                        // get the id for matching values/labels
                        String[] matches = req.getFilterValues(ffn);
                        List<String> newMatches = new ArrayList<>();
                        // For multiselect and 'fv' member names, each value may be a field value
                        // id or its display value. Either maps to the field value's id, and the
                        // first matching field value wins.
                        if (StringUtil.isEqual(memberName, "multiselect")
                                || memberName.startsWith("fv")) {
                            for (String match : matches) {
                                for (FieldValueDO fvDo : fieldDo.getFieldValues()) {
                                    if (StringUtil.isEqual(match, fvDo.getId().getGuid()) ||
                                            StringUtil.isEqual(match, fvDo.getValue())){
                                        newMatches.add(fvDo.getId().getGuid());                                        
                                        break;
                                    }
                                }
                            }
                       } else if (StringUtil.isEqual(memberName, "user")) {
                            // For user fields, each value may be '@self' (when a current user is
                            // known), a username or a user id. A username is tried first. An
                            // InvalidUsernameException falls back to resolving the value as an
                            // object key, which must be a UserKey to count.
                            for (String match : matches) {
                                UserKey userKey = null;
                                try {
                                    userKey = (selfUser != null && StringUtil.isEqual("@self", match)) ? 
                                            selfUser.key() : userService.getUserKey(match, sessionKey);
                                } catch (InvalidUsernameException e) {
                                    // may be a user id
                                    ObjectKey objKey = coreService.getObjectKey(match, sessionKey);
                                    if (objKey instanceof UserKey) {
                                        userKey = (UserKey) objKey;
                                    }
                                }
                                if (userKey != null) {
                                    newMatches.add(userKey.getGuid());
                                }
                            }
                        } else {
                            // String, Text, etc.
                            newMatches.addAll(Arrays.asList(matches));
                        }
                        
                        // Every given value must translate. For example, values High and x where
                        // only High matches leave one match for two values, and the request fails.
                        if (matches.length != newMatches.size()) {
                            String msg = "Invalid filter value(s) for '" + ffn + "'";
                            throw new IllegalArgumentException(msg);
                        }
                        FilterArtifactsFilterEntity filterEntity = new FilterArtifactsFilterEntity(newMatches);
                        // The entity is named by member name so that getFilters looks it up among
                        // the detail list's filterables.
                        filterEntity.setName(memberName); // not ffn
                        filterEntity.setFieldData(fieldDo);
                        // The entity is keyed by the flex field name as sent, which is the key
                        // addFilters uses to find the override for a tracker.
                        flexFilters.put(ffn, filterEntity);
                    } 
                    req.setTrackerFlexFilters(trKey.getGuid(), flexFilters);
                }
            }
        }
        return true;
    }
    
    /**
     * Make required calls to complete any missing attributes.
     * 
     * @param result e.g., {@link GetSimpleArtifactsEntity}
     * @param req original {@link FilterArtifactsRequestEntity} request
     * @param dataList the {@link ArtifactList} the result was built from
     * @param sessionKey the {@link UserSessionKey}
     * @throws NoSuchObjectException
     */
    private void postProcessFilteredArtifacts(final GetSimpleArtifactsEntity result, 
            final FilterArtifactsRequestEntity req,
            final ArtifactList dataList,
            final UserSessionKey sessionKey) throws NoSuchObjectException {
        // Nothing to enrich for an empty page. This also covers a request answered without
        // querying.
        if (result == null || result.getItems() == null || result.getItems().isEmpty()) {
            return;
        }

        // Titles are filled only when the request asks for them, and only for items that have an
        // id but no title yet.
        if (req.fetchPlanningFolderTitle() || req.fetchTeamTitle()) {
            // These maps cache lookups by id for this call, so many artifacts in the same planning
            // folder or team cost one service call per folder or team.
            Map<String, PlanningFolderDO> pfs = new HashMap<>();
            Map<String, Team> teams = new HashMap<>();
            for (GetSimpleArtifactEntity sae : result.getItems()) {
                if (req.fetchPlanningFolderTitle()) {
                    String id = sae.getPlanningFolderId();
                    // skip if not set, or title already set
                    if (!StringUtil.isEmpty(id) && StringUtil.isEmpty(sae.getPlanningFolderTitle())) {
                        PlanningFolderDO pfDo = pfs.containsKey(id) ? pfs.get(id) : null;
                        if (pfDo == null) {
                            pfDo = pfService.getPlanningFolderData(new PlanningFolderKey(id), false, sessionKey);
                            pfs.put(id, pfDo);
                        }
                        sae.setPlanningFolderTitle(pfDo.getTitle());
                    }
                }
                if (req.fetchTeamTitle()) {
                    String id = sae.getTeamId();
                    // skip if not set, or title already set
                    if (!StringUtil.isEmpty(id) && StringUtil.isEmpty(sae.getTeamTitle())) {
                        Team team = teams.containsKey(id) ? teams.get(id) : null; 
                        if (team == null) {
                            team = teamService.getTeamData(false, id, sessionKey.getGuid());
                            teams.put(id, team);
                        }
                        sae.setTeamTitle(team.getTitle());
                    }
                }
            }
        }
        
        // Icons are gathered from the rows of dataList rather than from the mapped page items.
        if (req.includeTrackerIcon()) {
            LinkMap trIcons = new LinkMap();
            String serverUrl = null;
            // Rows that are not ArtifactRow instances are skipped, and each tracker id is handled
            // once.
            for (Object rowObj : dataList) {
                if (rowObj instanceof ArtifactRow) {
                    String trId = ((ArtifactRow) rowObj).getFolderId().getGuid();
                    if (!trIcons.containsKey(trId)) {
                        String iconName = null;
                        // Detailed rows may already carry the tracker icon, which saves a tracker
                        // lookup. An empty icon falls back to fetching the tracker's data.
                        if (rowObj instanceof ArtifactDetailRow) {
                            ArtifactDetailRow adr = (ArtifactDetailRow) rowObj;
                            iconName = adr.getTrackerIcon();
                        }
                        if (StringUtil.isEmpty(iconName)) {
                            TrackerDO trDo = trackerService.getTrackerData(((ArtifactRow) rowObj).getFolderId(), false, sessionKey);
                            iconName = trDo.getIcon();
                        }
                        // Trackers without an icon get no link. The server root URL is fetched
                        // only when the first icon is found.
                        if (!StringUtil.isEmpty(iconName)) {
                            if (serverUrl == null) {
                                serverUrl = NetworkUtil.getAppServerRootUrl();
                            }
                            GetTrackerEntity.addIconLink(trIcons, trId, serverUrl, iconName);
                        }
                    }
                }
            }
            result.setIcons(trIcons);
        }
    }
    
    /**
     * Resolves each container id into keys and stores them on the request. A project id adds its
     * project. A tracker id adds the tracker and its project. Any other object id adds only its
     * project, found through the object's path. Duplicates are dropped in first-seen order. Each
     * array is set to null when nothing of its kind was found, including when containerIds is
     * null. An id that getObjectKey cannot resolve propagates as NoSuchObjectException.
     */
    private void processContainerIds(final FilterArtifactsRequestEntity req, final UserSessionKey sessionKey)
            throws NoSuchObjectException {
        List<ProjectKey> prjKeys = null;
        List<TrackerKey> trKeys = null;
        
        List<String> containerIds = req.getContainerIds();
        if (containerIds != null) {
            for (String containerId : containerIds) {
                // obtain the keys (throws NoSuchObjectException if search fails)
                ProjectKey pk = null;
                ObjectKey objKey = coreService.getObjectKey(containerId, sessionKey);
                if (objKey instanceof ProjectKey){
                    pk = (ProjectKey) objKey;
                } else {
                    com.jalvinex.sf.server.types.Path objPath = coreService.getObjectPath(objKey, sessionKey);
                    ProjectPath prjPath = PathHelper.getProjectPath(objPath);
                    pk = coreService.getProjectKey(prjPath, sessionKey);
                    if (objKey instanceof TrackerKey) {
                        // ignore duplicates
                        if (trKeys != null && trKeys.contains(objKey)) {
                            continue;
                        } else {
                            if (trKeys == null) {
                                trKeys = new ArrayList<>();
                            }
                            TrackerKey tk = (TrackerKey) objKey;
                            trKeys.add(tk);
                        }
                    }
                }
                // A project reached through several containers is recorded once. For example, two
                // trackers of the same project give one project key.
                if (pk != null && (prjKeys == null || !prjKeys.contains(pk))) {
                    if (prjKeys == null) {
                        prjKeys = new ArrayList<>();
                    }
                    prjKeys.add(pk);
                }
            }
        }
        req.setProjectKeys(prjKeys == null ? null : prjKeys.toArray(new ProjectKey[0]));
        req.setTrackerKeys(trKeys == null ? null : trKeys.toArray(new TrackerKey[0]));
    }
        
    /**
     * Translates every raw filter of the request into filters added to the given combiner. When
     * trackerId is set, that tracker's translated flex filter replaces the raw entity of the same
     * name. Filters on status and statusClass are held back and merged with OR at the end.
     * Everything else is ANDed in through the combiner.
     */
    private void addFilters(final FilterCombiner filters, final FilterArtifactsRequestEntity req, 
            final UserDO selfUser, final String trackerId, final UserSessionKey sessionKey) throws SfApplicationException {
        Map<String, FilterArtifactsFilterEntity> rawFilters = req.getFilters();
        if (filters == null) {
            return;
        }

        // Detail and flex names are resolved against the detailed list's filterables, and the
        // remaining known names against the basic artifact list's filterables.
        ArtifactListFilter genericCollection = new ArtifactListFilter();
        ArtifactDetailListFilter detailCollection = new ArtifactDetailListFilter();
        
        // field merge criteria:
        //  default behavior for "field1=val1&field2=val2" is to AND vals for field1 & field2
        //  but "status" & "statusClass" filters are combined with OR
        List<String[]> fieldCombinations = new ArrayList<>();
        fieldCombinations.add(new String[] {"status", "statusClass"});
        List<String> flatCombinedFieldList = new ArrayList<>();
        flatCombinedFieldList.add("status");
        flatCombinedFieldList.add("statusClass");
        Map<String, Filter[]> fieldNameFilters = new HashMap<>();
        
        // Names that are neither detail or flex names nor generic names are skipped.
        for (String filterName : rawFilters.keySet()) {
            Object o = null;
            if (isFlexFieldFilter(filterName)
                    || isDetailFilter(filterName)) {
                o = detailCollection;
            } else if (isGenericFilter(filterName)) {
                o = genericCollection;
            }
            
            if (o == null) {
                continue;
            }
            FilterArtifactsFilterEntity filterEntity = rawFilters.get(filterName);
            // look for tracker flex field
            FilterArtifactsFilterEntity flexFilterEntity = StringUtil.isEmpty(trackerId) ? null : req.getTrackerFlexFilter(trackerId, filterName);
            // The tracker-specific entity carries translated ids, the field data and the member
            // name in place of the raw values.
            if (flexFilterEntity != null) {
                filterEntity = flexFilterEntity;
            }
            if (filterEntity == null) {
                continue;
            }
            Filter[] filterArray = getFilters((ArtifactListFilter) o, filterEntity, selfUser, sessionKey);
            // apply filters
            if ((filterArray != null) && (filterArray.length > 0)) {
                // status and statusClass results are held back to be OR-combined; all other
                // filters join the outer combiner directly.
                if (flatCombinedFieldList.contains(filterName)) {
                    fieldNameFilters.put(filterName, filterArray);
                } else {
                    for (Filter aFilter : filterArray) {
                        filters.add(aFilter);  
                    }
                }
            }                       
        }

        // merge the combined field filters
        if (!fieldNameFilters.isEmpty()) {
            processFieldCombinations(filters, fieldNameFilters, fieldCombinations);
        }
    }

    /**
     * Merges held-back filters of each OR group into the combiner. When only one field of a group
     * is present, its filters are added as they are. When several are present, they become one OR
     * node. For example, status=Open and statusClass=Close give OR(status filter, statusClass
     * filter), so either condition matches.
     */
    private void processFieldCombinations(FilterCombiner filters, Map<String, Filter[]> fieldToFilters, 
            List<String[]> orCombinations) {
        for (String[] orCombination : orCombinations) {
            List<Filter[]> orFiltersList = new ArrayList<>();
            for (String fieldName : orCombination) {
                if (fieldToFilters.containsKey(fieldName)) {
                    orFiltersList.add(fieldToFilters.get(fieldName));
                }
            }
            // No field of this group was sent, so nothing is added.
            if (orFiltersList.isEmpty()) {
                // no filter matches
            } else if (orFiltersList.size() == 1) {
                // no OR combination; apply as is
                for (Filter aFilter : orFiltersList.get(0)) {
                    filters.add(aFilter);
                }
            } else {
                // apply OR-combinations
                FilterOrCombiner orCombiner = new FilterOrCombiner(); 
                for (Filter[] filterArray : orFiltersList) {
                    // A field that produced several filters, such as a closed date range, becomes
                    // one AND branch inside the OR.
                    if (filterArray.length == 1) {
                        orCombiner.add(filterArray[0]);
                    } else {
                        // add filters in AND combiner
                        FilterAndCombiner andCombiner = new FilterAndCombiner();
                        for (Filter f : filterArray) {
                            andCombiner.add(f);
                        }
                        orCombiner.add(andCombiner);
                    }
                }
                filters.add(orCombiner);
            }
        }
    }

    /**
     * Obtains one or more {@link Filter}s for a filterable
     * 
     * @param fCollection
     *            the {@link ArtifactListFilter}
     * @param filterEntity
     *            the  {@link FilterArtifactsFilterEntity} populated from client request
     * @param selfUser
     *            the current user
     * @param sessionKey
     *            session key of the current user
     * @return the filters, or null if there are none
     * @throws SfApplicationException 
     */
    private Filter[] getFilters(final ArtifactListFilter fCollection, final FilterArtifactsFilterEntity filterEntity, 
            UserDO selfUser, UserSessionKey sessionKey) throws SfApplicationException {
        // The entity's name, not the request map key, selects the filterable. For translated flex
        // filters this name is the field's member name. Kinds are tried in a fixed order: string,
        // boolean, numeric, date, field value, then multiselect for flex entities only.
        String filterName = filterEntity.getName();
        Filter filter = null;
        Filter [] filterArray = null;

        try {
            if (fCollection.isStringFilterable(filterName)) {
                StringFilterable strFilterable = fCollection.getStringFilterable(filterName);
                if (strFilterable != null) {
                    String[] matches = filterEntity.getFilterValues();
                    // Username filters resolve '@self'. Planning folder and team id filters can
                    // expand to child ids when the entity is recursive. Other string filters match
                    // the values directly.
                    if (StringUtil.isEqual(filterName, "assignedToUsername") ||
                            StringUtil.isEqual(filterName, "submittedByUsername")) {
                        filter = getUsernameFilter(strFilterable, matches, selfUser);                        
                    } else if (StringUtil.isEqual(filterName, "planningFolderId")) {
                        filter = getPlanningFolderIdFilter(matches, filterEntity.isRecursive(), sessionKey);
                    } else if (StringUtil.isEqual(filterName, "teamId")) {
                        filter = getTeamIdFilter(matches, filterEntity.isRecursive(), sessionKey);                                                
                    } else {
                        filter = getStringFilter(strFilterable, matches);
                    }
                }
            } else if (fCollection.isBooleanFilterable(filterName)) {
                BooleanFilterable filterable = fCollection.getBooleanFilterable(filterName);
                if (filterable != null) {
                    String match = filterEntity.getFilterValue();
                    // Boolean.valueOf gives true only for 'true' in any letter case. Anything
                    // else, including null, filters on false.
                    filter = BooleanFilter.newEqualsFilter(filterable,  Boolean.valueOf(match));
                }
            } else if (fCollection.isNumericFilterable(filterName)) {
                NumericFilterable filterable = fCollection.getNumericFilterable(filterName);
                if (filterable != null) {
                    String[] matches = filterEntity.getFilterValues();
                    // Numeric values may be exact numbers or ranges split by the entity's range
                    // separator. Priority has its own clamped handling.
                    filter = getNumericFilter(filterable, filterEntity.getRangeSeparator(), matches);
                }
            } else if (fCollection.isDateFilterable(filterName)) {
                DateFilterable filterable = fCollection.getDateFilterable(filterName);
                if (filterable != null) {
                    // Date filters may yield two filters for a closed range, so they go into
                    // filterArray rather than filter.
                    filterArray = getDateFilters(filterable, filterEntity.getFilterValue());
                }
            } else if (fCollection.isFieldValueFilterable(filterName)) {
                FieldValueFilterable fvFilterable = fCollection.getFieldValueFilterable(filterName);
                // Flex entities already hold field value ids, so they use an IN filter on the
                // field value. Other field value filters match the given values through the
                // field's string filterable.
                if (filterEntity.isFlex()) {
                    filter = FieldValueFilter.newInFilter(fvFilterable, filterEntity.getFilterValues());
                } else {
                    StringFilterable filterable = fCollection.getFieldValueFilterable(filterName).getStringFilterable();
                    if (filterable != null) {
                        String[] matches = filterEntity.getFilterValues();
                        filter = getStringFilter(filterable, matches);
                    }                            
                }
            } else if (fCollection.isMultiselectFilterable(filterName) && filterEntity.isFlex()) {
                // Special handling is needed for flex field multiselect & user fields
                List<Filter> msFilters = new ArrayList<>(); // To be AND-filter(s)
                // One filter is built per value, and the caller ANDs them, so an artifact must
                // hold every listed value. Filters named 'user' use the user-field variant,
                // passing the field key when field data is known.
                String[] matches = filterEntity.getFilterValues();
                for (String match : matches) {
                    Filter msFilter = null;
                    MultiselectFilterable msFilterable = fCollection.getMultiselectFilterable(filterName);
                    if (StringUtil.isEqual("user", filterName)) {
                        FieldDO fd = filterEntity.getFieldData();
                        FieldKey key = (fd == null) ? null : fd.key();
                        msFilter = ArtifactMultiselectFilter.getMultiSelectUserFieldFilter(msFilterable, new String[] {match}, key);
                    } else {
                        msFilter = ArtifactMultiselectFilter.newInFilter(msFilterable, new String[] { match });
                    }
                    msFilters.add(msFilter);
                }
                filterArray = msFilters.toArray(new Filter[0]);
            }
        } catch (NoSuchFilterException e) {
            // ignore
        }

        // A single filter is wrapped in a one-element array. Otherwise filterArray is returned,
        // which is null when no branch matched or a NoSuchFilterException was swallowed.
        if (filter != null) {
            return new Filter[] { filter };
        } else {
            return filterArray;
        }
    }
    
    /**
     * True when any request filter name is one of the detail filters listed in isDetailFilter. A
     * request without filters has none.
     */
    private boolean hasDetailFilters(final FilterArtifactsRequestEntity req) {
        if (req.getFilters() != null) {
            for (String filterName : req.getFilters().keySet()) {
                if (isDetailFilter(filterName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Besides collecting flex field names, this gives every filter entity without a name its map
     * key as its name. getFilters relies on that name, and filterArtifacts always runs this,
     * through processFlexFieldFilters, before addFilters.
     */
    private List<String> getFlexFieldFilterNames(final FilterArtifactsRequestEntity req) {
        List<String> result = null;
        if (req.getFilters() != null) {
            for (String filterName : req.getFilters().keySet()) {
                FilterArtifactsFilterEntity filterEntity = req.getFilters().get(filterName);
                // set name for each filter entity
                if (filterEntity != null && StringUtil.isEmpty(filterEntity.getName())) {
                    filterEntity.setName(filterName);
                }
                if (isFlexFieldFilter(filterName)) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    if (!result.contains(filterName)) {
                        result.add(filterName);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * These eight names are the filters that need the detailed artifact listing, and they trigger
     * project discovery when no project is given.
     */
    private boolean isDetailFilter(String filterName) {
        return StringUtil.isEqual(filterName, "dependencyChildren") ||
                StringUtil.isEqual(filterName, "dependencyParent") ||
                StringUtil.isEqual(filterName, "reportedInReleaseId") ||
                StringUtil.isEqual(filterName, "reportedInReleaseTitle") ||
                StringUtil.isEqual(filterName, "resolvedInReleaseId") ||
                StringUtil.isEqual(filterName, "resolvedInReleaseTitle") ||
                StringUtil.isEqual(filterName, "tagIds") ||
                StringUtil.isEqual(filterName, "tags");
    }
    
    /**
     * A name unknown to every filterable kind of the detailed list counts as a flex field name.
     * Built-in names of any kind are therefore never flex.
     */
    private boolean isFlexFieldFilter(String filterName) {
        ArtifactDetailListFilter fCollection = new ArtifactDetailListFilter();
        return !fCollection.isStringFilterable(filterName) &&
                !fCollection.isSearchFilterable(filterName) &&
                !fCollection.isBooleanFilterable(filterName) &&
                !fCollection.isDateFilterable(filterName) &&
                !fCollection.isFieldValueFilterable(filterName) &&
                !fCollection.isMultiselectFilterable(filterName) && 
                !fCollection.isNumericFilterable(filterName) && 
                !fCollection.isObjectTypeFilterable(filterName);        
    }
    
    /**
     * True when the basic artifact list knows the name under any filterable kind. addFilters uses
     * this for names that are neither detail nor flex.
     */
    private boolean isGenericFilter(String filterName) {
        ArtifactListFilter fCollection = new ArtifactListFilter();
        return fCollection.isStringFilterable(filterName) ||
                fCollection.isSearchFilterable(filterName) ||
                fCollection.isBooleanFilterable(filterName) ||
                fCollection.isDateFilterable(filterName) ||
                fCollection.isFieldValueFilterable(filterName) ||
                fCollection.isMultiselectFilterable(filterName) || 
                fCollection.isNumericFilterable(filterName) || 
                fCollection.isObjectTypeFilterable(filterName);        
    }

    /**
     * Construct StringFilterable filter for Username - assignedto,
     * submittedBy, etc.
     * 
     * @param filterable
     * @param usernames
     * @param selfUser
     * @return the filter, or null if there are no usernames
     */
    private StringFilter getUsernameFilter(StringFilterable filterable,
            String[] usernames, UserDO selfUser) {
        // A null or empty array is passed on as a null list, so the list overload returns null.
        List<String> matches = null;
        if (usernames != null && usernames.length > 0) {
            matches = Arrays.asList(usernames);
        }
        return getUsernameFilter(filterable, matches, selfUser);
    }

    /**
     * Construct StringFilterable filter for Username - assignedto,
     * submittedBy, etc.
     * 
     * @param filterable
     * @param matches
     * @param selfUser
     * @return the filter, or null if there are no usernames
     */
    private StringFilter getUsernameFilter(StringFilterable filterable,
            List<String> matches, UserDO selfUser) {
        // Null entries are skipped, '@self' becomes the current username and duplicates are
        // dropped. For example, with current user u1, ['@self', 'u2', '@self'] gives ['u1', 'u2']
        // and an IN filter. One remaining name gives an equals filter.
        if (matches != null && !matches.isEmpty()) {
            List<String> processed = new ArrayList<>();
            for (String match : matches) {
                if (match != null) {
                    String username = match;
                    // Without a current user, '@self' is kept as literal text.
                    if ("@self".equals(username) && selfUser != null) {
                        username = selfUser.getUsername();
                    }

                    if (!processed.contains(username)) {
                        processed.add(username);
                    }
                }
            }

            return (processed.size() > 0) ? (processed.size() == 1 ? StringFilter
                    .newEqualsFilter(filterable, processed.get(0)) : StringFilter
                    .newInFilter(filterable, processed.toArray(new String[0])))
                    : null;
        } else {
            return null;
        }
    }

    /**
     * Build priority filter; Priority range could be inclusive.
     * 
     * @param priorities String[] after splitting of the priority parameters despite it is range or exact value
     * @param rangeSeparator char/string used for splitting the range
     * @return Filter
     */
    private Filter getPriorityFilter(String[] priorities, String rangeSeparator) {
        List<Integer> matches = new ArrayList<>();
        if (priorities != null && priorities.length > 0) {
            for (String pStr : priorities) {                
                // A value without the separator is an exact priority. With it, the value is a
                // range whose missing ends default to 0 and 5.
                if (pStr.contains(rangeSeparator)) {
                    String[] rangeBoundries =  pStr.split(rangeSeparator, 2);
                    if (rangeBoundries.length > 0) {
                        int pStart = StringUtil.isEmpty(rangeBoundries[0]) ?  0 : Integer.parseInt(rangeBoundries[0]);
                        int pEnd = rangeBoundries.length > 1 ?  
                                (StringUtil.isEmpty(rangeBoundries[1]) ? 5 : Integer.parseInt(rangeBoundries[1])) : 5;

                        // A negative value is equal to 0. A value greater than 5 is equal to 5.
                        pStart = Math.min(5, Math.max(0, pStart)); 
                        pEnd = Math.max(0, Math.min(5, pEnd));
                        // Bounds are clamped to 0 to 5 before expanding. '2-4' gives 2, 3 and 4.
                        // '-3' gives 0 to 3. '3-' gives 3 to 5. '7-9' gives only 5. A reversed
                        // range such as '4-1' adds nothing.
                        for (int p = pStart; p <=  pEnd; p++) {
                            if (!matches.contains(p)) {
                                matches.add(p);
                            }
                        }
                    }
                } else {
                    // Exact values are parsed without clamping, so '7' stays 7, and non-numeric
                    // text throws NumberFormatException.
                    Integer pInt = Integer.parseInt(pStr);
                    if (!matches.contains(pInt)) {
                        matches.add(pInt);
                    }
                }
            }
        }
        
        return getPriorityFilter(matches);
    }
    
    /**
     * Construct priority filter
     * 
     * @param matches
     *            priority values
     * @return Filter
     */
    private Filter getPriorityFilter(List<Integer> matches) {
        // Null entries are skipped. Exactly one non-null value returns that single equality
        // filter. Several values return an OR combiner. All-null input leaves pFilter null and
        // returns null.
        if (matches != null && !matches.isEmpty()) {
            FilterOrCombiner pFilter = null;
            int count = 0;
            NumericFilter aFilter = null;
            for (Integer match : matches) {
                if (match != null) {
                    count++;
                    if (pFilter == null) {
                        pFilter = new FilterOrCombiner();
                    }
                    aFilter = NumericFilter.newEqualFilter(ArtifactListFilter.PRIORITY, match);
                    pFilter.add(aFilter);
                }
            }
            return (count == 1) ? aFilter : pFilter;
        } else {
            return null;
        }
    }

    /**
     * Construct SOAP filters for date range
     * 
     * @param filterable
     *            the date attribute to filter on
     * @param dateRange
     *            Epoch time (millis) range or {@link DateRangeEnum} value
     * 
     * @return SOAP filters array if there are multiple filters to be applied on
     *         the the same attributes. Otherwise, null if there are no filters.
     *         Otherwise, array with a single element
     */
    private Filter[] getDateFilters(DateFilterable filterable, String dateRange) {
        // An empty range means no date filter; the caller then adds nothing.
        if (StringUtil.isEmpty(dateRange)) {
            return null;
        }

        Filter fromFilter = null;
        Filter toFilter = null;

        DateRangeEnum dre = null;
        try {
            // A named range such as Last7Days is tried first. Text that getInstance rejects with
            // IllegalArgumentException falls through to epoch parsing.
            dre = DateRangeEnum.getInstance(dateRange);
        } catch (IllegalArgumentException e) {
            // ignore; will parse the range value
        }

        if (dre != null) {
            Date fromDate = dre.getStartDate();
            Date toDate = dre.getEndDate();

            // A named range may lack either end; only the ends it provides become after or before
            // filters.
            if (fromDate != null) {
                fromFilter = DateFilter.newAfterFilter(filterable, fromDate);
            }
            if (toDate != null) {
                toFilter = DateFilter.newBeforeFilter(filterable, toDate);
            }
        } else {
            // Epoch millisecond ranges: '1000-2000' gives an after and a before filter, '1000-'
            // only an after filter, and '-2000' only a before filter. Non-numeric parts throw
            // NumberFormatException.
            String[] times = dateRange.split("-", 2);
            if (times == null  || times.length == 0) {
                return null;
            }
            String fromTime = times[0].trim();
            if (!StringUtil.isEmpty(fromTime)) {
                long fromTimeL = Long.parseLong(fromTime);
                fromFilter = DateFilter.newAfterFilter(filterable, new Date(fromTimeL));
            }
            if (times.length > 1) {
                String toTime = times[1].trim();
                if (!StringUtil.isEmpty(toTime)) {
                    long toTimeL = Long.parseLong(toTime);
                    toFilter = DateFilter.newBeforeFilter(filterable, new Date(toTimeL));
                }
            }
        }

        // The array holds only the bounds that exist, from bound first when both are present. null
        // means neither bound was found.
        if (fromFilter == null && toFilter == null) {
            return null;
        } else if (fromFilter != null && toFilter != null) {
            return new Filter[] { fromFilter, toFilter };
        } else {
            return fromFilter == null ? new Filter[] { toFilter }
                    : new Filter[] { fromFilter };
        }
    }

    /**
     * Construct SOAP String filter for the given values
     * 
     * @param filterable
     * @param values
     * @return the filter, or null if there are no values
     */
    private StringFilter getStringFilter(StringFilterable filterable, String[] values) {
        // No values give null, one value gives an equals filter and several give an IN filter.
        return (values == null || values.length == 0) ? null
                : ((values.length == 1) ? StringFilter.newEqualsFilter(filterable, values[0])
                        : StringFilter.newInFilter(filterable, values));
    }

    /**
     * Create applicable String filter with planning folder ids
     * 
     * @param values
     * @param recursive
     *            flag to include child planning folders also
     * @return filter with the flattened planning folder ids if recursive flag
     *         is true; otherwise with the ids as is.
     * @throws NoSuchObjectException
     *             if planning folder id does not exist
     * @throws SearchQuerySyntaxException
     * @throws RBACPermissionDeniedException
     */
    private StringFilter getPlanningFolderIdFilter(final String[] values,
            final boolean recursive, final UserSessionKey sessionKey)
            throws NoSuchObjectException, SearchQuerySyntaxException,
            RBACPermissionDeniedException {
        // Without the recursive flag, or with no values, the ids are used exactly as given.
        String[] useValues = values;
        if (recursive && values != null && values.length > 0) {
            // include child planning folders for the listed ids
            List<String> valuesRecursive = new ArrayList<>(); 
            for (String pfId : values) {
                // Each planning folder is resolved to its path, which can throw
                // NoSuchObjectException for an unknown id, and its child folders are listed
                // recursively.
                FolderPath pfPath = coreService.getFolderPath(new PlanningFolderKey(pfId), sessionKey);
                // retrieve list of child planning folders
                PlanningFolderList<FolderRow> pfList = pfService.getPlanningFolderList(pfPath, null, recursive,
                                                                                    false, false, sessionKey);
                for (FolderRow fr : pfList) {
                    String id = fr.getId().getGuid();
                    if (!valuesRecursive.contains(id)) {
                        valuesRecursive.add(id);
                    }
                }
                // The listed id itself is appended after its children unless the listing already
                // included it, so every given id stays in the filter.
                if (!valuesRecursive.contains(pfId)) {
                    valuesRecursive.add(pfId);
                }
            }
            useValues = new String[valuesRecursive.size()];
            useValues = valuesRecursive.toArray(useValues);
        }

        return getStringFilter(ArtifactListFilter.PLANNING_FOLDER_ID, useValues);
    }
    
    /**
     * Create applicable String filter with team ids
     * 
     * @param values
     * @param recursive
     *            flag to include child teams also
     * @return filter with the flattened team ids if recursive flag is true;
     *         otherwise with the ids as is.
     * @throws NoSuchObjectException
     *             if teamId does not exist
     * @throws PermissionDeniedException 
     */
    private StringFilter getTeamIdFilter(final String[] values,
            final boolean recursive, final UserSessionKey sessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        // Works like the planning folder variant: without the recursive flag, or with no values,
        // the team ids are used as given.
        String[] useValues = values;
        if (recursive && values != null && values.length > 0) {
            // include child teams for the listed team ids
            List<String> valuesRecursive = new ArrayList<>(); 
            for (String tId : values) {
                // retrieve list of child teams
                Iterable<Team> tList = teamService.getChildTeams(tId, false, sessionKey.getGuid());
                for (Team t : tList) {
                    String id = t.getId();
                    if (!valuesRecursive.contains(id)) {
                        valuesRecursive.add(id);
                    }
                }
                // Child team ids come first and duplicates are dropped; the listed team id is
                // added when the child list lacks it.
                if (!valuesRecursive.contains(tId)) {
                    valuesRecursive.add(tId);
                }
            }
            useValues = new String[valuesRecursive.size()];
            useValues = valuesRecursive.toArray(useValues);
        }

        return getStringFilter(ArtifactListFilter.TEAM_ID, useValues);
    }
    
    private Filter getNumericFilter(
            final NumericFilterable filterable, final String rangeSeparator,
            final String[] matches) {
        // Priority fields are delegated to the clamped 0-to-5 range expansion. All other numeric
        // fields use the open or closed range filters below.
        if (StringUtil.isEqual(((Filterable) filterable).getFieldName(),
                "priority")) {
            return getPriorityFilter(matches, rangeSeparator);
        }
        List<Filter> filters = new ArrayList<>();
        // '10-20' gives a between filter, '10-' gives greater-or-equal 10, '-20' gives
        // less-or-equal 20, and a bare separator gives no filter. Missing ends become -1, so
        // negative bounds cannot be expressed.
        if (matches != null && matches.length > 0) {
            for (String mStr : matches) {
                if (mStr.contains(rangeSeparator)) {
                    String[] rangeBoundries = mStr.split(rangeSeparator, 2);
                    if (rangeBoundries.length > 0) {
                        int mStart = StringUtil.isEmpty(rangeBoundries[0]) ? -1
                                : Integer.parseInt(rangeBoundries[0]);
                        int mEnd = rangeBoundries.length > 1 ? (StringUtil
                                .isEmpty(rangeBoundries[1]) ? -1
                                : Integer.parseInt(rangeBoundries[1])) : -1;

                        Filter mFilter = null;
                        if (mStart >= 0 && mEnd >= 0) {
                            mFilter = NumericFilter.newBetweenFilter(filterable, mStart, mEnd);
                        } else if (mStart >= 0) {
                            mFilter = NumericFilter.newGreaterEqualFilter(filterable, mStart);
                        } else if (mEnd >= 0) {
                            mFilter = NumericFilter.newLessEqualFilter(filterable, mEnd);
                        }
                        if (mFilter != null) {
                            filters.add(mFilter);
                        }
                    }
                } else {
                    // An exact value becomes an equality filter; non-numeric text throws
                    // NumberFormatException.
                    Integer mInt = Integer.parseInt(mStr);
                    filters.add(NumericFilter.newEqualFilter(filterable, mInt));
                }
            }
        }

        Filter result = null;
        // One filter is returned as it is, several are OR-combined, and none returns null.
        if (!filters.isEmpty()) {
            if (filters.size() == 1) {
                result = filters.get(0);
            } else {
                FilterOrCombiner orFilter = new FilterOrCombiner();
                for (Filter f : filters) {
                    orFilter.add(f);
                }
                result = orFilter;
            }
        }
        return result;
    }

    /**
     * Each non-null value is added as its own repeated query parameter, for example
     * priority=1&priority=3. A null or empty list leaves the builder unchanged.
     */
    private UriBuilder addQueryParams(UriBuilder linkBuilder, String param, List values) {
        if (values == null || values.isEmpty()) {
            return linkBuilder;
        }

        for (Object value : values) {
            if (value != null) {
                linkBuilder = linkBuilder.queryParam(param, value);
            }
        }
        return linkBuilder;
    }
    
    /**
     * Discover associated project keys from specified criteria.
     * 
     * @param filterRequest
     * @param sessionKey
     * @return an array of {@link ProjectKey} or null if there are no ids to discover the projects from
     * @throws SfApplicationException 
     */
    private ProjectKey[] discoverProjects(FilterArtifactsRequestEntity filterRequest, UserSessionKey sessionKey) throws SfApplicationException {
        // use the filter with the fewest ids
        String[] ids = null;

        // Get the filters as string values for project dependent entity type ids
        String[] ids0 = filterRequest.getFilterValues("planningFolderId");
        // The candidate list starts with the planningFolderId values. Each later filter replaces
        // it only when it has strictly fewer values, so ties keep the earlier filter. For example,
        // planningFolderId with 3 ids and teamId with 1 id selects the single team id.
        if (ids0 != null && ids0.length > 0) {
            ids = ids0;
        }
        
        String[] ids1 = filterRequest.getFilterValues("reportedInReleaseId");
        if ((ids1 != null) && (ids1.length > 0) && ((ids == null) || (ids.length > ids1.length))) {
            ids = ids1;
        }
        
        String[] ids2 = filterRequest.getFilterValues("resolvedInReleaseId");
        if ((ids2 != null) && (ids2.length > 0) && (ids == null || ids.length > ids2.length)) {
            ids = ids2;
        }
        
        String[] ids3 = filterRequest.getFilterValues("teamId");
        if ((ids3 != null) && (ids3.length > 0) && (ids == null || ids.length > ids3.length)) {
            ids = ids3;
        }
        
        String[] ids4 = filterRequest.getFilterValues("tagIds");
        if ((ids4 != null) && (ids4.length > 0) && (ids == null || ids.length > ids4.length)) {
            ids = ids4;
        }

        String[] ids5 = filterRequest.getFilterValues("dependencyChildren");
        if ((ids5 != null) && (ids5.length > 0) && (ids == null || ids.length > ids5.length)) {
            ids = ids5;
        }
        
        String[] ids6 = filterRequest.getFilterValues("dependencyParent");
        if ((ids6 != null) && (ids6.length > 0) && (ids == null || ids.length > ids6.length)) {
            ids = ids6;
        }
        
        // Only the chosen filter's ids are resolved. Any id that cannot be found raises
        // NoSuchObjectException.
        Map<String, ProjectKey> possibleProjects = getProjectIdKeyMap(ids, sessionKey); // throws NoSuchObjectException

        // A null map, meaning no ids, becomes null. An empty map becomes an empty array. Otherwise
        // the distinct project keys are returned in map order.
        return possibleProjects == null ? null 
                : (possibleProjects.isEmpty() ? new ProjectKey[0] : possibleProjects.values().toArray(new ProjectKey[0]));
    }

    /**
     * Get unique project keys for all the specified object identifiers.
     * 
     * @param objectIds
     *            array of project/folder/item/tag/team identifiers
     * @return {@link Map} with project id as key and {@link ProjectKey} as
     *         value
     * @throws NoSuchObjectException
     *             could not find object for 1 or more identifier(s)
     * @throws PermissionDeniedException 
     */
    private Map<String, ProjectKey> getProjectIdKeyMap(String[] objectIds, UserSessionKey sessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        // Returns null for no ids and a possibly empty map otherwise. Ids that resolve to no
        // project are skipped. Keys are project guids, so several ids in one project yield one
        // entry.
        Map<String, ProjectKey> result = null;
        if (objectIds != null && objectIds.length > 0) {
            result = new HashMap<>();
            Pattern tagIdPattern = null;
            Pattern teamIdPattern = null;
            for (String id : objectIds) {
                ProjectKey prjKey = null;
                // Tag and team ids are recognized by their type prefix and resolved through their
                // own services rather than the core object lookup.
                if (id.startsWith(TagType.getType().getPrefix())) {
                    if (tagIdPattern == null) {
                        // A tag id must be 'tag' followed only by digits. An id that starts with
                        // the tag prefix but fails this pattern contributes no project. The
                        // pattern is compiled once per call.
                        tagIdPattern = Pattern.compile("tag\\d+");
                    }
                    if (tagIdPattern.matcher(id).matches()) {
                        Tag tag = tagService.getTagData(id, sessionKey.getGuid());
                        prjKey = new ProjectKey(tag.getProjectId());
                    }
                } else if (id.startsWith(TeamType.getType().getPrefix())) {
                    if (teamIdPattern == null) {
                        teamIdPattern = Pattern.compile("team\\d+");
                    }
                    // Team ids must be 'team' followed only by digits; others with the team prefix
                    // are skipped.
                    if (teamIdPattern.matcher(id).matches()) {
                        Team team = teamService.getTeamData(id, sessionKey.getGuid());
                        prjKey = new ProjectKey(team.getProjectId());
                    }
                } else {
                    // Any other id goes through the core object lookup. A project key is used
                    // directly, and folders and items are resolved to the project stored in their
                    // data.
                    ObjectKey objKey = coreService.getObjectKey(id, sessionKey);
                    if (objKey instanceof ProjectKey) {
                        prjKey = (ProjectKey) objKey;
                    }
                    if (objKey instanceof FolderKey) {
                        FolderDO fd = coreService.getFolderData((FolderKey) objKey, sessionKey);
                        prjKey = fd.getProjectId();
                    } else if (objKey instanceof ItemKey) {
                        ItemDO iDo = coreService.getItemData((ItemKey) objKey, sessionKey);
                        prjKey = iDo.getProjectId();
                    }
                }
                // The first key seen for a project guid is kept, and later ones are ignored.
                if ((prjKey != null) && !result.containsKey(prjKey.getGuid())) {
                    result.put(prjKey.getGuid(), prjKey);
                }
            }
        }
        return result;
    }
}
