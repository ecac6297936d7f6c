/*
 * Exposes release-management applications as a JAX-RS resource under /applications, together with
 * upload and lookup of application icons. Each endpoint calls RelMgmtApplicationService or
 * FileStorageService with the caller's session key. It turns the checked service exceptions into
 * HTTP errors: permission failures become 403, missing objects mostly 404, and service error codes
 * 400 through EnumEnvironmentErrorCodes. The application's version number serves as its ETag, so a
 * client reads an item and sends that tag back in If-Match when patching it. Read endpoints reduce
 * their entities to the older shape when the requested API version is below 2.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.OrchestrateException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplicationEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplicationIconEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplicationsEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchApplicationEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostApplicationEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.application.ApplicationDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * The resource keeps no per-request state: its only fields are the two injected services and the
 * shared logger, so each endpoint depends only on its arguments and the session key supplied by
 * the JAX-RS context.
 */
@Api(value = "Application", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/applications")
public class ApplicationController extends AbstractController {

    /**
     * Performs every application read, write, creation and deletion; each call takes the caller's
     * session key, and the checked exceptions it raises decide the HTTP status of the response.
     */
    @Inject
    private RelMgmtApplicationService    applicationService;

    /**
     * Each mapped service exception is logged at warn level with its stack trace before the HTTP
     * exception is thrown, so client errors still leave a server-side record.
     */
    private static final Logger smLogger = Logger.getLogger(ApplicationController.class);
    /**
     * Holds the metadata records for uploaded icons; uploadIcon creates them and getIconData reads
     * them back by key.
     */
    @Inject
    private FileStorageService           fileStorageService;

    /**
     * Builds a hypermedia link to the getItem method for the given id, so other resources can
     * point at /applications/{applId} without writing out the path.
     */
    public static Link itemLink(String applicationId) {
	return Link.toMethod(ApplicationController.class, "getItem",
		applicationId);
    }

    /**
     * This api returns the list of Applications for the project.
     * 
     * @param projectId
     * @param sessionKey
     * @param resourceSpace
     * 
     * @return list of appications for the project.
     */
    @GET
    @ApiOperation(value = "Gets application list for project.", notes = "The list includes applications for project.", response = GetApplicationsEntity.class, nickname = "getApplicationsForProject")
    @ApiResponses({
	    @ApiResponse(code = 200, message = "Returns the list of applications"),
	    @ApiResponse(code = 400, message = "Invalid parameter"),
	    @ApiResponse(code = 404, message = "Invalid project id"),
	    @ApiResponse(code = 403, message = "Permission denied") })
    public UnpagedEntityCollection<GetApplicationEntity> index(
	    @ApiParam(value = "Project id to list applications", required = true) @QueryParam("projectId") String projectId,
	    @Context UserSessionKey sessionKey,
	    @Context ResourceSpace resourceSpace) {

	// A query parameter may be absent in JAX-RS, so a missing or empty projectId must be rejected
	// here as a 400 before the service is called.
	if (StringUtil.isEmpty(projectId)) {
	    throw new InvalidInputException("projectId", "Invalid parameter");
	}

	List<GetApplicationEntity> applicationEntities = new ArrayList<GetApplicationEntity>();
	List<ApplicationDO> applications = null;
	try {
	    applications = applicationService
		    .getAllApplicationDetailsForProject(projectId,
			    sessionKey);
	} catch (NoSuchObjectException e) {
	    // Here a missing object is reported as a bad parameter rather than 404: the exception
	    // message is looked up as an error code, whose parameter name and text form the 400
	    // response.
	    EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
		    .getInstance(e.getMessage());
	    smLogger.warn(e.getMessage(), e);
	    throw new InvalidInputException(errorCode.getParamName(),
		    errorCode.getErrorMess());
	} catch (InvalidProjectException e) {
	    smLogger.warn(e.getMessage(), e);
	    // An unknown project is the case that this listing reports as 404.
	    throw new NotFoundException();
	} catch (PermissionDeniedException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new ForbiddenException();
	}

	// applications cannot be null here because every catch above throws; each domain object maps
	// to one entity in loop order, so an empty result gives an empty collection.
	for (ApplicationDO applicationDO : applications) {
	    GetApplicationEntity applicationEntity = GetApplicationEntity
		    .fromApplicationDomain(applicationDO);
	    // Clients asking for API version 1 get each entity reduced to that version's shape, while
	    // version 2 and above get the full entity.
	    if (resourceSpace.getVersion().isBelow(2)) {
		applicationEntity = applicationEntity.closeAsVersion(resourceSpace
			.getVersionNumber());
	    }
	    applicationEntities.add(applicationEntity);
	}
	// The list is returned whole as an unpaged collection, so every application of the project
	// goes out in one response.
	return new GetApplicationsEntity(applicationEntities);
    }

    /**
     * This api updates the application.
     * 
     * @param applicationEntity
     * @param ifMatch
     * @param applicationId
     *            , application id
     * @param sessionKey
     */
    @PATCH
    @Consumes("application/json+v1")
    @ApiOperation(value = "Updates application data", consumes = MediaType.APPLICATION_JSON, nickname = "updateApplication", responseHeaders = @ResponseHeader(name = "ETag", description = "Application version", response = String.class))
    @ApiResponses({
	    @ApiResponse(code = 204, message = "Application data updated successfully."),
	    @ApiResponse(code = 400, message = "Invalid Parameter"),
	    @ApiResponse(code = 403, message = "Permission denied"),
	    @ApiResponse(code = 404, message = "Invalid application id"),
	    @ApiResponse(code = 409, message = "Version Conflict"),
	    @ApiResponse(code = 412, message = "Missing If-Match header") })
    @Path("/{applId}")
    public Response patchItem(
	    @ApiParam(value = "Application data", required = true) PatchApplicationEntity applicationEntity,
	    @ApiParam(value = "Application version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
	    @ApiParam(value = "Updated application id", required = true) @PathParam("applId") String applicationId,
	    @Context UserSessionKey sessionKey) {
	// The stored application is loaded first because its version is needed for the If-Match check,
	// and this loaded object is the one that gets modified and saved.
	ApplicationDO applicationDO = null;
	try {
	    applicationDO = applicationService.getApplicationData(applicationId,
		    sessionKey);
	} catch (NoSuchObjectException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new NotFoundException();
	} catch (PermissionDeniedException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new ForbiddenException();
	}
	// The client's tag is compared against a weak tag built from the stored version, so the value
	// from an earlier GET or PATCH ETag is what a client sends back. The body is validated only
	// after this comparison.
	EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(
		String.valueOf(applicationDO.getVersion()), true));
	applicationEntity.validate();
	try {
	    // All six editable fields are overwritten from the body, so each one takes whatever the
	    // entity's getter returns rather than keeping the stored value.
	    applicationDO.setTitle(applicationEntity.getName());
	    applicationDO.setDescription(applicationEntity.getDescription());
	    applicationDO.setFolderType(applicationEntity.getFolderType());
	    applicationDO.setFolderId(applicationEntity.getFolderId());
	    applicationDO.setStatus(applicationEntity.getStatus());
	    applicationDO.setIcon(applicationEntity.getIconFile());
	    applicationService.setApplicationData(applicationDO, sessionKey);
	    // This re-read runs inside the same try block, so a NoSuchObjectException or
	    // PermissionDeniedException it raises still maps to 404 or 403 even though the save has
	    // already gone through.
	    applicationDO = applicationService.getApplicationData(applicationId, sessionKey);
	} catch (VersionMismatchException e) {
	    smLogger.warn(e.getMessage(), e);
	    // A VersionMismatchException raised by the save becomes 409 Conflict, separate from the
	    // If-Match comparison made before the update.
	    throw new ClientErrorException(Response.Status.CONFLICT);
	} catch (NoSuchObjectException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new NotFoundException();
	} catch (InvalidApplicationException e) {
	    // Service-side validation errors carry an error-code key as their message; the key's
	    // parameter name and text become the 400 body, as in index.
	    EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
		    .getInstance(e.getMessage());
	    smLogger.warn(e.getMessage(), e);
	    throw new InvalidInputException(errorCode.getParamName(),
		    errorCode.getErrorMess());
	} catch (PermissionDeniedException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new ForbiddenException();
	}
	// The tag carries the version of the application as read again after the save.
	return Response.noContent()
		.tag(new EntityTag(String.valueOf(applicationDO.getVersion()),
			true)).build();
    }

    /**
     * This API creates an Application
     * 
     * @param applicationEntity
     * @param sessionKey
     * @param resourceSpace
     * @return created application entity
     * @throws MalformedURLException
     * @throws OrchestrateException
     */
    @POST
    @Consumes("application/json+v1")
    @ApiOperation(value = "Creates Application", code = 201, response = GetApplicationEntity.class, consumes = MediaType.APPLICATION_JSON, nickname = "createApplication", responseHeaders = @ResponseHeader(name = "Location", description = "Application endpoint", response = URI.class))
    @ApiResponses({
	    @ApiResponse(code = 201, message = "Application is created successfully."),
	    @ApiResponse(code = 400, message = "Invalid parameter"),
	    @ApiResponse(code = 403, message = "Permission denied"),
	    @ApiResponse(code = 500, message = "System Error") })
    public Response postItem(
	    @ApiParam(value = "Application data", required = true) PostApplicationEntity applicationEntity,
	    @Context UserSessionKey sessionKey,
	    @Context ResourceSpace resourceSpace)
	    throws MalformedURLException, OrchestrateException {
	// Unlike patchItem there is no prior read and no If-Match check; after validation, the body's
	// project id, fields, attributes and components go straight to the service.
	applicationEntity.validate();
	ApplicationDO application = null;
	try {
	    application = applicationService.create(
		    applicationEntity.getProjectId(),
		    applicationEntity.getName(), applicationEntity.getStatus(),
		    applicationEntity.getDescription(),
		    applicationEntity.getFolderType(),
		    applicationEntity.getFolderId(),
		    applicationEntity.getIconFile(),
		    applicationEntity.getAttributes(),
		    applicationEntity.getComponents(), sessionKey);
	} catch (InvalidApplicationException e) {
	    EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
		    .getInstance(e.getMessage());
	    smLogger.warn(e.getMessage(), e);
	    throw new InvalidInputException(errorCode.getParamName(),
		    errorCode.getErrorMess());
	} catch (PermissionDeniedException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new ForbiddenException();
	}
	// The created entity is returned in full with no version-1 reduction, and its URI from the
	// resource space goes into the Location header.
	GetApplicationEntity getApplicationEntity = GetApplicationEntity
		.fromApplicationDomain(application);
	// This ETag is strong (second argument false), while getItem and patchItem send weak tags
	// built from the same version value.
	return Response
		.created(resourceSpace.getUri(getApplicationEntity))
		.entity(getApplicationEntity)
		.tag(new EntityTag(String.valueOf(application.getVersion()),
			false)).build();
    }

    /*
     * This api returns the application information
     * 
     * @param applId, application id
     * 
     * @param sessionKey
     * 
     * @param resourceSpace
     * 
     * @return application entity
     */
    @GET
    @ApiOperation(value = "Gets application information", response = GetApplicationEntity.class, nickname = "getApplication", responseHeaders = @ResponseHeader(name = "ETag", description = "Application version", response = String.class))
    @ApiResponses({
	    @ApiResponse(code = 200, message = "Returned application details successfully."),
	    @ApiResponse(code = 404, message = "Invalid application id"),
	    @ApiResponse(code = 403, message = "Permission denied"),
	    @ApiResponse(code = 500, message = "System Error") })
    @Path("/{applId}")
    public Response getItem(
	    @ApiParam(value = "Application id", required = true) @PathParam("applId") String applId,
	    @Context UserSessionKey sessionKey,
	    @Context ResourceSpace resourceSpace) {
	ApplicationDO application = null;
	try {
	    application = applicationService.getApplicationData(applId,
		    sessionKey);
	} catch (NoSuchObjectException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new NotFoundException();
	} catch (PermissionDeniedException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new ForbiddenException();
	}
	GetApplicationEntity getApplicationEntity = GetApplicationEntity
		.fromApplicationDomain(application);

	// The same version-below-2 reduction as in index is applied, and only after it is the ETag
	// taken from the resulting entity.
	if (resourceSpace.getVersion().isBelow(2)) {
	    getApplicationEntity = getApplicationEntity
		    .closeAsVersion(resourceSpace.getVersionNumber());
	}

	// The weak ETag is built from the entity's version; a client passes this value back in
	// If-Match to patchItem.
	return Response
		.ok()
		.entity(getApplicationEntity)
		.tag(new EntityTag(String.valueOf(getApplicationEntity
			.getVersion()), true)).build();
    }

    /**
     * This api delete the application.
     * 
     * @param applId
     *            , application id.
     * @param sessionKey
     * @return empty response
     */
    @DELETE
    @ApiOperation(value = "Deletes application", code = 204, nickname = "deleteApplication")
    @ApiResponses({
	    @ApiResponse(code = 204, message = "Application is deleted."),
	    @ApiResponse(code = 403, message = "Permission denied"),
	    @ApiResponse(code = 400, message = "Invalid Parameter"),
	    @ApiResponse(code = 404, message = "Invalid application id") })
    @Path("/{applId}")
    public Response deleteItem(
	    @ApiParam(value = "Application id", required = true) @PathParam("applId") String applId,
	    @Context UserSessionKey sessionKey) {
	// A successful deletion returns 204 with no body; service error codes in an
	// InvalidApplicationException become 400 through the same lookup used in the other endpoints.
	try {
	    applicationService.deleteApplication(applId, sessionKey);
	} catch (NoSuchObjectException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new NotFoundException();
	} catch (InvalidApplicationException e) {
	    EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes
		    .getInstance(e.getMessage());
	    smLogger.warn(e.getMessage(), e);
	    throw new InvalidInputException(errorCode.getParamName(),
		    errorCode.getErrorMess());
	} catch (PermissionDeniedException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new ForbiddenException();
	}
	return Response.noContent().build();
    }

    /**
     * This API uploads the application icon
     * 
     * @param iconData
     * @param sessionKey
     * @return GetIcon Entity
     * @throws ObjectAlreadyExistsException
     */
    @POST
    @Path("/icon")
    @Consumes("multipart/form-data; boundary=4321MyBoundary")
    @ApiOperation(value = "Uploads the icon data", code = 200, nickname = "uploadIcon", response = GetApplicationIconEntity.class, consumes = MediaType.MULTIPART_FORM_DATA, notes = "To test in Swagger UI, do not copy the Model Schema JSON to the body.  Instead, set the body to something like this:"
	    + "\n\n"
	    + "<pre>--4321MyBoundary\n"
	    + "Content-Disposition: form-data; name=\"picture\"; filename=\"profile.png\"\n"
	    + "Content-Type: image/png\n"
	    + "Content-Transfer-Encoding: base64\n"
	    + "\n"
	    + "<\u2026picture content in base64\u2026>\n"
	    + "--4321MyBoundary--</pre>"
	    + "\n\n"
	    + " When using the API outside of Swagger, the boundary can be any value that does not also appear in the base64-encoded file content.  The boundary specified in the Content-Type request header should match the boundary used in the request body.  For example, if '4321MyBoundary' is used in the request body, then the header is:"
	    + "\n\n"
	    + "<pre>Content-Type: multipart/form-data; boundary=4321MyBoundary</pre>")
    @ApiResponses({
	    @ApiResponse(code = 200, message = "Return the created icon data"),
	    @ApiResponse(code = 400, message = "Invalid applicationicon data") })
    public Response uploadIcon(
	    @ApiParam(value = "ApplicationIcon", required = true) MultipartFormDataInput iconData,
	    @Context UserSessionKey sessionKey)
	    throws ObjectAlreadyExistsException {
	// Only the form field named applicationIcon is read; any other fields in the multipart body
	// are ignored.
	Map<String, List<InputPart>> uploadForm = iconData.getFormDataMap();
	List<InputPart> iconInputParts = uploadForm.get("applicationIcon");
	InputPart picture = null;
	if (iconInputParts != null) {
	    // only the first part is used
	    for (InputPart inputPart : iconInputParts) {
		picture = inputPart;
		break;
	    }
	}
	// A missing field and an empty list of parts both leave picture null and give a 400.
	if (picture == null) {
	    throw new InvalidInputException("applicationIcon",
		    "Application icon cannot be empty");
	}
	// The file name is read before the content-type checks; a part whose Content-Disposition has
	// no filename parameter is stored under the name unknown.
	String contentType = getContentType(picture);
	String fileName = getFileName(picture.getHeaders());
	if (contentType == null) {
	    throw new InvalidInputException("applicationIcon",
		    "Appication icon missing content type");
	}
	// The part's Content-Type must match a key of the supported image map exactly, so the lookup
	// uses the full header value including any parameters.
	if (!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP
		.containsKey(contentType)) {
	    throw new InvalidInputException("applicationIcon",
		    "Invalid icon content type (" + contentType + ")");
	}
	// Raw storage is obtained for the caller's session on each request; the bytes are stored there
	// first and then recorded as a StoredFileDO through fileStorageService.
	RawFileStorage fileStorage = ClientSideFileStorageFactory
		.getFileStorage(sessionKey);
	StoredFileDO fileData = null;
	try (InputStream inputStream = picture.getBody(InputStream.class, null)) {
	    // The whole part is read into memory before its size is checked, so the limit applies to
	    // the bytes the part returns: 2000000 bytes is accepted, 2000001 is rejected.
	    byte[] bytes = IOUtils.toByteArray(inputStream);

	    int pictureSize = bytes.length;
	    if (pictureSize > 2000000) {
		// InvalidInputException is unchecked and not an IOException, so it passes through the
		// catch below unchanged while try-with-resources still closes the stream.
		throw new InvalidInputException("applicationIcon",
			"applicationIcon size (" + pictureSize
				+ ") is greater than maximum allowable ("
				+ 2000000 + ")");
	    }

	    // The stored data is read from the in-memory copy already checked for size, and the size
	    // written to the metadata comes from the storage rather than from the array length.
	    try (InputStream is = new ByteArrayInputStream(bytes)) {
		GuidKey iconKey = fileStorage.storeInputStream(is);
		fileData = fileStorageService.createStoredFile(iconKey,
			fileName, contentType, fileStorage.getFileSize(iconKey),
			sessionKey);
	    }
	} catch (IOException e) {
	    // Any failure while reading or storing the bytes is reported as a 400 bad icon format, not
	    // as a server error.
	    smLogger.warn(e.getMessage(), e);
	    throw new InvalidInputException("applicationIcon",
		    "Invalid icon format");
	}
	// The new icon is answered with 200 and its stored-file entity, with no Location header and no
	// ETag.
	return Response.ok(GetApplicationIconEntity.fromStoredFileDO(fileData))
		.build();
    }

    /*
     * This api returns the icon data GET /applications/icon/{iconId}
     * 
     * @param iconId
     * 
     * @param sessionKey
     * 
     * @param resourceSpace
     * 
     * @return icon entity built from the stored file data
     */
    @GET
    @Path("/icon/{iconId}")
    @ApiOperation(value = "Returns the created icon data", code = 200, nickname = "getIcon", response = GetApplicationIconEntity.class)
    @ApiResponses({
	    @ApiResponse(code = 200, message = "Return the icon data successfully."),
	    @ApiResponse(code = 404, message = "Invalid icon id"),
	    @ApiResponse(code = 403, message = "Permission denied") })
    public Response getIconData(
	    @ApiParam(value = "Icon file id", required = true) @PathParam("iconId") String iconId,
	    @Context UserSessionKey sessionKey,
	    @Context ResourceSpace resourceSpace) {
	// The path id is wrapped in a StoredFileKey and looked up with the caller's session; an
	// unknown key becomes 404.
	StoredFileDO iconData = null;
	try {
	    iconData = fileStorageService.getStoredFileData(new StoredFileKey(
		    iconId), sessionKey);
	} catch (NoSuchObjectException e) {
	    smLogger.warn(e.getMessage(), e);
	    throw new NotFoundException();
	}
	GetApplicationIconEntity getApplicationIconEntity = GetApplicationIconEntity
		.fromStoredFileDO(iconData);
	// Version-1 clients get the icon entity reduced to that version's shape, as in index and
	// getItem.
	if (resourceSpace.getVersion().isBelow(2)) {
	    getApplicationIconEntity = getApplicationIconEntity
		    .closeAsVersion(resourceSpace.getVersionNumber());
	}
	return Response.ok().entity(getApplicationIconEntity).build();
    }

    /**
     * Takes the part's headers and falls back to the name unknown when no filename parameter
     * exists; a key such as filename* does not equal filename after trimming, so it is skipped.
     */
    private String getFileName(MultivaluedMap<String, String> header) {
	// The Content-Disposition header is split on ';', and the first "filename" parameter
	// gives the name after its first '=', with quotes removed. For example, form-data;
	// name="picture"; filename="profile.png" yields profile.png.
	String[] contentDisposition = header.getFirst(
		HttpHeaders.CONTENT_DISPOSITION).split(";");
	for (String filename : contentDisposition) {
	    String[] name = filename.split("=", 2);
	    if (name.length == 2 && name[0].trim().equals("filename")) {
		return name[1].trim().replaceAll("\"", "");
	    }
	}
	return "unknown";
    }

    /**
     * Returns the first Content-Type value of the part, or null when the header is absent or has
     * no values; uploadIcon turns null into a 400.
     */
    private String getContentType(InputPart inputPart) {
	String contentType = null;
	List<String> headers = inputPart.getHeaders().get(
		HttpHeaders.CONTENT_TYPE);
	if (headers != null && !headers.isEmpty()) {
	    contentType = headers.get(0);
	}
	return contentType;
    }

}
