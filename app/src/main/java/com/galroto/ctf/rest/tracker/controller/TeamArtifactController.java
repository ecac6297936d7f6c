/*
 * Creates an artifact through a team-scoped POST. The body is validated against the team id from
 * the path, and the permission check then uses the tracker id read from that body, so validation
 * has to run first. The artifact is built by the inherited createArtifact from the entity's
 * fields, and the reply is 201 Created with a Location header and an ETag holding the artifact
 * version.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.PostTeamArtifactEntity;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Artifacts", consumes = "application/json", produces = "application/json")
@Path("/teams/{teamid: team(\\d{4,})}/artifacts")
public class TeamArtifactController extends AbstractTrackerController {
    
    /**
     * POST /teams/{teamId}/artifacts
     */
    @POST
    @ApiOperation(value = "Create artifact",
            code = HttpServletResponse.SC_CREATED, consumes = MediaType.APPLICATION_JSON,
            nickname = "createArtifact", response = GetArtifactEntity.class,
            responseHeaders = {
                    @ResponseHeader(name = HttpHeaders.LOCATION, description = "Artifact endpoint",
                            response = URI.class) })
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Artifact is created successfully."),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid parameter"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "System Error") })
    public Response createArtifact(@ApiParam(required = true, value = "Team id")
    @PathParam("teamid") String teamId,
            @ApiParam(required = true, value = "Artifact data")
            PostTeamArtifactEntity entity,
            @Context UserDO userDO,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        // validate the entity
        entity.validateAndUpdate(teamId);
        // validate permission
        validateUserHasPermission(entity.getTrackerId(), CREATE_ARTIFACT, sessionKey);
        // create the artifact
        ArtifactDO artifactDO = createArtifact(entity.getTrackerKey(), entity.getPlanningFolderKey(), entity.getTeamKey(),
                entity.getTitle(), entity.getDescription(), entity.getGroup(), entity.getCategory(), entity.getStatus(),
                entity.getCustomer(), entity.getPriority(), entity.getEstimatedEffort(), entity.getRemainingEffort(),
                entity.getAutoSumming(), entity.getPoints(), entity.getAutoSummingPoints(), entity.getAssignedTo(),
                entity.getReleaseKey(), entity.getFlexfields(), entity.getTagIds(), sessionKey);
        // The response entity is built from the artifact that was just created, using the API
        // version from the resource space, and the URI that resource space derives from it becomes
        // the Location header.
        GetArtifactEntity getEntity = GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber());
        // The single-argument EntityTag constructor makes a strong tag, so clients get the
        // artifact version as an exact validator.
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity)
                .tag(new EntityTag(String.valueOf(getEntity.getVersion()))).build();
    }
    
}
