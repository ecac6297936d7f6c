/*
 * Converts planning-board data between server objects and json-simple JSON. It handles column
 * settings in both directions, permission maps, a localized message bundle, the full artifact
 * detail for the card editor, card lists per column with column totals, and card data after an
 * update or a create. The public render methods each build one result and fill it through the
 * private helpers, which only read the given domain objects and add keys and arrays. No state is
 * kept between calls, since every field is a constant. All column card lists go through
 * getArtifacts, which converts effort values by the column's tracker unit multiplier and decides
 * for each card whether it may be edited.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.preferences.PlanningBoardColumnSetting;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * used to render the data to JSONobjects.
 * 
 */
public class PlanningBoardJSONUtil extends JSONRenderer {
    private static final String KEY_ID = "id";

    private static final String KEY_TEXT = "text";

    private static final String TEAM_ID = "teamId";

    private static final String KEY_VALUE = "value";

    private static final String KEY_NAME = "name";

    /**
     * Key shared by the writer and the reader of column settings; the reader expects its value as
     * a JSON string.
     */
    private static final String INCLUDE_CLOSED_ARTIFACTS = "includeClosedArtifacts";

    /**
     * Top-level key under which getPlanningColumnSelectionSettings looks for the column array, so
     * posted settings must use it.
     */
    public static final String COLUMN_SETTINGS = "columnSettings";

    /**
     * Serves both as the common message key to look up and as the key the text is stored under in
     * the bundle JSON.
     */
    private static final String NO_ARTIFACT_MESSAGE_KEY = "error.no-results-found";

    public static final String ASSIGNED_TO_LIST = "assignedToList";

    public static final String ASSIGNED_TO = "assignedTo";

    public static final String STATUS_FIELD_LIST = "statusList";

    public static final String TEAM_LIST = "teamList";

    public static final String ASSIGN_TEAM = "assignTeam";

    public static final String ASSIGN_TEAM_TITLE = "assignTeamTitle";

    public static final String COMMENTS = "comments";

    public static final String COMMENT_DESCRIPTION = "description";

    public static final String COMMENT_CREATEDBY = "createdBy";

    public static final String COMMENT_DATECREATED = "dateCreated";

    public static final String TRACKER_UNIT_ID = "trackerUnitID";

    public static final String TRACKER_UNIT_LIST = "trackerUnitList";

    private static final String TRACKER_UNIT_MULTIPLIER = "unitMultiplier";

    public static final String OTHER_FIELDS = "otherFields";
    
    public static final String FLEX_FIELDS = "flexFields";

    private static final String TRANSITION_DATA = "transitionData";
    
    private static final String TRANSITION_HIDDEN_FIELD_DATA = "transitionHiddenFieldData";
    
    private static final String FIELD_META_DATA = "fieldMetaData";

    /**
     * Key for the object that maps each dropdown's parent field to its child field id.
     */
    private static final String PARENT_CHILD_MAP = "parentChildMap";

    private static final String IS_REQUIRED = "isRequired";
    
    private static final String HELP_TEXT  = "helpText";

    private static final String TRACKER_LIST = "trackerList";

    private static final String TRACKER_UNIT = "trackerUnit";

    private static final String ARTIFACT_ID = "artifactId";

    private static final String KEY_TRACKER = "tracker";

    private static final String TRACKER_NAME = "trackerName";

    private static final String CURRENT_POINTS = "currentPoints";

    private static final String CARD_COUNT = "cardCount";

    private static final String CAN_EDIT = "canEdit";

    private static final String AVATAR_URL = "avatarUrl";

    private static final String PARENT_ARTIFACT_ID = "parentArtifactId";

    /**
     * Writes one object per column setting, in list order, using the same four keys that
     * getPlanningColumnSelectionSettings reads back, so the two methods must change together. An
     * empty list gives an empty array.
     */
    public static JSONArray renderPlanningColumnSelectionSettings(List<PlanningBoardColumnSetting> columnSettings) {
        JSONArray columnPreferences = new JSONArray();
        JSONObject settings = null;
        for (PlanningBoardColumnSetting columnSetting : columnSettings) {
            settings = new JSONObject();
            settings.put(KEY_ID, columnSetting.getPlanningFolderPath());
            settings.put(KEY_TEXT, columnSetting.getPlanningFolderTitle());
            settings.put(TEAM_ID, columnSetting.getTeamId());
            settings.put(INCLUDE_CLOSED_ARTIFACTS, columnSetting.includeClosedArtifacts());
            columnPreferences.add(settings);
        }
        return columnPreferences;
    }

