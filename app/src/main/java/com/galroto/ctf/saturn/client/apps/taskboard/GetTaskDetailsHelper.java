/*
 * Builds a DetailedArtifact for a taskboard task from an ArtifactCardDetailTO and the tracker's
 * FieldDO definitions. populateTaskDetails is the only public entry. It copies scalar values
 * straight across and passes each collection through a private converter that rewrites it as lists
 * or maps of plain string-keyed maps. The HttpServletRequest is used only for localization:
 * priority labels and comment dates follow the request's messages and display timezone. The
 * FieldDO array is read twice, once to decide which effort and point values are copied and once to
 * build per-field metadata.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.saturn.client.apps.tracker.DetailedArtifact;
import com.jalvinex.sf.client.apps.projectboards.ArtifactCardDetailTO;
import com.jalvinex.sf.client.apps.projectboards.ArtifactEditorRequiredFieldsTO;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.field.Comment;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * This class helps in populating task details from the given {@link ArtifactCardDetailTO}.
 */
public class GetTaskDetailsHelper {

    /**
     * Populates task details from the given {@link ArtifactCardDetailTO}.
     *
     * @param request HttpServletRequest
     * @param artifactCardDetailTO ArtifactCardDetailTO
     * @param fields FieldDO
     * @return DetailedArtifact
     */
    public static DetailedArtifact populateTaskDetails(HttpServletRequest request,
            ArtifactCardDetailTO artifactCardDetailTO, FieldDO[] fields) {

        DetailedArtifact artifactDetails = new DetailedArtifact();

        // The artifact DO supplies name, title, description, status, priority, version and effort
        // values; the other properties come from the card TO itself.
        ArtifactDO artifactDO = artifactCardDetailTO.getArtifactDO();

        // The artifact's name, not its GUID, becomes the task id.
        artifactDetails.setId(artifactDO.getName());
        artifactDetails.setTitle(artifactDO.getTitle());
        artifactDetails.setDescription(artifactDO.getDescription());

        // Takes the request because it also builds the localized priority map.
        setArtifactData(artifactDO, artifactDetails, request);

        // Status map, selected unit, assigned user, team hierarchy and selected team are handed
        // over without conversion; only the collections are rewritten by helpers.
        artifactDetails.setStatusMap(artifactCardDetailTO.getStatusMap());
        artifactDetails.setSelectedUnitId(artifactCardDetailTO.getSelectedUnitId());
        artifactDetails.setTrackerUnitList(getEffortUnitList(artifactCardDetailTO.getTrackerUnitList()));
        artifactDetails.setAssignedTo(artifactCardDetailTO.getAssignedUser());
        artifactDetails.setAssignedUserList(getAssignedUserList(artifactCardDetailTO.getAssignedList()));
        artifactDetails.setTeamHierarchy(artifactCardDetailTO.getTeamHierarchy());
        artifactDetails.setSelectedTeam(artifactCardDetailTO.getSelectedSimpleTeam());
        // Comment dates are rendered using the request's display timezone, so two requests can get
        // different date strings for the same comment.
        artifactDetails.setComments(getComments(artifactCardDetailTO.getCommentList(), request));
        artifactDetails.setArtifactPermissions(getArtifactPermissions(artifactCardDetailTO.getArtifactPermissons()));

        // Effort and points are set only for fields that appear in the array and are not disabled;
        // otherwise those properties keep whatever DetailedArtifact defaults to.
        setConfigurableFields(artifactDO, fields, artifactDetails);

        // These four steps read only the TO and the field array, and each calls a different
        // setter, so their order among themselves does not matter.
        setOtherRequiredFields(artifactCardDetailTO, artifactDetails);
        setArtifactFieldMetaData(artifactDetails, fields);
        setTransitionWorkFlowRuleData(artifactDetails, artifactCardDetailTO);
        setTransitionWorkFlowHiddenFieldData(artifactDetails, artifactCardDetailTO);

        return artifactDetails;
    }

