/*
 * Exposes the workflow transitions of a document folder's status field over REST under
 * /documents/{folderId}/workflow. POST creates a transition and is allowed only on the docman root
 * folder. GET lists every transition, or only those leaving one status. PATCH rewrites the roles
 * and required fields of an existing transition, and DELETE removes one. All handlers work through
 * the inherited coreService and fieldService. After writing, create and update re-read the field's
 * transition list and return the row whose from and to values match the request.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.docman.entities.GetFolderWorkflowEntity;
import com.galroto.ctf.rest.docman.entities.ListWorkflowEntity;
import com.galroto.ctf.rest.entities.PostFolderWorkflowEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The class path pattern only matches folder ids made of "docf" followed by four or more digits,
 * so requests with other ids reach no method here and JAX-RS answers them with 404.
 */
@Api(value = "Workflow", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/documents/{folderId:(?:docf(?:\\d{4,}))}/workflow")
public class WorkflowController extends AbstractFolderController {

    
    /**
     * Method to create the transition for a folder.
     *
     * @return Response   workflow Entity
     * @throws SfApplicationException , MalformedURLException
     */
    @POST
    @ApiOperation(value = "Create a folder workflow", code = 201, response = GetFolderWorkflowEntity.class, consumes = MediaType.APPLICATION_JSON,
            nickname = "FolderWorkflowCreate",
            responseHeaders = {
        @ResponseHeader(name = "Location", description = "Folder workflow endpoint", response = URI.class)})
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Folder workflow is created successfully."),
        @ApiResponse(code = 400, message = "Invalid parameter"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")})
    public Response createWorkflow(@ApiParam(value = "Source folder id", required = true) @PathParam("folderId") String folderId,
            @ApiParam(value = "Folder Workflow data", required = true) PostFolderWorkflowEntity entity, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {
        //Validate the input data
        entity.validate("post");
        //Check for root folder
        FolderPath fp = coreService.getFolderPath(coreService.getFolderKey(folderId, sessionKey), sessionKey);
        // The constant is on the left of equals, so a null path string simply counts as a non-root
        // folder. Any folder other than docman.root is rejected with NotAllowedException, which
        // JAX-RS maps to 405, before required fields are checked or anything is written.
        if (!("docman.root".equals(fp.getFolderPathString()))) {
            //This is not root folder, throw error
            throw new NotAllowedException("Not allowed to create transition for a non root folder", "createWorkflow", null);
        }
        //Check the mandatory fields for the document type if configured using custom fields.
        validateRequiredFields(entity, new DocumentFolderKey(folderId), sessionKey);
        // Passes the ADMIN folder category, as patchItem and deleteItem do, while the GET handlers
        // use VIEW.
        createTransition(folderId, DocumentFolderType.CATEGORY_ADMIN.ADMIN, entity, sessionKey);
        
        // Stays null when no listed transition has the requested from and to values.
        GetFolderWorkflowEntity getTrkWorkFlowEntity = null;
        // Reads back the transitions of the field id given in the request body, not of the
        // folder's status field looked up by the GET handlers.
        List<TransitionData> transitions = fieldService.listTransitions(new FieldKey(entity.getFieldId()), sessionKey);
        Iterator iterator = transitions.iterator();
        while (iterator.hasNext()) {
            TransitionData transitionRow = (TransitionData) iterator.next();
            // The loop does not break, so if several rows share the same from and to ids, the last
            // one wins.
            if (transitionRow.getFromValue().equals(entity.getFromValue()) && transitionRow.getToValue().equals(entity.getToValue())) {
                getTrkWorkFlowEntity = GetFolderWorkflowEntity.fromTransitionRow(transitionRow, folderId, true);
            }
        }
        
        // Answers 201 with a Location header built from the resource URI of the entity, and the
        // same entity as body.
        return Response.created(resourceSpace.getUri(getTrkWorkFlowEntity)).entity(getTrkWorkFlowEntity).build();
    }
    
    /**
     * REST API for getting list of transitions for a given folder
     * @param folderId - folder Id 
     * @param sessionKey - session key
     * @param resourceSpace - Resource Space
     * @param offset - offset
     * @param count - count of records to be queried
     * @return list of transitions
     * @throws SfApplicationException 
     */
    @GET
    @ApiOperation(value = "Get the transitions for the given folder", response = ListWorkflowEntity.class, nickname = "getTransitionsForFolder", code = 200)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Return list of transitions."),
        @ApiResponse(code = 404, message = "Invalid folder id"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")})
    public ListWorkflowEntity getTransitionWorkflows(@ApiParam(value = "Folder Id", required = true) @PathParam("folderId") String folderId,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace,
            @ApiParam("Offset") @DefaultValue("0") @QueryParam("offset") final int offset,
            @ApiParam("Max. number of transitions to be returned in one call") @DefaultValue("15") @QueryParam("count") final int count) throws SfApplicationException {
        // Looks up the folder's status field with the VIEW category, and lists transitions from
        // that field's key.
        FieldDO statusField = getStatusFieldDO(folderId, DocumentFolderType.CATEGORY_VIEW.VIEW, sessionKey);
        List<TransitionData> transitions = fieldService.listTransitions(statusField.key(), sessionKey);
        // Display order is set on the whole list before offset and count are handed to
        // fromTransitionList, so each page is taken from the ordered list.
        setDisplayOrder(transitions);
        // With the defaults, offset is 0 and count is 15; a client asking for the second page
        // sends offset=15&count=15.
        return ListWorkflowEntity.fromTransitionList(transitions, folderId, statusField.getId().getGuid(), offset, count, resourceSpace.getVersionNumber());
    }
    
    /**
     * REST API for getting list of transitions for a given folder with from status
     * @param folderId
     * @param fromValue
     * @param sessionKey
     * @param resourceSpace
     * @param offset
     * @param count
     * @return list of transitions starting at the given status
     * @throws SfApplicationException 
     */
    @GET
    @Path("/from/{fromValue:(?:fldv(?:\\d{4,})|fldv-new)}")
    @ApiOperation(value = "Get the transitions for the given folder with from status",
            response = ListWorkflowEntity.class, nickname = "getTransitionsForFolderwithFromStatus", code = 200)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Return list of transitions."),
        @ApiResponse(code = 404, message = "Invalid folder id"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")})
    public ListWorkflowEntity getTransitionWorkflowsWithFrom(@ApiParam(value = "Folder Id", required = true) @PathParam("folderId") String folderId,
            @ApiParam(required = true, value = "Id of 'from' status value") @PathParam("fromValue") String fromValue,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace,
            @ApiParam("Offset") @DefaultValue("0") @QueryParam("offset") final int offset,
            @ApiParam("Max. number of transitions to be returned in one call") @DefaultValue("15") @QueryParam("count") final int count) throws SfApplicationException {
        
        FieldDO statusField = getStatusFieldDO(folderId, DocumentFolderType.CATEGORY_VIEW.VIEW, sessionKey);
        // fromValue is limited by the path pattern to "fldv" plus four or more digits, or the
        // literal fldv-new, and it narrows the listing to transitions that leave that status.
        List<TransitionData> transitions = fieldService.listTransitions(statusField.key(), new FieldValueKey(fromValue), sessionKey);
        setDisplayOrder(transitions);
        return ListWorkflowEntity.fromTransitionList(transitions, folderId, statusField.getId().getGuid(), offset, count, resourceSpace.getVersionNumber());
    }
    
    
    /**
     * Method to update the transition for a folder.
     *
     * @return Response   workflow Entity
     * @throws SfApplicationException , MalformedURLException
     */
    @PATCH
    @ApiOperation(value = "Updates folder workflow", code = 200, consumes = MediaType.APPLICATION_JSON,
            nickname = "updateFolderWorkflow",
            responseHeaders = {
        @ResponseHeader(name = "ETag", description = "Updated Folder workflow", response = String.class)})
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Returned the Updated Folder workflow successfully."),
        @ApiResponse(code = 304, message = "Folder workflow data is up to date."),
        @ApiResponse(code = 400, message = "Invalid parameter"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")})
    public Response patchItem( @ApiParam(value = "Updated folder workflow data", required = true) PostFolderWorkflowEntity wrkflowEntity,
            @ApiParam(value = "Folder id to update", required = true) @PathParam("folderId") String folderId, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {
        ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
        // ADMIN permission is checked before the body is validated, so a caller without permission
        // fails here whatever the body contains.
        checkPermission(folderId, DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
        
        //Validate the input data
        wrkflowEntity.validate("patch");
        boolean changeTransition = false;
        List<TransitionData> transitions = fieldService.listTransitions(new FieldKey(wrkflowEntity.getFieldId()), sessionKey);
        // Role ids may repeat in the request; they are deduplicated through a HashSet, which also
        // drops their order, so ["r1","r1","r2"] becomes two ids.
        List<String> roleList = Arrays.asList(wrkflowEntity.getRolesOrWildcard());
        Set<String> setRole = new HashSet<String>(roleList);
        String[] uniqueRoleIds = new String[ setRole.size() ];
        uniqueRoleIds = setRole.toArray(uniqueRoleIds);
        // "0" acts as a wildcard: if it appears anywhere, every other role is dropped without
        // validation and the array becomes ["0"]; for example ["0","r5"] becomes ["0"].
        if (!setRole.contains("0")) {
            // isValidRole checks the roles against the project of the folder and returns the
            // invalid ids as a string; a non-empty result aborts with InvalidInputException
            // carrying that string.
            String inValidRoles = isValidRole(uniqueRoleIds, getProjectPath(getFolderKey(folderId, objectKey), sessionKey), sessionKey);
            if (!StringUtil.isEmpty(inValidRoles)) {
                throw new InvalidInputException(inValidRoles, "Invalid Role(s)");
            }
        } else {
            uniqueRoleIds = new String[1];
            uniqueRoleIds[0] = "0";
        }
        //Check the hidden and mandatory fields for the document type if configured using custom fields.
        validateHiddenFields(wrkflowEntity, new DocumentFolderKey(folderId), sessionKey);
        validateRequiredFields(wrkflowEntity, new DocumentFolderKey(folderId), sessionKey);
        // The boolean result decides the outcome: true writes the transition and returns 200,
        // false returns 304 and nothing is written.
        changeTransition = wrkflowEntity.updateChanges(transitions);
        
        // Runs before the branch, so the from and to values are checked against the field even
        // when nothing changed.
        isValidFromToValue(new FieldKey(wrkflowEntity.getFieldId()), wrkflowEntity.getFromValue(), wrkflowEntity.getToValue(), sessionKey);
        if (changeTransition) {
            // Stores the deduplicated role ids, or the single wildcard, together with the required
            // field ids; the sixth argument is passed as null.
            fieldService.setTransition(new FieldKey(wrkflowEntity.getFieldId()),
                    new FieldValueKey(wrkflowEntity.getFromValue()), new FieldValueKey(wrkflowEntity.getToValue()),
                    uniqueRoleIds, wrkflowEntity.getRequiredFieldIds(),null, sessionKey);
            // Re-reads the list after the write and applies display order, so the returned row
            // matches what the GET listing shows.
            transitions = fieldService.listTransitions(new FieldKey(wrkflowEntity.getFieldId()), sessionKey);
            setDisplayOrder(transitions);
            GetFolderWorkflowEntity getTrkWorkFlowEntity = null;
            // As in createWorkflow, the last row with matching from and to ids is returned, or
            // null if none matches.
            Iterator iterator = transitions.iterator();
            while (iterator.hasNext()) {
                TransitionData transitionRow = (TransitionData) iterator.next();
                if (transitionRow.getFromValue().equals(wrkflowEntity.getFromValue()) && transitionRow.getToValue().equals(wrkflowEntity.getToValue())) {
                    getTrkWorkFlowEntity = GetFolderWorkflowEntity.fromTransitionRow(transitionRow, folderId, true);
                }
            }
            // 200 with the updated transition as body.
            return Response.ok().entity(getTrkWorkFlowEntity).build();
        } else {
            // 304 with no body when the request holds no changes.
            return Response.notModified().build();
        }
    }
    
    /**
     * Delete a workflow transition.
     *
     * @param folderId
     * @param fromValue
     * @param toValue
     * @param sessionKey
     * @return empty response
     * @throws com.galroto.ctf.base.SfApplicationException
     */
    @DELETE
    @Path("/from/{fromValue:(?:fldv(?:\\d{4,})|fldv-new)}/to/{toValue:(?:fldv(?:\\d{4,}))}")
    @ApiOperation(value = "Delete folder workflow", code = 204, nickname = "deleteFolder workflow with from and to values")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Folder workflow is deleted."),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 404, message = "Invalid folder transition identifier")})
    public Response deleteItem(@ApiParam("Folder id") @PathParam("folderId") String folderId,
            @ApiParam(required = true, value = "Id of 'from' status value") @PathParam("fromValue") String fromValue,
            @ApiParam(required = true, value = "Id of 'to' status value") @PathParam("toValue") String toValue, @Context UserSessionKey sessionKey) throws SfApplicationException {
        // The path pattern accepts fldv-new as the from value, but the to value must be a numeric
        // fldv id; the deletion goes through deleteTransition with the ADMIN category.
        deleteTransition(folderId, fromValue, toValue, DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // 204 with an empty body on success.
        return Response.noContent().build();
    }
}