    /**
     * Copies each permission entry as a primitive boolean; a null value in the map throws
     * NullPointerException on unboxing.
     */
    public static JSONObject renderPlanningColumnPermissions(Map<String, Boolean> permissionsMap) {
        JSONObject permission = new JSONObject();
        for (Entry<String, Boolean> entry : permissionsMap.entrySet()) {
            permission.put(entry.getKey(), entry.getValue().booleanValue());
        }
        return permission;
    }

    /**
     * Reverses renderPlanningColumnSelectionSettings. The COLUMN_SETTINGS array must be present,
     * or the loop throws NullPointerException, and every element must be a JSON object or the cast
     * fails.
     */
    public static List<PlanningBoardColumnSetting> getPlanningColumnSelectionSettings(JSONObject jsonData) {
        List<PlanningBoardColumnSetting> columnSettings = new ArrayList<PlanningBoardColumnSetting>();
        JSONArray columnPreferences = (JSONArray) jsonData.get(COLUMN_SETTINGS);
        PlanningBoardColumnSetting setting = null;
        JSONObject json = null;
        for (Object object : columnPreferences) {
            json = (JSONObject) object;
            setting = new PlanningBoardColumnSetting();
            setting.setPlanningFolderPath((String) json.get(KEY_ID));
            setting.setPlanningFolderTitle((String) json.get(KEY_TEXT));
            setting.setTeamId((String) json.get(TEAM_ID));
            // The flag must arrive as a JSON string, because a JSON boolean fails the String cast.
            // A missing key, or any text other than true (case ignored), yields false, since
            // Boolean.parseBoolean treats null that way.
            setting.setIncludeClosedArtifacts(Boolean.parseBoolean((String) json.get(INCLUDE_CLOSED_ARTIFACTS)));
            columnSettings.add(setting);
        }
        return columnSettings;
    }

    /**
     * Builds a flat key-to-text map for this request, starting from the projectBoards bundle and
     * then adding selected common and tracker strings.
     */
    public static JSONObject renderProjectBoardMessageBundle(HttpServletRequest request) {
        ResourceBundle bundle = MessageUtil.getMessageResourceProperties((request), "projectBoards");
        JSONObject messages = new JSONObject();
        // Bundle keys go in first and the puts below run afterwards, so any bundle key with the
        // same name is replaced by the common or tracker text.
        for (String key : bundle.keySet()) {
            messages.put(key, bundle.getString(key));
        }
        //add the no-results, common and tracker key-val pairs to the message resource
        messages.put(NO_ARTIFACT_MESSAGE_KEY, MessageUtil.renderCommonString((request), NO_ARTIFACT_MESSAGE_KEY));
        messages.put("common.none", MessageUtil.renderCommonString((request), "common.none"));
        messages.put("button.submit", MessageUtil.renderCommonString((request), "button.submit"));
        messages.put("button.close", MessageUtil.renderCommonString((request), "button.close"));
        messages.put("button.cancel", MessageUtil.renderCommonString((request), "button.cancel"));
        messages.put("button.update", MessageUtil.renderCommonString((request), "button.update"));
        messages.put("button.delete", MessageUtil.renderCommonString((request), "button.delete"));
        messages.put("button.ok", MessageUtil.renderCommonString((request), "button.ok"));
        // The lookup key and the stored key differ here: the text of icon.error.text is stored
        // under error.text.
        messages.put("error.text", MessageUtil.renderCommonString((request), "icon.error.text"));
        messages.put("Task.priority", MessageUtil.renderCommonString((request), "Task.priority"));
        messages.put("application.Tracker", MessageUtil.renderCommonString((request), "application.Tracker"));
        messages.put("artifact.title.fieldname", MessageUtil.renderString((request), "tracker",
                "artifact.title.fieldname"));
        messages.put("artifact.description.fieldname", MessageUtil.renderString((request), "tracker",
                "artifact.description.fieldname"));
        messages.put("list.artifacts.createArtifact", MessageUtil.renderString((request), "tracker",
                "list.artifacts.createArtifact"));
        // Priority labels 0 through 5 are added one by one, so a new priority value needs its own
        // entry here.
        messages.put("artifact.priority.value.0", MessageUtil.renderString((request), "tracker",
                "artifact.priority.value.0"));
        messages.put("artifact.priority.value.1", MessageUtil.renderString((request), "tracker",
                "artifact.priority.value.1"));
        messages.put("artifact.priority.value.2", MessageUtil.renderString((request), "tracker",
                "artifact.priority.value.2"));
        messages.put("artifact.priority.value.3", MessageUtil.renderString((request), "tracker",
                "artifact.priority.value.3"));
        messages.put("artifact.priority.value.4", MessageUtil.renderString((request), "tracker",
                "artifact.priority.value.4"));
        messages.put("artifact.priority.value.5", MessageUtil.renderString((request), "tracker",
                "artifact.priority.value.5"));
        messages.put("list.tracker.icon", MessageUtil.renderString((request), "tracker", "list.tracker.icon"));
        return messages;
    }