    /** Populate all the artifact data to {@link DetailedArtifact} from the {@link ArtifactDO} */
    private static void setArtifactData(ArtifactDO artifactDO, DetailedArtifact artifactDetails,
                                        HttpServletRequest request) {

        // The priority map built below holds labels for priority values 0 to 5.
        artifactDetails.setStatus(artifactDO.getStatus());
        artifactDetails.setStatusClass(artifactDO.getStatusClass());
        artifactDetails.setAutoSumming(artifactDO.getAutosumming());
        artifactDetails.setAutoSummingPoints(artifactDO.getAutoSummingPoints());
        artifactDetails.setPriority(artifactDO.getPriority());
        artifactDetails.setPriorityMap(getPriorityMap(request));
        artifactDetails.setVersion(artifactDO.getVersion());
    }


    /** Populates the {@link TrackerUnitDO} to the given list. **/
    private static List<Map<String, Object>> getEffortUnitList(List<TrackerUnitDO> list) {

        // The output keeps the input order, and an empty list gives an empty result. The list must
        // not be null because it is iterated directly.
        List<Map<String, Object>> trackerUnitList = new ArrayList<>();

        for (TrackerUnitDO unitDO : list) {
            Map<String, Object> trackerUnitMap = new HashMap<>();

            trackerUnitMap.put("name", unitDO.getName());
            trackerUnitMap.put("id", unitDO.getId().getGuid());
            // The multiplier is stored as the object the DO returns, which is why the map values
            // are typed Object.
            trackerUnitMap.put("unitMultiplier", unitDO.getBaseUnitMultiplier());

            trackerUnitList.add(trackerUnitMap);
        }

        return trackerUnitList;
    }

    /** Populates the {@link UserRow} to the given list. **/
    private static List<Map<String, String>> getAssignedUserList(List<UserRow> assignList) {

        // Each user becomes a two-entry map of GUID id and full name, in input order; the list
        // must not be null.
        List<Map<String, String>> assignedUserList = new ArrayList<>();

        for (UserRow userRow : assignList) {
            Map<String, String> assignedUserMap = new HashMap<>();
            assignedUserMap.put("id", userRow.getId().getGuid());
            assignedUserMap.put("name", userRow.getFullName());

            assignedUserList.add(assignedUserMap);
        }
        return assignedUserList;
    }

    /** Populates the {@link CommentRow} to the given list and sets the display date format and display
     * timezone to the comment object.
     */
    private static List<Comment> getComments(List<CommentRow> commentList, HttpServletRequest request) {
        List<Comment> comments = new ArrayList<>();

        for (CommentRow c : commentList) {
            final Comment comment = new Comment();
            comment.setId(c.getId().getGuid());
            comment.setCreatedByFullname(c.getCreatedByFullname());
            comment.setDescription(c.getDescription());

            // The date text is the formatted date-time, a space, then the display timezone name
            // from getDisplayName(false, 0). Both parts are resolved from the request, and the
            // timezone is looked up again for every comment.
            comment.setDateCreated(
                    DateUtil.formatDisplayDateTime(c.getDateCreated(), request) + " "
                    + DateUtil.getDisplayTimezone(request).getDisplayName(false, 0));

            comments.add(comment);
        }

        return comments;
    }

    /**  Gets the artifact permission map and populates each permission entry to the
     * list as a separate map.
     * */
    private static List<Map<String, Boolean>> getArtifactPermissions(Map<String, Boolean> permissionsMap) {
        // Turns the permission map into a list of single-entry maps in the map's iteration order;
        // for example {edit=true, delete=false} becomes [{edit=true}, {delete=false}].
        List<Map<String, Boolean>> permissions = new ArrayList<>();

        for(Map.Entry entry : permissionsMap.entrySet()) {
            Map<String, Boolean> permissionMap = new HashMap<>();
            // The raw Map.Entry forces casts. The value is unboxed to boolean, so a null
            // permission value throws NullPointerException.
            permissionMap.put((String) entry.getKey(), (boolean) entry.getValue());

            permissions.add(permissionMap);
        }

        return permissions;
    }

