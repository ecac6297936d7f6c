/*
 * Serves the values of one tracker field as JSON for an asynchronous request. It loads the field
 * named by `fieldid` and takes its tracker from the field's folder. When an `artifactId` is also
 * given and the field is that tracker's status field, it keeps only the values that are targets of
 * the artifact's available transitions from `TrackerUtil`. It then checks edit permission, or
 * admin permission when `fromTrackerField` is true, on that tracker. The values are rendered with
 * `FieldJSONRenderer` into the `json` request attribute before forwarding to `json`.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * This action handles JSON requests for getting the values of a field
 *
 */
public class GetFieldValuesJSONAction extends FieldAction {

    /**
     * Returns the values of the specified field, limited to the allowed
     * transitions when the field is the status field of the given artifact
     */
    @Override
    public ActionForward protectedExecute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
        ) {
        try {
            // The request parameter takes precedence; the request attribute of the same name is
            // consulted only when no `fieldid` parameter was sent.
            String fieldid = request.getParameter( "fieldid" );
            String artifactId = request.getParameter( "artifactId" );

            if (fieldid == null) {
                fieldid = (String) request.getAttribute( "fieldid" );
            }

            FieldService fieldService = ServiceUtil.getFieldService();
            TrackerService tracker = ServiceUtil.getTrackerService();
            FieldDO fieldDO = fieldService.getFieldData( 
                    new FieldKey( fieldid ), new UserSessionKey[ ] { getSessionKey() });
            // The field's folder id is cast to a tracker key and reused for the status-field
            // lookup and for the permission check further down.
            TrackerKey trackerKey = (TrackerKey)fieldDO.getFolderId();

            // Without an `artifactId`, no filtering happens and every value of the field is
            // rendered.
            if ( artifactId != null ) {
                ArtifactDO artifactDO = tracker.getArtifactData(
                        new ArtifactKey( artifactId ), new UserSessionKey[] { getSessionKey() } );

                List<TransitionData> transitionList = TrackerUtil.getTransitionList(
                        request, artifactDO, trackerKey, getSessionKey() );
                FieldValueDO[] fieldValueDOs = fieldDO.getFieldValues();
                // A null transition list gives a zero-length array here. The array is rebuilt from
                // the matches before it is used, so its size only matters when no filtering takes
                // place.
                int allowedFieldValuesCount = (transitionList == null) ? 0 : transitionList.size();
                FieldValueDO[] allowedFieldValueDOs = new FieldValueDO[allowedFieldValuesCount];
                List<FieldValueDO> fieldValues = new ArrayList<FieldValueDO>();
                FieldDO statusField;
                try {
                    // A tracker with no field named `status` is reported as an `SfSystemException`
                    // instead of the `NoSuchObjectException` caught at the end of the method.
                    statusField = fieldService.getFieldData(
                            trackerKey, "status", new UserSessionKey[] { getSessionKey() } );
                } catch ( NoSuchObjectException e ) {
                    throw new SfSystemException("Status field not found in folder " + trackerKey);
                }

                // Filtering applies only when the requested field is the status field itself,
                // compared by guid. For any other field, the artifact lookup above has no effect
                // on the output.
                if ( transitionList != null && statusField != null && 
                        statusField.getId().getGuid().equals(fieldid) ) {
                    // Transitions form the outer loop, so matches come out in transition order.
                    // For example, transitions to `Open` then `Closed` over field values `Closed,
                    // Open` give `[Open, Closed]`. A value named by two transitions is added
                    // twice.
                    for (int i = 0; i < transitionList.size(); i++) {
                        TransitionData transitionRow = transitionList.get( i );
                        for (FieldValueDO fieldValueDO : fieldValueDOs) {
                            if (fieldValueDO != null && fieldValueDO.getValue() != null &&
                                    fieldValueDO.getValue().equals(transitionRow.getToValueName())) {
                                fieldValues.add(fieldValueDO);
                            }
                        }

                    }
                    allowedFieldValueDOs = new FieldValueDO[fieldValues.size()];
                    // The narrowed array replaces the values held by `fieldDO`, so the renderer
                    // sees only allowed targets. When nothing matches, it sees an empty array.
                    fieldDO.setFieldValues( fieldValues.toArray( allowedFieldValueDOs ));
                }
            }

            // `Boolean.valueOf` treats only a case-insensitive `true` as true, so any other value
            // of `fromTrackerField` keeps the edit check.
            Operation operation = ArtifactType.CATEGORY_EDIT.EDIT;
            if ( request.getParameter( "fromTrackerField" ) != null &&
                    Boolean.valueOf(request.getParameter( "fromTrackerField" ) )) {
                operation = TrackerType.CATEGORY_ADMIN.ADMIN;
            }
            // The permission check runs after the field and artifact data are loaded. A denial
            // here ends in the generic error reply below.
            AccessControl.checkPermission( request, operation, trackerKey );
            JSONObject json = FieldJSONRenderer.renderFieldValues(fieldDO);

            // On success the attribute holds the serialized string. The error paths below store
            // the `JSONObject` itself.
            request.setAttribute("json", json.toJSONString() );
            return findForward(mapping, "json");
        } catch ( NoSuchObjectException e ) {
            // A missing object and a denied permission both produce the same generic message, so
            // the client cannot tell them apart.
            JSONObject json = JSONRenderer.renderErrorMessage( "Unexpected error" );
            request.setAttribute( "json", json );
            return findForward( mapping, "json" );
        } catch ( RBACPermissionDeniedException e ) {
            JSONObject json = JSONRenderer.renderErrorMessage( "Unexpected error" );
            request.setAttribute( "json", json );
            return findForward( mapping, "json" );
        }
    }
}
