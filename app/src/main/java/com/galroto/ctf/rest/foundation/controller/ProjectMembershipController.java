/*
 * Serves REST resources under /projects for reading and changing who belongs to a project. Each
 * handler turns the project identifier into a project path and rejects anything that is not a
 * plain project with NoSuchObjectException. It then checks the caller's permission on that path
 * before calling coreService or accessControlService. The read handlers test the path prefix and
 * require VIEW, then build a GetProjectMembersEntity; the write handlers test the project-group
 * flag, require MANAGE_MEMBERSHIP and answer with an empty response. Member listing fetches the
 * whole filtered list, sorts it in memory through sortMembers, and passes offset and count on to
 * the entity.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.foundation.entities.GetProjectMembersEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.HttpURLConnection;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Every route's projectid pattern accepts either "proj" followed by digits (for example proj1234)
 * or "projects." followed by lowercase letters, digits, '-' or '_' (for example projects.my_proj);
 * any other identifier does not match these handlers.
 */
@Api(value = "Project Membership", produces = MediaType.APPLICATION_JSON, consumes = MediaType.APPLICATION_JSON)
@Path("/projects")
public class ProjectMembershipController extends FoundationController {

    @GET
    @ApiOperation(value = "Gets project members", response = GetProjectMembersEntity.class)
    @ApiResponses( {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project identifier")
    })
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/members")
    public GetProjectMembersEntity getProjectMembers(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectid,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of project members to be " +
                    "returned in one call", required = false)
            @DefaultValue("-1") @QueryParam("count") int count,
            @ApiParam(value = "Sorting column name. If '-' is prefixed" +
                    " to column name, it sorts by descending order, else " +
                    "ascending order", required = false)
            @DefaultValue("fullName") @QueryParam("sortby") String sortby,
            @ApiParam(value = "Filter value for project member name",
                    required = false)
            @QueryParam("searchvalue") String searchvalue,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // The path string must start with the projects branch followed by a dot; a null path or
        // any other path is reported as not found, and this happens before the permission check
        // runs.
        ProjectPath prjPath = getProjectPath(projectid, sessionKey);
        boolean isNormalProject = prjPath != null &&
                prjPath.getPathString().startsWith(
                        ProjectPath.PROJECTS_BRANCH + ".");
        if (!isNormalProject) {
            throw new NoSuchObjectException(projectid);
        }
        checkPermission(userDO.getUsername(),
                ProjectType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);

        // Passed as the inherited-roles flag to coreService.getProjectMembers, so the listing is
        // requested without users whose roles are inherited.
        boolean includeUsersWithInheritedRoles = false;
        ProjectKey prjKey = getProjectKey(projectid, sessionKey);
        FilterOrCombiner filter = null;

        // With a search value, a user matches if either the full name or the username contains it,
        // through an OR of two contains-filters; with none, the filter stays null and the
        // unfiltered list is requested.
        if (!StringUtil.isEmpty(searchvalue)) {
            filter = new FilterOrCombiner();
            filter.add(StringFilter.newContainsFilter(UserListFilter.FULL_NAME,
                    searchvalue));
            filter.add(StringFilter.newContainsFilter(UserListFilter.USERNAME,
                    searchvalue));
        }
        ProjectMemberList memberList = coreService.getProjectMembers(
                prjKey, filter, includeUsersWithInheritedRoles, sessionKey);

        // Sorting runs on the whole fetched list before the entity applies offset and count, so
        // pages follow the sorted order: sortby=-fullName with offset=20 and count=10 yields the
        // 21st to 30th members by descending full name.
        sortMembers(sortby, memberList);

        // The base URI is the class path "/projects" plus this method's path template, and it is
        // handed to the entity together with projectid, offset and count.
        UriBuilder uriBuilder = UriBuilder.fromResource(
                ProjectMembershipController.class).path(
                ProjectMembershipController.class, "getProjectMembers");
        GetProjectMembersEntity result =
                GetProjectMembersEntity.
                        fromProjectMemberList(
                                uriBuilder, projectid, memberList, offset,
                                count, resourceSpace.getVersionNumber());

