/*
 * Serves REST calls for the associations of one object, named by the objectid path segment. GET
 * range-checks depth and limit, wraps the single id in a collection and delegates the lookup to
 * findAssociations from the base class. PUT and DELETE resolve both ids to object keys through
 * coreService and run edit/view checks through verifyPermissionForAssociation, or
 * verifyPluggableObjectPermission when the target is a global pluggable component. Only then do
 * they call relationshipService to create or remove the link. Each write answers 204 with an empty
 * body.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.foundation.controller.associations.AssociationControllerBase;
import com.galroto.ctf.rest.foundation.entities.CreateAssociationEntity;
import com.galroto.ctf.rest.foundation.entities.GetAssociationsEntity;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Controller for retrieving, creating and deleting associations of an object.
 */
@Api(value="Associations", consumes="application/json", produces="application/json")
@Path("/objects/{objectid}/associations")
public class AssociationController extends AssociationControllerBase {

    /**
     * Returns the associations of the single object in the path; every query flag has a default,
     * so a bare GET works.
     */
    @GET
    @ApiOperation(
            value = "Gets the association information for the given object id",
            response = GetAssociationsEntity.class,
            nickname = "getObjectAssociations",
            notes = "includePhantoms: Flag to include phantom (un-'settled') events."
                    + " This parameter is relevant only if TeamForge events are included."
                    + "\n\ntimeout: Timeout value for Event server."
                    + " This parameter is relevant only if TeamForge events are included."
                    + " Values:\n\n   negative: Use the value configured for TeamForge (default),"
                    + "\n\n   0: Use framework's default value (i.e. no timeout is set),"
                    + "\n\n   positive: Use the provided value (in seconds).\n\n"
            )
    @ApiResponses({
        @ApiResponse(code=400, message="No object ids, invalid depth/limit value"),
        @ApiResponse(code=403, message="Permission denied"),
        @ApiResponse(code=404, message="Invalid object id"),
        @ApiResponse(code=503, message = "Connection timed-out (Event Server)")
    })
    public GetAssociationsEntity getObjectAssociations(
            @ApiParam(value = "Object/Activity id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(
                    value = "Number of levels",
                    allowableValues = "range[0, 5]",
                    required = false
                    ) @DefaultValue("0") @QueryParam("depth") int depth,
            @ApiParam(
                    value = "Include dependency associations (parent and child)",
                    allowableValues = "true, false",
                    required = false
                    ) @DefaultValue("false") @QueryParam("includeDependencies") boolean includeDependencies,
            @ApiParam(
                    value = "Include events",
                    allowableValues = "true, false",
                    required = false
                    ) @DefaultValue("true") @QueryParam("includeEvents") boolean includeEvents,
            @ApiParam(
                    value = "Include phantom events",
                    allowableValues = "true, false",
                    required = false
                    ) @DefaultValue("false") @QueryParam("includePhantoms") boolean includePhantoms,
            @ApiParam(
                    value = "Maximum number of generic associations for an object",
                    allowableValues = "range[0, 500]",
                    required = false
                    ) @DefaultValue("0") @QueryParam("limit") int limit,
            @ApiParam(
                    value = "Event server read timeout in seconds",
                    required = false
            ) @DefaultValue("-1") @QueryParam("timeout") int timeout,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO
            ) throws SfApplicationException {
        // The allowableValues in @ApiParam only document the range, so it is enforced here:
        // depth=6 or depth=-1 ends the call with BadRequestException before any lookup.
        if (!(depth >= 0 && depth <= 5))
            throw new BadRequestException("Please set 'depth' to a value between 0 and 5 (inclusive).");
        // Same manual bound for limit; the default 0 passes and is forwarded unchanged.
        if (!(limit >= 0 && limit <= 500))
            throw new BadRequestException("Please set 'limit' to a value between 0 and 500 (inclusive).");

        // Associations held by the server itself are always requested from this endpoint; only
        // events, dependencies and phantoms are caller-controlled.
        final boolean includeTfAssociations = true;

        // findAssociations works on a collection of ids, so the one path id becomes a one-element
        // list.
        Collection<String> idCollection = new ArrayList<String>();
        idCollection.add(objectid);

        // Every flag and the timeout are passed through as given; timeout is not range-checked
        // here.
        GetAssociationsEntity result = findAssociations(idCollection, includeTfAssociations, 
                includeEvents, includeDependencies, includePhantoms, depth, limit, timeout, userDO, sessionKey);
        
        return result;
    }
     