    /**
     * Builds the full editor view of one artifact and puts it under artifactData. Core fields go
     * in first, then status, team, unit, assignee and comment lists and permissions, then the
     * enabled effort and points fields, the extra required fields, the field metadata and the
     * workflow transition data. Each helper only adds keys to artf, so their order matters only
     * where two of them write the same key.
     */
    public static JSONObject renderArtifactDetail(HttpServletRequest request,
            ArtifactCardDetailTO artifactCardDetailTO, FieldDO[] fields) throws InvalidUsernameException {
        JSONObject result = createJSONObject("render");
        JSONObject artf = new JSONObject();
        ArtifactDO artifactDO = artifactCardDetailTO.getArtifactDO();
        artf.put(KEY_ID, artifactDO.getId().getGuid());
        artf.put("title", artifactDO.getTitle());
        artf.put("description", artifactDO.getDescription());
        setArtifactData(artifactDO, artf);

        artf.put(STATUS_FIELD_LIST, artifactCardDetailTO.getStatusList());
        artf.put(ASSIGN_TEAM, artifactCardDetailTO.getSelectedTeam());
        // Shows the text None when no team is selected; see getAssignedTeamTitle.
        artf.put(ASSIGN_TEAM_TITLE,
                getAssignedTeamTitle(artifactCardDetailTO.getTeamMap(), artifactCardDetailTO.getSelectedTeam()));
        artf.put(TRACKER_UNIT_ID, artifactCardDetailTO.getSelectedUnitId());
        artf.put(TRACKER_UNIT_LIST, getEffortUnitList(artifactCardDetailTO.getTrackerUnitList()));
        artf.put(ASSIGNED_TO, artifactCardDetailTO.getAssignedUser());
        artf.put(ASSIGNED_TO_LIST, getAssignedUserList(artifactCardDetailTO.getAssignedList()));
        artf.put(COMMENTS, getComments(artifactCardDetailTO.getCommentList(), request));
        artf.put("artifactPermissions", renderArtifactPermission(artifactCardDetailTO.getArtifactPermissons()));
        // Effort and points keys appear only for fields that are present in fields and enabled, so
        // consumers must treat them as optional.
        setConfigurableFields(artifactDO, fields, artf);

        // add all additional required fields
        setOtherRequiredFields(artifactCardDetailTO, artf);
        
        //add all field meta data
        setArtifactFieldMetaData(artf, fields);
        
        //add workflow rule data
        setTransitionWorkFlowRuleData(artf, artifactCardDetailTO);

        // added artf data to result
        result.put("artifactData", artf);

        return result;
    }

    /**
     * Shared by the detail renderer and the new-card renderer, so the six keys it writes have the
     * same names in both responses.
     */
    private static void setArtifactData(ArtifactDO artifactDO, JSONObject artf) {
        artf.put("status", artifactDO.getStatus());
        artf.put("statusClass", artifactDO.getStatusClass());
        artf.put("autosumming", artifactDO.getAutosumming());
        artf.put("autoSummingPoints", artifactDO.getAutoSummingPoints());
        artf.put("priority", artifactDO.getPriority());
        artf.put("version", artifactDO.getVersion());
    }

    /**
     * Scans every field and adds the matching artifact value when the field name equals one of
     * four fixed names, case ignored, and the field is not disabled. For example, a field named
     * Points that is enabled and an actualEffort field that is disabled produce only a points key.
     * Fields with other names are ignored.
     */
    private static void setConfigurableFields(ArtifactDO artifactDO, FieldDO[] fields, JSONObject artifact) {
        for (FieldDO field : fields) {
            if ("estimatedEffort".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.put("estimatedEffort", artifactDO.getEstimatedEffort());
            }
            if ("remainingEffort".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.put("remainingEffort", artifactDO.getRemainingEffort());
            }
            if ("actualEffort".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.put("actualEffort", artifactDO.getActualEffort());
            }
            if ("points".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.put("points", artifactDO.getPoints());
            }
        }
    }
    
