/*
 * Lists the users who monitor one folder or item, under /monitoring/objects/{objectid}/users. The
 * handler resolves the id to an object key, rejects any key that is neither an item nor a folder,
 * and looks up the object's path. It then checks the caller's permission for that object, fetches
 * the subscribed users, and builds a paged response entity. Each step needs the result of the one
 * before it, and a failure at any step ends the request before the subscriber list is read.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.foundation.entities.ListUserMonitorEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * Shares the "Monitor" API group with the per-user controller but is rooted at the object, so
 * {objectid} belongs to every path here.
 */
@Api(value = "Monitor", consumes = "application/json")
@Path("/monitoring/objects/{objectid}/users")
public class ObjectMonitorController extends AbstractMonitorController {

    /**
     * Returns the list of monitoring users for the object.
     */
    @GET
    @ApiOperation(value = "Returns the list of monitoring users for the object(Folder/Item).", response = ListUserMonitorEntity.class, nickname = "listUsersForObject",
        code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Returns the list of users for the object"),
                @ApiResponse(code = 400, message = "Invalid data"),
                @ApiResponse(code = 404, message = "Invalid object id"),
                @ApiResponse(code = 403, message = "Permission denied")})
    public ListUserMonitorEntity listMonitorSubscription(@ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectId,
            @ApiParam(value = "Offset", required = false) @QueryParam("offset") @DefaultValue("0") int offset,
            @ApiParam(value = "Max. number of monitoring users to be returned in one call", required = false) @QueryParam("count") @DefaultValue("15") int count,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The permission check below is made for the caller's username, not for the users being
        // listed.
        String username = userDO.getUsername();

        // Turns the id string into a typed key; its runtime type decides whether the object can be
        // monitored at all.
        ObjectKey objectKey = coreService.getObjectKey(objectId, sessionKey);
        // Only items and folders can be monitored
        if (!((Object) objectKey instanceof ItemKey) && !(objectKey instanceof FolderKey)) {
            // Rejects any other key type, for example a project id, with an input error naming the
            // objectid parameter.
            throw new InvalidInputException("objectid", "Invalid id");
        }


        // The path is looked up because validatePermission takes it along with the key.
        com.jalvinex.sf.server.types.Path objectPath = coreService.getObjectPath(objectKey, sessionKey);

        // Runs before the subscription query, so if it throws, no subscriber data is read.
        validatePermission(username, objectKey, objectPath, sessionKey);


        // The service call takes no offset or count, so the full subscriber list is fetched here.
        List<UserRow> monitoringList = monitoringService.getMonitoringSubscriptionsByObject(objectKey, "*", sessionKey);
        // Offset and count (defaults 0 and 15) are applied only when the entity is built from the
        // full list, together with the objectId and the API version.
        return ListUserMonitorEntity.fromUserRow(monitoringList, objectId, offset, count, resourceSpace.getVersionNumber());
    }
}
