package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.ejb.impl.AutoAssignHelperBean;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.apps.sfmain.auditing.AuditingEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AutoMonitoringEventFilter;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Builds and validates new tracker artifacts: field requirements, status transitions,
 * auto-assignment, ranking, releases, attachments, tags and the create event.
 */
@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

    @Inject
    private AutoAssignHelperBean autoAssignHelper;
    @EJB
    private FieldService fieldService;
    @EJB
    private PlanningFolderService planningService;
    @EJB
    private AttachmentService attachmentService;
    @EJB
    private CoreService coreService;
    @EJB
    private UserService userService;
    @Inject
    private TagHelper tagHelper;
    /*
     * This method creates an artifact.
     */
    private ArtifactDO createArtifactInternal(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
            String description, String group, String category, String status, String customer, int priority, int estimatedEffort,
            int actualEffort, int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints, String assignedUsername,
            ReleaseKey reportedInKey, ReleaseKey resolvedInKey, ValueMap flexFields, StoredFileDO[] attachmentFiles,
            boolean skipTransitionFieldCheck, boolean allowInvalidValue, String sourceArtfKey, Boolean createAssociation,
            Set<String> tagIds, boolean suppressMessaging, boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException,
            FieldValueLengthException, InvalidFieldValueException, TransitionViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

        // Remember ThreadLocal states and set new values as needed. We need to
        // restore the old state in finally block.
        boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
        // These three ThreadLocal values are read before the try so that the finally block can put
        // them back. The suppress call near the end changes them for the create event only, and
        // without the restore the change would carry over to later work on the same thread.
        boolean autoMonitoringCheckSpecialPropertiesOverride = (Boolean) AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.get();

        boolean recentAccessEventFilterOverride = (Boolean) AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.get();

        try {

            IFolder folder = coreService.getFolderHandle(trackerKey);
            Date closeDate = null;

            PlanningFolderDO pfDO = validatePlanningFolder(trackerKey, planningFolderKey, coreService);

            getTeamAndValidate(trackerKey, teamKey, coreService);

            FieldValueKey groupValueKey = null;
            FieldValueKey categoryValueKey = null;
            FieldValueKey statusValueKey = null;
            FieldValueKey customerValueKey = null;


            FieldDO statusField = null;

            FieldDO[] fields = fieldService.getAllFields(trackerKey, true);

            // Get status field specially
            for (int i = 0; i < fields.length; i++) {
                // If more than one field is named "status", the last one is used.
                if ("status".equals(fields[i].getName())) {
                    statusField = fields[i];
                }
            }

            if (statusField == null) {
                throw new FieldException(trackerKey, "status");
            }

            FieldValueDO targetStatusFieldValue = getTargetStatusField(status, statusField);

            // now get the required list of fields
            FieldValueKey newValue = TransitionConstants.WILDCARD_VALUE_NEW;
            Collection transitionRequiredFieldIds;

            // When skipTransitionFieldCheck is set, the list is empty, so no field counts as
            // required by the transition. The plain getIsRequired checks on priority and
            // assignedTo still apply.
            if (skipTransitionFieldCheck) {
                transitionRequiredFieldIds = new ArrayList();
            } else {
                // The required field ids are those of the transition from the wildcard "new" value
                // to the requested status value.
                transitionRequiredFieldIds = Arrays.asList(fieldService.listRequiredFieldIdsForTransition(statusField.key(), newValue, targetStatusFieldValue.getId().getGuid()));
            }

            ArrayList requiredFlexFields = new ArrayList();

            // The reportedInRelease requirement is only recorded inside the loop. It is checked
            // after auto-assignment.
            boolean isReportedInRequired = false;
            // do validation
            for (int i = 0; i < fields.length; i++) {
                FieldDO field = fields[i];
                boolean isRequiredForTransition = false;
                if (transitionRequiredFieldIds.contains(field.getId().getGuid())) {
                    isRequiredForTransition = true;
                }

                // A flex field (non-null member name) that the transition requires is only
                // collected here and checked later by updateFlexFields. A flex field that the
                // transition does not require falls through to the name checks below.
                if (field.getMemberName() != null && isRequiredForTransition) {
                    requiredFlexFields.add(field.getName());
                } else if (field.getName().equals("group")) {
                    groupValueKey = verifyRequiredAndGetFieldValueKey(group, field, isRequiredForTransition);
                } else if (field.getName().equals("status")) {
                    statusValueKey = verifyRequiredAndGetFieldValueKey(status, field, isRequiredForTransition);
                    if (!skipTransitionFieldCheck) {
                        if (fieldService.isWorkflowEnabled(trackerKey)) {
                            verifyStatusTransitionAndFieldConstraints(null, status, field, isRequiredForTransition, statusValueKey,
                                    true);
                        }
                    }

                    FieldValueDO statusData = fieldService.getFieldValueData(statusValueKey);

                    // Only a status whose value class is "Close" sets a close date at creation.
                    // Any other status leaves closeDate null.
                    if ((statusData.getValueClass()).equals("Close")) {
                        closeDate = new Date();
                    }

                } else if (field.getName().equals("category")) {
                    categoryValueKey = verifyRequiredAndGetFieldValueKey(category, field, isRequiredForTransition);
                } else if (field.getName().equals("customer")) {
                    customerValueKey = verifyRequiredAndGetFieldValueKey(customer, field, isRequiredForTransition);
                } else if (field.getName().equals("reportedInRelease")) {
                    isReportedInRequired = isRequiredForTransition;
                } else if (field.getName().equals("priority")) {
                    // A priority of 0 means no priority was given. It fails only if the field is
                    // required outright or required by the transition.
                    if (priority == 0) {
                        if (field.getIsRequired()) {
                            throw new ArtifactFieldRequiredException(field.getFolderPath(), field.getName());
                        }
                        if (isRequiredForTransition) {
                            throw new TransitionViolationException(field.getFolderPath(), field.getName(), "");
                        }
                    } else {
                        verifyRequiredAndGetFieldValueKey(Integer.toString(priority), field, isRequiredForTransition);
                    }
                } else if (field.getName().equals("assignedTo")) {
                    // Both an empty name and "nobody" count as unassigned.
                    if (field.getIsRequired() && (StringUtil.isEmpty(assignedUsername) || "nobody".equals(assignedUsername))) {
                        throw new ArtifactFieldRequiredException(field.getFolderPath(), field.getName());
                    }
                    if (transitionRequiredFieldIds.contains(field.getId().getGuid()) && (StringUtil.isEmpty(assignedUsername) || "nobody".equals(assignedUsername))) {
                        throw new TransitionViolationException(field.getFolderPath(), field.getName(), "");
                    }
                } else if (field.getName().equals("team")) {
                    if (isRequiredForTransition) {
                        if (teamKey == null) {
                            throw new TransitionViolationException(field.getFolderPath(), "team", "");
                        }
                    }
                } else if (field.getName().equals("planningFolder")) {
                    if (isRequiredForTransition) {
                        if (planningFolderKey == null) {
                            throw new TransitionViolationException(field.getFolderPath(), "planningFolder", "");
                        }
                    }
                } else if (field.getName().equals("remainingEffort")) {
                    // For the effort and points fields, 0 is treated as missing when the
                    // transition requires the field.
                    if (isRequiredForTransition) {
                        if (remainingEffort == 0) {
                            throw new TransitionViolationException(field.getFolderPath(), "remainingEffort", "0");
                        }
                    }
                } else if (field.getName().equals("estimatedEffort")) {
                    if (isRequiredForTransition) {
                        if (estimatedEffort == 0) {
                            throw new TransitionViolationException(field.getFolderPath(), "estimatedEffort", "0");
                        }
                    }
                } else if (field.getName().equals("points")) {
                    if (isRequiredForTransition) {
                        if (points == 0) {
                            throw new TransitionViolationException(field.getFolderPath(), "points", "0");
                        }
                    }
                }
            }

            // Group, status, category and customer must all exist as fields of the tracker.
            // Otherwise their keys stay null, and this is reported as a system error rather than a
            // user error.
            if (groupValueKey == null || statusValueKey == null || categoryValueKey == null || customerValueKey == null) {
                throw new SfSystemException("Missing custom field definition(s) in tracker " + trackerKey + ".");
            }

            // check if need to reset assignTo
            if (StringUtil.isEmpty(assignedUsername) || "nobody".equals(assignedUsername)) {
                AutoAssignField assignField = trackerHelper.getAutoAssignField(trackerKey);
                if (assignField.equals(AutoAssignField.CATEGORY)) {
                    String categoryId = "";
                    categoryId = categoryValueKey.getGuid();
                    assignedUsername = autoAssignHelper.getAutoAssignedUsername(trackerKey, assignField, categoryId);

                } else if (assignField.equals(AutoAssignField.RELEASE)) {
                    // Without a reported-in release, the sentinel "nullRelease" is used as the
                    // lookup id.
                    String reportedId;
                    if (reportedInKey != null) {
                        reportedId = reportedInKey.getGuid();
                    } else {
                        reportedId = "nullRelease";
                    }
                    String resolvedId;
                    if (resolvedInKey != null) {
                        resolvedId = resolvedInKey.getGuid();
                    } else {
                        resolvedId = "nullRelease";
                    }
                    assignedUsername = autoAssignHelper.getAutoAssignedUsername(trackerKey, assignField, reportedId);
                }
            }
            // This check comes after the loop because the loop only records whether
            // reportedInRelease is required.
            if (reportedInKey == null && isReportedInRequired) {
                throw new TransitionViolationException(trackerKey, "reportedInRelease", "");
            }

            // The attachment requirement is matched against the literal id "attachment". Only a
            // null array fails this check; an empty array passes.
            if (attachmentFiles == null && transitionRequiredFieldIds.contains("attachment")) {
                throw new TransitionViolationException(trackerKey, "attachment", "");
            }

            Artifact artifact;

            // Efforts and points are validated before anything is persisted.
            validateEffortsAndStoryPoints(estimatedEffort, remainingEffort, actualEffort, points);

            try {
                artifact = artifactRepository.create(folder, planningFolderKey, teamKey, title, description, priority, estimatedEffort,
                        actualEffort, remainingEffort, autosumming, points, autoSummingPoints, groupValueKey, categoryValueKey,
                        statusValueKey, customerValueKey);

                // The item extension takes the id of the row just created, so it must follow the
                // repository create.
                coreService.createItemExtension(new ArtifactKey(artifact.getId()), folder, planningFolderKey, teamKey, title);
            
                artifact.setCloseDate(closeDate);

                // Flex fields are written after creation because they are stored against the new
                // artifact.
                updateFlexFields(artifact, trackerKey, null, flexFields, fields, requiredFlexFields, skipTransitionFieldCheck,
                        allowInvalidValue, true);

                // Ranking happens only when a planning folder was given. pfDO is non-null exactly
                // in that case.
                if (pfDO != null) {
                    setItemRankSemiUniversalNumber(new ArtifactKey(artifact.getId()), pfDO, true);
                    setRankOnCreate(artifact, pfDO.getProjectId().getGuid());
                }
            } catch (OverflowRankException e) {
                throw new SfSystemException(e);
            }

            ArtifactKey artifactKey = new ArtifactKey(artifact.getId());
            // The assignee may be the auto-assigned name chosen above.
            setAssignedUser(artifactKey, trackerKey, assignedUsername, ArtifactType.CATEGORY_EDIT.EDIT, true);

            if (reportedInKey != null) {
                createAssociatedRelease(artifactKey, reportedInKey, ArtifactReleaseRelationship.getRelationship());
            }

            if (resolvedInKey != null) {
                createAssociatedRelease(artifactKey, resolvedInKey, ArtifactResolvedReleaseRelationship.getRelationship());
            }

            // Create the attachments
            AttachmentDO[] attachments = attachmentService.createAttachments(new ArtifactKey(artifact.getId()), attachmentFiles);

            // The artifact data is read after releases and attachments are added, so the create
            // event carries them.
            ArtifactDO newArtifactData = getArtifactData(artifactKey);

            handleCloneArtifact(sourceArtfKey, artifactKey, createAssociation);

            // Tags are mapped only for a non-empty set. The ids are also set on the data object
            // because it was read before the mapping existed.
            if (tagIds != null && tagIds.size() != 0) {
                tagHelper.createTagArtifactMapping(tagIds, newArtifactData.getId().getGuid());
                newArtifactData.setTagIds(tagIds);
            }
            addAtMentionUsersToMonitoringList(description, newArtifactData);
            setTagDetails(newArtifactData);

            // The suppress flags must be set after all other writes and just before notifyCreate,
            // so that only the create event sees them. The finally block restores the captured
            // values on every path, including failures.
            suppressMessagingAutomonitoringAndRecentAccessUpdate(suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate);
            ItemEvent.notifyCreate(newArtifactData, attachments);

            return (newArtifactData);
        } catch (EJBException e) {
            // An EJBException whose message contains the Oracle code ORA-01461 gets a dedicated
            // message. Every other EJBException is wrapped unchanged.
            if (e.getMessage() != null && e.getMessage().indexOf("ORA-01461") >= 0) {
                throw new SfSystemException(
                        "This is a known bug caused due to your oracle server encoding. Please contact Example Vendor with the following id: artf21012",
                        e);
            } else {
                throw new SfSystemException(e);
            }
        } finally {
            // Reset old ThreadLocal states.
            MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
            AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(autoMonitoringCheckSpecialPropertiesOverride);
            AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(recentAccessEventFilterOverride);

        }
    }

    /**
     * The id-to-name map is looked up only when the artifact has tags.
     */
    private void setTagDetails(ArtifactDO artifactDO) {
        if (artifactDO.getTagIds() != null && artifactDO.getTagIds().size() > 0) {
            Map<String, String> tagIdNameMap = tagHelper.getTagIdNameMap(artifactDO.getTagIds());
            artifactDO.setTagIdNameMap(tagIdNameMap);
        }
    }

    /**
     * The union of all tag ids is resolved with a single lookup, and each artifact then gets the
     * names of its own ids. Artifacts with null or empty tag ids are left unchanged.
     */
    private void setTagDetails(List<ArtifactDO> artifactList) {
        Set<String> allTagIds = new HashSet<>();
        artifactList.stream().filter(artf -> artf.getTagIds() != null && artf.getTagIds().size() > 0).forEach(artf -> allTagIds.addAll(artf.getTagIds()));
        Map<String, String> allTagsIdNameMap = tagHelper.getTagIdNameMap(allTagIds);
        artifactList.stream().filter(artf -> artf.getTagIds() != null && artf.getTagIds().size() > 0).forEach(artf -> {
            Map<String, String> artfTagIdNameMap = artf.getTagIds().stream().sequential().collect(Collectors.toMap(tagId -> tagId, tagId -> allTagsIdNameMap.get(tagId)));
            artf.setTagIdNameMap(artfTagIdNameMap);
        });
    }

    /**
     * When the flag is true, a generic relationship is created from the source object to the new
     * artifact. An invalid relationship is reported as a system error.
     */
    private void createAssociation(String sourceArtfKey, ArtifactKey artifactKey, Boolean createAssociation)
            throws NoSuchObjectException, InvalidUsernameException {
        if (createAssociation) {
            try {
                ObjectKey originKey;
                originKey = coreService.getObjectKey(sourceArtfKey);
                relationshipService.createGenericRelationship(originKey, artifactKey, null);
            } catch (InvalidRelationshipException e) {
                throw new SfSystemException(e);
            }
        }
    }


    /**
     * Convenience overload that runs the transition field check and rejects invalid values.
     */
    public ArtifactDO createArtifact(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
            String description, String group, String category, String status, String customer, int priority, int estimatedEffort,
            int actualEffort, int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints, String assignedUsername,
            ReleaseKey reportedInKey, ReleaseKey resolvedInKey, ValueMap flexFields, StoredFileDO[] attachmentFiles, Set<String> tagIds)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        return createArtifact(trackerKey, planningFolderKey, teamKey, title, description, group, category, status, customer, priority,
                estimatedEffort, actualEffort, remainingEffort, autosumming, points, autoSummingPoints, assignedUsername, reportedInKey,
                resolvedInKey, flexFields, attachmentFiles, false, false, tagIds);
    }

    /**
     * Overload without a team and without automatic summing of points.
     */
    public ArtifactDO createArtifact(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, String title, String description,
            String group, String category, String status, String customer, int priority, int estimatedEffort, int actualEffort,
            int remainingEffort, boolean autosumming, int points, String assignedUsername, ReleaseKey reportedInKey,
            ReleaseKey resolvedInKey, ValueMap flexFields, StoredFileDO[] attachmentFiles, boolean skipTransitionFieldCheck,
            boolean allowInvalidValue, Set<String> tagIds)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        return createArtifact(trackerKey, planningFolderKey, null, title, description, group, category, status, customer, priority,
                estimatedEffort, actualEffort, remainingEffort, autosumming, points, false, assignedUsername, reportedInKey, resolvedInKey,
                flexFields, attachmentFiles, skipTransitionFieldCheck, allowInvalidValue,tagIds);
    }

    /**
     * Returns null when no planning folder is given. A given folder must belong to the same
     * project as the tracker.
     */
    private PlanningFolderDO validatePlanningFolder(TrackerKey trackerKey, PlanningFolderKey planningFolderKey,
            CoreService coreService) throws PlanningFolderRuleViolationException, NoSuchObjectException {
        PlanningFolderDO pfDO = null;
        if (planningFolderKey != null) {
            pfDO = planningService.getPlanningFolderData(planningFolderKey);
            if (!pfDO.getProjectId().equals(coreService.getFolderData(trackerKey).getProjectId())) {
                throw new PlanningFolderRuleViolationException("type_invalid_planning_folder");
            }
        }
        return pfDO;
    }

    /**
     * Returns null when no team is given. A given team must belong to the tracker's project. The
     * team's project id is compared with the guid of the project key.
     */
    private Team getTeamAndValidate(TrackerKey trackerKey, TeamKey teamKey, CoreService coreService) throws TeamAssignmentRuleViolationException, NoSuchObjectException {
        Team teamData = null;
        TeamService teamService = ServiceUtil.getTeamService();
        if (teamKey != null) {
            teamData = teamService.getTeamData(false, teamKey.getGuid(),authenticationService.getCurrentSessionKey().getGuid());
            if (!teamData.getProjectId().equals(coreService.getFolderData(trackerKey).getProjectId().getGuid())) {
                throw new TeamAssignmentRuleViolationException("type_invalid_team");
            }
        }
        return teamData;
    }

    /**
     * The requested status must match a value of the status field exactly. Matching is
     * case-sensitive, and if several values match, the last one wins. No match throws
     * InvalidFieldValueException.
     */
    private FieldValueDO getTargetStatusField(String status, FieldDO statusField) throws InvalidFieldValueException {
        // get the request value status
        FieldValueDO targetStatusFieldValue = null;
        FieldValueDO[] statusFieldValues = statusField.getFieldValues();
        for (int i = 0; i < statusFieldValues.length; i++) {
            FieldValueDO statusFieldValue = statusFieldValues[i];
            if (statusFieldValue.getValue().equals(status)) {
                targetStatusFieldValue = statusFieldValue;
            }
        }

        if (targetStatusFieldValue == null) {
            throw new InvalidFieldValueException("status", null);
        }
        return targetStatusFieldValue;
    }

    /**
     * A user is valid if the cached lookup finds it. NoSuchObjectException is turned into an
     * invalid value error for the field.
     */
    private void validateUserFieldValue(UserKey userKey, FieldDO fieldDO) throws InvalidFieldValueException {
        // check if the user is valid
        try {
            userService.getUserPOJOFromIdUsingCache(userKey.getGuid());
        } catch (NoSuchObjectException err) {
            throw new InvalidFieldValueException(fieldDO.getName(), userKey.getGuid(), "The user " + userKey + " does not exist");
        }
    }

}