    /**
     * Adds the extra fields as an array under otherFields and the dropdown parent links under
     * parentChildMap. Only the TEXT and DROPDOWN display types are rendered; fields of any other
     * display type are left out. A null display type throws NullPointerException on the equals
     * call.
     */
    private static void setOtherRequiredFields(ArtifactCardDetailTO artifactCardDetailTO, JSONObject artifact) {
        List<ArtifactEditorRequiredFieldsTO> otherRequiredFields = artifactCardDetailTO.getOtherRequiredFields();
        JSONArray values = new JSONArray();
        JSONObject parentChildRelationsData = new JSONObject();
        for (ArtifactEditorRequiredFieldsTO artifactOtherFieldsTO : otherRequiredFields) {
            if (artifactOtherFieldsTO.getDisplayType().equals(FieldDisplayType.TEXT)) {
                JSONObject field = new JSONObject();
                setCommonOtherFieldValues(artifactOtherFieldsTO, field);
                field.put("displayLine", artifactOtherFieldsTO.getDisplayLines());
                // Pattern and hasErrors are sent together and only when a validation pattern
                // exists, so unvalidated text fields carry no hasErrors key.
                if (artifactOtherFieldsTO.getValidationPattern() != null) {
                    field.put("pattern", artifactOtherFieldsTO.getValidationPattern());
                    field.put("hasErrors", artifactOtherFieldsTO.hasErrors());
                }
                values.add(field);
            } else if (artifactOtherFieldsTO.getDisplayType().equals(FieldDisplayType.DROPDOWN)) {
                JSONObject field = new JSONObject();
                setCommonOtherFieldValues(artifactOtherFieldsTO, field);
                // Maps the parent field to this child's id. If two dropdowns name the same parent,
                // the later one in the list replaces the earlier.
                if (artifactOtherFieldsTO.getParentField() != null) {
                    parentChildRelationsData.put(artifactOtherFieldsTO.getParentField(), artifactOtherFieldsTO
                            .getFieldID());
                }

                if (artifactOtherFieldsTO.getSelectOptions() != null) {
                    JSONArray options = new JSONArray();
                    // Each option flips the map entry: the map key becomes the submitted value and
                    // the map value becomes the displayed text. For example, the entry (x1, High)
                    // gives {text: High, value: x1}.
                    for (Entry<String, String> entry : artifactOtherFieldsTO.getSelectOptions().entrySet()) {
                        JSONObject option = new JSONObject();
                        option.put(KEY_TEXT, entry.getValue());
                        option.put(KEY_VALUE, entry.getKey());
                        options.add(option);
                    }
                    field.put("optionList", options);
                }
                values.add(field);
            }
        }
        // Both keys are always written, as empty containers when no field qualifies.
        artifact.put(PARENT_CHILD_MAP, parentChildRelationsData);
        artifact.put(OTHER_FIELDS, values);
    }
    
    /**
     * Keys the metadata by field GUID rather than by name, so lookups need the id; fields with the
     * same GUID overwrite each other.
     */
    private static void setArtifactFieldMetaData(JSONObject artifact, FieldDO[] fields){
        JSONObject fieldData = new JSONObject();
        for (FieldDO fieldDO : fields) {
            JSONObject field = new JSONObject();
            field.put(KEY_NAME, fieldDO.getName());
            field.put(HELP_TEXT, fieldDO.getHelpText());
            field.put(IS_REQUIRED, fieldDO.getIsRequired());
            fieldData.put(fieldDO.getId().getGuid(), field);
        }
        artifact.put(FIELD_META_DATA, fieldData);
    }

