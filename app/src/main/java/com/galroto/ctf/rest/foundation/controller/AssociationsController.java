/*
 * Exposes a read-only GET endpoint that turns a comma-separated list of object ids into an
 * association graph. It first checks the ids, depth and limit, throwing BadRequestException before
 * any lookup is done. It then strips spaces from the ids, splits them, and passes them with the
 * caller's flags, user and session to the inherited findAssociations, whose result is returned
 * unchanged.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.controller.associations.AssociationControllerBase;
import com.galroto.ctf.rest.foundation.entities.GetAssociationsEntity;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Mounted at /associations; the Swagger annotations only document the API, so the range checks in
 * the method are what actually enforce the limits.
 */
@Api(value = "Associations",
     consumes = MediaType.APPLICATION_JSON,
     produces = MediaType.APPLICATION_JSON)
@Path("/associations")
public class AssociationsController extends AssociationControllerBase {

    @GET
    @ApiOperation(value = "Gets the association information for the given object/activity ids",
                  nickname = "getAssociations",
                  notes = "includePhantoms: Flag to include phantom (un-'settled') events. " +
                          "This parameter is relevant only if TeamForge events are included.\n\n" +

                          "timeout: Timeout value for Event server. This parameter is relevant only if "
                          + "TeamForge events are included. Values:\n\n" +

                          "   negative: Use the value configured for TeamForge (default),\n\n" +

                          "   0: Use framework's default value (i.e. no timeout is set),\n\n" +

                          "   positive: Use the provided value (in seconds).\n\n",
                  response = GetAssociationsEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST,
                    message = "No object ids, invalid depth/limit value"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN,
                    message = "Permission denied"),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
                    message = "Invalid object id"),
            @ApiResponse(code = HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    message = "Connection timed-out (Event Server)"),
    })
    public GetAssociationsEntity getAssociations(
            @ApiParam(value = "Comma separated object ids",
                      required = true)
            @QueryParam("ids") String ids,

            @ApiParam(value = "Number of levels",
                      required = false,
                      allowableValues = "range[0, 5]")
            @DefaultValue("0") @QueryParam("depth") int depth,

            @ApiParam(value = "Include dependency associations (parent and child)",
                      required = false,
                      allowableValues = "true, false")
            @DefaultValue("false") @QueryParam("includeDependencies") boolean includeDependencies,

            @ApiParam(value = "Include events",
            		  required = false,
            		  allowableValues = "true, false")
            @DefaultValue("true") @QueryParam("includeEvents") boolean includeEvents,

            @ApiParam(value = "Include phantom events",
                      required = false,
                      allowableValues = "true, false")
            @DefaultValue("false") @QueryParam("includePhantoms") boolean includePhantoms,

            @ApiParam(value = "Maximum number of generic associations for an object",
                      required = false,
                      allowableValues = "range[0, 500]")
            @DefaultValue("0") @QueryParam("limit") int limit,

            @ApiParam(value = "Event server read timeout in seconds",
            		  required = false)
            @DefaultValue("-1") @QueryParam("timeout") int timeout,

            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
                    throws SfApplicationException {

        // Rejects ids that StringUtil reports as empty; this check comes before the replaceAll and
        // split calls below, which work on the raw value.
        if (StringUtil.isEmpty(ids)) {
            throw new BadRequestException("Please specify the object ids.");
        }
        // Repeats the documented range[0, 5] because Swagger's allowableValues are not enforced at
        // runtime; for example depth=6 or depth=-1 gives a 400, while the default 0 passes.
        if ((depth < 0) || (depth > 5)) {
            throw new BadRequestException("Please set 'depth' to a value between 0 and 5 (inclusive).");
        }
        // Same enforcement for the documented range[0, 500]; the default limit of 0 falls inside
        // the range and passes through unchanged.
        if ((limit < 0) || (limit > 500)) {
            throw new BadRequestException("Please set 'limit' to a value between 0 and 500 (inclusive).");
        }

        // TeamForge associations are always requested; no query parameter controls this flag.
        final boolean includeTfAssociations = true;

        // Removes only space characters, so "a, b ,c" becomes "a,b,c"; tabs and other whitespace
        // stay in the ids.
        String useIds = ids.replaceAll(" ", "");
        // String.split drops trailing empty tokens ("a,b," gives [a, b]) but keeps leading or
        // inner ones (",a" gives ["", a]).
        final String[] idArray = useIds.split(",");
        // Arrays.asList returns a fixed-size view backed by idArray, not an independent list.
        Collection<String> idCollection = Arrays.asList(idArray);

        // timeout is passed through untouched, including the default -1; the negative, zero and
        // positive meanings listed in the API notes are applied downstream.
        return findAssociations(idCollection,
                includeTfAssociations,
                includeEvents,
                includeDependencies,
                includePhantoms,
                depth, limit,
                timeout, userDO, sessionKey);
    }
}