        return result;

    }

    /**
     * Sorts memberList in place from the sortby query value. A leading '-' is stripped and selects
     * descending order, so "-fullName" sorts fullName descending and "fullName" sorts it
     * ascending. The column must be in GetProjectMembersEntity's allowed set, or
     * InvalidInputException is thrown for "sort". A null or empty sortby leaves the list in the
     * order coreService returned it; because the endpoint defaults to "fullName", this happens
     * only when the client sends an empty value.
     */
    private void sortMembers(String sortby, ProjectMemberList memberList) {

        if (!StringUtil.isEmpty(sortby)) {
            String sortColumn;
            DataListSortOrder sortOrder;
            if (sortby.startsWith("-")) {
                sortColumn = sortby.substring(1, sortby.length());
                sortOrder = DataListSortOrder.DESCENDING;
            } else {
                sortColumn = sortby;
                sortOrder = DataListSortOrder.ASCENDING;
            }

            if (! GetProjectMembersEntity.PROJECT_MEMBERS_SORTING_ALLOWED_FIELDS.contains(sortColumn)) {
                throw new InvalidInputException("sort",
                        "Sorting is not allowed for the field " + sortColumn);
            }
            DataListSorter sorter = new DataListSorter();
            sorter.addComparator(new ColumnComparator(sortColumn, sortOrder));
            if (sorter != null) {
              sorter.sort(memberList);
            }
        }

    }

    @GET
    @ApiOperation(value = "Gets project administrators", response = GetProjectMembersEntity.class)
    @ApiResponses( {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project identifier")
    })
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/admins")
    public GetProjectMembersEntity getProjectAdmins(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        ProjectPath prjPath = getProjectPath(projectid, sessionKey);
        boolean isNormalProject = prjPath != null &&
                prjPath.getPathString().startsWith(
                        ProjectPath.PROJECTS_BRANCH + ".");
        if (!isNormalProject) {
            throw new NoSuchObjectException(projectid);
        }
        checkPermission(userDO.getUsername(),
                ProjectType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);

        // Administrators come from the access-control service rather than from the membership
        // list: these are the users holding the general ADMIN permission on the project's root
        // folder path. This listing takes no offset, count, sort or search parameters.
        UserList memberList = accessControlService.listUsersWithGeneralPermissionNoDefaultAccess(
            ProjectType.CATEGORY_ADMIN.ADMIN,
            prjPath.getRootFolderPath(), sessionKey);

        GetProjectMembersEntity result =
                GetProjectMembersEntity.
                        fromUserList(
                                projectid, memberList, resourceSpace.getVersionNumber());

        return result;

    }
    
    /**
     * The DELETE and PUT handlers share the /{projectid}/{username} route and are told apart only
     * by HTTP method.
     */
    @DELETE
    @ApiOperation(value = "Removes project member", code = HttpURLConnection.HTTP_NO_CONTENT)
    @ApiResponses( {
        @ApiResponse(code = HttpURLConnection.HTTP_NO_CONTENT, message = "Project member is removed"),
        @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
        @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Invalid username/project identifier")
        })
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/{username}")
    public Response removeProjectMember(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectid,
            @ApiParam(value = "Username", required = true)
            @PathParam("username") String username, 
            @Context UserSessionKey sessionKey, 
            @Context UserDO userDO
            ) throws SfApplicationException {
        // Only the project-group flag is tested here, not the projects-branch prefix used by the
        // read handlers; the project key for the core call is resolved separately from projectid.
        ProjectPath projectPath = getProjectPath(projectid, sessionKey);
        if (projectPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectid);
        }
        checkPermission(userDO.getUsername(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP, projectPath,
                sessionKey);
        // Any exception from the permission check or the core call leaves the method, so 204 No
        // Content is sent only after both complete.
        coreService.removeProjectMember(getProjectKey(projectid, sessionKey), username, sessionKey);
        return Response.noContent().build();
    }
 
    @PUT
    @ApiOperation(value = "Adds project member", code = HttpURLConnection.HTTP_OK)
    @ApiResponses( {
      @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Project member is added"),
      @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
      @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Invalid username/project identifier")
    })
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/{username}")
    public Response addProjectMember(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectid,
            @ApiParam(value = "Username", required = true)
            @PathParam("username") String username, 
            @Context UserSessionKey sessionKey, 
            @Context UserDO userDO
            ) throws SfApplicationException {
        // Applies the same group test and MANAGE_MEMBERSHIP check as removeProjectMember before
        // the core call.
        ProjectPath projectPath = getProjectPath(projectid, sessionKey);
        if (projectPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectid);
        }
        checkPermission(userDO.getUsername(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP, projectPath,
                sessionKey);
        coreService.addProjectMember(getProjectKey(projectid, sessionKey), username, sessionKey);
        // On success this answers 200 with an empty body, not the 204 used for removal.
        return Response.ok().build();    
    }
}
