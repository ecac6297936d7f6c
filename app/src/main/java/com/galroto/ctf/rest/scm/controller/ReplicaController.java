/*
 * Exposes replica servers under /replicas: a list of approved replicas, a single replica by id,
 * and deletion. The two read methods let superusers through directly and run the VIEW_SCM general
 * permission check for everyone else before loading data from the inherited SCM service. Each
 * ReplicaServerDO then becomes an entity carrying the resource space's version number.
 * getReplicaLinks builds the hypermedia links for one replica; they point at getReplicaServer and
 * reuse its address for deletion.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.entities.GetReplicaServerEntity;
import com.galroto.ctf.rest.scm.entities.GetReplicaServersEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The item paths only match ids of the form replica followed by digits, such as replica42, so
 * other values never reach the single-replica methods.
 */
@Api(value = "Replica Servers", produces = "application/json", consumes = "application/json")
@Path("/replicas")
public class ReplicaController extends ScmController {
    @GET
    @ApiOperation(value = "Gets replica server list.",
            response = GetReplicaServersEntity.class, nickname = "getReplicaServers")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class)
    })
    public Response getReplicaServers(
            @ApiParam(value = "Include SCM API endpoint data?", required = false)
            @DefaultValue ("false") @QueryParam("includeApiEndpoint") boolean includeApiEndpoint,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        List<GetReplicaServerEntity> serverEntities = new ArrayList<>();
        // Superusers skip this check; for every other user it runs before the service is asked for
        // any replica.
        if (!userDO.getIsSuperUser()) {
            checkGeneralPermission(userDO.getUsername(),
                    IntegrationType.CATEGORY_VIEW.VIEW_SCM,
                    sessionKey);
        }
        // The list is limited to approved replicas; the local variable only names the boolean
        // argument.
        boolean approvedOnly = true;
        Collection<ReplicaServerDO> replicas = scmService.listReplicas(approvedOnly, sessionKey);
        for (ReplicaServerDO serverDo : replicas) {
            String apiEndpoint = null;
            // The endpoint lookup is an extra call per replica, so it runs only when
            // includeApiEndpoint is true; otherwise null is passed in its place.
            if (includeApiEndpoint) {
                apiEndpoint = getApiEndpoint(serverDo, sessionKey);
            }
            GetReplicaServerEntity serverEntity = GetReplicaServerEntity.fromReplicaServerDo(serverDo,
                    apiEndpoint, resourceSpace.getVersionNumber());
            serverEntities.add(serverEntity);
        }
        GetReplicaServersEntity result = new GetReplicaServersEntity(serverEntities);
        // The collection entity gets a self link to the /replicas resource.
        result.getLinks().addSelf(Link.to(ReplicaController.class));
        return Response.ok().entity(result).build();
    }

    @GET
    @ApiOperation(value = "Gets replica server data.",
            response = GetReplicaServerEntity.class, nickname = "getReplicaServer")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such replica server",
                    response = ErrorEntity.class)
    })
    @Path("/{replicaId:replica(\\d+)}")
    public Response getReplicaServer(
            @PathParam("replicaId") String replicaId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        if (!userDO.getIsSuperUser()) {
            checkGeneralPermission(userDO.getUsername(),
                    IntegrationType.CATEGORY_VIEW.VIEW_SCM,
                    sessionKey);
        }
        ReplicaServerKey key = new ReplicaServerKey(replicaId);
        ReplicaServerDO serverDo = scmService.getReplicaServer(key, sessionKey);
        // Unlike the list, a single replica always has its API endpoint looked up.
        GetReplicaServerEntity serverEntity = GetReplicaServerEntity.fromReplicaServerDo(serverDo,
                getApiEndpoint(serverDo, sessionKey), resourceSpace.getVersionNumber());
        return Response.ok().entity(serverEntity).build();
    }

    @DELETE
    @ApiOperation(value = "Deletes a replica server.",
            code = 204, nickname = "deleteReplicaServer")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Replica server is deleted.",
                    response = ErrorEntity.class),
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such replica server",
                    response = ErrorEntity.class)
    })
    @Path("/{replicaId:replica(\\d+)}")
    public Response deleteReplicaServer(@PathParam("replicaId") String replicaId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO)
            throws SfApplicationException {
        // Hands the deletion to the SCM service with the caller's session key and answers 204 No
        // Content with no body once the call returns.
        ReplicaServerKey key = new ReplicaServerKey(replicaId);
        scmService.deleteReplica(key, sessionKey);
        return Response.noContent().build();
    }

    /**
     * The delete link reuses the self href with the DELETE method, because deleteReplicaServer is
     * mapped to the same path as getReplicaServer; for replica42 both links share one address.
     */
    public static LinkMap getReplicaLinks(String replicaId, int version) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(ReplicaController.class, "getReplicaServer", replicaId));
        result.add("delete", result.getSelf().getHref(), "DELETE");
        return result;
    }
}
