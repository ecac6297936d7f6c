/*
 * A JAX-RS resource nested under one SCM server's path that lists that server's approved replicas
 * and registers new ones. Both methods first load the parent external system through
 * integrationService. Listing then asks scmService for approved replicas only, and can add each
 * replica's API endpoint. It wraps them in a collection entity with a self link. Registering
 * validates the body and passes its fields to scmService.registerReplica. It answers 201 with a
 * Location pointing at the new replica's getReplicaServer route.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.entities.GetReplicaServerEntity;
import com.galroto.ctf.rest.scm.entities.GetReplicaServersEntity;
import com.galroto.ctf.rest.scm.entities.RegisterReplicaServerEntity;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Replica Servers",
     produces = MediaType.APPLICATION_JSON,
     consumes = MediaType.APPLICATION_JSON)
@Path("/servers/{serverId:exsy(?:\\d+)}/replicas")
public class ServerReplicaController extends ScmController {

    /**
     * Returns the approved replicas of the server in the path, each with an optional API endpoint,
     * plus a self link to this collection.
     */
    @GET
    @RequireAuthentication
    @ApiOperation(value = "Gets replica server list for a SCM server.",
                  response = GetReplicaServersEntity.class,
                  nickname = "getReplicaServersForSCMServer")
    @ApiResponses(value = {
        @ApiResponse(code = 401, message = "Unauthorized",
                     response = com.galroto.rest.ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such server",
                     response = com.galroto.rest.ErrorEntity.class)
    })
    public Response getReplicaServersForSCMServer(
        @ApiParam(value = "SCM server id", required = true)
            @PathParam("serverId")
            String serverId,
        @ApiParam(value = "Include SCM API endpoint data?", required = false)
            @DefaultValue("false")
            @QueryParam("includeApiEndpoint")
            boolean includeApiEndpoint,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        List<GetReplicaServerEntity> serverEntities = new ArrayList<GetReplicaServerEntity>();
        // The path id is used as given; the pattern restricts it to "exsy" followed by digits.
        ExternalSystemKey key = new ExternalSystemKey(serverId);
        // The loaded data is not used; the request goes on only if this lookup for the parent
        // server returns without an exception.
        integrationService.getExternalSystemData(key,
            new UserSessionKey[] { sessionKey });
        // Passing true limits the listing to approved replicas, so pending registrations never
        // appear here.
        boolean approvedOnly = true;
        Collection<ReplicaServerDO> replicas = scmService.listReplicas(key, approvedOnly,
            new UserSessionKey[] { sessionKey });
        for (ReplicaServerDO serverDo : replicas) {
            // When endpoints are not requested, each replica gets a null endpoint and no extra
            // getApiEndpoint call is made.
            String apiEndpoint = includeApiEndpoint ? getApiEndpoint(serverDo, sessionKey) : null;
            serverEntities.add(
                GetReplicaServerEntity.fromReplicaServerDo(
                    serverDo, apiEndpoint, resourceSpace.getVersionNumber()));
        }
        GetReplicaServersEntity result =
            new GetReplicaServersEntity(serverEntities);
        // The self link points at this collection resource with the server id filled into its
        // path.
        result.getLinks().addSelf(Link.to(ServerReplicaController.class, serverId));
        return Response.ok().entity(result).build();
    }


    @POST
    @ApiOperation(value = "Registers replica server with a SCM server",
                  code = 201,
                  consumes = MediaType.APPLICATION_JSON,
                  nickname = "registerReplicaWithSCMServer")
    public Response registerReplicaWithSCMServer(
            @ApiParam(value = "Registration parameters", required = true) RegisterReplicaServerEntity entity,
            @ApiParam(value = "SCM server id", required = true) @PathParam("serverId") String serverId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The body is validated before the parent server is loaded or any replica is registered.
        entity.validate();
        ExternalSystemKey key = new ExternalSystemKey(serverId);
        integrationService.getExternalSystemData(key, new UserSessionKey[] { sessionKey });
        // Registration is always sent with a null comment; the request body has no field for one.
        String comment = null;
        String replicaId =
            scmService.registerReplica(entity.getTitle(), entity.getDescription(),
                entity.getHostname(), entity.getConsolePort(), entity.getPort(),
                entity.isSsl(), entity.getContextPath(), key, comment,
                new UserSessionKey[] { sessionKey });
        // If the new replica's URI is malformed, the Location URI is left null instead of failing
        // the request.
        URI location = null;
        try {
            location =
                Link.toMethod(ReplicaController.class, "getReplicaServer", replicaId)
                    .toAbsoluteUri(resourceSpace.getBaseUri());
        } catch (MalformedURLException e) {
            // Ignore
        }
        // The response is 201 with no body; the new replica's id can be found only through the
        // Location URI.
        return Response.created(location).build();
    }
}
