/*
 * Serves a tracker through the object API. It loads the tracker via the tracker service and
 * reports a fixed view operation. It answers sub-resource commands by appending key/value text to
 * the caller's buffer. The first command token picks the action: the base class handles
 * "associations", while "fields", "statuses" and "artifacts" go to helpers here. Any remaining
 * tokens refine the request, for example by naming one field. Missing objects, permission denial
 * and query syntax errors mark the resource invalid instead of propagating. The field and status
 * helpers are static and receive the session and tracker key as arguments.
 */
package com.jalvinex.sf.client.apps.sfmain.api;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;
import java.util.Queue;

public class TrackerApiResource extends ObjectApiResource {

    /**
     * These action names are compared with the first command token, which the caller polls before
     * calling handleResourceAction.
     */
    private final static String OBJECT_ACTION_STATUSUS = "statuses";
    private final static String OBJECT_ACTION_FIELDS = "fields";
    private final static String OBJECT_ACTION_ARTIFACTS = "artifacts";


    // Object-specific operations

    /**
     * Return the "view" operation for this object's type.
     */
    @Override
    public Operation getViewOperation() {
        // A fixed constant is returned here rather than a lookup by name on the object's type.
        return TrackerType.CATEGORY_VIEW.VIEW;
    }

    /**
     * Return the path.
     */
    @Override
    public Path getPath() {
        TrackerDO objectDO = (TrackerDO) getObjectDO();
        return objectDO.getPath();
    }

    /**
     * Retrieves the Tracker Data
     *
     * @param sessionKey user session key
     * @param objectKey  tracker key
     * @return returns the TrackerDO
     */
    @Override
    protected ObjectDO retrieveDataObject(UserSessionKey sessionKey, ObjectKey objectKey) {
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        try {
            // The key is cast unchecked, so it must be a TrackerKey.
            return trackerApp.getTrackerData((TrackerKey) objectKey, sessionKey);
        } catch (NoSuchObjectException nse) {
            markAsInvalid();
        }
        return null;
    }

    @Override
    protected void handleResourceAction(StringBuffer buf, String resourceAction, Queue<String> cmdQueue) {
        try {
            // The length is recorded so the code can tell afterwards whether the base class wrote
            // anything. For "associations" the base appends text and the length grows. For an
            // unknown token such as "foo" nothing is appended, so the resource is marked invalid.
            // If the base's relationship lookup throws, it swallows the error before appending
            // anything, so that case is also marked invalid.
            int lengthBeforeBase = buf.length();
            super.handleResourceAction(buf, resourceAction, cmdQueue);
            TrackerDO trackerDO = (TrackerDO) getObjectDO();
            // Any action not matched below, and not answered by the base class, marks the resource
            // invalid.
            if (OBJECT_ACTION_FIELDS.equals(resourceAction)) {
                handleFlexFields(buf, getSessionKey(), trackerDO.key(), cmdQueue);
            } else if (OBJECT_ACTION_STATUSUS.equals(resourceAction)) {
                handleStatuses(buf, getSessionKey(), trackerDO.key());
            } else if (OBJECT_ACTION_ARTIFACTS.equals(resourceAction)) {
                handleArtifacts(buf, cmdQueue);
            } else if (buf.length() == lengthBeforeBase) {
                markAsInvalid();
            }
        } catch (NoSuchObjectException e) {
            // Text that a helper appended before throwing stays in the buffer.
            markAsInvalid();
        }
    }

    /**
     * Converts all available status values to JSON.
     *
     * @param buf
     */
    public static void handleStatuses(StringBuffer buf, UserSessionKey sessionKey, TrackerKey trackerKey)
            throws NoSuchObjectException {
        FieldService fieldService = ServiceUtil.getFieldService();
        // The tracker's status values come from its field named "status" and are written in array
        // order.
        FieldDO statusFieldDO =
                fieldService.getFieldData(trackerKey, "status", sessionKey);
        FieldValueDO[] statusValues = statusFieldDO.getFieldValues();
        // The output looks like objectId:'g', statuses:[{value:'v1', valueClass:'c1'}, {...}].
        // With no values it yields statuses:[].
        buf.append("objectId:'").append(trackerKey.getGuid()).append("'");
        buf.append(", statuses:[");
        for (int i = 0; i < statusValues.length; i++) {
            FieldValueDO statusValue = statusValues[i];
            if (i != 0) {
                buf.append(", ");
            }
            buf.append("{").append("value:'");
            buf.append(js(statusValue.getValue())).append("'");
            buf.append(", ").append("valueClass:'");
            buf.append(js(statusValue.getValueClass())).append("'");
            buf.append("}");
        }
        buf.append("]");
    }