    /**
     * used to add workflow rules to artifact object in client side
     * 
     * @param artifact
     * @param artifactCardDetailTO
     */
    private static void setTransitionWorkFlowRuleData(JSONObject artifact, ArtifactCardDetailTO artifactCardDetailTO) {
        // Turns each map of key to field-id set into an object of arrays; the order inside each
        // array follows the set's iteration order. Both maps must be non-null, or the loops throw
        // NullPointerException.
        Map<String, Set<String>> transitionMap = artifactCardDetailTO.getTransitionMap();
        JSONObject transition = new JSONObject();

        for (Entry<String, Set<String>> entry : transitionMap.entrySet()) {
            JSONArray fields = new JSONArray();
            for (String requiredFieldId : entry.getValue()) {
                fields.add(requiredFieldId);
            }
            transition.put(entry.getKey(), fields);
        }
        artifact.put(TRANSITION_DATA, transition);

        // The hidden-field map is rendered the same way under its own key, so the required ids and
        // the hidden ids for each transition stay separate.
        Map<String, Set<String>> transitionHiddenFieldMap = artifactCardDetailTO.getTransitionHiddenFieldMap();
        JSONObject transitionHiddenField = new JSONObject();

        for (Entry<String, Set<String>> entry : transitionHiddenFieldMap.entrySet()) {
            JSONArray fields = new JSONArray();
            for (String hiddenFieldId : entry.getValue()) {
                fields.add(hiddenFieldId);
            }
            transitionHiddenField.put(entry.getKey(), fields);
        }
        artifact.put(TRANSITION_HIDDEN_FIELD_DATA, transitionHiddenField);
    }

    /**
     * Writes the five keys that every extra field has. The name is passed through
     * Encoder.encodeHtmlAttribute, while the value is sent as given and displayType is sent as its
     * toString text.
     */
    private static void setCommonOtherFieldValues(ArtifactEditorRequiredFieldsTO artifactOtherFieldsTO, JSONObject field) {
        field.put(KEY_ID, artifactOtherFieldsTO.getFieldID());
        field.put(KEY_TEXT, Encoder.encodeHtmlAttribute(artifactOtherFieldsTO.getName()));
        field.put(KEY_VALUE, artifactOtherFieldsTO.getFieldValue());
        field.put("displayType", artifactOtherFieldsTO.getDisplayType().toString());
        field.put("isFlexField", artifactOtherFieldsTO.isFlexField());
    }

    /**
     * Renders each comment with the author's full name and a date string made of the request's
     * display date-time plus the short time zone name. getDisplayName(false, TimeZone.SHORT) gives
     * the standard-time name, for example PST for America/Los_Angeles, even for dates that fall in
     * daylight time.
     */
    private static JSONArray getComments(List<CommentRow> commentList, HttpServletRequest request) {
        JSONArray values = new JSONArray();
        for (CommentRow commentRow : commentList) {
            JSONObject artf = new JSONObject();
            artf.put(COMMENT_DESCRIPTION, commentRow.getDescription());
            artf.put(COMMENT_CREATEDBY, commentRow.getCreatedByFullname());
            artf.put(COMMENT_DATECREATED, DateUtil.formatDisplayDateTime(commentRow.getDateCreated(), request) + " "
                    + DateUtil.getDisplayTimezone(request).getDisplayName(false, TimeZone.SHORT));
            values.add(artf);
        }
        return values;
    }

    /**
     * Each user becomes a value/text pair, with the user GUID as value and the full name as text;
     * this is the same text/value shape used for the dropdown options above.
     */
    private static JSONArray getAssignedUserList(List<UserRow> assignedList) {
        JSONArray values = new JSONArray();
        for (UserRow userRow : assignedList) {
            JSONObject assignedUser = new JSONObject();
            assignedUser.put(KEY_VALUE, userRow.getId().getGuid());
            assignedUser.put(KEY_TEXT, userRow.getFullName());
            values.add(assignedUser);
        }
        return values;
    }

    /**
     * Returns the literal None for a null or empty team id. Otherwise it returns the title from
     * teamData, which is null when the id is not in the map.
     */
    private static String getAssignedTeamTitle(Map<String, String> teamData, String assignedTeam) {
        String teamTitle = "None";
        if (StringUtils.isNotEmpty(assignedTeam)) {
            teamTitle = teamData.get(assignedTeam);
        }
        return teamTitle;
    }

    /**
     * Each unit carries its GUID as value and its base multiplier, in the given list order.
     */
    private static JSONArray getEffortUnitList(List<TrackerUnitDO> units) {
        JSONArray values = new JSONArray();
        for (TrackerUnitDO u : units) {
            JSONObject unitName = new JSONObject();
            unitName.put(KEY_TEXT, u.getName());
            unitName.put(KEY_VALUE, u.getId().getGuid());
            unitName.put(TRACKER_UNIT_MULTIPLIER, u.getBaseUnitMultiplier());
            values.add(unitName);
        }
        return values;
    }

    /**
     * Same boolean copy as renderPlanningColumnPermissions, so a null value throws
     * NullPointerException.
     */
    private static JSONObject renderArtifactPermission(Map<String, Boolean> permissionsMap) {

        JSONObject permission = new JSONObject();
        for (Entry<String, Boolean> entry : permissionsMap.entrySet()) {
            permission.put(entry.getKey(), entry.getValue().booleanValue());
        }
        return permission;
    }

