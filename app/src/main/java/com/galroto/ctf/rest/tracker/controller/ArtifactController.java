/*
 * Handles reading, updating and deleting one artifact at /artifacts/{id}, where the id must be
 * "artf" followed by at least four digits. Each handler checks a view, edit or delete permission
 * for the session before touching data, and loads the artifact with the inherited getArtifactDO.
 * The artifact's version number acts as the entity tag: a read returns it, and an update must
 * present a matching If-Match before anything is merged. The update applies standard fields and
 * flex fields to the loaded artifact, checks referenced ids, and writes through trackerService
 * only when something changed.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.FlexFieldEntity;
import com.galroto.ctf.rest.tracker.entities.GetArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.PatchArtifactEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Resource class to handle artifact details.
 */
@Api(value = "Artifacts", consumes = "application/json", produces = "application/json")
@Path("/artifacts")
public class ArtifactController extends AbstractTrackerController {

    /**
     * Method to return the details of the artifact
     *
     * @param artifactId  Artifact id
     * @param sessionKey  Session Key
     * @param resourceSpace resource space
     * @return The artifact details
     * @throws SfApplicationException For session key errors and Micro-WSDL
     *                                related errors.
     */
    @GET
    @Path("/{artifactid:(?:artf(?:\\d{4,}))}")
    @ApiOperation(value = "Gets artifact details", response = GetArtifactEntity.class,
            nickname = "getArtifact",
            responseHeaders = @ResponseHeader(name = "ETag", description = "Artifact version", response = String.class))
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returned artifact details successfully."),
            @ApiResponse(code = 404, message = "Invalid artifact id"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response getItem(@ApiParam(value = "Artifact id", required = true)
            @PathParam("artifactid") String artifactId,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The permission check runs before the load, so a caller without view rights gets the
        // permission error before any artifact data is fetched.
        validateUserHasPermission(artifactId, VIEW_ARTIFACT, sessionKey);
        ArtifactDO artifactDO = getArtifactDO(artifactId, sessionKey);
        GetArtifactEntity getEntity = GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber());
        // The version becomes a weak tag, so version 7 is sent as W/"7". Clients echo this value
        // back in If-Match when patching.
        return Response.ok().entity(getEntity)
                .tag(new EntityTag(String.valueOf(artifactDO.getVersion()), true)).build();
    }

