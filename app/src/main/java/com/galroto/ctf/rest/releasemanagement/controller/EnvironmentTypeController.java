/*
 * Serves environment types over REST under /environmentTypes: list them for a project, read,
 * create, patch and delete one. Each handler calls the injected EnvironmentService with the
 * caller's session key wrapped in a one-element array, and turns the service's checked exceptions
 * into JAX-RS errors: denied permission becomes Forbidden, a missing object or project becomes
 * NotFound, invalid environment data becomes an InvalidInputException, and a version clash becomes
 * a 409 Conflict. Domain objects are converted to GetEnvironmentTypeEntity before they are
 * returned. The stored version number is sent as the ETag, and patchItem checks the client's
 * If-Match against it before writing.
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
import com.galroto.ctf.common.server.application.domain.EnvironmentType;
import com.galroto.ctf.releasemanagement.service.EnvironmentService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.releasemanagement.entities.GetEnvironmentTypeEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetEnvironmentTypesEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchEnvironmentTypeEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostEnvironmentTypeEntity;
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
 * The class-level path is the root for every handler, so item routes resolve to
 * /environmentTypes/{envrTypeId}.
 */
@Api(value = "EnvironmentType", consumes = "application/json", produces = "application/json")
@Path("/environmentTypes")
public class EnvironmentTypeController extends AbstractController {

    /**
     * Field injection means the service is only set when the container creates the controller; a
     * controller built with new would hold null here.
     */
    @Inject
    EnvironmentService environmentService;

    /**
     * Every caught service exception is logged here as a warning with its stack trace, because the
     * HTTP exception thrown afterwards is built without the cause.
     */
    private static final Logger smLogger = Logger.getLogger(EnvironmentTypeController.class);

    /**
     * Generates a hypermedia link that points to a Environment type resource.
     *
     * @param environmentTypeId the Environment type id.
     * @return A hypermedia link to an Environment type.
     */
    public static Link itemLink(String environmentTypeId) {
        // The target method is named by a string, so renaming getItem is not caught by the
        // compiler at this call.
        return Link.toMethod(EnvironmentTypeController.class, "getItem", environmentTypeId);
    }