    /**
     * Renders one column: its cards, whether the column's artifact list was truncated, and its
     * count and points totals. Cards get canEdit from userTrackerPermissionList; see getArtifacts.
     */
    public static JSONObject renderPlanningColumnArtifacts(PlanningBoardArtifactColumn artifactColumn,
            List<String> userTrackerPermissionList) {
        JSONObject result = createJSONObject("render");
        result.put("values", getArtifacts(artifactColumn, userTrackerPermissionList));
        result.put("truncated", artifactColumn.getArtifactList().isTruncated());
        result.put("columnInfoData", getColumnInfoData(artifactColumn));

        return result;
    }

    /**
     * Returns only the column totals, without any card data.
     */
    public static JSONObject renderColumnInformationData(PlanningBoardArtifactColumn artifactColumn) {
        JSONObject result = createJSONObject("render");
        result.put("columnInfoData", getColumnInfoData(artifactColumn));
        return result;
    }

    /**
     * Passes no permission list, so every child card is marked editable.
     */
    public static JSONObject renderChildArtifacts(PlanningBoardArtifactColumn artifactColumn) {
        JSONObject result = createJSONObject("render");
        result.put("values", getArtifacts(artifactColumn));
        return result;
    }

    /**
     * Overload with a null permission list, which marks each card editable.
     */
    private static JSONArray getArtifacts(PlanningBoardArtifactColumn artifactColumn) {
        return getArtifacts(artifactColumn, null);
    }

    /**
     * Builds one card object per row of the column's artifact list. Effort values are converted by
     * the column's tracker unit multiplier. The column must therefore carry a non-null
     * pfTrackerUnit, which is also read for every card's unit name.
     */
    private static JSONArray getArtifacts(PlanningBoardArtifactColumn artifactColumn,
            List<String> userTrackerPermissionList) {
        JSONArray values = new JSONArray();
        ArtifactDetailList<ArtifactDetailRow> artifactList = artifactColumn.getArtifactList();
        TrackerUnitDO pfTrackerUnit = artifactColumn.getPfTrackerUnit();
        for (ArtifactDetailRow artifactDetailRow : artifactList) {
            JSONObject artf = new JSONObject();
            artf.put(ARTIFACT_ID, artifactDetailRow.getId().getGuid());
            artf.put("title", Encoder.encodeHtmlAttribute(artifactDetailRow.getTitle()));
            artf.put("status", Encoder.encodeHtmlAttribute(artifactDetailRow.getStatus()));
            artf.put("statusClass", artifactDetailRow.getStatusClass());
            artf.put("priority", artifactDetailRow.getPriority());
            // Rows assigned to the username nobody, case ignored, get a null assignee; all other
            // rows get the encoded full name.
            artf.put(ASSIGNED_TO,
                    artifactDetailRow.getAssignedToUsername().equalsIgnoreCase("nobody") ? null
                            : Encoder.encodeHtmlAttribute(artifactDetailRow.getAssignedToFullname()));
            // Points and each of the three effort values are sent only when the row does not mark
            // them disabled, so a missing key means that value is disabled for the row.
            if (!artifactDetailRow.getPointsDisabled()) {
                artf.put("points", artifactDetailRow.getPoints());
            }
            if (!artifactDetailRow.getEstimatedEffortDisabled()) {
                // PlanningFolderUtil returns the converted value as text, which is parsed back to
                // a double; text that is not a number throws NumberFormatException.
                artf.put("estimatedEffort", Double.parseDouble(PlanningFolderUtil
                        .updateValueAccordingToUnitMiltiplier(artifactDetailRow.getEstimatedEffort(), pfTrackerUnit
                                .getBaseUnitMultiplier())));
            }
            if (!artifactDetailRow.getActualEffortDisabled()) {
                artf.put("actualEffort", Double.parseDouble(PlanningFolderUtil
                        .updateValueAccordingToUnitMiltiplier(artifactDetailRow.getActualEffort(), pfTrackerUnit
                                .getBaseUnitMultiplier())));
            }
            if (!artifactDetailRow.getRemainingEffortDisabled()) {
                artf.put("remainingEffort", Double.parseDouble(PlanningFolderUtil
                        .updateValueAccordingToUnitMiltiplier(artifactDetailRow.getRemainingEffort(), pfTrackerUnit
                                .getBaseUnitMultiplier())));
            }
            artf.put("trackerIcon", artifactDetailRow.getTrackerIcon());
            artf.put(KEY_TRACKER, artifactDetailRow.getFolderPathString());
            artf.put(TRACKER_NAME, Encoder.encodeHtmlAttribute(artifactDetailRow.getFolderTitle()));
            // True whenever the dependency children value is non-null, regardless of its contents.
            artf.put("hasChildren", artifactDetailRow.getDependencyChildren() != null);
            artf.put(PARENT_ARTIFACT_ID,
                    (artifactDetailRow.getDependencyParent() != null) ? artifactDetailRow.getDependencyParent()
                            .getGuid() : null);
            // A null list means no permission filtering and grants edit on every card. Otherwise a
            // card is editable only when its folder GUID is in the list, so an empty list disables
            // editing on all cards.
            if (userTrackerPermissionList == null) {
                artf.put(CAN_EDIT, true);
            } else {
                artf.put(CAN_EDIT, userTrackerPermissionList.contains(artifactDetailRow.getFolderId().getGuid()));
            }
            artf.put(TRACKER_UNIT, Encoder.encodeHtmlAttribute(pfTrackerUnit.getName()));
            artf.put("version", artifactDetailRow.getVersion());
            // The avatar is looked up by username, not by full name, and is requested even for
            // rows assigned to nobody.
            artf.put(AVATAR_URL, TrackerUtil.getAvatarUrl(artifactDetailRow.getAssignedToUsername()));
            values.add(artf);
        }
        return values;
    }