    /** Sets the effort fields related information to {@link DetailedArtifact} from the {@link ArtifactDO}. */
    private static void setConfigurableFields(ArtifactDO artifactDO, FieldDO[] fields, DetailedArtifact artifact) {
        // Names are matched case-insensitively against four fixed names. An enabled field named
        // "EstimatedEffort" copies the estimated effort; if the same field is disabled, nothing is
        // copied. Fields with other names are ignored.
        for (FieldDO field : fields) {

            if ("estimatedEffort".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.setEstimatedEffort(artifactDO.getEstimatedEffort());
            }

            if ("remainingEffort".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.setRemainingEffort(artifactDO.getRemainingEffort());
            }

            if ("actualEffort".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.setActualEffort(artifactDO.getActualEffort());
            }

            if ("points".equalsIgnoreCase(field.getName()) && !field.getIsDisabled()) {
                artifact.setPoints(artifactDO.getPoints());
            }
        }
    }

    /**
     * Sets the "otherFields" property of the {@link DetailedArtifact}  by examining the {@link
     * com.jalvinex.sf.client.apps.projectboards.ArtifactEditorRequiredFieldsTO} returned by the ArtifactCardDetailTO.
     *
     * @param artifactCardDetailTO ArtifactCardDetailTO to read from
     * @param artifact             DetailedArtifact to write to
     */
    private static void setOtherRequiredFields(ArtifactCardDetailTO artifactCardDetailTO, DetailedArtifact artifact) {
        List<ArtifactEditorRequiredFieldsTO> otherRequiredFields
                = artifactCardDetailTO.getOtherRequiredFields();
        Map<String, Object> field;
        List<Map<String, Object>> values = new ArrayList<>();
        List<Map<String, Object>> options;
        Map<String, Object> option;
        Map<String, String> parentChildRelationsData = new HashMap<>();
        for (ArtifactEditorRequiredFieldsTO artifactOtherFieldsTO : otherRequiredFields) {
            // Only TEXT and DROPDOWN fields are converted; fields with any other display type are
            // left out of otherFields.
            if (artifactOtherFieldsTO.getDisplayType().equals(FieldDisplayType.TEXT)) {
                field = new HashMap<>();
                setCommonOtherFieldValues(artifactOtherFieldsTO, field);
                field.put("displayLine", artifactOtherFieldsTO.getDisplayLines());
                // pattern and hasErrors are added together and only when a validation pattern
                // exists, so a missing pattern key means the field has no pattern.
                if (artifactOtherFieldsTO.getValidationPattern() != null) {
                    field.put("pattern", artifactOtherFieldsTO.getValidationPattern());
                    field.put("hasErrors", artifactOtherFieldsTO.hasErrors());
                }
                values.add(field);
            } else if (artifactOtherFieldsTO.getDisplayType().equals(FieldDisplayType.DROPDOWN)) {
                field = new HashMap<>();
                setCommonOtherFieldValues(artifactOtherFieldsTO, field);
                // Keyed by parent field, so if two dropdowns share a parent, only the later one's
                // field id is kept.
                if (artifactOtherFieldsTO.getParentField() != null) {
                    parentChildRelationsData.put(artifactOtherFieldsTO.getParentField(),
                            artifactOtherFieldsTO.getFieldID());
                }
                // Each option entry becomes a map of its key and value; for example "k1" -> "v1"
                // gives {key=k1, value=v1}. Null options add no optionList key, while an empty
                // options map adds an empty list.
                if (artifactOtherFieldsTO.getSelectOptions() != null) {
                    options = new ArrayList<>();
                    for (Map.Entry<String, String> entry : artifactOtherFieldsTO.getSelectOptions().entrySet()) {
                        option = new HashMap<>();
                        option.put("value", entry.getValue());
                        option.put("key", entry.getKey());
                        options.add(option);
                    }
                    field.put("optionList", options);
                }
                values.add(field);
            }
        }
        // Both properties are set even when no field qualified, giving an empty map and an empty
        // list.
        artifact.setParentChildRelation(parentChildRelationsData);
        artifact.setOtherFields(values);
    }

