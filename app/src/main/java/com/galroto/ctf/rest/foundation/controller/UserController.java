/*
 * Serves the /users REST resource: listing, reading, creating, updating and soft-deleting users,
 * plus per-user sub-resources for profile pictures, passwords, alternative license types,
 * preferences and authorization keys. Most sub-resources come in three public forms: the current
 * user (/myself), a user id matching user followed by digits, and a username. Each form resolves
 * the target UserDO and passes it, with the caller's own UserDO from the request context, to one
 * shared private helper that runs the permission checks and does the work. Permission decisions
 * combine the caller's super-user flag, whether the target is the caller, and general RBAC
 * permissions from the inherited helpers. Single-user reads and updates return the user's version
 * as an ETag, and updates compare the If-Match header against that version.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.foundation.SortableUserList;
import com.galroto.ctf.rest.foundation.entities.GetAuthorizationKeysEntity;
import com.galroto.ctf.rest.foundation.entities.GetLicenseEntity;
import com.galroto.ctf.rest.foundation.entities.GetPreferenceEntity;
import com.galroto.ctf.rest.foundation.entities.GetUserEntity;
import com.galroto.ctf.rest.foundation.entities.GetUsersEntity;
import com.galroto.ctf.rest.foundation.entities.PatchPreferenceEntity;
import com.galroto.ctf.rest.foundation.entities.PatchPreferencesEntity;
import com.galroto.ctf.rest.foundation.entities.PatchUserEntity;
import com.galroto.ctf.rest.foundation.entities.PostAuthorizationKeysEntity;
import com.galroto.ctf.rest.foundation.entities.PostUserEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.util.RestConstants;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.galroto.rest.RestException;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.LocaleHandler;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * User api controller
 */
@Api(value = "Users", produces = MediaType.APPLICATION_JSON, consumes = MediaType.APPLICATION_JSON)
@Path("/users")
public class UserController extends FoundationController {

    /**
     * Reads and writes the authorized-keys content stored for a username; only
     * getAuthorizationKeys and setAuthorizationKeys use it.
     */
    @Inject
    private ScmService scmService;

    /**
     * Verifies a username and password against external authentication in postItem, and stores a
     * new password in resetPassword.
     */
    @Inject
    private AuthenticationService authenticationService;

    /**
     * Supplies a user's pending change records, from which getPendingEmail extracts an email
     * address that has not yet taken effect.
     */
    @Inject
    private ChangeApprovalService changeService;

