/*
 * Serves a JSON endpoint that returns the selectable values of a dependent child field for a
 * chosen value of its parent field, in the context of one task. execute resolves the task's
 * tracker and checks view permission on it. It then loads the child field, requires that it lives
 * in that tracker and has a parent field, and finds the chosen parent value by id.
 * AbstractTrackerFieldsUtil supplies the child options for that value, and getFieldValues flattens
 * them into a map of strings, booleans and lists. Any exception leaves the response with
 * ErrorFetchingFieldValues and no field values.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.AbstractTrackerFieldsUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/taskboard/getChildFieldValues")
public class GetChildFieldValues extends JSONServlet<GetChildFieldValuesRequest, GetChildFieldValuesResponse> {

    private static final long serialVersionUID = -5825182691085557586L;
    private static final Logger smLogger = Logger.getLogger(GetChildFieldValues.class);

    @Inject
    private TrackerService tracker;

    @Inject
    private CoreService coreService;

    public GetChildFieldValues() {
	super(GetChildFieldValuesRequest.class);
    }

    @Override
    public GetChildFieldValuesResponse execute(HttpServletRequest req, HttpServletResponse resp,
	    GetChildFieldValuesRequest request, Session session) {

	GetChildFieldValuesResponse response = new GetChildFieldValuesResponse();

	try {
	    // The same session key is passed to every service call below, so all lookups run with the
	    // caller's rights.
	    UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
	    // Validation of Project
	    String projectPath = request.getProjectPath();
	    String artifactId = request.getTaskId();
	    TrackerKey trackerKey = null;
	    ArtifactDO artifactDO = null;
	    // The tracker lookup and permission check run only when both path and task id are
	    // non-empty; projectPath itself is used only for this emptiness test.
	    if (!StringUtil.isEmpty(projectPath) && !StringUtil.isEmpty(artifactId)) {
		artifactDO = tracker.getArtifactData(new ArtifactKey(artifactId), new UserSessionKey[] { sessionKey });
		// The cast expects the task's folder to be a tracker; if it is not, the ClassCastException
		// falls into the catch below.
		trackerKey = (TrackerKey) coreService.getFolderKey(artifactDO.getFolderId().getGuid(),
			new UserSessionKey[] { sessionKey });

		// Permission check
		AccessControl.checkPermission(req, TrackerType.CATEGORY_VIEW.VIEW, trackerKey);
	    }

	    String childId = request.getChildId();
	    String parentValueId = request.getParentId();
	    // Only null is rejected here; an empty child id still goes on to the field lookup.
	    if (childId == null) {
		throw new NoSuchObjectException("Unknown object");
	    }

	    // Get the child field.
	    FieldService fieldService = ServiceUtil.getFieldService();
	    FieldDO childFieldDO = fieldService.getFieldData(new FieldKey(childId), new UserSessionKey[] { sessionKey });

	    // Confines the answer to fields of the task's own tracker. When the guard above was
	    // skipped, trackerKey is null, equals returns false, and the request ends as
	    // ErrorFetchingFieldValues.
	    if (!childFieldDO.getFolderId().equals(trackerKey)) {
		throw new NoSuchObjectException(childFieldDO.getId().getGuid());
	    }

	    // Get the parent field itself, if any.
	    FieldDO parentFieldDO = childFieldDO.getParentField();
	    // A field with no parent has no dependent values to offer, so it is treated like an
	    // unknown object.
	    if (parentFieldDO == null) {
		throw new NoSuchObjectException("Unknown object");
	    }

	    // Get the parent value, one of the possible parent field values.
	    FieldValueDO parentFV = null;
	    // This is a linear scan by guid, and the first match wins. parentFV stays null when no id
	    // was sent or none matches, and that null is passed on unchanged.
	    if (parentValueId != null) {
		for (FieldValueDO fv : parentFieldDO.getFieldValues()) {
		    if (parentValueId.equals(fv.getId().getGuid())) {
			parentFV = fv; // Found the field value object
			break;
		    }
		}
	    }

	    // Now we have the Parent Field Value DO, get All the child Fields of selected Value!
	    Collection<FieldValueDO> allChildFV = AbstractTrackerFieldsUtil.getSelectedFieldValueOptions(sessionKey,
		    parentFV);

	    // Serialize a very small part of the data for transmission over the wire.
	    Map<String, Object> fieldValues = getFieldValues(childFieldDO, allChildFV, parentFieldDO.getName());

	    response.setFieldValues(fieldValues);
	    response.setResponseType(GetChildFieldValuesResponseType.Success);
	} catch (Exception e) {
	    smLogger.error("Error in fetching child field values." + e.getMessage());
	    response.setResponseType(GetChildFieldValuesResponseType.ErrorFetchingFieldValues);
	}

	return response;
    }

    /**
     * Builds a map such as fieldName "Sub Status", fieldIsRequired true, fieldParentName "Status",
     * values [{key: guid, value: "Open"}]; only names, flags and key/value pairs leave the server.
     */
    private static Map<String, Object> getFieldValues(FieldDO fieldDO, Iterable<FieldValueDO> fieldValueDOs,
	    String parentFieldName) {
	Map<String, Object> result = new HashMap<String, Object>();

	result.put("fieldIsRequired", fieldDO.getIsRequired());
	result.put("fieldIsHiddenOnCreate", fieldDO.getIsHiddenOnCreate());
	result.put("fieldIsDisabled", fieldDO.getIsDisabled());
	result.put("fieldName", fieldDO.getName());
	// fieldParentName is left out entirely, not set to null, when the parent name is empty.
	if (!StringUtil.isEmpty(parentFieldName)) {
	    result.put("fieldParentName", parentFieldName);
	}

	List<Object> values = new ArrayList<Object>();

	// A null collection still yields an empty "values" list, so clients always find that key.
	if (fieldValueDOs != null) {
	    for (FieldValueDO fv : fieldValueDOs) {
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("key", fv.getId().getGuid());
		value.put("value", fv.getValue());
		values.add(value);
	    }
	}

	result.put("values", values);
	return result;
    }

}
