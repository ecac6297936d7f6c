/*
 * Serves the /environments REST resource, which lists, reads, creates, updates and deletes release
 * environments by passing each request and the caller's session key to the injected
 * EnvironmentService. Checked service exceptions become HTTP errors: permission failures give 403,
 * unknown objects or projects give 404, invalid-environment errors give 400 through an error-code
 * lookup, and a version mismatch on update gives 409. The read paths turn domain objects into
 * GetEnvironmentEntity and shape them for clients below API version 2. Single-item responses carry
 * the stored environment version as an ETag. patchItem uses that version for optimistic
 * concurrency: it fetches, checks If-Match, validates, writes with the fetched version, then
 * fetches again to return the new tag.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidEnvironmentException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.Environment;
import com.galroto.ctf.releasemanagement.service.EnvironmentService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.releasemanagement.entities.GetEnvironmentEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetEnvironmentsEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchEnvironmentEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostEnvironmentEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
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
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Controller class for providing implementation of Environment REST APIs.
 */
@Api(value = "Environment", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/environments")
public class EnvironmentController extends AbstractController {

    /**
     * All environment data comes from this service, and every call passes the request's session
     * key, so the service decides per session whether to raise PermissionDeniedException.
     */
    @Inject
    EnvironmentService environmentService;

    /**
     * Shared by all handlers; each caught service exception is logged at warn level with its stack
     * trace before it is turned into an HTTP error, because the HTTP error sent back carries none
     * of that detail.
     */
    private static final Logger smLogger = Logger
            .getLogger(EnvironmentController.class);

    /**
     * Gets Link for the Environment.
     *
     * @param environmentId
     *            Environment identifier
     * @return hypermedia Environment Link
     */
    public static Link itemLink(String environmentId) {
        // The target method is named by a string, so this link must be kept in step with getItem
        // if that method is renamed; environmentId fills the {envrId} path segment.
        return Link.toMethod(EnvironmentController.class, "getItem",
                (Object) environmentId);
    }

    /**
     * Get environments for Project
     *
     * @param projectId
     *            , the id to detect Project.
     * @param sessionKey
     *            , the Session details.
     * @param resourceSpace
     *            , the resource space for hypermedia.
     * @return list of environments.
     */
    @GET
    @ApiOperation(value = "Gets environment list for project.", notes = "The list includes environments for project.", response = GetEnvironmentsEntity.class, nickname = "getEnvironmentsForProject")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returns the list of environments"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 404, message = "Invalid project id"),
            @ApiResponse(code = 403, message = "Permission denied") })
    public UnpagedEntityCollection<GetEnvironmentEntity> index(
            @ApiParam(value = "Project id", required = true) @QueryParam("projectId") String projectId,
            @Context UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) {

        // An empty projectId is rejected as a 400 that names the parameter, before any service
        // call is made.
        if (StringUtil.isEmpty(projectId)) {
            throw new InvalidInputException("projectId", "Invalid parameter");

        }

        // Filled in the order the service's iterable yields environments.
        List<GetEnvironmentEntity> environmentEntities = new ArrayList<GetEnvironmentEntity>();
        // Stays null only when a catch block below throws, so the loop never iterates over null.
        Iterable<Environment> environments = null;
        try {
            environments = environmentService.getAllEnvironments(projectId,
                    sessionKey);
        } catch (PermissionDeniedException e) {
            // The HTTP error has no body detail; the reason survives only in this log entry.
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        } catch (InvalidProjectException e) {
            // An unknown project maps to 404, matching the declared API response.
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }

        // Each domain object is converted, then shaped for the request's API version, e.g. a
        // client at version 1 gets closeAsVersion(1) while a client at version 2 or above gets the
        // entity unchanged.
        for (Environment environment : environments) {
            GetEnvironmentEntity environmentEntity = GetEnvironmentEntity
                    .fromEnvironmentDomain(environment);
            if (resourceSpace.getVersion().isBelow(2)) {
                environmentEntity = environmentEntity
                        .closeAsVersion(resourceSpace.getVersionNumber());
            }
            environmentEntities.add(environmentEntity);
        }
        // GetEnvironmentsEntity is returned through the UnpagedEntityCollection return type, so
        // the whole list is sent in one response without paging.
        return new GetEnvironmentsEntity(environmentEntities);
    }

    /**
     * Get environments for EnvironmentType
     *
     * @param envrTypeId
     *            , the environmentType id
     * @param sessionKey
     *            , the session details
     * @param resourceSpace
     *            , the resource space for hypermedia.
     * @return list of environments
     */
    @GET
    @Path("/forType/{envrTypeId}")
    @ApiOperation(value = "Gets environment list.", notes = "The list includes environments for specific environmentType.", response = GetEnvironmentEntity.class, nickname = "getEnvironmentsForEnvironmentType")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returns the list of environments"),
            @ApiResponse(code = 404, message = "Invalid EnvironmentType id"),
            @ApiResponse(code = 403, message = "Permission denied") })
    public UnpagedEntityCollection<GetEnvironmentEntity> listEnvironmentForTypes(
            @ApiParam(value = "EnvironmentType id", required = true) @PathParam("envrTypeId") String envrTypeId,
            @Context UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) {
        // No empty check is needed here: envrTypeId is a path segment, and JAX-RS only matches
        // this method when the segment is non-empty.
        List<GetEnvironmentEntity> environmentEntities = new ArrayList<GetEnvironmentEntity>();
        Iterable<Environment> environments = null;

        try {
            // This service call can raise three checked exceptions, and each one is mapped to its
            // own HTTP status below.
            environments = environmentService.getEnvironmentsForEnvironmentType(
                    envrTypeId, sessionKey);
        } catch (InvalidEnvironmentException e) {
            // The exception's error message is used as a key into EnumEnvironmentErrorCodes, which
            // supplies the parameter name and text for the 400 response.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
                    .getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (InvalidProjectException e) {
            // Raised for a type whose project cannot be resolved, reported as 404.
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // Same conversion and version shaping as in index.
        for (Environment environment : environments) {
            GetEnvironmentEntity environmentEntity = GetEnvironmentEntity
                    .fromEnvironmentDomain(environment);
            if (resourceSpace.getVersion().isBelow(2)) {
                environmentEntity = environmentEntity
                        .closeAsVersion(resourceSpace.getVersionNumber());
            }
            environmentEntities.add(environmentEntity);
        }
        return new GetEnvironmentsEntity(environmentEntities);
    }

    /**
     * API to get environment details.
     *
     * @param envId
     *            , the environment id
     * @param sessionKey
     *            , the session details
     * @param resourceSpace
     *            , the resource space for hypermedia.
     * @return details of the environment.
     */
    @GET
    @Path("/{envrId}")
    @ApiOperation(value = "Gets environment information", response = GetEnvironmentEntity.class, nickname = "getEnvironment", responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG, description = "Environment version", response = String.class))
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Returned Environment details successfully."),
            @ApiResponse(code = 404, message = "Invalid environment Identifier"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response getItem(
            @ApiParam(value = "Environment identifier", required = true) @PathParam("envrId") String envId,
            @Context UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) {
        // Holds the entity sent in the response body.
        GetEnvironmentEntity getEnvironmentEntity;
        // Holds the domain object, whose version is needed for the ETag after the body entity has
        // been built.
        Environment environmentEntity = null;
        try {
            // NoSuchObjectException means the id matched nothing and becomes 404;
            // PermissionDeniedException becomes 403.
            environmentEntity = environmentService.getEnvironment(envId,
                    sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // The REST entity is built from the domain object and, for clients below version 2, closed
        // down to the requested version number.
        getEnvironmentEntity = GetEnvironmentEntity
                .fromEnvironmentDomain(environmentEntity);
        if (resourceSpace.getVersion().isBelow(2)) {
            getEnvironmentEntity = getEnvironmentEntity
                    .closeAsVersion(resourceSpace.getVersionNumber());
        }

        // The ETag is weak (second argument true) and taken from the domain version rather than
        // the shaped entity, e.g. stored version 3 gives W/"3". Clients send this value back in
        // If-Match when calling patchItem.
        return Response
                .ok()
                .entity(getEnvironmentEntity)
                .tag(new EntityTag(String.valueOf(environmentEntity.getVersion()), true))
                .build();
    }

    /**
     * API to create environment.
     *
     * @param environmentEntity
     *            , the environment properties
     * @param sessionKey
     *            , the session details
     * @param resourceSpace
     *            , the resource space for hypermedia.
     * @return environment details
     * @throws MalformedURLException
     */
    @POST
    @Consumes("application/json+v1")
    @ApiOperation(value = "Creates environment", code = 201, response = GetEnvironmentEntity.class, consumes = MediaType.APPLICATION_JSON, nickname = "createEnvironment", responseHeaders = @ResponseHeader(name = HttpHeaders.LOCATION, description = "Environment endpoint", response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Environment is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),@ApiResponse(code=500, message="System Error") })
    public Response postItem(
            @ApiParam(value = "New environment data", required = true) PostEnvironmentEntity environmentEntity,
            @Context UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace)
            throws MalformedURLException {
        // Any exception from validate() escapes before the service is called, so a rejected body
        // leaves stored data untouched.
        environmentEntity.validate();
        Environment environemnt = null;
        try {
            // The project id comes from the request body, unlike patchItem, which takes it from
            // the stored environment.
            environemnt = environmentService.createEnvironment(
                    environmentEntity.getProjectId(),
                    environmentEntity.getName(),
                    environmentEntity.getDescription(),
                    environmentEntity.getDisplayOrder(),
                    environmentEntity.getEnvironmentTypeId(), sessionKey);

        } catch (InvalidEnvironmentException e) {
            // Service-side rule failures are reported as 400, with the parameter name and text
            // looked up from the error message.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
                    .getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            // A caller without create rights gets 403 and nothing is created.
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // The created environment is returned as built, with no version shaping as the read
        // methods apply.
        GetEnvironmentEntity getEnvironmentEntity = GetEnvironmentEntity
                .fromEnvironmentDomain(environemnt);

        // Responds 201 with a Location header built by resourceSpace from the entity, and a strong
        // ETag (false), whereas getItem and patchItem send weak tags.
        return Response
                .created(resourceSpace.getUri(getEnvironmentEntity))
                .entity(getEnvironmentEntity)
                .tag(new EntityTag(String.valueOf(environemnt.getVersion()), false))
                .build();
    }

    /**
     * API to update Environment.
     *
     * @param environmentEntity
     *            , the Environment properties
     * @param ifMatch
     *            , version of the environment
     * @param environmentId
     *            , Environment id
     * @param sessionKey
     *            , the session details
     * @return environment update acknowledgment
     */
    @PATCH
    @Path("/{envrId}")
    @Consumes("application/json+v1")
    @ApiOperation(value = "Updates environment data", responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG, description = "Environment version", response = String.class), notes = "Environment identifier can be environmentId.", consumes = MediaType.APPLICATION_JSON, nickname = "updateEnvironment")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Environment data updated successfully."),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid environment identifier"),
            @ApiResponse(code = 409, message = "Version Conflict"),
			@ApiResponse(code = 412, message = "Missing If-Match header")})
    public Response patchItem(
            @ApiParam(value = "Updated environment data", required = true) PatchEnvironmentEntity environmentEntity,
            @ApiParam(value = "Environment version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "Updated environment id", required = true) @PathParam("envrId") String environmentId,
            @Context UserSessionKey sessionKey) {
        // The current record is loaded first because the update needs its project id and version,
        // and the If-Match check needs that version.
        Environment environment = null;
        try {
            environment = environmentService.getEnvironment(environmentId,
                    sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // Compared against a weak tag of the stored version, matching what getItem returns. This
        // runs before body validation, so a failure reported by the helper takes precedence over
        // field errors.
        EntityTagHelper.validateIfMatch(ifMatch,
				new EntityTag(String.valueOf(environment.getVersion()), true));

        // Validation happens after the record has been found and the version checked, so a missing
        // id yields 404 even for a bad body.
        environmentEntity.validate();
        try {
            // The version read above is passed to the service, so a change made by another writer
            // between the fetch and this call surfaces as VersionMismatchException and then 409.
            environmentService.setEnvironmentData(environment.getProjectId(),
                    environmentId, environmentEntity.getName(),
                    environmentEntity.getDescription(),
                    environmentEntity.getDisplayOrder(),
                    environmentEntity.getEnvironmentTypeId(),
                    environment.getVersion(), sessionKey);
            // Fetched again so the response tag reflects the stored state after the write; if the
            // service bumps version 3 to 4, the client receives W/"4".
            environment = environmentService.getEnvironment(environmentId,
                    sessionKey);
        } catch (VersionMismatchException e) {
            smLogger.warn(e.getMessage(), e);
            // A 409 tells the client to fetch the resource again and retry with the fresh ETag.
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            // Covers an environment that vanished between the first fetch and the update.
            throw new NotFoundException();
        } catch (InvalidEnvironmentException e) {
            // Invalid field values or rules rejected by the service become 400 with the mapped
            // parameter name.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
                    .getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            // Permission is checked again by the service on the write, so losing rights after the
            // first fetch still yields 403.
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // Responds 204 with no body, only the new weak ETag for further updates.
        return Response.noContent().tag(new EntityTag(String.valueOf(environment.getVersion()), true)).build();
    }

    /**
     * API to delete environment.
     *
     * @param environmentId
     *            , the environment id
     * @param sessionKey
     *            , the session details
     * @return acknowledgement of environment deletion
     */
    @DELETE
    @Path("/{envrId}")
    @ApiOperation(value = "Deletes a environment", code = 204, notes = "Environment identifier should be environmentId.", nickname = "deleteEnvironment")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Environment is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid environment identifier") })
    public Response deleteItem(
            @ApiParam(value = "Environment Id", required = true) @PathParam("envrId") String environmentId,
            @Context UserSessionKey sessionKey) {

        try {
            // The id is passed straight to the service with no prior fetch and no If-Match check,
            // so deletion is not guarded by version.
            environmentService.deleteEnvironment(environmentId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            // An unknown id maps to 404.
            throw new NotFoundException();
        } catch (InvalidEnvironmentException e) {
            // A service refusal on the environment is mapped to 400 through the same error-code
            // lookup used by create and update.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
                    .getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            // A caller without delete rights gets 403.
            throw new ForbiddenException();
        }

        // Success returns 204 with no body and no ETag.
        return Response.noContent().build();
    }

}
