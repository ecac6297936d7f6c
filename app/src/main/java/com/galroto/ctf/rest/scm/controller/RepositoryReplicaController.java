/*
 * Serves the REST endpoints under a repository's replicas path. They list the repository's replica
 * servers, read one replica, start or stop replication of the repository on one replica, and build
 * checkout commands against a replica. Every handler turns the path's repository id into a
 * RepositoryKey, loads the repository through scmService, and then runs an access check on the
 * repository's project path before doing its work. The read handlers check VIEW. The POST and
 * DELETE handlers check EDIT and skip the check for super users. The services and the endpoint and
 * checkout-command helpers are inherited from ScmController.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.entities.GetCheckoutCommandsEntity;
import com.galroto.ctf.rest.scm.entities.GetRepositoryReplicaEntity;
import com.galroto.ctf.rest.scm.entities.GetRepositoryReplicasEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.NoSuchReplicaException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Arrays;
import java.util.Iterator;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The class path template matches only repository ids made of the literal reps followed by one or
 * more digits, and each per-replica route below matches only replica followed by digits, so ids of
 * any other shape never reach these handlers.
 */
@Api(value = "Repository Replicas", produces = "application/json", consumes = "application/json")
@Path("repositories/{repositoryId:reps(?:\\d+)}/replicas")
public class RepositoryReplicaController extends ScmController {

    /**
     * Returns the repository's replica servers as one entity. The repository is loaded and VIEW is
     * checked before the replica list is fetched. The excludeUnused query flag defaults to false
     * when absent.
     */
    @GET
    @ApiOperation(value = "Gets list of available replica servers for the given repository",
                  response = GetRepositoryReplicasEntity.class,
                  nickname = "getRepositoryReplicas")
    @ApiResponses({
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such repository", response = ErrorEntity.class) })
    public GetRepositoryReplicasEntity getItems(
        @ApiParam(value = "Repository id", required = true)
        @PathParam("repositoryId") String repositoryId,
        @ApiParam(value = "Whether to exclude unused replica servers", required = false)
        @DefaultValue("false")
        @QueryParam("excludeUnused") boolean excludeUnused,
        @Context UserSessionKey sessionKey,
        @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);
        // The repository must be loaded first because the permission check needs both its project
        // path and its key.
        accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW, repo.key(), sessionKey);

        RepositoryReplicaServerList replicas = scmService.listRepositoryReplicas(repo.key(), sessionKey);

        // The fourth argument is the negation of excludeUnused, so a request with
        // excludeUnused=true passes false here and one without the parameter passes true.
        GetRepositoryReplicasEntity result = GetRepositoryReplicasEntity.fromRepositoryReplicaServerList(repositoryId, replicas, true, !excludeUnused, resourceSpace.getVersionNumber());

        // A self link is added only when the built entity carries a links object; for repositoryId
        // reps1001 the link text is ~/repositories/reps1001/replicas.
        if (result.getLinks() != null) {
            Link selfLink = new Link("~/repositories/" + repositoryId + "/replicas", false);
            result.getLinks().addSelf(selfLink);
        }

        return result;
    }

    /**
     * Looks up one replica of the repository by scanning the repository's own replica list rather
     * than loading the replica server directly. A replica id that is not in this repository's list
     * ends in NoSuchReplicaException.
     */
    @GET
    @ApiOperation(value = "Gets repository replica information.",
            response = GetRepositoryReplicaEntity.class,
            nickname = "getRepositoryReplica")
    @ApiResponses({
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such repository/repository replica", response = ErrorEntity.class) })
    @Path("/{replicaId:replica(?:\\d+)}")
    public GetRepositoryReplicaEntity getItem(
        @ApiParam(value = "Repository id", required = true)
        @PathParam("repositoryId") String repositoryId,
        @ApiParam(value = "Replica server id", required = true)
        @PathParam("replicaId") String replicaId,
        @Context UserSessionKey sessionKey,
        @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);
        accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW, repo.key(), sessionKey);

        GetRepositoryReplicaEntity entity = null;
        RepositoryReplicaServerList replicas = scmService.listRepositoryReplicas(repo.key(), sessionKey);

        // The raw Iterator needs the cast to RepositoryReplicaServerRow; the replica's API
        // endpoint is resolved only for the matching row, and break stops at the first row whose
        // GUID equals replicaId.
        for (Iterator iter = replicas.iterator(); iter.hasNext(); ) {
            RepositoryReplicaServerRow rRow = (RepositoryReplicaServerRow) iter.next();
            if (rRow.getId().getGuid().equals(replicaId)) {
                String apiEndpoint = getApiEndpointForReplica(replicaId, sessionKey);
                entity = GetRepositoryReplicaEntity.fromRepositoryReplicaServerRow(rRow, apiEndpoint, resourceSpace.getVersionNumber());
                break;
            }
        }

        // entity is still null when the list is empty or no row matched, and the resulting error
        // carries the repository's system id together with the requested replica id.
        if (entity == null) {
            throw new NoSuchReplicaException(repo.getSystemId(), replicaId);
        }

        return entity;
    }
    