    /**
     * Builds the user list in three stages: turn ids, names and search into filters, pick a
     * listing call from which filters exist and who the caller is, then sort and hand the result
     * to the response entity. Example: ids=user1001,user1002&status=Active gives an id IN filter
     * ANDed with a status filter, listed without paging. search=ann alone gives an OR of
     * username-contains and full-name-contains filters, listed through listViewableUsers with the
     * requested offset and count.
     */
    @GET
    @ApiOperation(value = "Gets paginated user list", notes = "This method returns the intersection of users with the specified <strong>status</strong> (all users if not specified) and the union of the users matching <strong>ids</strong>, <strong>names</strong>, <strong>search</strong> parameters (all users if not specified).<br>The <strong>count</strong> and <strong>offset</strong> parameters are ignored if only <strong>names</strong> and/or <strong>ids</strong> parameters are specified.", response = GetUsersEntity.class, nickname="getUsers")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid sort by column name")
    })
    public Response getItems(
            @ApiParam(value = "Sort by column name", required = false, allowableValues="id, dateCreated, fullName, username")
            @QueryParam("sortby") @DefaultValue("dateCreated") String sortby,
            @ApiParam(value = "List of user ids (separated by comma)", required = false)
            @QueryParam("ids") String ids,
            @ApiParam(value = "List of usernames (separated by comma)", required = false)
            @QueryParam("names") String names,
            @ApiParam(value = "Comma separated terms to search in username, fullname fields", required = false)
            @QueryParam("search") String search,
            @ApiParam(value = "User status", required = false, allowableValues="Pending,Active,Disabled,Removed")
            @QueryParam("status") String status,
            @ApiParam(value = "Offset", required = false)
            @QueryParam("offset") @DefaultValue("0") int offset,
            @ApiParam(value = "Max. number of users to be returned in one call", required = false)
            @QueryParam("count") @DefaultValue("25") int count,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException, SfSystemException {
        // Rejects an unknown sortby before any lookup or permission check; the declared responses
        // give 500 for this case.
        SortableUserList.checkSortBy(sortby);
        // The caller's super-user flag decides the hosted-mode check, which listing call runs when
        // no id, name or search filter is given, and whether full details are shown.
        boolean isSuperUser = userDO.getIsSuperUser();
        // Read once here and reused for the hosted-mode check and for canViewFullUserDetails, so
        // the configuration is not fetched twice.
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        // Each filter stays null when its parameter is absent; nulls are skipped when collecting,
        // and a null status filter goes straight to the unfiltered listing calls.
        StringFilter userIdFilter = null;
        StringFilter userNameFilter = null;
        FilterOrCombiner searchFilter = null;
        StringFilter statusFilter = null;

        // checks if user ids are passed, and filter
        if (!StringUtil.isEmpty(ids) ) {
            // Trims the whole value and splits on commas with any surrounding whitespace, so " a ,
            // b " becomes [a, b]. An empty item between two commas, as in "a,,b", stays in the
            // array as an empty string.
            String[] arr = ids.trim().split("\\s*,\\s*");
            // Matches users whose id equals any of the split values.
            userIdFilter = StringFilter.newInFilter(UserListFilter.ID, arr);
        }
        
        // checks if user names are passed, and filter
        if (!StringUtil.isEmpty(names) ) {
            // Same split rule as ids; the values are compared against usernames.
            String[] arr = names.trim().split("\\s*,\\s*");
            // Matches users whose username equals any of the split values.
            userNameFilter = StringFilter.newInFilter(UserListFilter.USERNAME, arr);
        }
        
        // checks if search is requested and filter.
        if(!StringUtil.isEmpty(search)){
            // Unlike ids and names, search terms are split on bare commas only, so spaces inside
            // the value are kept and become part of the contains match: "ann, bob" searches for
            // "ann" and " bob".
            String[] arr = search.trim().split(",");
            // A non-empty value can still split into an empty array, for example ",," has only
            // trailing empty strings, which split drops; then searchFilter stays null and the
            // request is treated as having no search.
            if (arr.length > 0) {
                searchFilter = new FilterOrCombiner();
                // Each term adds two contains filters, one on username and one on full name, all
                // joined by OR, so a user matches when any term appears in either field.
                for (String searchTerm: arr) {
                    searchFilter.add(StringFilter.newContainsFilter(UserListFilter.USERNAME, searchTerm));
                    searchFilter.add(StringFilter.newContainsFilter(UserListFilter.FULL_NAME, searchTerm));
                }
            }
        }
        
        // collects the id, name and search filters
        List<Filter> allUserFilters = new ArrayList<>();
        // Collects only the filters that were built. Whether this list is empty later selects
        // between the unfiltered and filtered branches, and also decides includeDetails and
        // whether queryParams is built.
        if(userIdFilter != null){
            allUserFilters.add(userIdFilter); 
        }
        if(userNameFilter != null){
            allUserFilters.add(userNameFilter); 
        }
        if(searchFilter != null){
            allUserFilters.add(searchFilter);
        }
        
        // Status is kept apart from the other filters because it is later joined by AND, not OR,
        // matching the documented intersection of status with the union of ids, names and search.
        if(!StringUtil.isEmpty(status)) {
            statusFilter = StringFilter.newEqualsFilter(UserListFilter.STATUS, status);
        }
        
        // Assigned on both branches below before SortableUserList reads it.
        UserList userList = null;

        // With no id, name or search filter the whole user population is listed, so access is
        // restricted here rather than by the listing call alone.
        if(allUserFilters.isEmpty()) { // no filter for ids, names, search
            // In hosted mode only a super user may list everyone; a non-super user is refused
            // before any permission lookup.
            if (configDO.getIsHostedMode() && !isSuperUser) {           
                // permission denied
                throw new RBACPermissionDeniedException("Only site administrator is allowed to perform this operation in Hosted Mode");
            }
            // Outside hosted mode, a non-super user must pass the general list-permission check
            // before listing.
            if (!isSuperUser) {
                 // checks if current user has general user permission.
                 checkGeneralPermission(userDO.getUsername(), UserType.CATEGORY_VIEW.LIST, sessionKey);
            }
            // Super users go through listUsers with the flag set to true, others through
            // listNonSuperUsers; both take the optional status filter, which is null when status
            // is absent.
            if (isSuperUser) {
                userList = userService.listUsers(statusFilter, true, sessionKey);
            } else {
                userList = userService.listNonSuperUsers(statusFilter, sessionKey);
            }
        } else { // filter by search condition
            // A single filter is used as it is; two or three are wrapped in an OR combiner, so a
            // user matching any of ids, names or search is included.
            Filter orCombiner = null;
            if (allUserFilters.size() == 1) {
                orCombiner = allUserFilters.get(0);
            }
            else {
                orCombiner = new FilterOrCombiner(allUserFilters.toArray(new Filter[0]));
            }
            Filter combinedUserFilter = null;
            // Without a status the OR result is used directly; with one, an AND combiner narrows
            // it to users that also have that status.
            if(statusFilter == null){
                combinedUserFilter = orCombiner;
            }else{
                combinedUserFilter = new FilterAndCombiner(orCombiner,statusFilter);
            }
            // With only ids and/or names the result is an explicit set, so paging is switched off
            // before the values reach fromUserList. Example: ?ids=user1,user2&count=1&offset=5
            // still returns both users, as the API notes describe.
            if(searchFilter == null) {// filter by ids and names only
                count = -1; // retrieve all the users not limited to a page
                offset = 0; // start from first user
                // Lists with the flag set to false, unlike the super-user call in the unfiltered
                // branch; when a search term is present, listViewableUsers is used instead.
                userList = userService.listUsers(combinedUserFilter, false, sessionKey);
            } else {
                // filter by ids, names and search
                userList = userService.listViewableUsers(combinedUserFilter, sessionKey);
            }
        }

        // Sort the users in list.
        SortableUserList sortableUserList = new SortableUserList(sortby, userList);

        // Details are included when the whole list was requested (that path already passed the
        // hosted-mode and permission checks), when the caller is a super user, or when
        // canViewFullUserDetails allows it. Short-circuiting means the permission lookup runs only
        // for filtered requests by non-super users, and the configDO fetched above is reused.
        boolean includeDetails = allUserFilters.isEmpty() || isSuperUser ||
            canViewFullUserDetails(sessionKey, userDO, configDO);

        // Stays null for unfiltered listings. For filtered ones the LinkedHashMap keeps the raw,
        // unsplit parameter strings in a fixed order: ids, names, search, status. Status is
        // recorded only when at least one of the other filters exists.
        Map<String, Object> queryParams = null;
        if (!allUserFilters.isEmpty()) {
            queryParams = new LinkedHashMap<>(allUserFilters.size());
        
            if (!StringUtil.isEmpty(ids)) {
                queryParams.put("ids", ids);
            }

            if (!StringUtil.isEmpty(names)) {
                queryParams.put("names", names);
            }

            if (!StringUtil.isEmpty(search)) {
                queryParams.put("search", search);
            }

            if (!StringUtil.isEmpty(status)) {
                queryParams.put("status", status);
            }
        }

        // The sorted list, the details flag, offset, count (possibly -1 from the ids/names
        // branch), the recorded query parameters and the API version number are all handed to
        // fromUserList, which builds the response body.
        GetUsersEntity responseEntity = GetUsersEntity.fromUserList(sortableUserList, includeDetails, offset, count, queryParams,
                resourceSpace.getVersionNumber());

        // The list response carries no ETag, unlike the single-user reads below.
        return Response.ok().entity(responseEntity).build();
    }

    /**
     * Looks the user up by username through getViewableUserData, honouring the case-insensitive
     * login setting, and returns the user's version as an ETag that a client can send back as
     * If-Match on PATCH.
     */
    @GET
    @ApiOperation(value = "Gets user data by username", response = GetUserEntity.class, nickname="getUserByUsername",
            responseHeaders = @ResponseHeader(
                    name = "ETag",
                    response = String.class,
                    description = "User data version"
            ))
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @RequireAuthentication
    @Path("/by-username/{username}")
    public Response getItemByUsername(
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Resolves the user and decides between the full and reduced representation in the shared
        // getUserEntity helpers.
        GetUserEntity userEntity = getUserEntity(username, userDO, sessionKey, resourceSpace);
        // The ETag is the user's version number in a strong tag; updateUser compares If-Match
        // against the same value built the same way.
        return Response.ok().entity(userEntity).tag(new EntityTag(String.valueOf(userEntity.getVersion()), false)).build();
    }

    /**
     * Looks up the caller's own username, so the viewed user is the caller and
     * canGiveFullUserDetails grants full details through its self check, including any pending
     * email.
     */
    @GET
    @ApiOperation(value = "Gets user data for current user", response = GetUserEntity.class)
    @RequireAuthentication
    @Path("/myself")
    public Response getMyself(
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Passes the caller's username through the same viewable lookup used by getItemByUsername.
        GetUserEntity userEntity = getUserEntity(userDO.getUsername(), userDO, sessionKey, resourceSpace);
        return Response.ok().entity(userEntity).tag(new EntityTag(String.valueOf(userEntity.getVersion()), false)).build();
    }

    /**
     * The path template only matches "user" followed by digits, for example user1234, and the
     * whole match is passed on as the user id.
     */
    @GET
    @ApiOperation(value = "Gets user data by user id", response = GetUserEntity.class, nickname="getUserById",
    responseHeaders = @ResponseHeader(
            name = "ETag",
            response = String.class,
            description = "User data version"
    ))
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid user id")
    })
    @RequireAuthentication
    @Path("/{userid:user(\\d+)}")
    public Response getItemById(
            @PathParam("userid") String userid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Uses getViewableUserData with a UserKey built from the path value.
        GetUserEntity userEntity = getUserEntityById(userid, userDO, sessionKey, resourceSpace);
        return Response.ok().entity(userEntity).tag(new EntityTag(String.valueOf(userEntity.getVersion()), false)).build();
    }

    /**
     * Resolves the user by email through getUserDataForEmail, then applies the same
     * full-or-reduced detail decision as the other single-user reads.
     */
    @GET
    @ApiOperation(value = "Gets user data by email", response = GetUserEntity.class, nickname="getUserByEmail")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid email")
    })
    @RequireAuthentication
    @Path("/by-email/{email}")
    public Response getItemByEmail(
            @PathParam("email") String email,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The email comes straight from the path segment and is not normalised here.
        GetUserEntity userEntity = getUserEntityByEmail(email, userDO, sessionKey, resourceSpace);
        return Response.ok().entity(userEntity).tag(new EntityTag(String.valueOf(userEntity.getVersion()), false)).build();
    }

    /**
     * PATCH by username: updateUser treats the path value as a username and applies the
     * case-insensitive login rule to both the self check and the lookup.
     */
    @PATCH
    @ApiOperation(value = "Updates a user by username", response = GetUserEntity.class, nickname="updateUserByUsername")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username"),
            @ApiResponse(code = 409, message = "Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header")
    })
    @Path("/by-username/{username}")
    public Response patchItem(
            @ApiParam(value = "Updated user info", required = true) PatchUserEntity entity,
            @ApiParam(value = "User version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException, Exception {
        // true tells updateUser that the value is a username, not an id.
        GetUserEntity userEntity = updateUser(ifMatch, username, entity, userDO, sessionKey, resourceSpace, true);
        return Response.ok().entity(userEntity).tag(new EntityTag(String.valueOf(userEntity.getVersion()), false)).build();
    }

    /**
     * PATCH by id: updateUser compares the id exactly with the caller's id to decide whether this
     * is a self edit.
     */
    @PATCH
    @ApiOperation(value = "Updates a user by user id", response = GetUserEntity.class, nickname="updateUserById")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username"),
            @ApiResponse(code = 409, message = "Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header")
    })
    @Path("/{userid:user(\\d+)}")
    public Response patchItemById(
            @ApiParam(value = "Updated user info", required = true) PatchUserEntity entity,
            @ApiParam(value = "User version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @PathParam("userid") String userid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException, Exception {
        // false tells updateUser that the value is a user id.
        GetUserEntity userEntity = updateUser(ifMatch, userid, entity, userDO, sessionKey, resourceSpace, false);
        return Response.ok().entity(userEntity).tag(new EntityTag(String.valueOf(userEntity.getVersion()), false)).build();
    }

    /**
     * PATCH for the caller: no EDIT permission is needed, but the If-Match version check still
     * applies.
     */
    @PATCH
    @ApiOperation(value = "Updates current user data", response = GetUserEntity.class, nickname="updateMyself")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 409, message = "Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header")
    })
    @Path("/myself")
    public Response updateMyself(
            @ApiParam(value = "Updated user info", required = true) PatchUserEntity entity,
            @ApiParam(value = "User version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException, Exception {
        // The caller's own id is passed with byusername false, so the id comparison in updateUser
        // marks this as a self edit and reuses the caller's key.
        GetUserEntity userEntity = updateUser(ifMatch, userDO.getId().getGuid(), entity, userDO, sessionKey, resourceSpace, false);
        return Response.ok().entity(userEntity).tag(new EntityTag(String.valueOf(userEntity.getVersion()), false)).build();
    }

    /**
     * Shared by the three PATCH endpoints; userid holds a username when byusername is true and an
     * id otherwise. Order: decide self edit, require EDIT permission for others, load the target,
     * stop non-super users from editing super users, validate the body, compare If-Match with the
     * loaded version, apply, save, then reload so the returned entity and ETag carry the version
     * after the save.
     */
    private GetUserEntity updateUser (EntityTag ifMatch,
            String userid,
            PatchUserEntity entity,
            UserDO userDO,
            UserSessionKey sessionKey,
            ResourceSpace resourceSpace,
            boolean byusername) throws SfApplicationException, Exception {
        // ignoreCase only matters for the username path; the id path compares exactly.
        boolean isEditingSelf = false;
        boolean ignoreCase = false;
        if (byusername) {
            // The same case rule is used for the self check and for the lookup, so with
            // case-insensitive login "Alice" editing "alice" counts as a self edit.
            ignoreCase = allowCaseInsensitiveLogin(sessionKey);
            isEditingSelf = isSelf(userDO, userid, ignoreCase);
        } else {
            // Ids are compared with exact string equality against the caller's guid.
            isEditingSelf = userid.equals(userDO.getId().getGuid());
        }
        // Editing another user needs the general EDIT permission, checked before the target is
        // loaded.
        if (!isEditingSelf) {
            checkGeneralPermission(userDO.getUsername(),
                    UserType.CATEGORY_EDIT.EDIT, sessionKey);
        }
        //
        // retrieve the user after we know that the current user has permission to edit
        // users, but before we know if the current user has permission to edit the
        // user in question
        //
        UserDO user = null;
        if (byusername) {
            // The username lookup follows the same case rule as the self check above.
            user = getUserDataByUsername(userid, ignoreCase, sessionKey);
        } else {
            // For a self edit by id the caller's key is reused instead of building a new key from
            // the path value.
            UserKey userKey = isEditingSelf ? userDO.key() : new UserKey(userid);
            user = userService.getUserData(userKey, sessionKey);
        }
        // Even with EDIT permission, a non-super user may not edit a super user; self edits skip
        // this guard.
        if (!isEditingSelf && user.getIsSuperUser() &&
                !userDO.getIsSuperUser()) {
            throw new RBACPermissionDeniedException("Non-super-user cannot edit a "
                    + "super-user's detail");
        }

        // The body is validated after the permission checks and before the version check, so an
        // invalid body fails even when the version matches.
        entity.validate();
        // Compares the client's If-Match with the version of the user just loaded; the declared
        // responses list 412 for a missing header and 409 for a conflict.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(user.getVersion()), false));

        ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        // updateUserDo changes the loaded UserDO in place, receiving the system-supported locales
        // along with it; that same object is saved next.
        entity.updateUserDo(user, configDO.getSystemSupportedLocales());

        userService.setUserData(user, sessionKey);
        // Reloads after saving so the response and its ETag reflect the stored version, not the
        // one read before the update.
        user = userService.getUserData(user.key(), sessionKey);
        // The response always carries full details here, so the pending email is looked up as
        // well.
        String pendingEmail = getPendingEmail(user, sessionKey);
        // true selects the full representation because the caller has passed the edit checks
        // above.
        return GetUserEntity.fromUserDO(user, true, pendingEmail, resourceSpace.getVersionNumber());
    }

    /**
     * Creates an active user. Order: CREATE permission, body validation, license names converted
     * (an unknown name gives 400), password rules under external authentication, timezone and
     * locale resolution, then creation and a 201 response whose Location points to the new user.
     */
    @POST
    @ApiOperation(value = "Creates a user", code = 201, response = GetUserEntity.class, nickname="createUser",
            responseHeaders = @ResponseHeader(
                    name = "Location",
                    response = URI.class,
                    description = "New user resource"
            ))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "User is created."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid password/username")
    })
    public Response postItem(
            @ApiParam(value = "New user information", required = true) PostUserEntity entity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Permission comes first, so validation errors are reported only to callers allowed to
        // create users.
        checkGeneralPermission(userDO.getUsername(), UserType.CATEGORY_CREATE.CREATE, sessionKey);
        entity.validate();

        List<LicenseType> userLicenseTypes = null;
        // Converted before any configuration or authentication work, so an unknown license name
        // stops the request early with a 400.
        userLicenseTypes = toLicenseTypeList(entity.getLicenseTypes());

        ConfigurationDO configDO = configurationHelperBean.getConfiguration();

        // An empty or missing password becomes a null char array, which is what createUser
        // receives and what the external-authentication check tests.
        char[] passwordCA = StringUtil.isEmpty(entity.getPassword()) ? null : entity.getPassword().toCharArray();
        boolean isUsingExternalUserAuthentication = configDO.getIsUsingExternalUserAuthentication();
        // With external authentication, a missing password is accepted only when the configuration
        // allows creating users without one, and a given password must verify against the external
        // source for the requested username.
        if (isUsingExternalUserAuthentication) {
            if (passwordCA == null) {
                if (!configDO.getIsAllowNoPasswordOnUserCreation()) {
                    throw new InvalidPasswordException();
                }
            } else {
                // Verification uses the new user's own username and password, not the caller's
                // credentials.
                if (!authenticationService.verifyUserPassword(entity.getUsername().toCharArray(), passwordCA, sessionKey)) {
                    throw new InvalidInputException("The username or password does not match the external authentication information.");
                }
            }
        }

        // Falls back to the server's default zone when none is given.
        TimeZone tz = TimeZone.getDefault();
        if (!StringUtil.isEmpty(entity.getTimezone())) {
            // TimeZone.getTimeZone returns GMT for ids it cannot understand, so an unknown zone
            // name does not fail and silently becomes GMT.
            tz = TimeZone.getTimeZone(entity.getTimezone());
        }

        Locale locale = null;
        try {
            // The conversion may itself throw IllegalArgumentException; that case and an
            // unsupported locale leave through the same catch below.
            locale = (Locale) (new LocaleHandler().convertFromString(entity.getLocale()));
            List<Locale> smLocales = configDO.getSystemSupportedLocales();
            // A null supported-locale list rejects every locale, as does any locale not in the
            // list.
            if (smLocales == null || !smLocales.contains(locale)) {
                throw new IllegalArgumentException("Invalid Locale value: " + entity.getLocale());
            }
        } catch (IllegalArgumentException e) {
            // Both locale failures become an HTTP 400 with the key "invalidlocale", keeping the
            // original exception as the cause.
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                    "invalidlocale", e);
        }
        // New users are always created ACTIVE; the password array may be null when external
        // authentication allows creation without one.
        UserDO user = userService.createUser(entity.getUsername(), entity.getEmail(), entity.getFullname(),
                entity.getOrganization(), locale, tz, UserStatus.ACTIVE, userLicenseTypes,
                entity.isSuperUser(), entity.isRestrictedUser(),
                passwordCA, sessionKey).getUserDO();
        // Full details are returned with no pending email, since a freshly created user has no
        // pending changes.
        GetUserEntity responseEntity = GetUserEntity.fromUserDO(user, true, null, resourceSpace.getVersionNumber());

        URI location = null;
        // The Location header is built from the entity's self link; when there is no link or it
        // cannot be made absolute, location stays null.
        Link locationLink = responseEntity.getLinks().getSelf();
        if (locationLink != null) {
            try {
                // Resolves the relative self link against the resource space base URI.
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                // location stays null
            }
        }
        // Returns 201 Created with the new user in the body.
        return Response.created(location).entity(responseEntity).build();
    }

    /**
     * Does not delete the user; sets the user status to Removed instead.
     *
     * @param username
     * @param sessionKey
     * @param userDO
     * @return
     * @throws SfApplicationException
     */
    @DELETE
    @ApiOperation(value = "Deletes a user by username", code = 204, nickname="deleteUserByUsername")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "User is removed."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @Path("/by-username/{username}")
    public Response deleteItemByUsername(
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The DELETE permission is checked before the target is looked up.
        checkGeneralPermission(userDO.getUsername(), UserType.CATEGORY_DELETE.DELETE, sessionKey, true);

        // Uses the two-argument username lookup, without the case-insensitive flag used by
        // updateUser.
        UserDO deleteUserDo = getUserDataByUsername(username, sessionKey);
        // Only the status changes; the record is written back through setUserData rather than
        // deleted.
        deleteUserDo.setStatus(UserStatus.REMOVED);
        // Saves the whole UserDO with its new status.
        userService.setUserData(deleteUserDo, sessionKey);
        return Response.noContent().build();
    }

    @DELETE
    @ApiOperation(value = "Deletes a user by user id", code = 204, nickname="deleteUserById")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "User is removed."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid user id")
    })
    @Path("/{userid:user(\\d+)}")
    public Response deleteItemById(
            @PathParam("userid") String userid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Same DELETE permission check as the username variant, before the lookup.
        checkGeneralPermission(userDO.getUsername(), UserType.CATEGORY_DELETE.DELETE, sessionKey, true);

        // The key is built directly from the path value, for example user1234.
        UserKey userKey = new UserKey(userid);
        UserDO deleteUserDo = userService.getUserData(userKey, sessionKey);
        deleteUserDo.setStatus(UserStatus.REMOVED);
        userService.setUserData(deleteUserDo, sessionKey);
        return Response.noContent().build();
    }

    @DELETE
    @ApiOperation(value = "Deletes profile picture for current user", nickname="deleteProfilePictureForMyself", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Profile picture is deleted"),
            @ApiResponse(code = 403, message = "Permission denied")
    })
    @Path("/myself/profile-picture")
    public Response deleteProfilePictureForMyself(
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The caller is both the target and the actor, so the same object reaches
        // checkUpdatePermission twice and passes its identity check.
        return deleteProfilePicture(userDO, sessionKey, userDO);
    }

    @DELETE
    @ApiOperation(value = "Deletes profile picture by user id", nickname="deleteProfilePictureById", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Profile picture is deleted"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid user id")
    })
    @Path("/{userid:user(\\d+)}/profile-picture")
    public Response deleteProfilePictureById(
            @ApiParam(value = "User ID", required = true) @PathParam("userid") String userid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The target is resolved first; the permission check happens inside deleteProfilePicture.
        UserDO deleteDO = getUserById(userid, sessionKey);
        // Passes the target and the caller separately so deleteProfilePicture can decide between a
        // self edit and an edit of another user.
        return deleteProfilePicture(deleteDO, sessionKey, userDO);
    }

    @DELETE
    @ApiOperation(value = "Deletes profile picture by username", nickname="deleteProfilePictureByUsername", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Profile picture is deleted"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @Path("/by-username/{username}/profile-picture")
    public Response deleteProfilePictureByUsername(
            @ApiParam(value = "Username", required = true) @PathParam("username") String userName,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by username before the shared delete helper checks permissions.
        UserDO setForUser = getUserDataByUsername(userName, sessionKey);
        return deleteProfilePicture(setForUser, sessionKey, userDO);
    }

    @POST
    @ApiOperation(value = "Uploads and sets profile picture for current user", nickname="setProfilePictureForMyself",
            notes = "To test in Swagger UI, do not copy the Model Schema JSON to the body.  Instead, set the body to something like this:\n\n<pre>--4321MyBoundary\nContent-Disposition: form-data; name=\"picture\"; filename=\"profile.png\"\nContent-Type: image/png\nContent-Transfer-Encoding: base64\n\n<…picture content in base64…>\n--4321MyBoundary--</pre>\n\n " +
                    "When using the API outside of Swagger, the boundary can be any value that does not also appear in the base64-encoded file content.  " +
                    "The boundary specified in the Content-Type request header should match the boundary used in the request body.  " +
                    "For example, if '4321MyBoundary' is used in the request body, then the header is:\n\n<pre>Content-Type: multipart/form-data; boundary=4321MyBoundary</pre>",
            response = GuidKey.class, code = 204, consumes = "multipart/form-data")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Profile picture is set"),
            @ApiResponse(code = 400, message = "Missing picture, wrong picture Content-Type, picture too large"),
            @ApiResponse(code = 403, message = "Permission denied")
    })
    @Path("/myself/profile-picture")
    @Consumes("multipart/form-data; boundary=4321MyBoundary")
    public Response setProfilePictureForMyself(
            @ApiParam(value = "Picture", required = true) MultipartFormDataInput input,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The caller is both target and actor, so no EDIT permission is needed to change one's own
        // picture.
        return setProfilePicture(userDO, input, sessionKey, userDO);
    }

    @POST
    @ApiOperation(value = "Uploads and sets profile picture by user id", nickname="setProfilePictureById",
            notes = "To test in Swagger UI, do not copy the Model Schema JSON to the body.  Instead, set the body to something like this:\n\n<pre>--4321MyBoundary\nContent-Disposition: form-data; name=\"picture\"; filename=\"profile.png\"\nContent-Type: image/png\nContent-Transfer-Encoding: base64\n\n<…picture content in base64…>\n--4321MyBoundary--</pre>\n\n " +
                    "When using the API outside of Swagger, the boundary can be any value that does not also appear in the base64-encoded file content.  " +
                    "The boundary specified in the Content-Type request header should match the boundary used in the request body.  " +
                    "For example, if '4321MyBoundary' is used in the request body, then the header is:\n\n<pre>Content-Type: multipart/form-data; boundary=4321MyBoundary</pre>",
            response = GuidKey.class, code = 204, consumes = "multipart/form-data")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Profile picture is set"),
            @ApiResponse(code = 400, message = "Missing picture, wrong picture Content-Type, picture too large"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid userid")
    })
    @Path("/{userid:user(\\d+)}/profile-picture")
    @Consumes("multipart/form-data; boundary=4321MyBoundary")
    public Response setProfilePictureById(
            @ApiParam(value = "User ID", required = true) @PathParam("userid") String userid,
            @ApiParam(value = "Picture", required = true) MultipartFormDataInput input,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The target is resolved by id; setProfilePicture then checks permission, reads the upload
        // and replaces the avatar links.
        UserDO setUser = getUserById(userid, sessionKey);
        return setProfilePicture(setUser, input, sessionKey, userDO);
    }

    @POST
    @ApiOperation(value = "Uploads and sets profile picture by username", nickname="setProfilePictureByUsername",
            notes = "To test in Swagger UI, do not copy the Model Schema JSON to the body.  Instead, set the body to something like this:\n\n<pre>--4321MyBoundary\nContent-Disposition: form-data; name=\"picture\"; filename=\"profile.png\"\nContent-Type: image/png\nContent-Transfer-Encoding: base64\n\n<…picture content in base64…>\n--4321MyBoundary--</pre>\n\n " +
                    "When using the API outside of Swagger, the boundary can be any value that does not also appear in the base64-encoded file content.  " +
                    "The boundary specified in the Content-Type request header should match the boundary used in the request body.  " +
                    "For example, if '4321MyBoundary' is used in the request body, then the header is:\n\n<pre>Content-Type: multipart/form-data; boundary=4321MyBoundary</pre>",
            response = GuidKey.class, code = 204, consumes = "multipart/form-data")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Profile picture is set"),
            @ApiResponse(code = 400, message = "Missing picture, wrong picture Content-Type, picture too large"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @Path("/by-username/{username}/profile-picture")
    @Consumes("multipart/form-data; boundary=4321MyBoundary")
    public Response setProfilePictureByUsername(
            @ApiParam(value = "Username", required = true) @PathParam("username") String userName,
            @ApiParam(value = "Picture", required = true) MultipartFormDataInput input,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Same as the id variant, with the target resolved by username.
        UserDO setForUser = getUserDataByUsername(userName, sessionKey);
        return setProfilePicture(setForUser, input, sessionKey, userDO);
    }

    @PATCH
    @ApiOperation(value = "Resets user password for current user", nickname="resetPasswordForMyself", code = 204, consumes = MediaType.TEXT_PLAIN)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Password is reset."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid password")
    })
    @Path("/myself/password")
    public Response resetPasswordForMyself(
            @ApiParam(value = "New password", required = true) String password,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The plain-text request body is the new password; the caller is both target and actor,
        // which passes the self rule in checkPermissionsToChangePassword.
        return resetPassword(userDO, password, sessionKey, userDO);
    }

    @PATCH
    @ApiOperation(value = "Resets user password by userid", nickname="resetPasswordById", code = 204, consumes = MediaType.TEXT_PLAIN)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Password is reset."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid userid"),
            @ApiResponse(code = 500, message = "Invalid password")
    })
    @Path("/{userid:user(\\d+)}/password")
    public Response resetPasswordById(
            @PathParam("userid") String userid,
            @ApiParam(value = "New password", required = true) String password,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by id, then resetPassword applies the password-change rules between
        // caller and target.
        UserDO user = getUserById(userid, sessionKey);
        return resetPassword(user, password, sessionKey, userDO);
    }

    @PATCH
    @ApiOperation(value = "Resets user password by username", nickname="resetPasswordByUsername", code = 204, consumes = MediaType.TEXT_PLAIN)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Password is reset."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username"),
            @ApiResponse(code = 500, message = "Invalid password")
    })
    @Path("/by-username/{username}/password")
    public Response resetPasswordByUsername(
            @PathParam("username") String username,
            @ApiParam(value = "New password", required = true) String password,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by username; the same password-change rules apply.
        UserDO forUser = getUserDataByUsername(username, sessionKey);
        return resetPassword(forUser, password, sessionKey, userDO);
    }

    @GET
    @ApiOperation(value = "Gets alternative license types for current user.", nickname="getLicenseForMyself", response = GetLicenseEntity.class, responseContainer = "List")
    @RequireAuthentication
    @Path("/myself/alternative-licensetypes")
    public Response getLicenseForMyself(
            @Context UserSessionKey userSessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Returns the license types valid as alternatives to the caller's current license type.
        return getLicense(userDO, userSessionKey);
    }

    @GET
    @ApiOperation(value = "Gets alternative license types by userid.", nickname="getLicenseById", response = GetLicenseEntity.class, responseContainer = "List")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Invalid userid")
    })
    @RequireAuthentication
    @Path("/{userid:user(\\d+)}/alternative-licensetypes")
    public Response getLicenseById(
            @PathParam("userid") String userid,
            @Context UserSessionKey userSessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by id and reports alternatives to that user's license type.
        UserDO user = getUserById(userid, userSessionKey);
        return getLicense(user, userSessionKey);
    }

    @GET
    @ApiOperation(value = "Gets alternative license types by username.", nickname="getLicenseByUsername", response = GetLicenseEntity.class, responseContainer = "List")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @RequireAuthentication
    @Path("/by-username/{username}/alternative-licensetypes")
    public Response getLicenseByUsername(
            @PathParam("username") String userName,
            @Context UserSessionKey userSessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by username and reports alternatives to that user's license type.
        UserDO user = getUserDataByUsername(userName, userSessionKey);
        return getLicense(user, userSessionKey);
    }

    @GET
    @ApiOperation(hidden = true, value = "Gets assigned license types by username and should be a special user.", nickname="getLicenseByUsernameForSpecialUser", response = GetLicenseEntity.class, responseContainer = "List")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @RequireAuthentication
    @Path("/by-username/{username}/special-user-license")
    public Response getLicenseByUsernameForSpecialUser(
            @PathParam("username") String userName,
            @Context UserSessionKey userSessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Looks the user up through NewServiceLookupUtil rather than the injected user service,
        // passing the session guid as a one-element array.
        User user = NewServiceLookupUtil.getInstance()
                .getNewUserService().getSpecialUserByUsername(userName, new String[]{userSessionKey.getGuid()});
        // Returns the user's assigned license list as it is, not converted into GetLicenseEntity
        // objects as getLicense does.
        return Response.ok().entity(user.getUserLicenseList()).build();
    }

    @GET
    @ApiOperation(value = "Gets preferences for current user", nickname="getPreferencesForMyself", response = GetPreferenceEntity.class, responseContainer = "List", code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied")
    })
    @Path("/myself/preferences")
    public Response getPreferencesForMyself(
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // A null preference name makes getPreferences return every known preference.
        return Response.ok().entity(getPreferences(userDO, null, userDO, sessionKey)).build();
    }

    @GET
    @ApiOperation(value = "Gets preferences by user id", nickname="getPreferencesById", response = GetPreferenceEntity.class, responseContainer = "List", code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid userid")
    })
    @Path("/{userid:user(\\d+)}/preferences")
    public Response getPreferencesById(
            @ApiParam(value = "User ID", required = true) @PathParam("userid") String userid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by id; getPreferences then checks whether the caller may read that
        // user's preferences.
        UserDO user = getUserById(userid, sessionKey);
        return Response.ok().entity(getPreferences(user, null, userDO, sessionKey)).build();
    }

    @GET
    @ApiOperation(value = "Gets preferences by username", nickname="getPreferences", response = GetPreferenceEntity.class, responseContainer = "List", code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @Path("/by-username/{username}/preferences")
    public Response getPreferences(
            @ApiParam(value = "Username", required = true) @PathParam("username") String userName,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by username before the shared permission and lookup logic runs.
        UserDO getForUser = getUserDataByUsername(userName, sessionKey);
        return Response.ok().entity(getPreferences(getForUser, null, userDO, sessionKey)).build();
    }

    @GET
    @ApiOperation(value = "Gets preference for current user", nickname="getPreferenceForMyself",
            notes = "Currently known user preferences include 'monitorNotification', 'monitoringCcSelf', 'EncodingInExport').",
            response = GetPreferenceEntity.class, code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid preference")
    })
    @Path("/myself/preferences/{preference}")
    public Response getPreferenceForMyself(
            @ApiParam(value = "Preference", required = true) @PathParam("preference") String preference,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // With a non-empty name getPreferences returns a one-element list or throws, so get(0)
        // takes that single entry.
        List<GetPreferenceEntity> entities = getPreferences(userDO, preference, userDO, sessionKey);
        return Response.ok().entity(entities.get(0)).build();
    }

    @GET
    @ApiOperation(value = "Gets preference by user id", nickname="getPreferenceById",
            notes = "Currently known user preferences include 'monitorNotification', "
                    + "'monitoringCcSelf', 'EncodingInExport').",
            response = GetPreferenceEntity.class, code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid userid, Invalid preference")
    })
    @Path("/{userid:user(\\d+)}/preferences/{preference}")
    public Response getPreferenceById(
            @ApiParam(value = "User ID", required = true) @PathParam("userid") String userid,
            @ApiParam(value = "Preference", required = true) @PathParam("preference") String preference,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        UserDO user = getUserById(userid, sessionKey);
        // Same single-preference lookup as for the caller, applied to the user found by id.
        List<GetPreferenceEntity> entities = getPreferences(user, preference, userDO, sessionKey);
        return Response.ok().entity(entities.get(0)).build();
    }

    @GET
    @ApiOperation(value = "Gets preference by username", nickname="getPreference",
            notes = "Currently known user preferences include 'monitorNotification', "
                    + "'monitoringCcSelf', 'EncodingInExport').",
             response = GetPreferenceEntity.class, code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username, Invalid preference")
    })
    @Path("/by-username/{username}/preferences/{preference}")
    public Response getPreference(
            @ApiParam(value = "Username", required = true) @PathParam("username") String userName,
            @ApiParam(value = "Preference", required = true) @PathParam("preference") String preference,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Same single-preference lookup, applied to the user found by username.
        UserDO forUser = getUserDataByUsername(userName, sessionKey);
        List<GetPreferenceEntity> entities = getPreferences(forUser, preference, userDO, sessionKey);
        return Response.ok().entity(entities.get(0)).build();
    }

    @PATCH
    @ApiOperation(value = "Sets preferences for current user", nickname="setPreferencesForMyself", code = 204, consumes = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied")
    })
    @Path("/myself/preferences")
    public Response setPreferencesForMyself(
            @ApiParam(value = "Preferences", required = true) PatchPreferencesEntity preferences,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The caller is both target and actor, so setPreferences skips the VIEW and
        // MANAGE_PREFERENCE checks.
        return setPreferences(userDO, preferences, sessionKey, userDO);
    }

    @PATCH
    @ApiOperation(value = "Sets preferences by user id", nickname="setPreferencesById", code = 204, consumes = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid userid")
    })
    @Path("/{userid:user(\\d+)}/preferences")
    public Response setPreferencesById(
            @ApiParam(value = "User ID", required = true) @PathParam("userid") String userid,
            @ApiParam(value = "Preferences", required = true) PatchPreferencesEntity preferences,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by id; setPreferences checks the caller's permissions against that
        // user.
        UserDO user = getUserById(userid, sessionKey);
        return setPreferences(user, preferences, sessionKey, userDO);
    }

    @PATCH
    @ApiOperation(value = "Sets preferences by user name", nickname="setPreferences", code = 204, consumes = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @Path("/by-username/{username}/preferences")
    public Response setPreferencesByUsername(
            @ApiParam(value = "Username", required = true) @PathParam("username") String userName,
            @ApiParam(value = "Preferences", required = true) PatchPreferencesEntity preferences,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by username before the shared set logic runs.
        UserDO setForUser = getUserDataByUsername(userName, sessionKey);
        return setPreferences(setForUser, preferences, sessionKey, userDO);
    }

    @GET
    @ApiOperation(value = "Gets authorization keys for current user", nickname="getAuthorizationKeysForMyself", response = GetAuthorizationKeysEntity.class, code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied")
    })
    @Path("/myself/authorization-keys")
    public Response getAuthorizationKeysForMyself(
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Reading one's own keys passes the self check in getAuthorizationKeys without being a
        // super user.
        return getAuthorizationKeys(userDO, sessionKey, userDO);
    }

    @GET
    @ApiOperation(value = "Gets authorization keys by user id", nickname="getAuthorizationKeysById", response = GetAuthorizationKeysEntity.class, code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid userid")
    })
    @Path("/{userid:user(\\d+)}/authorization-keys")
    public Response getAuthorizationKeysById(
            @ApiParam(value = "User ID", required = true) @PathParam("userid") String userid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by id; getAuthorizationKeys then allows only the user themselves or
        // a super user.
        UserDO user = getUserById(userid, sessionKey);
        return getAuthorizationKeys(user, sessionKey, userDO);
    }

    @GET
    @ApiOperation(value = "Gets authorization keys by username", nickname="getAuthorizationKeysByUsername", response = GetAuthorizationKeysEntity.class, code = 200)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @Path("/by-username/{username}/authorization-keys")
    public Response getAuthorizationKeysByUsername(
            @ApiParam(value = "Username", required = true) @PathParam("username") String userName,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Same rule as the id variant, with the target resolved by username.
        UserDO user = getUserDataByUsername(userName, sessionKey);
        return getAuthorizationKeys(user, sessionKey, userDO);
    }

    @POST
    @ApiOperation(value = "Sets authorization keys for current user", nickname="setAuthorizationKeysForMyself", code = 204, consumes = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Authorization keys are set"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied")
    })
    @Path("/myself/authorization-keys")
    public Response setAuthorizationKeysForMyself(
            @ApiParam(value = "Authorization keys", required = true) PostAuthorizationKeysEntity entity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // The body is validated before permissions are checked in setAuthorizationKeys.
        return setAuthorizationKeys(userDO, entity, sessionKey, userDO);
    }

    @POST
    @ApiOperation(value = "Sets authorization keys by user id", nickname="setAuthorizationKeysById", code = 204, consumes = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Authorization keys are set"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid userid")
    })
    @Path("/{userid:user(\\d+)}/authorization-keys")
    public Response setAuthorizationKeysById(
            @ApiParam(value = "User ID", required = true) @PathParam("userid") String userid,
            @ApiParam(value = "Authorization keys", required = true) PostAuthorizationKeysEntity entity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by id before the shared set logic.
        UserDO user = getUserById(userid, sessionKey);
        return setAuthorizationKeys(user, entity, sessionKey, userDO);
    }

    @POST
    @ApiOperation(value = "Sets authorization keys by username", nickname="setAuthorizationKeys", code = 204, consumes = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Authorization keys are set"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username")
    })
    @Path("/by-username/{username}/authorization-keys")
    public Response setAuthorizationKeysByUsername(
            @ApiParam(value = "Username", required = true) @PathParam("username") String userName,
            @ApiParam(value = "Authorization keys", required = true) PostAuthorizationKeysEntity entity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
        // Resolves the target by username before the shared set logic.
        UserDO setForUser = getUserDataByUsername(userName, sessionKey);
        return setAuthorizationKeys(setForUser, entity, sessionKey, userDO);
    }

    /**
     * Compares the given username with the caller's; with ignoreCase "Alice" and "alice" match,
     * otherwise they differ.
     */
    private boolean isSelf(UserDO loggedInUser, String username, boolean ignoreCase) {
        return ignoreCase ? username.equalsIgnoreCase(loggedInUser.getUsername()) : username.equals(loggedInUser.getUsername());
    }

    /**
     * Looks the user up with the current case-insensitive login setting, returning only users the
     * session may view.
     */
    private UserDO getViewableUserDataByUsername(String username,
                                                 UserSessionKey sessionKey) throws SfApplicationException {
        return userService.getViewableUserData(username, allowCaseInsensitiveLogin(sessionKey),
                sessionKey);
    }

    /**
     * Always throws; setAuthorizationKeys relies on this to stop before writing keys for a user
     * the caller may not manage.
     */
    private void throwAuthorizationKeyPermissionException(String userName) throws RBACPermissionDeniedException {
        throw new RBACPermissionDeniedException("You do not have permission to set authorization keys for " + userName + ".");
    }

    /**
     * Returns one entity per requested name, or per known preference when the name is null or
     * empty. Reading another user's preferences needs VIEW and MANAGE_PREFERENCE, and a non-super
     * user may not read a super user's; reading one's own needs neither. Names starting with
     * "monitor", and "notifyRelationship", are read under the monitoring subscription type, others
     * under the user type. An empty stored value is replaced by a default, and an unknown name
     * with no stored value raises NoSuchObjectException.
     */
    private List<GetPreferenceEntity> getPreferences(UserDO forUser, String preference, UserDO userDO, UserSessionKey sessionKey) throws SfApplicationException {
        // The self check compares usernames exactly, unlike updateUser, which may ignore case.
        boolean isGettingForSelf = userDO.getUsername().equals(forUser.getUsername());
        // Reading another user's preferences first requires the general VIEW permission.
        if (!isGettingForSelf &&
                !hasGeneralPermission(userDO.getUsername(), UserType.CATEGORY_VIEW.VIEW, sessionKey, false)) {
            throw new RBACPermissionDeniedException();
        }
        // True only when a non-super user targets a super user; that case is refused even with
        // MANAGE_PREFERENCE.
        boolean isNonSuperUserViewingSuperUser =
                !userDO.getIsSuperUser() && forUser.getIsSuperUser();
        boolean hasPermission = hasGeneralPermission(userDO.getUsername(), UserType.CATEGORY_EDIT.MANAGE_PREFERENCE, sessionKey, false);
        boolean hasPermissionToEditOtherUsersProfile = hasPermission && !isNonSuperUserViewingSuperUser;
        // Self reads skip this; for others both MANAGE_PREFERENCE and the super-user rule must
        // hold.
        if (!isGettingForSelf && !hasPermissionToEditOtherUsersProfile) {
            throw new RBACPermissionDeniedException();
        }
        List<GetPreferenceEntity> entities = new ArrayList<GetPreferenceEntity>();
        // KNOWN_PREFERENCES fixes both which names appear and their order when no single name is
        // requested.
        String[] preferences = StringUtil.isEmpty(preference) ? GetPreferenceEntity.KNOWN_PREFERENCES
                : new String[] { preference };
        for (String pref : preferences) {
            String value;
            // The same routing is used in setPreferences, so a value written there is read back
            // from the same type. Example: "monitoringCcSelf" starts with "monitor" and is read as
            // a monitoring preference.
            if (pref.startsWith("monitor") || "notifyRelationship".equals(pref)) { // monitoring preference
                value = (String) coreService.getPreferenceValue(MonitoringSubscriptionType.getType(), forUser.getUsername(),
                        null, pref, true, sessionKey);
            } else {
                // Every other name, such as "EncodingInExport", is stored under the user type.
                value = (String) coreService.getPreferenceValue(UserType.getType(), forUser.getUsername(), null,
                        pref, true, sessionKey);
            }
            // Defaults apply only when no value is stored. Example: an unset "monitorNotification"
            // becomes "email", and an unset "EncodingInExport" becomes the system default export
            // encoding.
            if (StringUtil.isEmpty(value)) {
                if (pref.equals("monitorNotification")) { // default to 'email'
                    value = "email";
                } else if (pref.equals("monitoringCcSelf")) {
                    // Use the SF configuration setting for default monitoring email CC
                    ConfigurationDO sfConfig = (ConfigurationDO) SfConfiguration.getConfiguration();
                    // This default comes from the global SfConfiguration object, whereas
                    // "EncodingInExport" reads the configuration helper bean.
                    value = Boolean.toString(sfConfig.getMonitoringEmailCcSelfDefault());
                } else if (pref.equals("EncodingInExport")) {
                    value = configurationHelperBean.getConfiguration().getSystemDefaultExportEncoding();
                } else if ("notifyRelationship".equals(pref)) {
                    // Reads the application setting and turns it into "true" or "false".
                    value = Boolean.toString((Boolean) AppConfiguration.NOTIFY_RELATIONSHIP_UPDATES.getValue());
                } else {
                    // Only names without a stored value and without a default reach this; a name
                    // with a stored value is returned even if it is not a known preference.
                    throw new NoSuchObjectException(pref);
                }
            }
            // Each name becomes one name/value entity, in the order the names were listed.
            entities.add(new GetPreferenceEntity(pref, value));
        }
        return entities;
    }

    private Response setPreferences(UserDO forUser, PatchPreferencesEntity preferences,
            UserSessionKey sessionKey, UserDO userDO) throws SfApplicationException, RBACPermissionDeniedException, InvalidUsernameException {
        // Counts as self when the two references are the same object or the usernames match
        // exactly.
        boolean isSettingForSelf = (forUser == userDO || userDO.getUsername().equals(forUser.getUsername()));
        // Setting another user's preferences first needs the general VIEW permission, as when
        // reading them.
        if (!isSettingForSelf &&
                !hasGeneralPermission(userDO.getUsername(), UserType.CATEGORY_VIEW.VIEW, sessionKey, false)) {
            throw new RBACPermissionDeniedException();
        }
        // True only when a non-super user targets a super user; such a request is refused even
        // with MANAGE_PREFERENCE.
        boolean isNonSuperUserViewingSuperUser =
                !userDO.getIsSuperUser() && forUser != null && forUser.getIsSuperUser();
        boolean hasPermission = hasGeneralPermission(userDO.getUsername(), UserType.CATEGORY_EDIT.MANAGE_PREFERENCE, sessionKey, false);
        boolean hasPermissionToEditOtherUsersProfile = hasPermission && !isNonSuperUserViewingSuperUser;
        // Self updates skip this; for others both MANAGE_PREFERENCE and the super-user rule must
        // hold.
        if (!isSettingForSelf && !hasPermissionToEditOtherUsersProfile) {
            throw new RBACPermissionDeniedException();
        }
        // The body is validated only after the permission checks pass.
        preferences.validate();
        List<PatchPreferenceEntity> preferenceList = preferences.getPreferences();
        // Each entry is written as it is reached, so entries before a failing one have already
        // been stored.
        for (PatchPreferenceEntity preference : preferenceList) {
            // The same prefix routing as getPreferences, so "monitor..." names and
            // "notifyRelationship" go to the monitoring subscription type.
            if (preference.getName().startsWith("monitor") || "notifyRelationship".equals(preference.getName())) { // monitoring preference
                coreService.setPreference(MonitoringSubscriptionType.getType(), forUser.getUsername(), null,
                        preference.getName(), preference.getValue(), sessionKey);
            } else {
                coreService.setPreference(UserType.getType(), forUser.getUsername(), null,
                        preference.getName(), preference.getValue(), sessionKey);
            }
        }
        // 204 with no body; callers re-read preferences to see the stored values.
        return Response.noContent().build();
    }

    private Response getAuthorizationKeys(UserDO forUser, UserSessionKey sessionKey, UserDO userDO)
            throws PermissionDeniedException, InvalidUsernameException {
        // No RBAC permission is consulted: only a super user or the user themselves may read the
        // keys.
        if (!userDO.getIsSuperUser() && !userDO.getUsername().equals(forUser.getUsername())) {
            throw new PermissionDeniedException("You must be a site administrator to retrieve public keys of arbitrary user.");
        }
        // Returns all keys as one string with line breaks between them.
        String authorizationKeys = scmService.getAuthorizedKeys(forUser.getUsername(), sessionKey);
        // handle newline character for Linux and Windows
        List<String> keys = new ArrayList<>();
        // An empty or missing key string yields an empty list rather than a list holding one empty
        // key.
        if (!StringUtil.isEmpty(authorizationKeys)) {
            // Splits on runs of CR, LF and form feed, so "k1\r\nk2\n" gives [k1, k2] with no empty
            // entries between or after; a leading line break would still produce an empty first
            // entry.
            for (String key : authorizationKeys.split("[\n\r\f]+")) {
                keys.add(key);
            }
        }

        // The list, possibly empty, is returned as the response entity.
        GetAuthorizationKeysEntity entity = new GetAuthorizationKeysEntity(keys);
        return Response.ok().entity(entity).build();
    }

    private Response setAuthorizationKeys(UserDO forUser, PostAuthorizationKeysEntity entity, UserSessionKey sessionKey, UserDO userDO)
            throws SfApplicationException, RBACPermissionDeniedException, InvalidUsernameException {
        // Validation runs before the permission checks, so a malformed body is rejected even for
        // callers who could not set the keys anyway.
        entity.validate();
        // Joins the validated keys into the single string form the SCM service stores.
        String keyString = PostAuthorizationKeysEntity.getKeyString(entity.getKeys());
        // Counts as self when the two references are the same object or the usernames match
        // exactly.
        boolean isSettingForSelf = (userDO == forUser || userDO.getUsername().equals(forUser.getUsername()));
        // MANAGE_KEYS is looked up once and used by both checks below.
        boolean hasPermission = hasGeneralPermission(userDO.getUsername(), UserType.CATEGORY_EDIT.MANAGE_KEYS, sessionKey, false);
        // Without MANAGE_KEYS, setting keys for anyone else fails with a message naming "other
        // users".
        if (!isSettingForSelf && !hasPermission) {
            throwAuthorizationKeyPermissionException("other users");
        }
        // A non-super user with MANAGE_KEYS still may not set a super user's keys; this refusal
        // names the target user.
        boolean isNonSuperUserViewingSuperUser = !userDO.getIsSuperUser() && forUser.getIsSuperUser();
        boolean hasPermissionToEditOtherUsersProfile = hasPermission && !isNonSuperUserViewingSuperUser;
        if (!isSettingForSelf && !hasPermissionToEditOtherUsersProfile) {
            throwAuthorizationKeyPermissionException(forUser.getUsername());
        }
        // Written only after both permission checks have passed.
        scmService.createAuthorizedKeysFile(forUser.getUsername(), keyString, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Clears a user's profile picture by setting the removal flag, deleting the avatar links named
     * after the username hash and each email hash, then saving the user. Only the links and the
     * flag are touched here; no stored picture content is deleted.
     */
    private Response deleteProfilePicture(UserDO forUser, UserSessionKey sessionKey, UserDO userDO) throws SfApplicationException {
        // Permission comes first: self, or EDIT permission and the super-user rule.
        checkUpdatePermission(forUser, userDO, sessionKey);
        // The flag is saved by setUserData at the end of this method, after the links are gone.
        forUser.setIsRemovePicture(true);
        // The username is trimmed and lowercased before hashing, so " Alice " and "alice" map to
        // the same hex link name.
        String userNameHex = DigestUtils.md5Hex(forUser.getUsername().trim().toLowerCase());
        // Hashes of the primary and any alternate emails, each naming another link to remove.
        List<String> emailsHex = getEmailHashList(forUser);

        ConfigurationDO config = configurationHelperBean.getConfiguration();
        // The storage is built on the configured root, whereas setProfilePicture obtains its
        // storage from ClientSideFileStorageFactory.
        File fileStorageRoot = new File(config.getFileStorageLocation());
        RawFileStorage fileStorage = new RawFileStorage(fileStorageRoot);
        String avatarsRootLocation = config.getAvatarsLocation();
        // Removes the username link and every email link under the avatars location.
        deleteSymLinks(fileStorage, avatarsRootLocation, userNameHex, emailsHex);
        userService.setUserData(forUser, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Replaces a user's profile picture. Steps: permission check, take the first "picture" form
     * part, require a Content-Type header that is a key of the supported image types, read the
     * body fully, reject it above the size limit, store it and record its key, MIME type and size
     * on the user, then rebuild the avatar links and save. The stored content key is returned as
     * the body.
     */
    private Response setProfilePicture(UserDO forUser, MultipartFormDataInput input, UserSessionKey sessionKey, UserDO userDO) throws SfApplicationException {
        // Same permission rule as deleteProfilePicture: self, or EDIT permission and the
        // super-user rule.
        checkUpdatePermission(forUser, userDO, sessionKey);
        // Form parts grouped by field name; only "picture" is read.
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

        // Null when the form has no "picture" field.
        List<InputPart> inputParts = uploadForm.get("picture");
        InputPart picture = null;
        if (inputParts != null) {
            // Only the first part is used; any further "picture" parts are ignored.
            for (InputPart inputPart : inputParts) {
                picture = inputPart;
                break;
            }
        }
        // No "picture" field, or one with no parts, is reported as missing input.
        if (picture == null) {
            throw new InvalidInputException("picture", "Form data is missing picture");
        }

        // Taken from the part's own Content-Type header, not from the request header.
        String contentType = getContentType(picture);
        if (contentType == null) {
            throw new InvalidInputException("Content-Type", "Picture is missing content type");
        }
        // The header value must equal a key of the supported map exactly, so a value carrying
        // extra parameters after the type does not match.
        if (!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(contentType)) {
            throw new InvalidInputException("Content-Type", "Invalid picture content type (" + contentType + ")");
        }
        // Computed before the upload so the same link names are used for removing old links and
        // creating new ones.
        String userNameHex = DigestUtils.md5Hex(forUser.getUsername().trim().toLowerCase());
        List<String> emailsHex = getEmailHashList(forUser);

        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();

        // Root directory under which the avatar links are placed.
        String avatarsRootLocation = configuration.getAvatarsLocation();
        GuidKey contentKey = null;
        // The whole body is read into memory before the size check, so the limit is checked on the
        // received bytes.
        try (InputStream inputStream = picture.getBody(InputStream.class,null)) {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            int pictureSize = bytes.length;
            // The limit is compared against the byte count, so a picture exactly at the maximum is
            // accepted.
            if (pictureSize > RestConstants.MAX_PROFILE_PICTURE_SIZE) {
                throw new InvalidInputException("size", "Picture size (" + pictureSize + ") is greater than maximum allowable (" + RestConstants.MAX_PROFILE_PICTURE_SIZE + ")");
            }
            try (InputStream is = new ByteArrayInputStream(bytes)) {
                // The stored content is identified by the returned key, which is recorded on the
                // user together with the MIME type.
                contentKey = fileStorage.storeInputStream(is);
                forUser.setProfileFileKey(contentKey);
                forUser.setProfileMimeType(contentType);
                // The size is read back from storage after the write rather than taken from the
                // byte array.
                forUser.setProfileFileSize(fileStorage.getFileSize(contentKey));
            }
        } catch (IOException e) {
            // No image decoding happens here; any I/O failure while reading or storing is reported
            // as an invalid image format.
            throw new InvalidInputException(null, "Invalid image format");
        }
        // Links are rebuilt and the user saved only when a key with a non-empty guid was recorded;
        // old links are removed first so each name then points at the new content.
        if (forUser.getProfileFileKey() != null && !StringUtil.isEmpty(forUser.getProfileFileKey().getGuid())) {
            deleteSymLinks(fileStorage, avatarsRootLocation, userNameHex, emailsHex);
            createSymLinks(fileStorage, avatarsRootLocation, userNameHex, emailsHex, forUser.getProfileFileKey());
            userService.setUserData(forUser, sessionKey);
        }
        // Returns 200 with the stored content key as the body.
        return Response.ok().entity(contentKey).build();
    }

    private String getContentType(InputPart inputPart) {
        // Null when the header is absent or has no values.
        String contentType = null;
        List<String> headers = inputPart.getHeaders().get("Content-Type");
        if (headers != null && !headers.isEmpty()) {
            // Only the first header value is used.
            contentType = headers.get(0);
        }
        return contentType;
    }

    /**
     * Returns the MD5 hex of the trimmed, lowercased primary email, followed by those of each
     * non-empty alternate email in order 1 to 3. The primary email is hashed without an emptiness
     * check, so it must be present.
     */
    private List<String> getEmailHashList(UserDO userDO) {
        List<String> userEmails = new ArrayList<>();
        // The primary email is always included; a null primary email would fail here.
        userEmails.add(DigestUtils.md5Hex(userDO.getEmail().trim().toLowerCase()));
        // Alternate emails are added only when non-empty, so the list holds one to four hashes.
        if (!StringUtil.isEmpty(userDO.getAlternateEmail1())) {
            userEmails.add(DigestUtils.md5Hex(userDO.getAlternateEmail1().trim().toLowerCase()));
        }
        if (!StringUtil.isEmpty(userDO.getAlternateEmail2())) {
            userEmails.add(DigestUtils.md5Hex(userDO.getAlternateEmail2().trim().toLowerCase()));
        }
        if (!StringUtil.isEmpty(userDO.getAlternateEmail3())) {
            userEmails.add(DigestUtils.md5Hex(userDO.getAlternateEmail3().trim().toLowerCase()));
        }
        return userEmails;
    }

    /**
     * Removes the link for the username hash and one for each email hash, using the same names
     * createSymLinks creates.
     */
    private void deleteSymLinks(RawFileStorage fileStorage, String avatarsRootLocation, String userNameHex, List<String> emails) {
        deleteSymLink(fileStorage, avatarsRootLocation, userNameHex);
        for (String email: emails) {
            deleteSymLink(fileStorage, avatarsRootLocation, email);
        }
    }

    /**
     * Points the username hash and every email hash at the same stored content key.
     */
    private void createSymLinks(RawFileStorage fileStorage, String avatarsRootLocation, String userNameHex,
                                List<String> emails, GuidKey targetKey) {
        createSymLink(fileStorage, avatarsRootLocation, userNameHex, targetKey);
        for (String email: emails) {
            createSymLink(fileStorage, avatarsRootLocation, email, targetKey);
        }
    }

    /**
     * The link path is <avatars root>/original/<first two hex chars>/<hash>; a hash beginning "ab"
     * lands in directory "ab". MD5 hex strings are 32 characters, so substring(0, 2) always has
     * enough input.
     */
    private void deleteSymLink(RawFileStorage fileStorage, String avatarsRootLocation, String key) {
        fileStorage.deleteSymLink(Paths.get(avatarsRootLocation, "original", key.substring(0, 2), key).
                toAbsolutePath().toString());
    }

    /**
     * The link is named by the full hash and placed in <avatars root>/original/<first two hex
     * chars>, the same directory deleteSymLink looks in, pointing at the stored content key.
     */
    private void createSymLink(RawFileStorage fileStorage, String avatarsRootLocation, String key, GuidKey targetKey) {
        fileStorage.storeSymLink(key, Paths.get(avatarsRootLocation, "original", key.substring(0, 2)).
                toAbsolutePath().toString(), targetKey);
    }

    /**
     * Applies the password-change rules, then sets the password from the plain-text body.
     */
    private Response resetPassword(UserDO forUser, String password, UserSessionKey sessionKey, UserDO userDO) throws SfApplicationException, InvalidUsernameException, InvalidPasswordException {
        // Checked before any password is set, so a refused request leaves the password unchanged.
        checkPermissionsToChangePassword(userDO, forUser, sessionKey);
        // The new password is passed as a char array made from the request body.
        authenticationService.setPassword(forUser.getUsername(), password.toCharArray(), sessionKey);
        return Response.noContent().build();
    }

    /**
     * Looks up the license types valid for the target's current license type and returns them as
     * GetLicenseEntity objects.
     */
    private Response getLicense(UserDO forUser, UserSessionKey userSessionKey) throws InvalidUsernameException {
        // The service returns a raw Set, which getLicenseEntities converts.
        Set validLicenseTypes = userService.getValidUserLicenseTypes(forUser.getLicenseType(), userSessionKey);
        Collection<GetLicenseEntity> licenseEntities = GetLicenseEntity.getLicenseEntities(validLicenseTypes);
        return Response.ok().entity(licenseEntities).build();
    }

    /**
     * Loads the user by username through the viewable lookup, which honours case-insensitive
     * login, then builds the response entity.
     */
    private GetUserEntity getUserEntity (
            String username,
            UserDO currentUser,
            UserSessionKey sessionKey,
            ResourceSpace resourceSpace) throws SfApplicationException {
        // The viewable lookup limits which users the session can fetch at all.
        UserDO user = getViewableUserDataByUsername(username, sessionKey);
        return getUserEntity(user, currentUser, sessionKey, resourceSpace);
    }

    /**
     * Loads the user by id through the viewable lookup, then builds the response entity.
     */
    private GetUserEntity getUserEntityById(
            String userid,
            UserDO currentUser,
            UserSessionKey sessionKey,
            ResourceSpace resourceSpace) throws SfApplicationException {
        UserKey userKey = new UserKey(userid);
        // The key is built from the path value, for example user1234.
        UserDO user = userService.getViewableUserData(userKey, sessionKey);
        return getUserEntity(user, currentUser, sessionKey, resourceSpace);
    }

    /**
     * Loads the user by email, then builds the response entity.
     */
    private GetUserEntity getUserEntityByEmail(
            String email,
            UserDO currentUser,
            UserSessionKey sessionKey,
            ResourceSpace resourceSpace) throws SfApplicationException {
        // Uses getUserDataForEmail rather than a viewable lookup.
        UserDO user = userService.getUserDataForEmail(email, sessionKey);
        return getUserEntity(user, currentUser, sessionKey, resourceSpace);
    }

    /**
     * Decides between the full and reduced representation and includes the pending email only with
     * the full one.
     */
    private GetUserEntity getUserEntity(
            UserDO user,
            UserDO currentUser,
            UserSessionKey sessionKey,
            ResourceSpace resourceSpace) throws SfApplicationException {
        // True for self, otherwise per canViewFullUserDetails.
        boolean canDisplayFullDetails = canGiveFullUserDetails(sessionKey, currentUser, user);
        // The pending email is looked up only when full details may be shown, so it never appears
        // in a reduced entity.
        String pendingEmail = canDisplayFullDetails ? getPendingEmail(user, sessionKey) : null;
        return GetUserEntity.fromUserDO(user, canDisplayFullDetails, pendingEmail,
                resourceSpace.getVersionNumber());
    }

    /**
     * Full details are granted for one's own record by key equality; otherwise the configuration
     * and VIEW permission decide.
     */
    private boolean canGiveFullUserDetails (UserSessionKey sessionKey, UserDO currentUser, UserDO viewedUserDO) throws SfApplicationException {
        // Compares keys, not usernames, so case differences in usernames do not matter here.
        boolean isViewingSelf = viewedUserDO.key().equals(currentUser.key());
        boolean canView = isViewingSelf;
        if (!canView) {
            // Passing null makes canViewFullUserDetails fetch the configuration itself.
            canView = canViewFullUserDetails(sessionKey, currentUser, null);
        }
        return canView;
    }

    /**
     * When the configuration requires permission to view full user details, the caller needs VIEW
     * on the root project path; otherwise every caller may see them.
     */
    private boolean canViewFullUserDetails (UserSessionKey sessionKey, UserDO currentUser, ConfigurationDO configDO)
        throws SfApplicationException {
        boolean result = false;
        // Uses the configuration given by the caller when there is one, avoiding a second fetch.
        ConfigurationDO useConfigDO = (configDO == null) ? configurationHelperBean.getConfiguration() : configDO;
        boolean needPermissionToViewFullUserDetails = useConfigDO.getNeedPermissionToViewFullUserDetails();
        if (needPermissionToViewFullUserDetails) {
            // The permission is checked on the root project path, so it is site-wide rather than
            // per project.
            result = accessControlService.hasGeneralPermission(currentUser.getUsername(),
                ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_VIEW.VIEW, sessionKey);
        } else {
            // With no permission required, full details are visible to anyone reaching this check.
            result = true;
        }
        return result;
    }

    /**
     * Returns the new email address for the user (which may not be
     * the user's actual email address).
     * @param viewedUser
     * @param sessionKey
     * @return
     */
    private String getPendingEmail(UserDO viewedUser, UserSessionKey sessionKey) {
        // Pending changes as a map of change records, each itself a map of field names to new
        // values.
        Map<String, Map<String,Object>> pendingChanges = changeService.getPendingChanges(viewedUser.key(), sessionKey);
        // Takes the "email" value from the first change record that has one; null or empty pending
        // changes yield no value.
        Optional<String> pendingEmail =
            (pendingChanges == null || pendingChanges.isEmpty()) ?
                null :
                pendingChanges
                    .entrySet() // get the map entries
                    .stream()
                    .filter(entry -> entry.getValue().containsKey("email")) // keep entries that change the email
                    .map(entry -> (String) entry.getValue().get("email")) // get the email value from that entry
                    .findFirst(); // use the first value found

        // Neither a null Optional nor an empty one produces an email.
        String result =
            (pendingEmail == null || !pendingEmail.isPresent()) ?
                null :
                pendingEmail.get();

        // An empty pending email is reported as null, the same as no pending email.
        return StringUtil.isEmpty(result) ? null : result;
    }

    /**
     * Perform up front validation of permissions for setting password.
     *
     * @param currentUser the logged user
     * @param forUser the target user
     * @throws RBACPermissionDeniedException if permission validation fails.
     */
    private void checkPermissionsToChangePassword(UserDO currentUser, UserDO forUser, UserSessionKey sessionKey)
            throws SfApplicationException {
        boolean setPasswordAllowed = false;
        // The target username drives both the permission message and the reserved-name check
        // below.
        String forUsername = forUser.getUsername();

        // Super users, the same object, or an exact username match are allowed directly.
        if (currentUser.getIsSuperUser() || forUser == currentUser || forUsername.equals(currentUser.getUsername())) {
            setPasswordAllowed = true;
        } else {
            // Not allowed set password if the target user is set as super user
            boolean hasPermissionToAdministerUsers = accessControlService.hasGeneralPermission(currentUser.getUsername(),
                    ProjectPath.ROOT_PROJECT_PATH, UserType.CATEGORY_ADMIN.ADMIN, sessionKey);
            // Without those, the caller needs ADMIN on the root project path, and even then may
            // not change a super user's password.
            if (hasPermissionToAdministerUsers && !forUser.getIsSuperUser()) {
                 setPasswordAllowed = true;
            }
        }

        if (!setPasswordAllowed) {
            // Names both the caller and the target in the denial message.
            throw new RBACPermissionDeniedException(currentUser.getUsername() + " does not have permissions to " +
                    "set password for user " + forUsername);
        }

        // Disallow change password for scmviewer and scmadmin user
        if ("scmviewer".equals(forUsername) || "scmadmin".equals(forUsername)) {
            // Checked after the permission rules, so these two usernames are refused for everyone,
            // including super users and the users themselves.
            throw new RBACPermissionDeniedException("Not allowed to change password for " + forUsername);
        }
    }

    /**
     * Shared by the profile-picture helpers; mirrors the rules updateUser applies before editing a
     * user.
     */
    private void checkUpdatePermission(UserDO forUser, UserDO currentUser, UserSessionKey sessionKey) throws SfApplicationException {
        // Counts as self when the two references are the same object or the usernames match
        // exactly.
        boolean isEditingSelf = forUser == currentUser || currentUser.getUsername().equals(forUser.getUsername());
        if (!isEditingSelf) {
            // Editing another user needs the general EDIT permission.
            checkGeneralPermission(currentUser.getUsername(), UserType.CATEGORY_EDIT.EDIT, sessionKey);
        }
        // A non-super user may not edit a super user even with EDIT permission; self edits are
        // exempt.
        if (!isEditingSelf && forUser.getIsSuperUser() && !currentUser.getIsSuperUser()) {
            throw new RBACPermissionDeniedException("Non-super-user cannot edit a super-user's detail");
        }
    }

    /**
     * Take list of strings of license names, and converts it to a
     * list of actual LicenseType objects.
     *
     * @param licenseTypeNames comes from a PostUserEntity
     * @return a list of LicenseType objects - an exception is thrown for an unknown license name
     */
    public static List<LicenseType> toLicenseTypeList(String[] licenseTypeNames) throws RestException {
        // Converts each name with LicenseType.getInstance, keeping the input order; an empty array
        // gives an empty list.
        try {
            return Arrays.stream(licenseTypeNames)
                    .map(str -> LicenseType.getInstance(str))
                    .collect(Collectors.toList());
        } catch (IllegalArgumentException e) {
            // An unknown license name surfaces as HTTP 400 with the key "invalidLicenseType",
            // keeping the original exception as the cause.
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                    "invalidLicenseType", e);
        }
    }
}
