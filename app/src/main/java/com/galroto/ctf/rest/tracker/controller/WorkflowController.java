/*
 * Serves REST endpoints under /trackers/{trackerId}/workflow that create, list, read, update and
 * delete the status transitions of a tracker. Each GET resolves the tracker's status field under
 * the view category through getStatusFieldDO and then asks fieldService for transitions. The
 * entity classes build the response bodies. Create and delete run through inherited helpers under
 * the admin category, while the PATCH handler checks admin permission itself and validates roles,
 * hidden fields and required fields before writing. After a create or an update, the full
 * transition list of the field is read again and the row matching the request's from and to values
 * becomes the response body.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.entities.PostFolderWorkflowEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetTrackerWorkflowEntity;
import com.galroto.ctf.rest.tracker.entities.ListWorkflowEntity;
import com.galroto.ctf.rest.tracker.entities.ListWorkflowTransitionEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The class path only matches tracker ids made of "tracker" and at least four digits, so
 * tracker1234 reaches these methods and tracker12 does not.
 */
@Api(value = "Trackers", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/trackers/{trackerId:(?:tracker(?:\\d{4,}))}/workflow")
public class WorkflowController extends AbstractFolderController {
    /**
     * Creates one transition from the request body, then returns it with status 201 and a Location
     * header built from the resulting entity.
     */
    @POST
    @ApiOperation(
            value = "Create a tracker workflow",
            code= HttpURLConnection.HTTP_CREATED,
            response = GetTrackerWorkflowEntity.class,consumes=MediaType.APPLICATION_JSON,
            responseHeaders = {@ResponseHeader(name = "Location", description = "Tracker workflow endpoint", response = URI.class)},
            nickname = "TrackerWorkflowCreate"
    )
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_CREATED, message = "Tracker workflow is created successfully."),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Invalid parameter"),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "System Error"),
    })
    public Response createWorkflow(@ApiParam(value = "Source tracker id", required = true) @PathParam("trackerId") String trackerId,
               @ApiParam(value = "Tracker Workflow data", required = true) PostFolderWorkflowEntity entity,
                                   @Context UserSessionKey sessionKey,@Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {
        // Stays null unless a row in the re-read transition list matches the requested from and to
        // values.
        GetTrackerWorkflowEntity getTrkWorkFlowEntity=null;
        // Validates the body in "post" mode before any service call, so a malformed request
        // changes nothing.
        entity.validate("post");
        // The required-field check runs before createTransition, so a rejected body leaves no new
        // transition behind.
        validateRequiredFields(entity,new TrackerKey(trackerId),sessionKey);

        // Passes the admin category to the inherited helper, which writes the transition for the
        // field named in the body.
        createTransition(trackerId,TrackerType.CATEGORY_ADMIN.ADMIN,entity,sessionKey);
        // Re-reads every transition of the field whose id comes from the body, not from a status
        // field looked up for the tracker.
        List<TransitionData> transitions =
                fieldService.listTransitions (new FieldKey(entity.getFieldId()), new UserSessionKey[]{sessionKey});

        // The loop has no break, so if several rows share the same from and to values, the last
        // one wins.
        for(Iterator iterator = transitions.iterator(); iterator.hasNext(); ) {
            TransitionData transitionRow=(TransitionData)iterator.next();
            // Matches a row by plain string equality of its from and to value ids with the ones
            // sent in the body.
            if(transitionRow.getFromValue().equals(entity.getFromValue())
                    &&transitionRow.getToValue().equals(entity.getToValue())){
                getTrkWorkFlowEntity=GetTrackerWorkflowEntity.fromTransitionRow(transitionRow,trackerId, true);
            }
        }

        // The Location URI comes from the same entity that is sent as the body.
        return Response.created(resourceSpace.getUri(getTrkWorkFlowEntity)).
                entity(getTrkWorkFlowEntity).build();
    }

    /**
     * Lists every transition of the tracker's status field, one page at a time. With offset 0 and
     * count 15 (the defaults) the first fifteen are asked for, and with offset 15 the next
     * fifteen.
     */
    @GET
    @ApiOperation(
            value = "Get the transitions for the given tracker",
            response = ListWorkflowEntity.class,
            nickname = "getTransitionsForTracker",
            code = HttpURLConnection.HTTP_OK
    )
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Return list of transitions."),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Invalid tracker id"),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "System Error")

    })
    public ListWorkflowEntity getTransitionWorkflows(
            @ApiParam(
                    value = "Tracker Id",
                    required = true)
                @PathParam("trackerId") String trackerId,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace,
            @ApiParam("Offset") @QueryParam("offset") @DefaultValue("0") int offset,
            @ApiParam("Max. number of transitions to be returned in one call")
            @QueryParam("count") @DefaultValue("15")  int count)

            throws SfApplicationException {

        // Resolves the status field under the view category, so reading needs only view access to
        // the tracker.
        FieldDO statusField = getStatusFieldDO(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);
        // The service returns the whole list, and ListWorkflowEntity.fromTransitionList receives
        // the offset and count along with it.
        List<TransitionData> transitions =
                fieldService.listTransitions (statusField.key(), new UserSessionKey[]{sessionKey});
        // The status field's guid and the API version number from resourceSpace are passed along
        // with the list.
        return ListWorkflowEntity.fromTransitionList(transitions,
                        trackerId,
                        statusField.getId().getGuid(),
                        offset,
                        count,resourceSpace.getVersionNumber());

    }

    /**
     * fromValue must be "fldv" followed by at least four digits, or "fldv-" followed by at least
     * three non-whitespace characters, such as fldv1001 or fldv-abc.
     */
    @GET
    @Path("/listTransistions/{fromValue:(?:fldv(?:\\d{4,})|fldv-(?:\\S{3,}))}")
    @ApiOperation(
            value = "Get the transition mapping lists for the given tracker and status fromValue",
            response = ListWorkflowTransitionEntity.class,
            nickname = "getTransitionsMappingForTracker",
            code = HttpURLConnection.HTTP_OK
    )
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Return list of transitions."),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Invalid tracker id"),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "System Error")

    })
    public ListWorkflowTransitionEntity getTransitionsMappingWorkflow(
            @ApiParam(
                    value = "Tracker Id",
                    required = true)
            @PathParam("trackerId") String trackerId,
            @ApiParam(
                    required = true,
                    value = "Id of 'from' status value")
            @PathParam("fromValue") String fromValue,
            @Context UserSessionKey sessionKey
            )
            throws SfApplicationException {
        // Only ever set once, from the entity builder below.
        ListWorkflowTransitionEntity listWorkflowTransitionEntity=null;

        // Uses the same view-category lookup as the other reads.
        FieldDO statusField = getStatusFieldDO(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);
        // The field's values are handed to the entity builder together with the transitions that
        // start at fromValue.
        FieldValueDO[] fieldValues=statusField.getFieldValues();
        // This overload of getTransition takes the field key and the from value only and returns
        // an untyped Collection.
        Collection transitions =
                fieldService.getTransition(statusField.key(),
                        new FieldValueKey(fromValue),
                        new UserSessionKey[]{sessionKey});
        // Note the argument order here: the field guid comes before the tracker id, unlike in
        // ListWorkflowEntity.fromTransitionList.
        listWorkflowTransitionEntity=  ListWorkflowTransitionEntity.
                    fromTransitionList(transitions, statusField.getId().getGuid(),trackerId,fieldValues);

        return listWorkflowTransitionEntity;

    }

    /**
     * Same paged listing as getTransitionWorkflows, but only transitions that start at the given
     * from value.
     */
    @GET
    @Path("/from/{fromValue:(?:fldv(?:\\d{4,})|fldv-(?:\\S{3,}))}")
    @ApiOperation(
            value = "Get the transitions for the given tracker",
            response = ListWorkflowEntity.class,
            nickname = "getTransitionsForTrackerwithFromStatus",
            code = HttpURLConnection.HTTP_OK
    )
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Return list of transitions."),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Invalid tracker id"),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "System Error")

    })
    public ListWorkflowEntity getTransitionWorkflowsWithFrom(
            @ApiParam(
                    value = "Tracker Id",
                    required = true)
            @PathParam("trackerId") String trackerId,
            @ApiParam(
                    required = true,
                    value = "Id of 'from' status value")
            @PathParam("fromValue") String fromValue,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace,
            @ApiParam("Offset") @QueryParam("offset") @DefaultValue("0") int offset,
            @ApiParam("Max. number of transitions to be returned in one call")
            @QueryParam("count") @DefaultValue("15")  int count)

            throws SfApplicationException {

        // The status field is resolved under the view category before filtering.
        FieldDO statusField = getStatusFieldDO(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);
        // Filtering by fromValue happens in the service, through the listTransitions overload that
        // takes a FieldValueKey, before paging is applied to the result.
        List<TransitionData> transitions =
                fieldService.listTransitions (statusField.key(), new FieldValueKey(fromValue),new UserSessionKey[]{sessionKey});
        // Paging works as in getTransitionWorkflows, with offset 0 and count 15 when the query
        // leaves them out.
        return ListWorkflowEntity.fromTransitionList(transitions, trackerId, statusField.getId().getGuid(), offset, count,resourceSpace.getVersionNumber());

    }

    /**
     * Returns the single transition between two status values, with both ids matching the same
     * fldv pattern as in the listing endpoints.
     */
    @GET
    @Path("/from/{fromValue:(?:fldv(?:\\d{4,})|fldv-(?:\\S{3,}))}/to/{toValue:(?:fldv(?:\\d{4,})|fldv-(?:\\S{3,}))}")
    @ApiOperation(
            value = "Get the transition for the given tracker by from and to value",
            response = GetTrackerWorkflowEntity.class,
            nickname = "getTransition data by from and to field value key",
            code = HttpURLConnection.HTTP_OK
    )
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Return the transition"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Invalid tracker id"),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "System Error")

    })
    public GetTrackerWorkflowEntity getTransitionWorkflow(
            @ApiParam(
                    value = "Tracker Id",
                    required = true)
            @PathParam("trackerId") String trackerId,
            @ApiParam(
                    required = true,
                    value = "Id of 'from' status value")
            @PathParam("fromValue") String fromValue,
            @ApiParam(
                    required = true,
                    value = "Id of 'to' status value")
            @PathParam("toValue") String toValue,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace
            )

            throws SfApplicationException {
        // Set only when the service returns a transition that has an id.
        GetTrackerWorkflowEntity trackerWorkFlowEntity=null;
        // The status field is looked up under the view category, as in the other reads.
        FieldDO statusField = getStatusFieldDO(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);
        // Looks up the transition by field key, from value and to value in one call.
        TransitionData transition = fieldService.getTransition(statusField.key(),
                new FieldValueKey(fromValue),
                new FieldValueKey(toValue),
                new UserSessionKey[] { sessionKey });
        // A null result and a result without an id are handled the same way: both fall through to
        // the exception below.
        if (transition != null && transition.getId() != null) {
            // The status field guid and the transition's roles, required fields and hidden fields
            // are copied in, and the last argument is passed as null.
            trackerWorkFlowEntity= new GetTrackerWorkflowEntity(
                    statusField.key().getGuid(),
                    transition.getFromValue(),
                    transition.getToValue(),
                    transition.getRoles(),
                    transition.getRequiredFields(),
                    transition.getHiddenFields(),
                    null);
            // On failure this method throws SfSystemException, and the message names the tracker
            // id and both value ids.
            return trackerWorkFlowEntity;
        }
       else
            throw new SfSystemException("Transition not available for the given " + trackerId
                    + " with status fromValue " + fromValue + " and toValue " + toValue);
    }

    /**
     * Updates one transition. It answers 200 with the re-read transition when something changed,
     * and 304 with no body otherwise.
     */
    @PATCH
    @ApiOperation(
            value = "Updates tracker workflow",
            code = HttpURLConnection.HTTP_OK,
            consumes = MediaType.APPLICATION_JSON,
            responseHeaders = { @ResponseHeader(name = "ETag", description = "Updated Tracker workflow", response = String.class) },
            nickname = "updateTrackerWorkflow"
    )

    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Returned the Updated Tracker workflow successfully."),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_MODIFIED, message = "Tracker workflow data is up to date."),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Invalid parameter"),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "System Error") })
    public Response patchItem(@ApiParam(value = "Updated tracker workflow data", required = true) PostFolderWorkflowEntity wrkflowEntity,
                              @ApiParam(value = "Tracker id to update", required = true) @PathParam("trackerId") String trackerId,
                              @Context UserSessionKey sessionKey,@Context ResourceSpace resourceSpace)
    throws SfApplicationException, MalformedURLException {
        // Looks up the tracker id through the core service ahead of the permission check. The
        // returned key isn't kept.
        coreService.getObjectKey(trackerId, new UserSessionKey[]{sessionKey});
        // Admin permission is checked before the body is validated or any transition is read.
        checkPermission(trackerId, TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // Validates the body in "patch" mode, which may differ from the "post" rules used by
        // createWorkflow.
        wrkflowEntity.validate("patch");
        String[] RoleIds;
        boolean changeTransition=false;
        // Holds the current transitions, read before any write, so updateChanges can compare the
        // body against them.
        List<TransitionData> transitions =
                fieldService.listTransitions (new FieldKey(wrkflowEntity.getFieldId()),
                new UserSessionKey[]{sessionKey});

        // The tracker data supplies both the project path for role checks and the tracker key for
        // field checks.
        TrackerDO trackerDO = trackerService.getTrackerData(new TrackerKey(trackerId), false,
                new UserSessionKey[] {sessionKey});

        // Duplicates are dropped through a HashSet: ["r1","r1","r2"] gives a two-element array,
        // and the order of the roles is not kept.
        List<String> roleList = Arrays.asList(wrkflowEntity.getRolesOrWildcard());
        Set<String> setRole = new HashSet<String>(roleList);
        String[] uniqueRoleIds = new String[setRole.size()];
        uniqueRoleIds = setRole.toArray(uniqueRoleIds);

        // "0" stands for no permission, and only real role ids are checked against the tracker's
        // project.
        if(!setRole.contains("0")){
            // isValidRole returns the invalid ids as text, and a non-empty result rejects the
            // whole request.
            String inValidRoles =
                    isValidRole(uniqueRoleIds, trackerDO.getPath().getProjectPath(), sessionKey);
            if (!StringUtil.isEmpty(inValidRoles)) {
                throw new InvalidInputException("rolesOrWildcard", "Invalid Role(s):" + inValidRoles);
            }
        } else {
            // In this branch the set always contains "0", so only the size matters: ["0","r1"] is
            // rejected, while ["0","0"] shrinks to one element and passes.
            if(setRole.contains("0")&& setRole.size()>1){
                throw new InvalidInputException("rolesOrWildcard", "No Permisssion cannot be give with other roles : " + setRole.toString());
            }
            else{
                // Replaces the role array with the single wildcard entry, which is what
                // setTransition receives.
                RoleIds= new String[1];
                RoleIds[0]="0";
                uniqueRoleIds=RoleIds;
            }
        }

        // Hidden fields and then required fields are checked against the tracker key, both before
        // updateChanges is called.
        validateHiddenFields(wrkflowEntity, trackerDO.key(), sessionKey);
        validateRequiredFields(wrkflowEntity, trackerDO.key(), sessionKey);
        // Its result decides between writing the transition and answering 304.
        changeTransition=wrkflowEntity.updateChanges(transitions);
        // The from and to values are checked against the field after updateChanges but before any
        // write, so invalid values stop the request even when nothing changed.
        isValidFromToValue(new FieldKey(wrkflowEntity.getFieldId()), wrkflowEntity.getFromValue(),wrkflowEntity.getToValue(), sessionKey);
        if (changeTransition) {
            // Writes the deduplicated role ids, not the raw list from the body.
            fieldService.setTransition(new FieldKey(wrkflowEntity.getFieldId()),
                    new FieldValueKey(wrkflowEntity.getFromValue()),
                    new FieldValueKey(wrkflowEntity.getToValue()),
                    uniqueRoleIds,
                    wrkflowEntity.getRequiredFieldIds(),
                    wrkflowEntity.getHiddenFieldIds(),
                    new UserSessionKey[]{sessionKey});
            // Reads the list again after the write, so the response shows what the service stored.
            transitions =
                    fieldService.listTransitions (new FieldKey(wrkflowEntity.getFieldId()),
                            new UserSessionKey[]{sessionKey});
            GetTrackerWorkflowEntity getTrkWorkFlowEntity=null;
            // As in createWorkflow, there is no break, and the last matching row becomes the body.
            for(Iterator iterator = transitions.iterator(); iterator.hasNext(); ) {
                TransitionData transitionRow=(TransitionData)iterator.next();
                if(transitionRow.getFromValue().equals(wrkflowEntity.getFromValue())
                        &&transitionRow.getToValue().equals(wrkflowEntity.getToValue())){
                    getTrkWorkFlowEntity=GetTrackerWorkflowEntity.fromTransitionRow(transitionRow,trackerId, true);
                }
            }
            // The body stays null if no row matches the requested from and to values.
            return Response.ok().entity(getTrkWorkFlowEntity).build();
        }
        // Reached only when updateChanges reports no difference, and then nothing is written.
        return Response.notModified().build();
    }

    /**
     * Deletes the transition named by the from and to values in the path.
     */
    @DELETE
    @Path("/from/{fromValue:(?:fldv(?:\\d{4,})|fldv-(?:\\S{3,}))}/to/{toValue:(?:fldv(?:\\d{4,})|fldv-(?:\\S{3,}))}")
    @ApiOperation(
            value = "Delete tracker workflow",
            code = HttpURLConnection.HTTP_NO_CONTENT,
            nickname = "deleteTracker workflow with from and to values"
    )
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_NO_CONTENT, message = "Tracker workflow is deleted."),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Invalid tracker transition identifier")

    })
    public Response deleteItem(@ApiParam(value = "Tracker id") @PathParam("trackerId") String trackerId,
                               @ApiParam(required = true,value = "Id of 'from' status value") @PathParam("fromValue") String fromValue,
                               @ApiParam(required = true,value = "Id of 'to' status value") @PathParam("toValue") String toValue,
                               @Context UserSessionKey sessionKey) throws SfApplicationException {
        // The inherited helper deletes under the admin category, and on success the response is
        // 204 with no body.
        deleteTransition(trackerId,fromValue,toValue,TrackerType.CATEGORY_ADMIN.ADMIN,sessionKey);
            return Response.noContent().build();
    }
}