    /**
     * Converts the flexible field values to JSON.
     *
     * @param buf
     */
    public static void handleFlexFields(StringBuffer buf, UserSessionKey sessionKey,
                                        TrackerKey trackerKey, Queue<String> cmdQueue)
            throws NoSuchObjectException {
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        // The map goes from field name to FieldDO and is read with raw types, so the entries are
        // cast.
        Map flexFieldMap = trackerApp.getFlexFieldMap(trackerKey, sessionKey);
        // An empty queue lists the usable field names. Otherwise the next token names the single
        // field whose values are listed.
        if (cmdQueue.isEmpty()) {
            buf.append("objectId:'").append(trackerKey.getGuid()).append("'");
            buf.append(", fieldNames:[");
            boolean firstField = true;
            // The names appear in the map's iteration order.
            for (Object obj : flexFieldMap.entrySet()) {
                Map.Entry entry = (Map.Entry) obj;
                String fieldName = (String) entry.getKey();
                FieldDO fieldDO = (FieldDO) entry.getValue();
                if (fieldDO.getIsDisabled()) {
                    continue;
                }
                // only dropdown and text fields are listed
                if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType())
                        || FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {
                    // The flag changes only when a name is written, so skipped fields never
                    // produce a leading or doubled comma.
                    if (!firstField) {
                        buf.append(",");
                    }
                    buf.append("'").append(js(fieldName)).append("'");
                    firstField = false;
                }
            }
            buf.append("]");
        } else {
            // Only one token is consumed, and any later tokens are ignored.
            String fieldName = cmdQueue.poll();
            FieldDO fieldDO = (FieldDO) flexFieldMap.get(fieldName);
            // For an unknown or disabled name nothing is appended. The resource is still not
            // marked invalid, because the action itself matched "fields".
            if (fieldDO != null && !fieldDO.getIsDisabled()) {
                FieldValueDO[] fieldValues = fieldDO.getFieldValues();
                buf.append("fieldName:'").append(js(fieldDO.getName())).append("'");
                buf.append(", fieldValues:[");
                // A non-required dropdown gets a blank first choice. For values A and B this
                // writes "''," then 'A', ",", 'B', giving fieldValues:['','A','B']. Required
                // dropdowns and text fields get no blank entry.
                if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()) && !fieldDO.getIsRequired()) {
                    buf.append("'',");
                }
                for (int i = 0; i < fieldValues.length; i++) {
                    FieldValueDO fv = fieldValues[i];
                    if (i != 0) {
                        buf.append(",");
                    }
                    buf.append("'").append(js(fv.getValue())).append("'");
                }
                buf.append("]");
            }
        }
    }

    /**
     * Fills the array with the IDs of the artifacts within the tracker.
     *
     * @param buf      where to return the artifact IDs
     * @param cmdQueue
     * @throws NoSuchObjectException thrown when the object was not found
     */
    private void handleArtifacts(StringBuffer buf, Queue<String> cmdQueue)
            throws NoSuchObjectException {
        TrackerDO objectDO = (TrackerDO) getObjectDO();
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        try {
            // The opening text is appended before the listing call, so it is already in the buffer
            // if that call throws.
            buf.append("objectId:'").append(objectDO.key().getGuid()).append("', artifacts:[");
            ArtifactList<ArtifactRow> artifactList = trackerApp.listArtifacts(objectDO.key(), null, getSessionKey());
            boolean firstArtifact = true;
            for (ArtifactRow row : artifactList) {
                if (!firstArtifact) {
                    buf.append(",");
                }
                // Only each artifact's id is written, quoted and comma-separated.
                buf.append("'").append(js(row.getId().getGuid())).append("'");
                firstArtifact = false;
            }
            buf.append("]");
        } catch (RBACPermissionDeniedException e) {
            // Permission and syntax errors from the listing become an invalid mark.
            // NoSuchObjectException instead propagates to handleResourceAction, which marks the
            // resource invalid as well.
            markAsInvalid();
        } catch (SearchQuerySyntaxException e) {
            markAsInvalid();
        }
    }
}
