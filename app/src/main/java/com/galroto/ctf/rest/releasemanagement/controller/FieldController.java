/*
 * Exposes fields over JAX-RS with create, read, list, delete and update handlers. Each handler
 * delegates to relMgmtApplicationService with the caller's UserSessionKey and turns each returned
 * FieldDO into a GetFieldEntity. The FieldDO version drives concurrency: create and read put it
 * into the ETag, and update requires an If-Match matching the current version, then re-reads the
 * field to return the new one. Read and list pass entities through closeAsVersion for clients on
 * API versions below 2.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.releasemanagement.entities.GetFieldEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetFieldsEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchFieldEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostFieldEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FieldKey;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST endpoints for fields under /applications/field. Each handler maps service exceptions the
 * same way, logging a warning first: PermissionDeniedException becomes 403, NoSuchObjectException
 * becomes 404, and InvalidApplicationException becomes an InvalidInputException.
 */
@Api(value = "Application Field", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/applications/field")
public class FieldController extends AbstractController {
    @Inject
    private FieldService fieldService;
    /**
     * Every read and write in this controller goes through this service, and each call receives
     * the caller's session key. The 403 and 404 answers come only from the exceptions this service
     * throws.
     */
    @Inject
    private RelMgmtApplicationService relMgmtApplicationService;

    private static final Logger smLogger = Logger.getLogger(FieldController.class);

    /**
     * Builds a link to getItem. The argument fills the {fieldId} path segment of that method.
     */
    public static Link itemLink(String applicationId) {
        return Link.toMethod(FieldController.class, "getItem", applicationId);
    }

    /**
     * Creates a field from a v1 JSON body and answers 201 with the entity, a Location URI and the
     * version as ETag. Checks beyond validate, such as a name that already exists, are left to
     * addField, and its exceptions are mapped below.
     */
    @POST
    @ApiOperation(value = "Adds a new Field", code = 201, consumes = MediaType.APPLICATION_JSON, nickname = "addField",
    		responseHeaders = @ResponseHeader(name = "Location", description = "Add Field", response = URI.class))
    @ApiResponses(value = {@ApiResponse(code = 201, message = "Field is added successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid field name, field already exists")})
    @Consumes("application/json+v1")
    public Response postItem(@ApiParam(value = "FieldData", required = true) PostFieldEntity postFieldEntity,
    		@Context UserSessionKey userSessionKey, @Context ResourceSpace resourceSpace) throws MalformedURLException {
        // This stays null unless addField returns normally.
        FieldDO fieldDO = null;
        // Validation runs outside the try block, so any exception it raises bypasses the mappings
        // below.
        postFieldEntity.validate();
        try {
            // Whatever the entity getters return, including nulls, reaches the service unchanged,
            // and the display type is fixed from this point on.
            fieldDO = relMgmtApplicationService.addField(postFieldEntity.getApplicationId(),
                    postFieldEntity.getFieldName(), postFieldEntity.getFieldDisplayType(),
                    postFieldEntity.getDisplaySize(), postFieldEntity.getDisplayLines(),
                    postFieldEntity.getIsRequired(), postFieldEntity.getIsDisabled(),
                    postFieldEntity.getIsHiddenOnCreate(), postFieldEntity.getFieldValueDO(),
                    postFieldEntity.getHelpText(), postFieldEntity.getPattern(), userSessionKey);
        } catch (PermissionDeniedException exception) {
            smLogger.warn(exception.getMessage(), exception);
            // The new exception does not carry the original as its cause, so the detail survives
            // only in the log entry above.
            throw new ForbiddenException();
        } catch (InvalidApplicationException exception) {
            // The exception message is used as the lookup key for the error code. That code's
            // parameter name and message become the client-facing error.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(exception.getMessage());
            smLogger.warn(exception.getMessage(), exception);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (NoSuchObjectException exception) {
            smLogger.warn(exception.getMessage(), exception);
            throw new NotFoundException();
        }
        // fieldDO is non-null here because every catch branch above throws.
        GetFieldEntity getFieldEntity = GetFieldEntity.fromFieldEntity(fieldDO);
        // Location comes from the resource space for the new entity. The ETag is a strong tag of
        // the stored version, so version 1 gives "1".
        return Response.created(resourceSpace.getUri(getFieldEntity)).entity(getFieldEntity)
                .tag(new EntityTag(String.valueOf(fieldDO.getVersion()), false)).build();
    }

    /**
     * Reads one field and answers 200 with the entity and a weak ETag. For the same version,
     * postItem returns a strong tag instead.
     */
    @GET
    @ApiOperation(value = "Gets the field information", notes = "The field data for the corresponding field identifier is fetched.",
            response = GetFieldEntity.class, nickname = "getFieldData")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Invalid field Identifier"),
            @ApiResponse(code = 403, message = "Permission denied")})
    @Path("/{fieldId}")
    public Response getItem(@ApiParam(value = "FieldId", required = true) @PathParam("fieldId") String fieldId,
			@Context UserSessionKey userSessionKey, @Context ResourceSpace resourceSpace) {
        FieldDO field = null;
        try {
            // The path text is wrapped in a FieldKey as given. An unknown id comes back as
            // NoSuchObjectException, which becomes 404.
            field = relMgmtApplicationService.getFieldData(new FieldKey(fieldId), userSessionKey);
        } catch (NoSuchObjectException exception) {
            smLogger.warn(exception.getMessage(), exception);
            throw new NotFoundException();
        } catch (PermissionDeniedException exception) {
            smLogger.warn(exception.getMessage(), exception);
            throw new ForbiddenException();
        }
        GetFieldEntity getFieldEntity = GetFieldEntity.fromFieldEntity(field);
		// Clients on API versions below 2 get the entity reduced to their version number. The ETag
		// is read after this step, from the entity as returned.
		if (resourceSpace.getVersion().isBelow(2)) {
			// Example: a client at version 1 gets closeAsVersion(1), while a client at version 2
			// or above gets the full entity unchanged.
			getFieldEntity = getFieldEntity.closeAsVersion(resourceSpace.getVersionNumber());
		}
		return Response
                .ok()
                .entity(getFieldEntity)
                .tag(new EntityTag(String.valueOf(getFieldEntity.getVersion()), true)).build();
	}

    /**
     * Deletes without any If-Match check, so the stored version is never compared. Success is 204
     * with no body.
     */
    @DELETE
    @ApiOperation(value = "Deletes a Item", code = 204, notes = "Field identifier should be fieldId",
            nickname = "deleteField")
    @ApiResponses(value = {@ApiResponse(code = 204, message = "Field is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),@ApiResponse(code = 404, message = "Invalid field identifier")})
    @Path("/{fieldId}")
    public Response deleteItem(@PathParam("fieldId") String fieldId, @Context UserSessionKey userSessionKey){
        try {
            relMgmtApplicationService.deleteField(new FieldKey(fieldId), userSessionKey);
        } catch (NoSuchObjectException exception) {
            smLogger.warn(exception.getMessage(), exception);
            throw new NotFoundException();
        } catch (PermissionDeniedException exception) {
            smLogger.warn(exception.getMessage(), exception);
            throw new ForbiddenException();
        } catch (InvalidApplicationException exception){
            // As in postItem, the error-code key comes from getMessage.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(exception.getMessage());
            smLogger.warn(exception.getMessage(), exception);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        }
        return Response.noContent().build();
    }

    @GET
    @ApiOperation(value = "Gets the field list for the application", response = GetFieldsEntity.class, nickname = "getFieldsData")
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied"),@ApiResponse(code = 404, message = "Invalid application identifier")})
	public UnpagedEntityCollection<GetFieldEntity> listAllFields(
			@QueryParam("applicationId") String applicationId,
			@Context UserSessionKey userSessionKey, @Context ResourceSpace resourceSpace) {
		// An application with no fields leaves this list empty, and an empty collection is
		// returned rather than an error.
		List<GetFieldEntity> fieldEntities = new ArrayList<GetFieldEntity>();
        FieldDO[] fields = null;
		try {
			fields = relMgmtApplicationService.listAllFields(applicationId, userSessionKey);
		}catch (InvalidApplicationException exception){
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(exception.getMessage());
            smLogger.warn(exception.getMessage(), exception);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (NoSuchObjectException exception) {
			smLogger.warn(exception.getMessage(), exception);
			throw new NotFoundException();
		} catch (PermissionDeniedException exception) {
			smLogger.warn(exception.getMessage(), exception);
			throw new ForbiddenException();
		}
		// Each field goes through the same version downgrade as getItem, so list items and single
		// reads match for a given client version.
		for (FieldDO field : fields) {
			GetFieldEntity getFieldEntity = GetFieldEntity.fromFieldEntity(field);
			if (resourceSpace.getVersion().isBelow(2)) {
				getFieldEntity = getFieldEntity.closeAsVersion(resourceSpace.getVersionNumber());
			}

			fieldEntities.add(getFieldEntity);
		}

		// All fields of the application are returned in one unpaged collection.
		return new GetFieldsEntity(fieldEntities);
	}

	/**
	 * Updates a field under optimistic locking. The If-Match header must match the current
	 * version, the body is applied through setField, and the answer is 204 carrying the new
	 * version as a weak ETag. A VersionMismatchException from the write or the re-read becomes 409
	 * Conflict.
	 */
	@PATCH
    @ApiOperation(value = "Updates field data", responseHeaders = @ResponseHeader(name = "ETag", description = "Field version", response = String.class),
			notes = "Field identifier is a fieldId", consumes = MediaType.APPLICATION_JSON, nickname = "updateFields")
	@ApiResponses(value = {@ApiResponse(code = 304, message = "Field data is up to date."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid field identifier"),
            @ApiResponse(code = 409, message = "Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header")})
	@Path("/{fieldId}")
	@Consumes("application/json+v1")
	public Response patchItem(
            @ApiParam(value = "update field", required = true) PatchFieldEntity patchFieldEntity,
            @ApiParam(value = "Field Version Number", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "FieldId", required = true) @PathParam("fieldId") String fieldId,
            @Context UserSessionKey sessionKey){
        FieldDO field = null;
        try {
            // This first read supplies the version for the If-Match comparison and is never
            // written back.
            field = relMgmtApplicationService.getFieldData(new FieldKey(fieldId), sessionKey);
        } catch (NoSuchObjectException exception) {
            smLogger.warn(exception.getMessage(), exception);
            throw new NotFoundException();
        } catch (PermissionDeniedException exception) {
            smLogger.warn(exception.getMessage(), exception);
            throw new ForbiddenException();
        }
        // The field is fetched before the If-Match check, so an unknown id yields 404 rather than
        // a precondition failure. The client tag is compared against a weak tag built from the
        // stored version; for example, version 5 gives W/"5".
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(field.getVersion()), true));
        // The body is validated only after the version check passes, and nothing is written until
        // both succeed.
        patchFieldEntity.validate();
        try {
            // setField takes no display type, unlike addField, so a patch cannot change the type
            // chosen at creation.
            relMgmtApplicationService.setField(new FieldKey(fieldId), patchFieldEntity.getFieldName(),
                    patchFieldEntity.getDisplaySize(), patchFieldEntity.getDisplayLines(), patchFieldEntity.getIsRequired(),
                    patchFieldEntity.getIsDisabled(), patchFieldEntity.getIsHiddenOnCreate(),
                    patchFieldEntity.getFieldValueDO(), patchFieldEntity.getHelpText(),
                    patchFieldEntity.getPattern(), sessionKey);
            // Re-reading after the write picks up the version the update left behind. For example,
            // if the stored version is now 6, the response carries W/"6".
            field = relMgmtApplicationService.getFieldData(new FieldKey(fieldId), sessionKey);
        } catch (VersionMismatchException exception) {
			smLogger.warn(exception.getMessage(), exception);
			throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (InvalidApplicationException exception){
            // The error-code key here comes from getErrorMessage(), not getMessage().
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(exception.getErrorMessage());
            smLogger.warn(exception.getMessage(), exception);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException exception) {
			smLogger.warn(exception.getMessage(), exception);
			throw new ForbiddenException();
		} catch (NoSuchObjectException exception) {
			smLogger.warn(exception.getMessage(), exception);
			throw new NotFoundException();
		}
		// No body is returned, so the client learns the new version only from this ETag, which can
		// serve as the If-Match of its next patch.
		return Response
                .noContent()
                .tag(new EntityTag(String.valueOf(field.getVersion()), true)).build();
    }
}
