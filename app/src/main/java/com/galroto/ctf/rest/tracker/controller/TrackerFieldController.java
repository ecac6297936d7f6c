/*
 * Exposes the fields of a tracker over REST: list all fields, look one up by name, create a field,
 * and list the fields that could be made required. Each read or create first checks a view or
 * admin permission category on the tracker id through AbstractFolderController. Field data objects
 * from fieldService or trackerService are then turned into GetFieldEntity objects. For dropdown
 * fields, the parent and child value relationship is also loaded and attached to the field's value
 * list. Entities are built for the version number in the request's ResourceSpace.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.entities.ListRequiredFieldsEntity;
import com.galroto.ctf.rest.entities.PostFieldEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetFieldEntity;
import com.galroto.ctf.rest.tracker.entities.GetFieldsEntity;
import com.galroto.ctf.rest.tracker.entities.ListFieldValuesEntity;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldNamedValueExtension;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Api(value = "Trackers", consumes = "application/json", produces = "application/json")
@Path("/trackers")
public class TrackerFieldController extends AbstractFolderController {

    /**
     * Builds a hypermedia link to the field list of a tracker. The target method is named by the
     * string getAllFields, so this string must be kept in step with that method's name.
     */
    public static Link itemLink(final String trackerId) {
        return Link.toMethod(TrackerFieldController.class, "getAllFields", trackerId);
    }

    /**
     * GET resource for field list.
     * 
     * @param trackerId
     *            The tracker id
     * @return The list of fields for given tracker
     */
    @GET
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/fields")
    @ApiOperation(value = "Gets field list for tracker.", notes = "The list includes fields for tracker.", response = GetFieldsEntity.class, nickname = "getFieldsForTracker")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returns the list of fields"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 404, message = "Invalid trackerid"),
            @ApiResponse(code = 403, message = "Permission denied") })
    public GetFieldsEntity getAllFields(
            @ApiParam(value = "Tracker id", required = true) @PathParam("trackerId") final String trackerId,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace)
            throws SfApplicationException {
        // Listing fields needs the view category permission on the tracker.
        checkPermission(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);

        // The field array comes from the folder helper of the base class, and each element is
        // converted in turn below.
        FieldDO[] fieldDOs = getFieldListForFolder(trackerId, sessionKey);

        final List<GetFieldEntity> listFieldEntity = new ArrayList<GetFieldEntity>();
        Map<String, List<String>> relationship;
        for (FieldDO fieldDO : fieldDOs) {
            // The relationship is reset for each field so that a non-dropdown field never carries
            // the map of the dropdown field before it.
            relationship = null;
            // Only a display type whose value is exactly DROPDOWN, matched case-sensitively, loads
            // the parent and child value relationship.
            if (fieldDO.getFieldDisplayType().getValue().equals("DROPDOWN")) {
                relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
            }
            // The value list is keyed by the field's guid and carries the relationship map, which
            // is null for every field that is not a dropdown.
            ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId()
                    .getGuid(), fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
            GetFieldEntity fieldEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity,
                    resourceSpace.getVersionNumber());
            listFieldEntity.add(fieldEntity);
        }

        // The tracker id goes in with the list so the returned entity is tied to that tracker; an
        // empty field array gives an empty list.
        return GetFieldsEntity.fromFieldList(listFieldEntity, trackerId, resourceSpace.getVersionNumber());

    }

    /**
     * Get tracker field data.
     * 
     * @param trackerId
     *            tracker id.
     * @param fieldName
     *            field name to get data for.
     * @return the tracker field related data.
     */
    @GET
    @ApiOperation(value = "Gets field data by name.", response = GetFieldEntity.class, nickname = "getFieldByName")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Return field data"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid trackerid/fieldName") })
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/fields/by-name/{fieldName}")
    public Response getFieldByName(
            @ApiParam(value = "Tracker id", required = true) @PathParam("trackerId") final String trackerId,
            @ApiParam(value = "Field name", required = true) @PathParam("fieldName") final String fieldName,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace)
            throws SfApplicationException {
        // A lookup by name needs the same view permission as the full list.
        checkPermission(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);

        // The field name comes straight from the path segment after by-name and is passed
        // unchanged to fieldService.
        FieldDO fDo = fieldService.getFieldData(new TrackerKey(trackerId), fieldName, new UserSessionKey[] { sessionKey });
        // A null result is turned into NoSuchObjectException, named with the requested field name.
        if (fDo == null) {
            throw new NoSuchObjectException(fieldName);
        }
        Map<String, List<String>> relationship = null;
        // Here the display type is checked for null, and StringUtil.isEqual is used, before the
        // DROPDOWN comparison.
        if (fDo.getFieldDisplayType() != null
                && StringUtil.isEqual(fDo.getFieldDisplayType().getValue(), "DROPDOWN")) {
            relationship = getParentChildValuesRelationship(fDo, sessionKey);
        }
        // A field without an id passes a null guid to the value list.
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(
                fDo.getId() == null ? null : fDo.getId().getGuid(), fDo.getFieldValues(), relationship,
                resourceSpace.getVersionNumber());
        final GetFieldEntity entity = GetFieldEntity.fromFieldDO(fDo, fieldValuesEntity, resourceSpace.getVersionNumber());
        // Returns 200 with a weak ETag from the entity version, for example W/"4" for version 4.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(entity.getVersion()), true)).build();
    }

    /**
     * Creates a new <code>Field</code> for the <code>TrackerDO</code>.<br/>
     * 
     * @param entity
     *            entity which includes the field information
     * 
     * @param trackerId
     *            The Tracker id
     * 
     * @return the newly created <code>Field</code>.
     * @throws MalformedURLException
     */
    @POST
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/fields")
    @ApiOperation(value = "Create field for tracker", code = 201, response = GetFieldEntity.class, consumes = "application/json", nickname = "addField", responseHeaders = @ResponseHeader(name = "Location", description = "Field endpoint", response = URI.class))
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Field added to tracker successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response createField(
            @ApiParam(value = "Field details", required = true) final PostFieldEntity entity,
            @ApiParam(value = "Tracker id", required = true) @PathParam("trackerId") final String trackerId,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {
        // Creating a field needs the admin category permission, not just view.
        checkPermission(trackerId, TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);
        entity.validate();

        // After the entity checks itself, validateFields checks it again with the caller's
        // session.
        validateFields(entity, sessionKey);

        // create field
        FieldDO fieldDO;
        // The display type USER goes to addUserField with the resolved user keys and user filter;
        // any other type is converted with FieldDisplayType.getFieldDisplayType and sent to
        // addField with values, defaults and pattern.
        if (entity.getFieldDisplayType().equals("USER")) {
            fieldDO = trackerService.addUserField(new TrackerKey(trackerId), entity.getFieldName(),
                    entity.getDisplayLines(), entity.getIsRequired(), entity.getIsDisabled(),
                    entity.getIsHiddenOnCreate(), getUserKeys(entity, sessionKey), entity.getUserFilter(),
                    entity.getHelpText(), new UserSessionKey[] { sessionKey });
        } else {
            fieldDO = trackerService.addField(new TrackerKey(trackerId), entity.getFieldName(),
                    FieldDisplayType.getFieldDisplayType(entity.getFieldDisplayType()), entity.getDisplaySize(),
                    entity.getDisplayLines(), entity.getIsRequired(), entity.getIsDisabled(),
                    entity.getIsHiddenOnCreate(), entity.getValues(), entity.getDefaultValues(), entity.getHelpText(),
                    null, entity.getPattern(), new UserSessionKey[] { sessionKey });
        }

        Map<String, List<String>> relationship = null;
        // The created field is read back as a data object, so a new dropdown gets its relationship
        // loaded just as it would in getAllFields.
        if (fieldDO.getFieldDisplayType().getValue().equals("DROPDOWN")) {
            relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
        }
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(),
                fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        final GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity,
                resourceSpace.getVersionNumber());
        // Returns 201 with a Location URI for the new field and a strong ETag from its version.
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity)
                .tag(new EntityTag(String.valueOf(getEntity.getVersion()))).build();
    }

    /**
     * GET resource for the possible required field list.
     * 
     * @param trackerId
     *            The tracker id
     * @return The list of required fields for given tracker
     */
    @GET
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/reqfields")
    @ApiOperation(value = "Gets possible required field list for tracker", notes = "The list includes the possible fields for tracker", response = ListRequiredFieldsEntity.class, nickname = "getRequiredFieldsForTracker")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returns the list of fields"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 404, message = "Invalid folderId"),
            @ApiResponse(code = 403, message = "Permission denied") })
    public ListRequiredFieldsEntity getPossibleRequiredFields(
            @ApiParam(value = "Tracker id", required = true) @PathParam("trackerId") final String trackerId,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace)
            throws SfApplicationException {
        // This route has no separate permission call; the view category is passed into the base
        // class helper that collects the candidate fields.
        List<FieldNamedValueExtension> fieldsList = getPossibleRequiredFieldsForFolder(trackerId,
                TrackerType.CATEGORY_VIEW.VIEW, sessionKey);
        // The candidate list is wrapped as a ListRequiredFieldsEntity for the request's version
        // number.
        return ListRequiredFieldsEntity.fromFieldValueList(fieldsList, resourceSpace.getVersionNumber());
    }
}
