/*
 * Serves the in-line editing of artifacts in a list as a Struts action that answers with JSON. A
 * request carrying initParameters gets one page-level payload: field ids for the chosen columns,
 * help texts, required and user-filter data, parent/child field families, nested dependent-value
 * trees, effort values and the user's date pattern. Any other request asks for the choices of one
 * field and gets a map of option key to label, plus orderElementsArray giving the display order.
 * For the page-level payload, returnMatchedFieldIds fills a shared HierarchyContext by building
 * the family map and a FieldHierarchy, whose ValueHierarchy objects each turn one child-to-parent
 * field chain into a tree of values.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MassUpdateArtifactsInLineEditFieldDataHandlerAction extends AbstractAction {

    /**
     * Key of the read flag in each FieldHierarchy chain entry; the flag becomes true once that
     * field has been placed in a hierarchy.
     */
    private static String smBooleanKey = "booleanRead";
    /**
     * Key of the parent field GUID in each FieldHierarchy chain entry.
     */
    private static String smValueKey = "value";

    private static final Logger smLogger = Logger.getLogger(MassUpdateArtifactsInLineEditFieldDataHandlerAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping aMap, ActionForm aForm, HttpServletRequest aRequest,
            HttpServletResponse aResponse) {

        // Only the presence of initParameters matters; its value is never read.
        String param = aRequest.getParameter("initParameters");

        if (param != null) {
            loadFieldReferencesForInLineEditing(aResponse, aRequest);
            return null;
        }
        // fieldName is matched by substring or prefix, and the order of the branches matters:
        // userPicker-assignedToFullname contains assignedToFullname but is excluded there and
        // reaches the userPicker branch. A name that matches no branch still gets a reply, holding
        // only an empty orderElementsArray.
        String fieldName = aRequest.getParameter("fieldName");
        String artfId = aRequest.getParameter("artfId");
        TrackerService tracker = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = getSessionKey();
        // json maps option key to label, but JSONObject is a HashMap and loses insertion order, so
        // orderElementsArray records the keys in the order they should be shown.
        JSONObject json = new JSONObject();
        JSONArray orderElementsArray = new JSONArray();

        // Priorities use the fixed keys 0 to 5, each labelled by the message
        // artifact.priority.value.N.
        if (fieldName.contains("priority")) {
            for (int i = 0; i < 6; i++) {
                json.put(i, MessageUtil.renderString(aRequest, TrackerApplication.getName(), "artifact.priority.value."
                        + i));
                orderElementsArray.add(i);
            }
        } else if (fieldName.contains("assignedToFullname") && !fieldName.contains("userPicker")) {
            UserList memberList = null;
            try {
                // Options are the users assignable for the artifact's current data, keyed by user
                // id and labelled by full name; the order array holds their GUIDs. Lookup failures
                // become SfSystemException.
                memberList = (UserList) TrackerUtil.getAssignedUserList(aRequest,
                        tracker.getArtifactData(new ArtifactKey(artfId), new UserSessionKey[] { sessionKey }), false,
                        sessionKey);
            } catch (NoSuchObjectException e) {
                smLogger.debug("Message during getting assignedTo user List : " + artfId, e);
                throw new SfSystemException(e);
            } catch (SearchQuerySyntaxException e) {
                smLogger.debug("Message during getting assignedTo user List : " + artfId, e);
                throw new SfSystemException(e);
            }

            for (final Object o : memberList) {
                final UserRow user = (UserRow) o;
                json.put(user.getId(), user.getFullName());
                orderElementsArray.add(user.getId().getGuid());
            }
        } else if (fieldName.startsWith("user-") && !fieldName.startsWith("userPicker")) {
            // For custom user fields, artfId carries the artifact id, an underscore and the
            // current full names separated by commas. For example, artf1001_Ann Lee,Bob Ray gives
            // extraParams Ann Lee,Bob Ray and artfId artf1001. Keys and values in the map are the
            // same name, so containsValue below is a lookup by name.
            Map<String, String> userNamesMap = new HashMap<String, String>();
            String[] userNames = null;
            String extraParams = artfId.substring(artfId.indexOf("_") + 1);
            // Without an underscore, indexOf gives -1: extraParams becomes the whole string and
            // Math.max turns the end index into 0, leaving artfId empty.
            artfId = artfId.substring(0, Math.max(artfId.indexOf("_"), 0));

            if (extraParams.contains(",")) {
                userNames = extraParams.split(",");
                for (String s : userNames) {
                    userNamesMap.put(s, s);
                    orderElementsArray.add(s);
                }
            } else {
                userNamesMap.put(extraParams, extraParams);
                orderElementsArray.add(extraParams);
            }

            UserList memberList;
            try {
                // Candidates are the users holding the artifact edit permission on this artifact.
                memberList = getAccessControlService().listUsersWithPermissionOnObject(new ArtifactKey(artfId),
                        ArtifactType.CATEGORY_EDIT.EDIT, false, false, true, true, true, false,
                        new UserSessionKey[] { getSessionKey() });
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

            // The GUID of every candidate whose full name is among the current names is appended
            // to values with no separator, and the result is sent as usersValues. In this branch
            // the order array holds names, not GUIDs.
            String values = "";

            for (final Object o : memberList) {
                final UserRow user = (UserRow) o;
                if (userNamesMap.containsValue(user.getFullName())) {
                    values += user.getId().getGuid();
                }
            }
            json.put("usersValues", values);
        } else if (fieldName.startsWith("userPicker")) {

            // Only markup is returned here; the order array stays empty.
            json.put("userPickerLink", getUserPickerLink(artfId, fieldName, aRequest));

        } else if (fieldName.startsWith("reportedInRelease") || fieldName.startsWith("resolvedInRelease")) {

            // Without general release view permission, the reply holds reportedInRelease set to
            // noPermission, under that key for both release fields.
            if (AccessControl.hasGeneralPermission(aRequest, ReleaseType.CATEGORY_VIEW.VIEW)) {

                StringFilterable filterable = ReleaseListFilter.STATUS;

                // Only releases whose status equals active are listed.
                Filter filter = StringFilter.newEqualsFilter(filterable, "active");
                FrsService frs = ServiceUtil.getFrsService();
                DataList releaseList;

                try {
                    releaseList = frs.listProjectReleases(getProjectPath(), filter, true,
                            new UserSessionKey[] { getSessionKey() });
                } catch (RBACPermissionDeniedException | PermissionDeniedException e) {
                    throw new SfSystemException(e);
                } catch (SearchQuerySyntaxException e) {
                    throw new SfSystemException(e);
                }

                // A none option always comes first in the order. It is followed by each release,
                // keyed by its path string and labelled as package title > release title.
                json.put("none", MessageUtil.renderString(aRequest, SfMainApplication.getName(), "value.none"));
                orderElementsArray.add("none");

                for (final Object o1 : releaseList) {
                    final ReleaseRow rr = (ReleaseRow) o1;
                    json.put(rr.getPathString(), rr.getPackageTitle() + " > " + rr.getTitle());
                    orderElementsArray.add(rr.getPathString());
                }
            } else {
                json.put("reportedInRelease", "noPermission");
            }

        } else if (fieldName.startsWith("trackerUnit")) {
            List<TrackerUnitDO> trackerUnitList;
            String selectedUnitKey = "";
            try {
                // Options are the project's unit system, keyed by base unit multiplier, so units
                // with equal multipliers share one key. selectedUnit is the multiplier of the unit
                // whose id matches the folder's unit, compared without regard to case.
                trackerUnitList = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] { sessionKey });
                // A folder GUID starting with tracker reads the unit from that tracker; any other
                // folder is read as a planning folder.
                if (getFolderKey().getGuid().startsWith("tracker")) {
                    selectedUnitKey = tracker.getTrackerData((TrackerKey) getTrackedObjectKey(), false,
                            new UserSessionKey[] { sessionKey }).getTrackerUnitId().getGuid();
                } else {
                    PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
                    selectedUnitKey = planningApp.getPlanningFolderData(getFolderPath(),
                            new UserSessionKey[] { sessionKey }).getTrackerUnitId().getGuid();
                }
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            for (TrackerUnitDO tu : trackerUnitList) {
                json.put(tu.getBaseUnitMultiplier(), tu.getName());
                orderElementsArray.add(tu.getBaseUnitMultiplier());
                if (tu.getId().getGuid().equalsIgnoreCase(selectedUnitKey)) {
                    json.put("selectedUnit", tu.getBaseUnitMultiplier());
                }
            }
        }

        // The order array sits in the same object as the option keys.
        json.put("orderElementsArray", orderElementsArray);

        // The reply is written directly, and returning null tells Struts that no forward follows.
        aResponse.setContentType("text/x-json;charset=UTF-8");
        try {
            json.writeJSONString(aResponse.getWriter());
        } catch (IOException e) {
            throw new SfSystemException(e);
        }

        return null;
    }

    /**
     * Builds the picker markup for one field. artfId may carry a filter after the first
     * underscore, so artf1001_dev splits into artf1001 and dev. Custom user fields, whose names
     * contain user-, get a div for a client-side picker. Every other field gets a link generated
     * on the server for assignedToFullname.
     */
    private String getUserPickerLink(String artfId, String fieldName, HttpServletRequest aRequest) {

        String extraParams = "";
        if (artfId.contains("_")) {
            extraParams = artfId.substring(artfId.indexOf("_") + 1);
            artfId = artfId.substring(0, artfId.indexOf("_"));
        }

        String userPickerImg = "<img src=\"/sf-images/icons/user_picker_icon.png" + "\" align=\"absmiddle\" "
                + " border=\"0\" alt=\"\" >";
        // userPicker-user-owner becomes user-owner; any name without user- maps to
        // assignedToFullname.
        final String fieldReference = fieldName.contains("user-") ? fieldName.replace("userPicker-", "")
                : "assignedToFullname";
        long configNumber;
        Operation operation = null;

        if (fieldName.contains("user-")) {
            configNumber = UserPickerUtil.MULTIPLE_PROJECT_SEARCH_ALL_USERS;
        } else {
            configNumber = UserPickerUtil.PROJECT_ROLE_PERMISSION_NOBODY;
            operation = ArtifactType.CATEGORY_EDIT.EDIT;
        }
        String userFilter = null;
        // With no filter, userFilter stays null, and String.valueOf below then writes the text
        // null into data-user-filter.
        if (!extraParams.isEmpty()) {
            userFilter = extraParams;
        }

        String userpicker = null;
        if (fieldName.contains("user-")) {
            // The element name is artifactId_fieldReference, and each value placed in an attribute
            // goes through Encoder.encodeHtmlAttribute.
            userpicker = "<div"
                    + " ng-bindable=\"\" class=\"core-user-picker\" data-type=\"text\" "
                    + "data-hybrid=\"true\"" + "data-form-name=\"selectArtifactsForm\" " + "data-element-name=\""
                    + Encoder.encodeHtmlAttribute(artfId + "_" + fieldReference) + "\"" + "data-user-filter=\""
                    + Encoder.encodeHtmlAttribute(String.valueOf(userFilter))
                    + "\"></div>";

        } else {
            // In this branch fieldName never contains user-, so path is always the folder path,
            // configNumber is the no-role preset and operation is the edit permission.
            String path = fieldName.contains("user-") ? getProjectPath().toString() : getFolderPath().toString();
            String configId = UserPickerUtil.getConfigurationId("selectArtifactsForm", artfId + "_"
                    + fieldReference, configNumber, operation);
            userpicker = UiUtil.generateUserPickerLink(aRequest, userPickerImg, configId, path,
                    "assignedTo_userPicker", null, null);
        }

        return userpicker;
    }

    /**
     * Writes the field ids, help texts, field hierarchies and effort values needed for in-line editing as JSON.
     */
    private void loadFieldReferencesForInLineEditing(HttpServletResponse aResponse, HttpServletRequest aRequest) {
        HierarchyContext hc = new HierarchyContext();
        // preferredColumns is a list of column names separated by colons; a value without a colon
        // is taken as a single column. Keys and values in selectedColumns are the same name.
        String columnsAsString = aRequest.getParameter("preferredColumns");
        String[] columns = null;
        if (columnsAsString.contains(":"))
            columns = columnsAsString.split(":");

        Map<String, String> selectedColumns = new HashMap<String, String>();
        // Caches, per tracker GUID, whether the user may edit artifacts there, stored as the
        // string true or false.
        Map<String, String> trackerPermissions = new HashMap<String, String>();
        if (columns != null) {
            for (String s : columns) {
                selectedColumns.put(s, s);
            }
        } else {
            selectedColumns.put(columnsAsString, columnsAsString);
        }

        // Effort data is loaded only when at least one effort column is shown.
        boolean containEfforField = hasEffordFields(columns != null ? columns : new String[] { columnsAsString });

        FieldService fieldService = ServiceUtil.getFieldService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(aRequest.getSession());
        Map<String, FieldDO[]> trackerFieldMap = new HashMap<String, FieldDO[]>();
        JSONObject trackerArtifactMap = new JSONObject();
        // Folder keys whose text starts with plan are planning folders; every other key is handled
        // as a tracker.
        boolean isTracker = !RequestUtil.getFolderKey(aRequest).toString().startsWith("plan");
        FieldDO[] allfields = new FieldDO[0];
        // If a tracker is not found, the request fails. For a planning folder, allfields stays
        // empty and an error JSON is set on the request, but the normal reply is still written.
        try {
            allfields = fieldService.getAllFields(RequestUtil.getFolderKey(aRequest), new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException e) {
            if (isTracker) {
                throw new SfSystemException(e);
            }
            JSONObject json = JSONRenderer.renderErrorMessage("Unexpected error");
            aRequest.setAttribute("json", json);
        }
        // The planning folder's artifacts are listed only when no fields came back for the folder
        // itself. Each artifact is mapped to its tracker, fields and edit permission are fetched
        // once per tracker, and effort JSON is built per artifact.
        if (allfields.length == 0 && !isTracker) {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            ArtifactDetailList<ArtifactDetailRow> artifactList;
            try {
                artifactList = trackerApp.listArtifactsInPlanningFolder(new PlanningFolderKey(RequestUtil.getFolderKey(
                        aRequest).getGuid()), null, null, false, false, new UserSessionKey[] { sessionKey });
                for (ArtifactDetailRow ar : artifactList) {
                    String trackerId = ar.getFolderId().getGuid();
                    trackerArtifactMap.put(ar.getId().getGuid(), trackerId);
                    // The null check fetches each tracker's fields only on the first artifact seen
                    // from it.
                    if (trackerFieldMap.get(trackerId) == null)
                        trackerFieldMap.put(trackerId,
                                fieldService.getAllFields(ar.getFolderId(), new UserSessionKey[] { sessionKey }));
                    if (containEfforField) {
                        hc.getArtifactEffortFieldMap().put(
                                ar.getId().getGuid(),
                                getJson(ar.getActualEffort(), ar.getEstimatedEffort(), ar.getRemainingEffort()));
                    }
                    if (trackerPermissions.get(trackerId) == null) {
                        trackerPermissions.put(trackerId, String.valueOf(AccessControl.hasPermission(aRequest,
                                ArtifactType.CATEGORY_EDIT.EDIT, ar.getFolderId())));
                    }
                }
            } catch (RBACPermissionDeniedException e) {
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
        }
        JSONObject fieldNameIds = new JSONObject();
        JSONObject trackerFieldNameIds = new JSONObject();
        // Tracker mode gives one entry keyed by the tracker GUID, plus the required-field and
        // user-filter maps keyed by field id.
        if (isTracker) {
            fieldNameIds = returnMatchedFieldIds(allfields, selectedColumns, hc, true);
            trackerFieldNameIds.put(RequestUtil.getFolderKey(aRequest).getGuid(), fieldNameIds);
            trackerFieldNameIds.put("requiredFlexFieldMap", hc.getRequiredFlexField());
            trackerFieldNameIds.put("flexFieldUserFilterMap", hc.getFlexFieldUserFilter());
        } else {
            // Planning mode gives one entry per tracker, with its edit permission under
            // _has_permission. Each returnMatchedFieldIds call clears the family and identifier
            // maps and replaces the hierarchy map, so those keep only the last tracker handled in
            // HashMap order, while the help-text map accumulates across trackers.
            for (String s : trackerFieldMap.keySet()) {
                fieldNameIds = returnMatchedFieldIds(trackerFieldMap.get(s), selectedColumns, hc, false);
                fieldNameIds.put("_has_permission", trackerPermissions.get(s));
                trackerFieldNameIds.put(s, fieldNameIds);
            }
            trackerFieldNameIds.put("artifactTrackerMap", trackerArtifactMap);

        }
        // These shared maps are read only after every returnMatchedFieldIds call has run.
        trackerFieldNameIds.put("helpTextMap", hc.getFieldHelpTextMap());
        trackerFieldNameIds.put("familyFieldMap", hc.getFamilyFieldMap());
        trackerFieldNameIds.put("hierarchyFieldMap", hc.getHierarchyFieldMap());
        trackerFieldNameIds.put("hierarchyIdentifierMap", hc.getHierarchyIdentifierMap());
        // Tracker mode lists the tracker's artifacts now, while planning mode reuses the efforts
        // gathered per artifact above; in both cases the key is effordFieldMap.
        if (containEfforField) {
            if (isTracker) {
                // A service error in fillTheMapForTracker fails the request.
                trackerFieldNameIds.put("effordFieldMap", fillTheMapForTracker(aRequest, sessionKey, getProjectKey(), hc));
            } else {
                trackerFieldNameIds.put("effordFieldMap", hc.getArtifactEffortFieldMap());
            }
        }

        JSONObject jsonObj = new JSONObject();

        // The date pattern is taken from the current user's data in the session.
        UserDO currentUserData = SessionManager.getUserData(aRequest);
        jsonObj.put("datePattern", DateUtil.getDatePattern(aRequest, currentUserData));
        jsonObj.put("fieldNameIds", trackerFieldNameIds);

        aResponse.setContentType("text/x-json;charset=UTF-8");
        try {
            jsonObj.writeJSONString(aResponse.getWriter());
        } catch (IOException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Writes the three efforts in a fixed order. For example, actual 3, estimated 8 and remaining
     * 5 give {"efforts":[{"estimatedEffort":8,"actualEffort":3,"remainingEffort":5}]}.
     */
    private StringBuffer getJson(int actualEffort, int estimatedEffort, int remainingEffort) {
        final StringBuffer json = new StringBuffer();
        json.append("{\"efforts\":[");
        json.append("{\"estimatedEffort\":");
        json.append(estimatedEffort);

        json.append(",\"actualEffort\":");
        json.append(actualEffort);

        json.append(",\"remainingEffort\":");
        json.append(remainingEffort);
        json.append("}");

        json.append("]}");

        return json;
    }

    /**
     * Lists every artifact of the tracker named by the request's folder key and stores effort JSON
     * per artifact GUID in hc. It returns that same map. The cast requires a tracker key.
     */
    @SuppressWarnings("unchecked")
    private JSONObject fillTheMapForTracker(HttpServletRequest aRequest, UserSessionKey sessionKey,
            ProjectKey projectKey, HierarchyContext hc) {
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(aRequest);
        try {
            ArtifactList<ArtifactRow> artifactList = trackerApp.listArtifacts(trackerKey, null,
                    new UserSessionKey[] { sessionKey });
            for (ArtifactRow artf : artifactList) {
                hc.getArtifactEffortFieldMap().put(
                        artf.getId().getGuid(),
                        getJson(artf.getActualEffort(), artf.getEstimatedEffort(), artf.getRemainingEffort()));
            }
            return hc.getArtifactEffortFieldMap();
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * True if any column names one of the three effort fields, ignoring case; an empty array gives
     * false.
     */
    private boolean hasEffordFields(String[] columns) {
        for (String s : columns) {
            if (s.equalsIgnoreCase("estimatedEffort") || s.equalsIgnoreCase("remainingEffort")
                    || s.equalsIgnoreCase("actualEffort")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns column name to field id for the selected fields of one tracker, and records help
     * texts, required fields and user filters in hc. For every field it also collects parent
     * links, sorted values and required flags, then rebuilds the family map and the hierarchy maps
     * in hc from them.
     */
    private JSONObject returnMatchedFieldIds(FieldDO[] allfields, Map<String, String> selectedColumns,
            HierarchyContext hc, boolean isTracker) {
        final JSONObject fieldNameIds = new JSONObject();
        final JSONObject disabledFields = new JSONObject();
        Map<String, String> parentRelationsMap = new HashMap<String, String>();
        Map<String, List<FieldValueDO>> fieldIdfieldValues = new HashMap<String, List<FieldValueDO>>();
        Map<String, Boolean> requiredList = new HashMap<String, Boolean>();

        for (FieldDO fdo : allfields) {
            // Only fields chosen as columns, by name or by member name, and having an id get an
            // entry. The parent links, values and required flags below are collected for all
            // fields.
            if ((selectedColumns.get(fdo.getName()) != null || selectedColumns.get(fdo.getMemberName()) != null)
                    && fdo.getId() != null) {
                // The member name is preferred as the key, except for display types ending in USER
                // or MULTISELECT, which are keyed by their plain name.
                String nameValue = fdo.getMemberName() != null ? fdo.getMemberName() : fdo.getName();

                if (fdo.getFieldDisplayType().toString().endsWith("USER")
                        || fdo.getFieldDisplayType().toString().endsWith("MULTISELECT")) {
                    nameValue = fdo.getName();
                }
                // Help text is HTML-attribute-encoded. Effort and autosumming fields are keyed by
                // field name, and all others by field GUID.
                if (fdo.getHelpText() != null && !fdo.getHelpText().isEmpty()) {
                    if (!fdo.getName().equalsIgnoreCase("actualEffort")
                            && !fdo.getName().equalsIgnoreCase("estimatedEffort")
                            && !fdo.getName().equalsIgnoreCase("autosumming")
                            && !fdo.getName().equalsIgnoreCase("remainingEffort")) {
                        hc.getFieldHelpTextMap().put(fdo.getId().getGuid(),
                                Encoder.encodeHtmlAttribute(fdo.getHelpText()));
                    } else {
                        hc.getFieldHelpTextMap()
                                .put(fdo.getName(), Encoder.encodeHtmlAttribute(fdo.getHelpText()));
                    }
                }
                if (fdo.getIsRequired()) {
                    hc.getRequiredFlexField().put(fdo.getId(), fdo.getName());
                }

                if (fdo.getUserFilter() != null) {
                    hc.getFlexFieldUserFilter().put(fdo.getId(), fdo.getUserFilter());
                }

                fieldNameIds.put(nameValue, fdo.getId().toString());
                if (fdo.getIsDisabled()) {
                    disabledFields.put(nameValue, true);
                }
            }
            // Records child GUID to parent GUID; this map drives both the family map and
            // FieldHierarchy.
            FieldDO parentField = fdo.getParentField();

            if (parentField != null) {
                String fdoParentGuid = parentField.getId().getGuid();
                parentRelationsMap.put(fdo.getId().getGuid(), fdoParentGuid);
            }

            // Values are sorted by display order and keyed by field GUID. Fields without values
            // get no entry, so a ValueHierarchy finds no list for them.
            final FieldValueDO[] fieldValues = fdo.getFieldValues();
            if (fieldValues != null && fieldValues.length > 0) {
                List<FieldValueDO> list = Arrays.asList(fieldValues);
                Collections.sort(list, new Comparator<FieldValueDO>() {
                    @Override
                    public int compare(FieldValueDO o1, FieldValueDO o2) {
                        return new Integer(o1.getDisplayOrder()).compareTo(o2.getDisplayOrder());
                    }
                });
                fieldIdfieldValues.put(fdo.getId().getGuid(), list);
            }
            requiredList.put(fdo.getId().getGuid(), fdo.getIsRequired());
        }

        // The family map must come from the same relations as the hierarchy built next.
        loadFamilyFieldMap(parentRelationsMap, hc);

        // Cleared so that FieldHierarchy writes fresh hierarchy indexes for this field set.
        hc.getHierarchyIdentifierMap().clear();

        FieldHierarchy fieldHierarchy = new FieldHierarchy(parentRelationsMap, fieldIdfieldValues, requiredList, hc);

        hc.setHierarchyFieldMap(fieldHierarchy.toJSON());
        // When the hierarchy map comes back empty, the identifier map is replaced by an error
        // message object.
        if (hc.getHierarchyFieldMap().isEmpty()) {
            hc.setHierarchyIdentifierMap(JSONRenderer.renderErrorMessage("No hierarchy visible"));
        }
        // Disabled fields are reported only in planning mode.
        if (!isTracker) {
            fieldNameIds.put("disabledFields", disabledFields);
        }
        return fieldNameIds;
    }

    /**
     * Each child's list holds its parent, then its further ancestors, then its descendants. For
     * example, with B under A and C under B, B gets [A, C] and C gets [B, A]. The top parent A
     * then gets [B, C], in map key order.
     */
    private void loadFamilyFieldMap(Map<String, String> parentRelationsMap, HierarchyContext hc) {
        hc.getFamilyFieldMap().clear();
        for (String fieldName : parentRelationsMap.keySet()) {
            // familyRelationshipList holds the ancestors and descendants of the field
            // a family map entry is Entry<child,familyRelationshipList>
            JSONArray familyRelationshipList = new JSONArray();
            String parentRelation = parentRelationsMap.get(fieldName);

            familyRelationshipList.add(parentRelation);
            hc.getFamilyFieldMap().put(fieldName, familyRelationshipList);

            addParentRelationIfExistInKeyHierarchy(parentRelation, parentRelationsMap, familyRelationshipList);
            addChildRelationIfExistInValueHierarchy(fieldName, parentRelationsMap, familyRelationshipList);
        }
        // Top parents are added last because their lists are collected from the child entries
        // built above.
        addTopParentToFamilyMap(parentRelationsMap, hc);
    }

    @SuppressWarnings("unchecked")
    private void addTopParentToFamilyMap(Map<String, String> parentRelationsMap, HierarchyContext hc) {
        // A parent that is not itself a child is a top parent, and its list is every field whose
        // family list names it. A parent repeated in values just rebuilds the same list.
        for (String value : parentRelationsMap.values()) {
            if (!parentRelationsMap.containsKey(value)) {
                // value is a top parent
                JSONArray topParentList = new JSONArray();
                for (Object key : hc.getFamilyFieldMap().keySet()) {
                    JSONArray list = (JSONArray) hc.getFamilyFieldMap().get(key);
                    if (list.contains(value)) {
                        topParentList.add(key);
                    }
                }
                hc.getFamilyFieldMap().put(value, topParentList);
            }
        }
    }

    /**
     * Walks upward, adding each ancestor once. It stops at a field that has no parent entry.
     */
    private void addParentRelationIfExistInKeyHierarchy(String parentRelation, Map<String, String> parentRelationsMap,
            JSONArray relationshipList) {
        if (parentRelationsMap.containsKey(parentRelation)) {
            parentRelation = parentRelationsMap.get(parentRelation);
            if (!relationshipList.contains(parentRelation)) {
                relationshipList.add(parentRelation);
            }
            addParentRelationIfExistInKeyHierarchy(parentRelation, parentRelationsMap, relationshipList);
            return;
        }
    }

    /**
     * Walks downward. Only the first key found with this parent, in map order, is followed, so
     * where a field has several children only one branch is added.
     */
    private void addChildRelationIfExistInValueHierarchy(String childRelation, Map<String, String> parentRelationsMap,
            JSONArray relationshipList) {
        if (parentRelationsMap.containsValue(childRelation)) {
            for (String key : parentRelationsMap.keySet()) {
                if (parentRelationsMap.get(key).equals(childRelation)) {
                    childRelation = key;
                    break;
                }
            }
            if (!relationshipList.contains(childRelation)) {
                relationshipList.add(childRelation);
            }

            addChildRelationIfExistInValueHierarchy(childRelation, parentRelationsMap, relationshipList);
            return;
        }
    }

    /**
     * Splits the parent links into chains and keeps one ValueHierarchy per chain under an index
     * that starts at 1. Each round picks the longest chain that starts at an unread field, then
     * marks its fields read. Rounds end once every child field has been read.
     */
    static class FieldHierarchy {

        /**
         * Hierarchy index mapped to the ValueHierarchy built from one chain.
         */
        private Map<Integer, ValueHierarchy> mHierarchyLevelMap;

        /**
         * Child GUID mapped to an entry holding the read flag and the parent GUID.
         */
        private Map<String, Map<String, Object>> mParentRelationsMap;

        private Map<String, List<FieldValueDO>> mValuesMap;

        private Integer mIndex = 1;

        private Map<String, Boolean> mRequiredList;

        public FieldHierarchy(Map<String, String> parentRelations, Map<String, List<FieldValueDO>> values,
                Map<String, Boolean> requiredList, HierarchyContext hc) {
            this.mHierarchyLevelMap = new HashMap<Integer, ValueHierarchy>();
            // With no relations nothing is built, the required and value maps stay null, and
            // toJSON returns the error message.
            if (!parentRelations.isEmpty()) {
                this.mParentRelationsMap = new HashMap<String, Map<String, Object>>();
                this.mRequiredList = requiredList;
                mValuesMap = values;
                for (String key : parentRelations.keySet()) {
                    if (mParentRelationsMap.get(key) == null) {
                        mParentRelationsMap.put(key, new HashMap<String, Object>());
                    }
                    mParentRelationsMap.get(key).put(smBooleanKey, false);
                    mParentRelationsMap.get(key).put(smValueKey, parentRelations.get(key));
                }
                this.detectHierarchies(hc);
            }

        }

        /**
         * Every round marks at least its starting field read, because each chain begins with an
         * unread key, so the loop ends after at most one round per child field.
         */
        private void detectHierarchies(HierarchyContext hc) {
            Set<String> keySet = this.mParentRelationsMap.keySet();
            List<String> fromChildToParent = null;
            Integer size = 0;
            boolean allHierarchyKeysRead = false;
            while (!allHierarchyKeysRead) {
                fromChildToParent = new ArrayList<String>();
                size = 0;
                List<String> longestChainFromChildToParent = new ArrayList<String>();
                longestChainFromChildToParent = detectLongestChainFromChildToParent(keySet, fromChildToParent);

                // The whole chain's required flag comes from its first field, the deepest child.
                Boolean isRequiered = mRequiredList.get(longestChainFromChildToParent.get(0));
                this.mHierarchyLevelMap.put(mIndex, new ValueHierarchy(longestChainFromChildToParent, mValuesMap,
                        isRequiered));

                // Map every field of the chain to its hierarchy index.
                for (String key : longestChainFromChildToParent) {
                    // A field shared by several chains keeps the index of the last chain that
                    // holds it.
                    hc.getHierarchyIdentifierMap().put(key, mIndex);
                }

                mIndex++;
                allHierarchyKeysRead = getAllHierarchyKeyWereChecked(keySet, allHierarchyKeysRead);

            }

        }

        /**
         * Returns true only when every key's flag is true. The incoming value is overwritten at
         * the first key, so it does not change the result.
         */
        private boolean getAllHierarchyKeyWereChecked(Set<String> keySet, boolean allHierarchyKeysRead) {
            Integer index = 0;
            for (String key : keySet) {
                boolean currentKeyIsRead = (Boolean) this.mParentRelationsMap.get(key).get(smBooleanKey);
                if (index == 0) {
                    allHierarchyKeysRead = currentKeyIsRead;
                } else {
                    allHierarchyKeysRead = allHierarchyKeysRead && (currentKeyIsRead);
                }
                index++;
            }
            return allHierarchyKeysRead;
        }

        /**
         * From each unread key, builds the chain key, parent, grandparent and so on, and keeps the
         * longest one; on ties the first found wins, because the comparison is strict. Read keys
         * are skipped only as starting points, so an ancestor already used can appear again. For
         * example, with C under B, B under A and D under B, one round takes [C, B, A] and the next
         * takes [D, B, A]. The top parent has no entry, so it is never flagged.
         */
        private List<String> detectLongestChainFromChildToParent(Set<String> keySet, List<String> fromChildToParent) {
            Integer size;
            size = 0;
            List<String> longestChainFromChildToParent = new ArrayList<String>();
            for (String key : keySet) {
                boolean currentKeyIsRead = (Boolean) mParentRelationsMap.get(key).get(smBooleanKey);
                if (currentKeyIsRead) {
                    continue;
                }
                fromChildToParent.add(key);
                addParentRelation(key, mParentRelationsMap, fromChildToParent);
                if (size < fromChildToParent.size()) {
                    longestChainFromChildToParent.clear();
                    longestChainFromChildToParent.addAll(fromChildToParent);
                    size = fromChildToParent.size();
                }
                fromChildToParent.clear();

            }
            for (String key : longestChainFromChildToParent) {
                if (this.mParentRelationsMap.containsKey(key)) {
                    this.mParentRelationsMap.get(key).put(smBooleanKey, true);
                }
            }
            return longestChainFromChildToParent;
        }

        /**
         * Adds each ancestor once, walking until a field has no entry in the map.
         */
        private void addParentRelation(String parentRelation,
                Map<String, Map<String, Object>> parentRelationsMap, List<String> relationshipList) {
            if (parentRelationsMap.containsKey(parentRelation)) {
                parentRelation = (String) parentRelationsMap.get(parentRelation).get(smValueKey);
                if (!relationshipList.contains(parentRelation)) {
                    relationshipList.add(parentRelation);
                }
                addParentRelation(parentRelation, parentRelationsMap, relationshipList);
                return;
            }
        }

        /**
         * Hierarchies are keyed by their integer index; with none, the error message object is
         * returned.
         */
        @SuppressWarnings("unchecked")
        public JSONObject toJSON() {

            JSONObject jsonObj = null;
            if (this.mHierarchyLevelMap.isEmpty()) {
                jsonObj = JSONRenderer.renderErrorMessage("No hierarchy visible");
            } else {
                jsonObj = new JSONObject();
                for (final Integer index : this.mHierarchyLevelMap.keySet()) {
                    jsonObj.put(index, this.mHierarchyLevelMap.get(index).toJSON());
                }
            }

            return jsonObj;
        }
    }

    /**
     * Holds one chain of fields and turns the sorted values of its parents, and the values allowed
     * under each parent value, into a nested tree. The tree runs from top-level value down to
     * lists of the deepest child's values.
     */
    static class ValueHierarchy {

        /**
         * Chain ordered from the deepest child first to the top parent last.
         */
        private List<String> mFromChildToParent;

        /**
         * After init, the tree keyed by top-level parent values.
         */
        private Map<String, Object> mHierarchyValuesMap;

        /**
         * Sorted value lists of the chain's fields only, keyed by field GUID.
         */
        private Map<String, List<FieldValueDO>> mVisibleValueFields;

        /**
         * Parent field GUID mapped to its value texts in display order; the deepest child has no
         * entry.
         */
        private Map<String, List<String>> mVisibleSortedValueFields;

        private boolean mRequired;

        public ValueHierarchy(List<String> fromChildToParent, Map<String, List<FieldValueDO>> values,
                Boolean isRequired) {
            this.mFromChildToParent = fromChildToParent;

            this.mHierarchyValuesMap = new LinkedHashMap<String, Object>();
            mVisibleSortedValueFields = new LinkedHashMap<String, List<String>>();
            this.mVisibleValueFields = new HashMap<String, List<FieldValueDO>>();
            for (String valueKey : values.keySet()) {

                if (mFromChildToParent.contains(valueKey) && !mVisibleValueFields.containsKey(valueKey)) {
                    mVisibleValueFields.put(valueKey, values.get(valueKey));
                }
            }
            this.mRequired = isRequired;
            init();

        }

        /**
         * Builds the tree one parent level at a time, from the level just above the child upward.
         * For example, for chain [City, State, Country], the State level gives {CA: [LA, SF]}, and
         * the Country level then gives {US: {CA: [LA, SF]}}.
         */
        private void init() {
            // A NoSuchObjectException from getByParentValue fails the whole build.
            try {
                Map<String, Object> previuosMap = new LinkedHashMap<String, Object>();
                boolean firstParentReading = true;
                for (int i = 1; i < mFromChildToParent.size(); i++) {
                    String parentId = mFromChildToParent.get(i);
                    List<FieldValueDO> parentFieldValues = mVisibleValueFields.get(parentId);
                    // Sorts the stored list in place; a parent field without values has no list
                    // here.
                    Collections.sort(parentFieldValues, new Comparator<FieldValueDO>() {

                        @Override
                        public int compare(FieldValueDO o1, FieldValueDO o2) {
                            return new Integer(o1.getDisplayOrder()).compareTo(o2.getDisplayOrder());
                        }
                    });
                    List<String> parentFieldValuesSorted = new ArrayList<String>();

                    for (FieldValueDO parentFV : parentFieldValues) {
                        parentFieldValuesSorted.add(parentFV.getValue());

                        List<String> allChildValues = new ArrayList<String>();

                        // Allowed child values of this parent value. The cast requires the service
                        // to return a List, which is then sorted in place by the child's display
                        // order.
                        Collection<FieldValueRelationshipDO> validChildFV = ServiceUtil.getFieldService()
                                .getByParentValue(parentFV.key(),
                                        new UserSessionKey[] { AbstractAction.getSessionKey() });
                        List<FieldValueRelationshipDO> validChildFVList = (List<FieldValueRelationshipDO>) validChildFV;
                        Collections.sort(validChildFVList, new Comparator<FieldValueRelationshipDO>() {
                            @Override
                            public int compare(FieldValueRelationshipDO o1, FieldValueRelationshipDO o2) {
                                return new Integer(o1.getChild().getDisplayOrder()).compareTo(o2.getChild()
                                        .getDisplayOrder());
                            }
                        });

                        for (FieldValueRelationshipDO fvr : validChildFVList) {
                            allChildValues.add(fvr.getChild().getValue());
                        }
                        Object value = null;
                        // The first level stores the plain list of child values. Higher levels map
                        // each child value to the subtree built one level below, looked up by
                        // value text, and a value not found there maps to null.
                        if (firstParentReading) {
                            value = allChildValues;
                        } else {
                            Map<String, Object> middleMap = new LinkedHashMap<String, Object>();
                            for (String childValue : allChildValues) {
                                middleMap.put(childValue, previuosMap.get(childValue));
                            }
                            value = middleMap;
                        }

                        mHierarchyValuesMap.put(parentFV.getValue(), value);
                    }
                    if (firstParentReading)
                        firstParentReading = false;
                    // The finished level becomes the lookup for the next one, and the working map
                    // is emptied.
                    previuosMap.clear();
                    previuosMap.putAll(mHierarchyValuesMap);
                    mHierarchyValuesMap.clear();
                    mVisibleSortedValueFields.put(parentId, parentFieldValuesSorted);
                }
                // Once the loop ends, the last level built, the top parent's, is the finished
                // tree.
                mHierarchyValuesMap = previuosMap;
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

        }

        /**
         * The chain is reversed in place rather than copied, so each call flips the stored order,
         * and FieldHierarchy.toJSON calls this once per hierarchy.
         */
        public JSONObject toJSON() {
            JSONObject jsonObj = new JSONObject();

            JSONArray jsonObjList = new JSONArray();

            List<String> fromParentToChild = mFromChildToParent;
            Collections.reverse(fromParentToChild);
            jsonObjList.addAll(fromParentToChild);

            JSONObject jsonObjMap = new JSONObject();
            jsonObjMap.putAll(this.mHierarchyValuesMap);

            jsonObj.put("fromParentToChild", jsonObjList);
            jsonObj.put("hierarchyValuesMap", jsonObjMap);

            jsonObjMap = new JSONObject();
            jsonObjMap.putAll(this.mVisibleSortedValueFields);
            jsonObj.put("sortedValueFieldsMap", jsonObjMap);
            jsonObj.put("required", this.mRequired);

            return jsonObj;
        }
    }

}