    /**
     * Starts replicating this repository on one replica server and answers 200 with no body.
     * Unlike the read handlers it requires EDIT, and super users bypass the check entirely. The
     * replica id is handed to scmService without being looked up here.
     */
    @POST
    @ApiOperation(value = "Replicates a repository on replica server.",
                  nickname = "replicateRepository")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Repository is replicated successfully"),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such replica server/repository", response = ErrorEntity.class) })
    @Path("/{replicaId:replica(?:\\d+)}")
    public Response replicateRepository(
        @ApiParam(value = "Repository id", required = true)
        @PathParam("repositoryId") String repositoryId,
        @ApiParam(value = "Replica server id", required = true)
        @PathParam("replicaId") String replicaId,
        @Context UserSessionKey sessionKey,
        @Context UserDO userDO) throws SfApplicationException {

        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);
        // Super users skip only the EDIT check; the repository load above still runs for them.
        if (!userDO.getIsSuperUser()) {
            accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_EDIT.EDIT, repo.key(), sessionKey);
        }
        ReplicaServerKey replicaKey = new ReplicaServerKey(replicaId);

        // The service takes a list of replica keys and this endpoint always sends a one-element
        // list; it passes repoKey built from the path rather than repo.key().
        scmService.replicateRepository(repoKey, Arrays.asList(new ReplicaServerKey[]{ replicaKey }), sessionKey);
        return Response.ok().build();
    }
    
    /**
     * Removes the repository from the single given replica, with the same EDIT check and
     * super-user bypass as replicateRepository, and answers 204 No Content with no body.
     */
    @DELETE
    @ApiOperation(value = "Stops repository replication on a replica server.",
            code = 204,
            nickname = "stopRepositoryReplication")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Replication is stopped successfully."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such replica server/repository", response = ErrorEntity.class)
        })
    @Path("/{replicaId:replica(?:\\d+)}")
    public Response stopRepositoryReplication(
        @ApiParam(value = "Repository id", required = true)
        @PathParam("repositoryId") String repositoryId,
        @ApiParam(value = "Replica server id", required = true)
        @PathParam("replicaId") String replicaId,
        @Context UserSessionKey sessionKey,
        @Context UserDO userDO) throws SfApplicationException {

        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);

        if (!userDO.getIsSuperUser()) {
            accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(),
                                                 RepositoryType.CATEGORY_EDIT.EDIT, repo.key(), sessionKey);
        }
        
        ReplicaServerKey replicaKey = new ReplicaServerKey(replicaId);
        scmService.removeRepositoryFromReplicas(repoKey, Arrays.asList(new ReplicaServerKey[]{replicaKey}), sessionKey);
        return Response.noContent().build();
    }

    /**
     * Builds checkout commands for this repository as served by the given replica, after a VIEW
     * check. The inherited getCheckoutCommandSpecification resolves the repository's external
     * system. Because the route regex guarantees a non-empty replicaId, it also asks scmService
     * for the replica server so the replica-specific commands can be produced.
     */
    @GET
    @ApiOperation(value = "Gets repository checkout commands",
                  response = GetCheckoutCommandsEntity.class,
                  nickname = "getCheckoutCommandsOnReplica")
    @ApiResponses({
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such replica server/repository", response = ErrorEntity.class) })
    @Path("/{replicaId:replica(?:\\d+)}/checkout-commands")
    public Response getCheckoutCommands(
            @PathParam("repositoryId") String repositoryId,
        @PathParam("replicaId") String replicaId,
        @Context UserSessionKey sessionKey,
        @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        RepositoryKey repoKey = new RepositoryKey(repositoryId);
        RepositoryDO repo = scmService.getRepositoryData(repoKey, sessionKey);
        accessControlService.checkPermission(userDO.getUsername(), repo.getPath().getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW, repo.key(), sessionKey);

        CheckoutCommand.CheckoutCommandSpecification specification = getCheckoutCommandSpecification(userDO, repo, replicaId, sessionKey);
        // Both path ids are passed along with the specification and the resource version, and the
        // entity is returned in a 200 response.
        GetCheckoutCommandsEntity entity = GetCheckoutCommandsEntity.fromCheckoutCommandSpecification(repositoryId, replicaId, specification, resourceSpace.getVersionNumber());
        return Response.ok().entity(entity).build();
    }

}