    /**
     * Update the artifact details
     *
     * @param artifactid Artifact id
     * @param entity     Data to update
     * @param ifMatch    If-Match request header value, holds the version to update
     * @param sessionKey SessionKey
     * @return Response with updated artifact details and artifact version in
     *         ETag header
     * @throws MalformedURLException  When relative artifact URI's can't be set with tracker.
     * @throws SfApplicationException Errors from WSDL calls
     */
    @PATCH
    @Path("/{artifactid:(?:artf(?:\\d{4,}))}")
    @ApiOperation(value = "Updates artifact", code = 200, consumes = "application/json",
            nickname = "updateArtifact", response = GetArtifactEntity.class,
            responseHeaders = @ResponseHeader(name = "ETag", description = "Updated artifact version", response = String.class))
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returned the Updated artifact successfully."),
            @ApiResponse(code = 304, message = "Artifact data is up to date."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })

    public Response patchItem(
            @ApiParam(value = "Artifact id to update", required = true)
            @PathParam("artifactid") String artifactid,
            @ApiParam(value = "Updated artifact data", required = true)
            PatchArtifactEntity entity,
            @ApiParam(value = "Artifact version", required = true)
            @HeaderParam("If-Match") EntityTag ifMatch,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {

        validateUserHasPermission(artifactid, EDIT_ARTIFACT, sessionKey);
        ArtifactDO artifactDO = getArtifactDO(artifactid, sessionKey);
        // The client's If-Match is compared against the current version, tagged the same way as in
        // getItem. This happens before any field of artifactDO is changed.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(artifactDO.getVersion()), true));
        boolean hasChanges;
        // updateChanges applies the request's standard fields to artifactDO, and its boolean
        // result seeds hasChanges. The flex-field merge below can only turn that flag to true.
        hasChanges = entity.updateChanges(artifactDO);
        // Ids named in the patch are resolved only after updateChanges, but before anything is
        // saved.
        validateFieldIds(entity, sessionKey);
        FlexFieldEntity[] originalFlexFields = GetArtifactEntity.getFlexFields(artifactDO.getFlexFields());
        // The names of the existing flex fields go into a set, so each requested name can be
        // checked for existence inside the loop.
        Set<String> origFlexFieldNames = new HashSet<>();
        for (FlexFieldEntity fieldEntity : originalFlexFields) {
            origFlexFieldNames.add(fieldEntity.getName());
        }
        FlexFieldEntity[] updFlexFields = entity.getFlexfields();
        Set<String> invalidFields = new HashSet<>();
        // A null or empty flexfields array skips the merge, leaving originalFlexFields exactly as
        // loaded.
        if (updFlexFields != null && updFlexFields.length != 0) {
            // Every original field is paired with every requested field. For example, with
            // originals {Severity:String} and a request {Severity:String, Foo:Int}, Severity's
            // values are copied and Foo is marked invalid. Because invalidFields is a set, the
            // same name is collected only once even though it is seen once per original.
            for (FlexFieldEntity origEntity : originalFlexFields) {
                for (FlexFieldEntity updEntity : updFlexFields) {
                    if (origFlexFieldNames.contains(updEntity.getName())) {
                        if (origEntity.getName().equals(updEntity.getName())) {
                            if (origEntity.getType().equals(updEntity.getType())) {
                                // The original entity is changed in place, and that array is what
                                // gets written back below. hasChanges becomes true even if the new
                                // values equal the old ones.
                                origEntity.setValues(updEntity.getValues());
                                hasChanges = true;
                            } else {
                                invalidFields.add(updEntity.getName());
                            }
                        }
                    } else {
                        invalidFields.add(updEntity.getName());
                    }
                }
            }
        }

        // Every bad name is gathered before throwing, so the error lists them all. Their order
        // follows the HashSet and is not fixed.
        if (!invalidFields.isEmpty()) {
            throw new InvalidInputException("flexfields", "Invalid flexfields " +
                    String.join(", ", invalidFields));
        }
        // The merged originals are converted back to a ValueMap and put on artifactDO. This is
        // done even when no flex field was requested.
        ValueMap updatedFlexFields = getFlexFields(originalFlexFields, sessionKey);
        artifactDO.setFlexFields(updatedFlexFields);
        // If neither the standard fields nor the flex fields changed, the response is 304 and no
        // write is made. It carries the unchanged version as its tag.
        if (!hasChanges) {
            return Response.notModified().tag(new EntityTag(String.valueOf(artifactDO.getVersion()))).build();
        }
        // The save passes the patch's comment and null for attachments.
        trackerService.setArtifactDataWithAttachments(artifactDO, entity.getComment(), null, sessionKey);
        // The artifact is re-read after saving, so the response body and ETag show the version the
        // server now holds rather than the in-memory copy.
        artifactDO = getArtifactDO(artifactid, sessionKey);
        GetArtifactEntity artifactEntity = GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber());
        return Response.ok()
                .entity(artifactEntity)
                .tag(new EntityTag(String.valueOf(artifactDO.getVersion()))).build();
    }

    /**
     * Method to Delete an artifact.
     *
     * @param artifactId Artifact id
     * @param sessionKey Session key
     * @return 204 response
     * @throws SfApplicationException Errors from WSDL calls
     */
    @DELETE
    @Path("/{artifactid:(?:artf(?:\\d{4,}))}")
    @ApiOperation(value = "Deletes an Artifact", code = 204,
            nickname = "deleteArtifact")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Artifact is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid Artifact id")
    })
    public Response deleteItem(@ApiParam(value = "Artifact id", required = true)
            @PathParam("artifactid") String artifactId,
            @Context UserSessionKey sessionKey) throws SfApplicationException {
        // Delete rights are checked first. The delete itself is a single service call keyed by the
        // artifact id, answered with 204 and no body.
        validateUserHasPermission(artifactId, DELETE_ARTIFACT, sessionKey);
        trackerService.deleteArtifact(new ArtifactKey(artifactId), sessionKey);
        return Response.noContent().build();
    }

    /*
    * Check if ids are valid otherwise throw exception
    */
    private void validateFieldIds(PatchArtifactEntity entity, UserSessionKey sessionKey) throws SfApplicationException {
        // Each optional id is checked only when it is non-empty. The lookup results are discarded:
        // the calls are made so that an id the services cannot resolve fails before the update is
        // saved.
        if (!StringUtil.isEmpty(entity.getPlanningFolderId())) {
            coreService.getObjectKey(entity.getPlanningFolderId(), sessionKey);
        }
        if (!StringUtil.isEmpty(entity.getFixedReleaseId())) {
            coreService.getObjectKey(entity.getFixedReleaseId(), sessionKey);
        }
        if (!StringUtil.isEmpty(entity.getReportedReleaseId())) {
            coreService.getObjectKey(entity.getReportedReleaseId(), sessionKey);
        }
        if (!StringUtil.isEmpty(entity.getTeamId())) {
            // Team ids are checked through teamService, which takes the session as an array
            // holding its guid rather than the session key itself.
            teamService.getTeamData(entity.getTeamId(), new String[]{sessionKey.getGuid()});
        }
    }
}