    @GET
    @ApiOperation(value = "Gets the environment type list for the project", notes = "This list includes the environment types in the project", response = GetEnvironmentTypeEntity.class, nickname = "getEnvironmentTypes")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returns the list of environment types"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project id")
    })
    public UnpagedEntityCollection<GetEnvironmentTypeEntity> index(
            @ApiParam(value = "Project Id", required = true) @QueryParam("projectId") String projectId,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace
    ) {
        // A missing query parameter arrives as null, and an empty one as an empty string; both are
        // rejected before any service call and are reported against the name projectId.
        if (StringUtil.isEmpty(projectId))
            throw new InvalidInputException("projectId", "Invalid parameter");
        List<GetEnvironmentTypeEntity> environmentTypeEntities = new ArrayList<GetEnvironmentTypeEntity>();
        // Starts as null only so the variable is definitely assigned; both catch blocks rethrow,
        // so the loop below never sees null.
        Iterable<EnvironmentType> environmentTypes = null;
        try {
            // The session key is passed as a one-element array; every service call in this class
            // uses the same pattern.
            environmentTypes = environmentService.getAllEnvironmentTypes(projectId, new UserSessionKey[]{sessionKey});
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        } catch (InvalidProjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }
        // Items keep the service's iteration order; a project with no environment types yields an
        // empty collection, not a 404.
        for (EnvironmentType environmentType : environmentTypes) {
            GetEnvironmentTypeEntity environmentTypeEntity = GetEnvironmentTypeEntity.fromEnvironmentTypeDomain(environmentType);

            // Clients asking for a resource version below 2, for example version 1, get the entity
            // reduced by closeAsVersion(1); version 2 and above get the full entity unchanged.
            if (resourceSpace.getVersion().isBelow(2)) {
                environmentTypeEntity = environmentTypeEntity.closeAsVersion(resourceSpace.getVersionNumber());
            }

            environmentTypeEntities.add(environmentTypeEntity);
        }
        // Wrapped as an unpaged collection, so every environment type of the project is returned
        // in one response.
        return new GetEnvironmentTypesEntity(environmentTypeEntities);
    }

    @GET
    @ApiOperation(value = "Gets the environment type information", response = GetEnvironmentTypeEntity.class, nickname = "getEnvironmentType")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Returned Environment type successfully"),
            @ApiResponse(code = 404, message = "Invalid environmentTypeId"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    @Path("/{envrTypeId}")
    public Response getItem(
            @ApiParam(value = "Environment type Id", required = true) @PathParam("envrTypeId") String envTypeId,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace
    ) {
        // Holds the domain object, despite its name; the REST entity is built from it below.
        EnvironmentType environmentTypeEntity = null;
        try {
            // No empty check is needed here, because JAX-RS only matches this route when the path
            // segment is non-empty.
            environmentTypeEntity = environmentService.getEnvironmentType(envTypeId, new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        GetEnvironmentTypeEntity getEnvironmentTypeEntity = GetEnvironmentTypeEntity.fromEnvironmentTypeDomain(environmentTypeEntity);

        if (resourceSpace.getVersion().isBelow(2)) {
            getEnvironmentTypeEntity = getEnvironmentTypeEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }

        // The ETag is the stored version number marked weak by the true argument; for example,
        // version 3 is sent as W/"3", and clients echo it in If-Match for patchItem.
        return Response.ok()
                .entity(getEnvironmentTypeEntity)
                .tag(new EntityTag(String.valueOf(environmentTypeEntity.getVersion()), true))
                .build();

    }

    /**
     * The handler only accepts bodies sent with the content type application/json+v1.
     */
    @POST
    @ApiOperation(
            value = "Creates Environment Type",
            code = 201,
            consumes = MediaType.APPLICATION_JSON,
            nickname = "createEnvironmentType",
            responseHeaders =
            @ResponseHeader(
                    name = HttpHeaders.LOCATION,
                    description = "Environment type endpoint",
                    response = URI.class
            )
    )
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Environment type created successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    @Consumes("application/json+v1")
    public Response postItem(
            @ApiParam(value = "Environment type data", required = true) PostEnvironmentTypeEntity postEnvironmentTypeEntity,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace
    ) throws MalformedURLException {

        // The posted body is validated before anything is created; any failure raised by validate
        // leaves this method unchanged.
        postEnvironmentTypeEntity.validate();
        EnvironmentType environmentType = null;
        try {
            environmentType = environmentService.createEnvironmentType(
                    postEnvironmentTypeEntity.getProjectId(),
                    postEnvironmentTypeEntity.getTypeName(),
                    postEnvironmentTypeEntity.getTypeClass(),
                    postEnvironmentTypeEntity.getDisplayOrder(),
                    postEnvironmentTypeEntity.getIconField(),
                    new UserSessionKey[]{sessionKey}
            );
        } catch (InvalidEnvironmentException e) {
            // The service's error message is looked up as an EnumEnvironmentErrorCodes entry,
            // whose parameter name and message form the invalid-input response; patchItem and
            // deleteItem map errors the same way.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        GetEnvironmentTypeEntity getEnvironmentTypeEntity = GetEnvironmentTypeEntity.fromEnvironmentTypeDomain(environmentType);
        // The Location header is resolved from the new entity through resourceSpace, and the body
        // is not passed through closeAsVersion; the ETag built below is strong, because its second
        // argument is false.
        return Response.created(resourceSpace.getUri(getEnvironmentTypeEntity))
                .entity(getEnvironmentTypeEntity)
                .tag(new EntityTag(String.valueOf(environmentType.getVersion()), false))
                .build();
    }

    @PATCH
    @ApiOperation(
            value = "Updates Environment Type data",
            consumes = MediaType.APPLICATION_JSON,
            nickname = "updateEnvironmentType",
            responseHeaders =
            @ResponseHeader(
                    name = HttpHeaders.ETAG,
                    description = "Environment type version",
                    response = String.class
            )
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Environment type data updated successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Invalid environmentTypeId"),
            @ApiResponse(code = 404, message = "Permission denied"),
            @ApiResponse(code = 419, message = "Conflict"),
            @ApiResponse(code = 419, message = "Missing If-Match header")
    })
    @Path("/{envrTypeId}")
    @Consumes("application/json+v1")
    public Response patchItem(
            @ApiParam(value = "update Environment type", required = true) PatchEnvironmentTypeEntity environmentTypeEntity,
            @ApiParam(value = "Environment type version", required = true)
            @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
            @ApiParam(value = "Environment type Id", required = true) @PathParam("envrTypeId") String environmentTypeId,
            @Context UserSessionKey sessionKey
    ) {
        // The record is loaded first for three reasons: its version is needed for the If-Match
        // check and for the write, its projectId is needed for the write, and a missing record or
        // a denied read then fails before the body is looked at.
        EnvironmentType environmentType = null;
        try {
            environmentType = environmentService.getEnvironmentType(environmentTypeId, new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // The client's tag is compared with a weak tag of the stored version, the same form
        // getItem hands out, before the body is validated or anything is written.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(environmentType.getVersion()), true));

        // Validation runs only after the record is found and readable, so an unknown id or a
        // denied read takes precedence over a bad body.
        environmentTypeEntity.validate();
        try {
            // The project id comes from the stored record, not from the body. The version passed
            // is the one loaded above, so an update made by someone else between that load and
            // this write surfaces as VersionMismatchException.
            environmentService.setEnvironmentTypeData(
                    environmentType.getProjectId(),
                    environmentTypeId,
                    environmentTypeEntity.getTypeName(),
                    environmentTypeEntity.getTypeClass(),
                    environmentTypeEntity.getDisplayOrder(),
                    environmentTypeEntity.getIconField(),
                    environmentType.getVersion(),
                    new UserSessionKey[]{sessionKey}
            );
            // The record is reloaded so that the returned ETag carries the version the service
            // stored after the write, not the version that was matched.
            environmentType = environmentService.getEnvironmentType(environmentTypeId, new UserSessionKey[]{sessionKey});

        } catch (VersionMismatchException e) {
            smLogger.warn(e.getMessage(), e);
            // The version check failed at write time, even though If-Match matched a moment
            // earlier; the client gets HTTP 409 and should read the record again.
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            // Here NotFound means the record disappeared after the first load, during either the
            // write or the reload.
            throw new NotFoundException();
        } catch (InvalidEnvironmentException e) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // The response is 204 with no body; only the ETag tells the client the new version for its
        // next patch.
        return Response.noContent()
                .tag(new EntityTag(String.valueOf(environmentType.getVersion()), true))
                .build();


    }

    @DELETE
    @ApiOperation(
            value = "Deletes environmentType",
            code = 204,
            nickname = "deleteEnvironmentType"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "EnvironmentType is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid environmentType id")
    })
    @Path("/{envrTypeId}")
    public Response deleteItem(
            @ApiParam(value = "Environment type id", required = true) @PathParam("envrTypeId") String environmentTypeId,
            @Context UserSessionKey sessionKey) {
        // Deletion needs no If-Match and sends no version; the service alone decides whether the
        // type can be removed, and a refusal due to invalid data comes back as invalid input.
        try {
            environmentService.deleteEnvironmentType(environmentTypeId, new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (InvalidEnvironmentException e) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // The response is 204 with no body and no ETag, since the resource no longer exists.
        return Response.noContent().build();
    }

}