    /**
     * Links the origin object to the target object; the optional body only supplies a description
     * and, for pluggable targets, display titles.
     */
    @PUT
    @ApiOperation(
        value = "Creates association",
        code = 201,
        consumes = "application/json",
        nickname = "createAssociation"
    )
    @ApiResponses({
        @ApiResponse(code=204, message="Association is created successfully."),
        @ApiResponse(code=403, message="Permission denied"),
        @ApiResponse(code=404, message="Invalid origin/target object id")
        })
    @Path("/{targetid}")
    public Response createAssociation(
            @ApiParam(value = "Association parameters", required = false) CreateAssociationEntity entity,
            @ApiParam(value = "Origin object id", required = true) @PathParam("objectid") String objectid, 
            @ApiParam(value = "Target object id", required = true) @PathParam("targetid") String targetid, 
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO
            ) throws SfApplicationException {

        // Both ids are resolved before any permission check, so a bad id fails at resolution.
        ObjectKey originKey = coreService.getObjectKey(objectid, new UserSessionKey[]{sessionKey});
        ObjectKey targetKey = coreService.getObjectKey(targetid, new UserSessionKey[]{sessionKey});
        // Keys are compared rather than id strings, so two different ids that resolve to the same
        // object are also refused.
        if (originKey.equals(targetKey)) {
            throw new NotSupportedException("Cannot associate an object with itself.");
        }
        // These flags become true only when an edit check succeeds; a passing view check leaves
        // them false.
        boolean hasOriginPermission = false;
        boolean hasTargetPermission = false;
        // Computed once and reused both for the permission branch and for choosing which
        // relationship call to make.
        boolean isPluggableTarget = isGlobalComponent(targetKey);
        // Check that caller has edit permission, or at least view permission,
        // on the origin object and the target object
        try {
            // Edit is tried first; on denial the view check runs, and if view is also denied that
            // exception leaves the method.
            verifyPermissionForAssociation(originKey, "edit.edit", userDO, sessionKey);
            hasOriginPermission = true;
        } catch(final RBACPermissionDeniedException e) {
            verifyPermissionForAssociation(originKey, "view.view", userDO, sessionKey);
        }
        // A pluggable target never sets hasTargetPermission, so edit rights on the origin are then
        // required.
        if (isPluggableTarget) {
            // Check caller's permission on the pluggable object
            verifyPluggableObjectPermission((GlobalPlugComponentKey) targetKey, userDO, sessionKey);
        } else {
            try {
                verifyPermissionForAssociation(targetKey, "edit.edit", userDO, sessionKey);
                hasTargetPermission = true;
            } catch(final RBACPermissionDeniedException e) {
                verifyPermissionForAssociation(targetKey, "view.view", userDO, sessionKey);
            }
        }
        // Example: edit on origin and view on target passes; view on both reaches here with both
        // flags false and is denied.
        if (!hasOriginPermission && !hasTargetPermission) {
            // User needs to have edit permission on at least one of the objects
            throw new RBACPermissionDeniedException("User needs to have edit permission on at least one of the objects");
        }

        // The body may be absent; a null entity yields a null description rather than an error.
        String description = (entity == null) ? null : entity.getDescription();
        
        if (isPluggableTarget) {
            // The target's guid is rewrapped so its integrated app id can be passed to the
            // relationship service.
            IntegratedAppObjectKey intAppKey = new IntegratedAppObjectKey(targetKey.getGuid());
            String originTitle = (entity == null) ? null : entity.getOriginTitle();
            String targetTitle = (entity == null) ? null : entity.getTargetTitle();
            relationshipService.createIntegratedAppRelationshipWithTitles(originKey, originTitle, targetKey, targetTitle, 
                    description, intAppKey.getIntegratedAppId(), 
                    new UserSessionKey[]{sessionKey});
        } else {
            // Non-pluggable targets get a plain relationship carrying only the optional
            // description.
            relationshipService.createGenericRelationship(originKey, targetKey, 
                    description,
                    new UserSessionKey[]{sessionKey});
        }
        return Response.noContent().build();
    }

    /**
     * Removes the link between the two objects: the caller needs edit on one side and view on the
     * other, or edit on the origin when the target is pluggable.
     */
    @DELETE
    @ApiOperation(
            value = "Deletes association",
            code = 204,
            consumes = "application/json",
            nickname = "deleteAssociation"
            )
    @ApiResponses({
        @ApiResponse(code=204, message="Association is deleted."),
        @ApiResponse(code=403, message="Permission denied"),
        @ApiResponse(code=500, message="Invalid origin/target object id")
    })
    @Path("/{targetid}")
    public Response deleteAssociation(@ApiParam(value = "Origin object id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(value = "Target object id", required = true) @PathParam("targetid") String targetid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO
            ) throws SfApplicationException {
        ObjectKey originKey = coreService.getObjectKey(objectid, new UserSessionKey[]{sessionKey});
        ObjectKey targetKey = coreService.getObjectKey(targetid, new UserSessionKey[]{sessionKey});
        // By default edit is required on the origin and view on the target; the fallback below
        // swaps these roles.
        ObjectKey checkViewPermissionFor = targetKey;
        try {
            verifyPermissionForAssociation(originKey, "edit.edit", userDO, sessionKey);
        } catch (final RBACPermissionDeniedException e1) {
            // If the target is a pluggable object, check edit on the origin
            // If the target is not pluggable, check origin with edit
            // If the target is not pluggable and origin fails edit, check
            // target with edit
            if (isGlobalComponent(targetKey)) {
                // For a pluggable target there is no fallback to the target, so the origin's
                // denial is rethrown.
                throw e1; 
            }
            try {
                verifyPermissionForAssociation(targetKey, "edit.edit", userDO, sessionKey);
                // Target edit succeeded, so the view requirement moves to the origin.
                checkViewPermissionFor= originKey;
            } catch (final RBACPermissionDeniedException e2) {
                // When both edit checks fail, the caller sees the origin's denial, not the
                // target's.
                throw e1; 
            }
        }
        // Pluggable targets are checked with their own permission rule instead of a view check.
        if (isGlobalComponent(targetKey)) {
            // Check caller's permission on the pluggable object
            verifyPluggableObjectPermission((GlobalPlugComponentKey) targetKey, userDO, sessionKey);
        } else {
            // Checks view on whichever side did not pass the edit check, for example the origin
            // after the fallback above.
            verifyPermissionForAssociation(checkViewPermissionFor, "view.view", userDO, sessionKey);
        }
        
        // The same generic delete is used whether or not the target is pluggable.
        relationshipService.deleteGenericRelationship(originKey, targetKey, 
                new UserSessionKey[]{sessionKey});
        // The delete answers 204 with no body, as the create does.
        return Response.noContent().build();
    }
}