    /**
     * Renders the whole board as three parallel arrays under artifacts: card lists, truncation
     * flags and column totals, each indexed by column position. For example, two columns A and B
     * give [[cardsA, cardsB], [truncA, truncB], [infoA, infoB]]. No permission list is passed, so
     * every card is marked editable.
     */
    public static JSONObject renderPlanningBoardArtifacts(List<PlanningBoardArtifactColumn> artifactColumns) {
        JSONObject result = createJSONObject("render");
        JSONArray values = new JSONArray();
        JSONArray artifactJSONList = new JSONArray();
        JSONArray truncatedJSONList = new JSONArray();
        JSONArray columnDataJSONList = new JSONArray();
        for (PlanningBoardArtifactColumn artifactColumn : artifactColumns) {
            artifactJSONList.add(getArtifacts(artifactColumn));
            truncatedJSONList.add(artifactColumn.getArtifactList().isTruncated());
            columnDataJSONList.add(getColumnInfoData(artifactColumn));
        }
        values.add(artifactJSONList);
        values.add(truncatedJSONList);
        values.add(columnDataJSONList);
        result.put("artifacts", values);
        return result;
    }
    
    /**
     * Reads the card count, points capacity and current points that the column already holds;
     * nothing is summed here.
     */
    private static JSONObject getColumnInfoData(PlanningBoardArtifactColumn artifactColumn){
        JSONObject columnInfoData = new JSONObject();
        columnInfoData.put(CARD_COUNT, artifactColumn.getArtifactCount());
        columnInfoData.put("pointsCapacity", artifactColumn.getPointsCapacity());
        columnInfoData.put(CURRENT_POINTS, artifactColumn.getCurrentPoints());
        return columnInfoData;
    }

    /**
     * Updates the caller's posted data in place and returns it under data. Effort keys are
     * replaced only when they were already present, and each is recalculated from the saved
     * artifact and converted by the tracker unit multiplier. Version, avatar, unit name, points
     * and priority are always overwritten. For example, data holding only remainingEffort leaves
     * estimatedEffort and actualEffort absent.
     */
    public static JSONObject renderArtifactUpdateData(JSONObject data, ArtifactDO artifact,
            TrackerUnitDO pfTrackerUnit) {
        JSONObject result = createJSONObject("render");
        // statusClass is taken from the saved artifact, not from the posted data.
        data.put("statusClass", artifact.getStatusClass());
        if (data.get("estimatedEffort") != null) {
            data.put("estimatedEffort", Double.parseDouble(PlanningFolderUtil
                    .updateValueAccordingToUnitMiltiplier(artifact.getEstimatedEffort(), pfTrackerUnit
                            .getBaseUnitMultiplier())));
        }

        if (data.get("actualEffort") != null) {
            data.put("actualEffort", Double.parseDouble(PlanningFolderUtil
                    .updateValueAccordingToUnitMiltiplier(artifact.getActualEffort(), pfTrackerUnit
                            .getBaseUnitMultiplier())));
        }
        if (data.get("remainingEffort") != null) {
            data.put("remainingEffort", Double.parseDouble(PlanningFolderUtil
                    .updateValueAccordingToUnitMiltiplier(artifact.getRemainingEffort(), pfTrackerUnit
                            .getBaseUnitMultiplier())));
        }
        data.put("version", artifact.getVersion());
        data.put(AVATAR_URL, TrackerUtil.getAvatarUrl(artifact.getAssignedTo()));
        data.put(TRACKER_UNIT, pfTrackerUnit.getName());
        data.put("points", artifact.getPoints());
        data.put("priority", artifact.getPriority());
        result.put("data", data);
        return result;
    }