    /**
     * Sets the common properties to the given <code>Map</code> for an
     * <code>ArtifactEditorRequiredFieldsTO</code> object to be saved
     * in <code>otherFields</code>.
     *
     * @param artifactOtherFieldsTO ArtifactEditorRequiredFieldsTO to read from
     * @param field                 Map<String, Object> to write to
     */
    private static void setCommonOtherFieldValues(ArtifactEditorRequiredFieldsTO artifactOtherFieldsTO,
                                                  Map<String, Object> field) {
        field.put("fieldId", artifactOtherFieldsTO.getFieldID());
        // Only the name is HTML-attribute encoded; the id and value are put in as they come.
        field.put("fieldName", Encoder.encodeHtmlAttribute(artifactOtherFieldsTO.getName()));
        field.put("fieldValue", artifactOtherFieldsTO.getFieldValue());
        field.put("displayType", artifactOtherFieldsTO.getDisplayType().toString());
        field.put("isFlexField", artifactOtherFieldsTO.isFlexField());
    }

    /**
     * Sets the metadata such as UI text back onto the <code>DetailedArtifact</code> object to be consumed
     * by client-side code.
     *
     * @param artifact DetailedArtifact
     * @param fields   FieldDO[]
     */
    private static void setArtifactFieldMetaData(DetailedArtifact artifact, FieldDO[] fields) {
        // Metadata is keyed by field GUID, so a GUID repeated in the array keeps only the last
        // entry. Unlike setConfigurableFields, this step includes disabled fields and marks them
        // with isDisabled.
        Map<String, Object> fieldData = new HashMap<>();
        for (FieldDO fieldDO : fields) {
            Map<String, Object> field = new HashMap<>();
            field.put("fieldId", fieldDO.getId().getGuid());
            field.put("fieldName", fieldDO.getName());
            field.put("helpText", fieldDO.getHelpText());
            field.put("isRequired", fieldDO.getIsRequired());
            field.put("isDisabled", fieldDO.getIsDisabled());
            fieldData.put(fieldDO.getId().getGuid(), field);
        }
        artifact.setFieldMetaData(fieldData);
    }

    /**
     * Sets the transition workflow rule data.
     *
     * @param Artifact             DetailedArtifact
     * @param artifactCardDetailTO ArtifactCardDetailTO
     */
    private static void setTransitionWorkFlowRuleData(DetailedArtifact Artifact,
                                                      ArtifactCardDetailTO artifactCardDetailTO) {
        // Copies each key's Set of required field ids into a List under the same key; the list
        // order is the set's iteration order. The TO's map must not be null.
        Map<String, Set<String>> transitionMap = artifactCardDetailTO.getTransitionMap();
        Map<String, List<String>> transition = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : transitionMap.entrySet()) {
            List<String> fields = new ArrayList<>();
            for (String requiredFieldId : entry.getValue()) {
                fields.add(requiredFieldId);
            }
            transition.put(entry.getKey(), fields);
        }
        Artifact.setTransitionData(transition);
    }

    /**
     * Sets the transition workflow hidden field data.
     *
     * @param Artifact             DetailedArtifact
     * @param artifactCardDetailTO ArtifactCardDetailTO
     */
    private static void setTransitionWorkFlowHiddenFieldData(DetailedArtifact Artifact,
                                                             ArtifactCardDetailTO artifactCardDetailTO) {
        // Uses the same Set-to-List conversion as the rule data, applied to the hidden-field map.
        Map<String, Set<String>> transitionMap = artifactCardDetailTO.getTransitionHiddenFieldMap();
        Map<String, List<String>> transition = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : transitionMap.entrySet()) {
            List<String> fields = new ArrayList<>();
            for (String hiddenFieldId : entry.getValue()) {
                fields.add(hiddenFieldId);
            }
            transition.put(entry.getKey(), fields);
        }
        Artifact.setTransitionHiddenField(transition);
    }

    /** Builds the map of priority values to their localized display texts. */
    private static Map<Integer, String> getPriorityMap(HttpServletRequest request) {
        // Keys 0 through 5 each get the "tracker" message "artifact.priority.value." followed by
        // the number; for example, key 3 reads "artifact.priority.value.3". The capacity of 6 only
        // sizes the HashMap.
        Map<Integer, String> priorityMap = new HashMap<>(6);
        for (int i = 0; i < 6; i ++) {
            priorityMap.put(i, MessageUtil.renderString(request, "tracker", "artifact.priority.value." + i));
        }

        return priorityMap;
    }
}
