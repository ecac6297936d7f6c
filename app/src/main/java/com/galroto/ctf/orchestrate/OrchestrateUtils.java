/*
 * Builds JSON descriptions of a tracker and looks up its status values through the tracker and
 * field services. getTrackerStateMessage wraps the tracker object from getTrackerData together
 * with the application's go URL. The other two helpers map a status name to its value id and
 * report whether a project has an EventQ plug link.
 */
package com.galroto.ctf.orchestrate;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OrchestrateUtils {
    private static final String GO_URL_SUFFIX = "sf/go";
    private static final String TRACKER_ARTF_PREFIX = "artf";
    /**
     * Sent as the regex that tells the receiver how ids for this key look: "artf" followed by one
     * or more digits.
     */
    private static final String TRACKER_ARTF_PATTERN = "artf\\d+";
    private static final String ICON_PATH = "sf-images/tracker/icons/";

    /**
     * Status values are included only when the value class is non-null and the value text is
     * non-empty. The icon URL joins the server root, ICON_PATH and the tracker's icon name.
     */
    private static JSONObject getTrackerData(String trackerId)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        final TrackerDO trackerData =
                ServiceUtil.getTrackerService().getTrackerData(new TrackerKey(trackerId), false, new UserSessionKey[0]);
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", TRACKER_ARTF_PREFIX);
        jsonObject.put("regex", TRACKER_ARTF_PATTERN);
        jsonObject.put("id", trackerData.getId().getGuid());
        jsonObject.put("name", trackerData.getPath().getPathString());
        jsonObject.put("icon", NetworkUtil.getAppServerRootUrl() + "/" + ICON_PATH + trackerData.getIcon());
        final JSONArray statuses = new JSONArray();
        final FieldDO fieldData = 
                ServiceUtil.getFieldService().getFieldData((TrackerKey)trackerData.getId(), "status", new UserSessionKey[0]);
        final FieldValueDO[] statusValues = fieldData.getFieldValues();
        for (int i=0; i < statusValues.length; i++) {
            if (statusValues[i].getValueClass() != null && !StringUtil.isEmpty(statusValues[i].getValue())) {
                final JSONObject status = new JSONObject();
                status.put("id", statusValues[i].getId().getGuid());
                status.put("name", statusValues[i].getValue());
                statuses.add(status);
            }
        }
        jsonObject.put("statuses", statuses);
        return jsonObject;
    }
    /**
     * An empty or null id is rejected before any service call. The result has "url", the server
     * root plus "/sf/go", and "tracker", the object from getTrackerData.
     */
    public static JSONObject getTrackerStateMessage(String trackerId)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        if (StringUtil.isEmpty(trackerId)){
            throw new IllegalArgumentException("TrackerId id cannot be null or empty.");
        }

        final JSONObject trackerData = getTrackerData(trackerId);
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("url", NetworkUtil.getAppServerRootUrl() + "/" + GO_URL_SUFFIX);
        jsonObject.put("tracker", trackerData);
        return jsonObject;
    }

    /**
     * Compares names exactly and case-sensitively, returns the first match's id, and returns null
     * when none match; statusFieldValue must be non-null.
     */
    public static String getTrackerStatusFieldValueId(String trackerId, String statusFieldValue) throws NoSuchObjectException {
        final FieldDO fieldDO = ServiceUtil.getFieldService().getFieldData(new TrackerKey(trackerId), "status", new UserSessionKey[0]);
        for (FieldValueDO fieldValueDO : fieldDO.getFieldValues()){
            if (statusFieldValue.equals(fieldValueDO.getValue())){
                return fieldValueDO.getId().getGuid();
            }
        }
        return null;
    }

    /**
     * The link id is discarded: the result is true when the lookup returns and false when it
     * raises NoSuchObjectException.
     */
    public static boolean isOrchestrateIntegrated(String projectId) {
        final PluggableService pluggableService = ServiceUtil.getPluggableService();
        try{
            pluggableService.getLinkIdByPlugName(projectId, "EventQ", new UserSessionKey[0]);
            return true;
        } catch (NoSuchObjectException e) {
        }
        return false;
    }
}