    /**
     * The JSON key is spelled isUnSupported, with a capital S, so any reader must use that
     * spelling.
     */
    public static JSONObject getTrackerConfigJSON(boolean isUnsupported, boolean hasCreatePermission) {
        JSONObject result = createJSONObject("render");
        result.put("isUnSupported", isUnsupported);
        result.put("hasCreate", hasCreatePermission);
        return result;
    }

    /**
     * This method returns the tracker List.
     * 
     * @param trackerList
     * @return tracker List
     */
    public static JSONObject renderAddArtifactCard(TrackerList trackerList) {
        // Wraps the tracker array from renderTrackersForProject under trackerList.
        JSONObject result = createJSONObject("render");
        result.put(TRACKER_LIST, renderTrackersForProject(trackerList));
        return result;
    }

    /**
     * Validate.notNull throws IllegalArgumentException with the given message for a null list.
     * Elements are cast to TrackerRow, so any other element type throws ClassCastException. Each
     * tracker becomes a value/text pair of path string and title.
     */
    public static JSONArray renderTrackersForProject(TrackerList trackerList) {
        Validate.notNull(trackerList, "tracker list is null");
        JSONArray trackerArray = new JSONArray();
        for (Object tracker : trackerList) {
            JSONObject trackerJSON = new JSONObject();
            trackerJSON.put(KEY_VALUE, ((TrackerRow) tracker).getPathString());
            trackerJSON.put(KEY_TEXT, ((TrackerRow) tracker).getTitle());
            trackerArray.add(trackerJSON);
        }
        return trackerArray;
    }

    /**
     * post creation of an artifact this method is returning the artifact created.
     * 
     * @param artifactDO
     * @param fields
     * @return artifactCard JSONOBJECT
     */
    public static JSONObject renderArtifactCardData(ArtifactDO artifactDO, FieldDO[] fields, TrackerDO trackerDO,
            TrackerUnitDO pfTrackerUnit, List<String> userTrackerPermissionList) {
        // Builds the card for a newly created artifact using most of the card keys that
        // getArtifacts writes, plus description and the autosumming values from setArtifactData.
        JSONObject artf = createJSONObject("render");
        artf.put(ARTIFACT_ID, artifactDO.getId().getGuid());
        artf.put("title", Encoder.encodeHtml(artifactDO.getTitle()));
        artf.put("description", Encoder.encodeHtml(artifactDO.getDescription()));
        setArtifactData(artifactDO, artf);

        artf.put(ASSIGNED_TO, "nobody".equalsIgnoreCase(artifactDO.getAssignedTo()) ? null : artifactDO
                .getAssignedTo());

        artf.put("trackerIcon", trackerDO.getIcon());
        artf.put(KEY_TRACKER, trackerDO.getPath().getFolderPathString());
        artf.put(TRACKER_NAME, Encoder.encodeHtmlAttribute(trackerDO.getTitle()));
        // A new artifact is sent with hasChildren false and no parentArtifactId key.
        artf.put("hasChildren", false);

        artf.put(TRACKER_UNIT, Encoder.encodeHtmlAttribute(pfTrackerUnit.getName()));

        // Same edit rule as getArtifacts: a null list allows editing; otherwise the artifact's
        // folder GUID must be in the list.
        if (userTrackerPermissionList == null) {
            artf.put(CAN_EDIT, true);
        } else {
            artf.put(CAN_EDIT, userTrackerPermissionList.contains(artifactDO.getFolderId().getGuid()));
        }
        artf.put(AVATAR_URL, TrackerUtil.getAvatarUrl(artifactDO.getAssignedTo()));
        // Efforts and points are added last through setConfigurableFields, and only for enabled
        // fields.
        setConfigurableFields(artifactDO, fields, artf);
        return artf;
    }

}
