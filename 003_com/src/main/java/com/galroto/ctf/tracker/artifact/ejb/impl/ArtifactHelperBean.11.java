package com.galroto.ctf.tracker.artifact.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.artifact.util.ArtifactField;
import com.twitter.Extractor;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.sfmain.auditing.AuditingEventFilter;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AutoMonitoringEventFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.ValueMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

    /**
     * Result of verifyValidRanking. The two FROM_ values choose which neighbour's rank the new
     * rank is computed from.
     */
    public enum OperationType {
        INVALID_OPERATION,
        NO_OPERATION,
        FROM_ABOVE_OPERATION,
        FROM_BELOW_OPERATION
    }

    @EJB
    private PlanningFolderService planningService;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @EJB
    private CoreService coreService;

    @EJB
    private CommentService commentService;

    @EJB
    private MonitoringService monitoringService;

    @Inject
    private TagHelper tagHelper;

    private static Logger smLogger = Logger.getLogger(ArtifactHelperBean.class);

    /**
     * Enforces change in the team of artifact.
     * The team change is applied to the current artifact and its descendants in the project.
     *
     * @param updatedDO - ArtifactDO to be edited.
     * @param pfEventList - ArtifactDOLists containing the OriginalArtifactDO, UpdatedArtifactDO of the current artf
     *                         and its descendants. Entries that are processed are removed from it.
     * @param teamId - the team id; "None" clears the team. An empty id leaves everything unchanged.
     * @throws VersionMismatchException
     * @throws NoSuchObjectException
     * @throws FieldValueLengthException
     * @return the list containing OriginalArtifactDO, UpdatedArtifactDO for the artifact updates.
     */
    private List<List<ArtifactDO>> enforceTeamChangeForArtifactEdit(ArtifactDO updatedDO, List<List<ArtifactDO>>
            pfEventList, String teamId)
            throws VersionMismatchException, NoSuchObjectException, FieldValueLengthException {
        // An empty team id returns the caller's own list, not a copy, and touches no artifact.
        if (StringUtil.isEmpty(teamId)) {
            return pfEventList;
        }
        List<List<ArtifactDO>> updatedEventsList = new ArrayList<List<ArtifactDO>>();

        TeamKey destinationTeamKey = null;
        ArtifactList<ArtifactRow> descendantList = listDescendantArtifactsInProject((ArtifactKey) updatedDO.getId(),
                updatedDO.getProjectId());
        // "None" (any case) leaves destinationTeamKey null, which clears the team on every
        // affected artifact.
        if (!teamId.equalsIgnoreCase("None")) {
            destinationTeamKey = new TeamKey(teamId);
        }

        // Update the descendant artifacts with the changed Team.
        for (ArtifactRow artifactRow : descendantList) {
            ArtifactKey key = artifactRow.getId();
            Iterator<List<ArtifactDO>> artifactsListIterator = pfEventList.iterator();
            List<ArtifactDO> eventDOs = new ArrayList<ArtifactDO>();
            boolean isDescedantProcessed = false;
            while (artifactsListIterator.hasNext()) {
                List<ArtifactDO> artifactsList = artifactsListIterator.next();
                ArtifactDO originalArtifactDO = artifactsList.get(0);
                ArtifactDO updatedArtifactDO = artifactsList.get(1);
                // Each inner list holds exactly two entries: index 0 is the original DO and index
                // 1 is the updated DO. A descendant that already has a pending edit gets the team
                // on that edited copy, so the other changes are kept.
                if (updatedArtifactDO.getId().equals(artifactRow.getId())) {
                    updatedArtifactDO.setTeamId(destinationTeamKey);//set the updated team
                    coreService.setItemData(updatedArtifactDO);
                    eventDOs.add(originalArtifactDO);
                    eventDOs.add(updatedArtifactDO);
                    updatedEventsList.add(eventDOs);
                    // Removing the matched entry means the caller's list keeps only entries that
                    // are not descendants. The returned list, in turn, holds only descendants.
                    artifactsListIterator.remove();
                    isDescedantProcessed = true;
                    break;
                }
            }
            // descendant not in the event list: update it separately.
            if (!isDescedantProcessed) {
                // Descendants without a pending edit are updated on their own and still contribute
                // an original/updated pair to the returned list.
                eventDOs = setArtifactWithTeam(key, destinationTeamKey);
                updatedEventsList.add(eventDOs);
            }
        }
        // set the updated team to the main artifact as well.
        updatedDO.setTeamId(destinationTeamKey);
        // The main artifact only gets the team set in memory here; unlike the descendants, it is
        // not saved through coreService.
        return updatedEventsList;
    }

    public int getTotalPointsForTeamInPlanningFolder(PlanningFolderKey planningFolderKey, String teamId) {
        ArtifactFields artifactFields = new ArtifactFields();
        Query query = new Query();
        FieldElement folderDeleteElement = query.addMember(artifactFields.extensionItem().folder().deleted(),
                "folderDeleted");
        FieldElement artifactDeleteElement = query.addMember(artifactFields.extensionItem().deleted(), "deleted");
        FieldElement planningFolderElement = query.addMember(
                artifactFields.extensionItem().planningFolder().id(), "planningFolderId");
        FieldElement autoSummingPointsElement = query.addMember(artifactFields.autoSummingPoints(),
                "autoSummingPoints");
        query.addWhere(new EqualityClause(folderDeleteElement, 0, QueryConstants.BOOLEAN_FALSE));//folder not deleted
        query.addWhere(new EqualityClause(artifactDeleteElement, 0, QueryConstants.BOOLEAN_FALSE));//artifact not deleted
        query.addWhere(new EqualityClause(planningFolderElement, 0, planningFolderKey.getGuid()));//pfIds
        // Artifacts whose points are auto-summed are left out of the sum.
        query.addWhere(new EqualityClause(autoSummingPointsElement, 0, QueryConstants.BOOLEAN_FALSE));//autoSumPoints
        // query to get points value.
        FieldElement pointsField = query.addMember(artifactFields.points(), "pointsField");
        // add team condition
        if (!StringUtil.isEmpty(teamId)) {
            FieldElement teamFieldElement = query.addMember(artifactFields.extensionItem().team(), "teamId");
            // An empty team id adds no team filter, so all teams are summed. "None" (any case)
            // matches artifacts with no team.
            if (teamId.equalsIgnoreCase("None")) {
                query.addWhere(new NullClause(teamFieldElement, 0));
            } else {
                query.addWhere(new EqualityClause(teamFieldElement, 0, teamId));
            }
        }
        FieldElement sumPointsElement = query.addOperator(Aggregators.SUM, pointsField, "sumPoints");
        query.addSelect(sumPointsElement);
        List result = query.selectSingle(null);
        int points = 0;
        // SUM yields null when no row matches, which is reported as 0 points.
        if ((result != null) && !result.isEmpty() && (result.get(0) != null)) {
            points = (Integer) result.get(0);
        }
        return points;
    }

    /**
     * Add the new contributors (mentioned using @username) to the monitoring list.
     * Create a monitoring subscription for the mentioned users, if and only if they have viewing permissions on the item.
     * Errors are logged and not rethrown.
     *
     * @param content - Contains the account with @username
     * @param artifactDO - Contains the path and objectId
     */
    private void addAtMentionUsersToMonitoringList(String content, ArtifactDO artifactDO) {
        try {
            Path path = artifactDO.getPath();
            FolderKey folderId = artifactDO.getFolderId();
            ObjectKey objectKey = artifactDO.getId();

            UserList<UserRow> userList = getAtMentionUserData(content, folderId);

            addUsersToMonitoringList(userList, path, objectKey);
        } catch (Exception e) {
            smLogger.error("Error while adding @mention users to the monitoring list ", e);
        }
    }

    /**
     * Retrieve the list of mentioned users (using @username) who has view permission for the item.
     *
     * @param content - Contains the account with @username
     * @param folderId - FolderKey of the item
     * @return userList - List of mentioned users who has view permission for the item
     */
    private UserList<UserRow> getAtMentionUserData(String content, FolderKey folderId) {
        UserList<UserRow> userList = null;
        try {
            Extractor ext = new Extractor();
            List<String> userNamesList = ext.extractMentionedScreennames(content);
            if (!userNamesList.isEmpty()) {
                String[] userNames = userNamesList.toArray(new String[]{});
                TrackerKey trackerKey = new TrackerKey(folderId);
                FolderPath folderPath = coreService.getFolderPath(trackerKey);
                ProjectKey projectKey = coreService.getProjectKey(folderPath.getProjectPath());
                // Only active users who are mentioned are kept, and the "scmadmin" username is
                // always excluded. The permission check then narrows the list further to users who
                // can view the item.
                FilterCombiner filterCombiner = new FilterAndCombiner(
                        StringFilter.newInFilter(UserListFilter.USERNAME, userNames),
                        StringFilter.newEqualsFilter(UserListFilter.STATUS, "Active"),
                        StringFilter.newNotEqualsFilter(UserListFilter.USERNAME, "scmadmin"));

                userList = accessControlService.listUsersWithPermissionOnObject(trackerKey, projectKey, folderPath,
                        ArtifactType.CATEGORY_VIEW.VIEW, filterCombiner, false, true, true, false, true, true, -1, -1);
            }
            // With no mentions the result is an empty list rather than null. Null is returned only
            // when an exception was logged before a list was assigned. The caller's catch-all then
            // absorbs the failure of iterating over it.
            if (null == userList) {
                userList = new UserList<UserRow>();
            }
        } catch (Exception e) {
            smLogger.error("Error while adding @mention users to the monitoring list ", e);
        }
        return userList;
    }

    /**
     * Create a monitoring subscription for the mentioned users who has view the permission for the item
     *
     * @param userList - List of users who has view permission for the item
     * @param path     - Contains the path of the item
     * @param objectKey - Contains the key of the artifact
     */
    private void addUsersToMonitoringList(UserList<UserRow> userList, Path path, ObjectKey objectKey) {
        for (UserRow user : userList) {
            // An invalid username is logged and skipped, so the remaining users are still
            // subscribed.
            try {
                monitoringService.createMonitoringSubscription(path, objectKey, user.getUsername());
            } catch (InvalidUsernameException e) {
                smLogger.error("Error while creating monitoring subscription for @mention users ", e);
            }
        }
    }

    /**
     * Build the map of child artifact id to Parent artifact Id
     *
     * @param trackerId for the tracker
     * @return parent child map
     */
    public Map<String, String> getChildToParentIdMap(String trackerId) {
        return artifactRepository.getChildToParentIdMap(trackerId);
    }

    /**
     * Creates current date truncated to seconds.
     *
     * @return Date milliseconds set to zero for the current system time
     */
    private Date getCurrentDate() {
        // Integer division drops the milliseconds. For example, 1,234,567 ms becomes 1,234,000 ms.
        return new Date((System.currentTimeMillis() / 1000) * 1000);
    }

    private Set<String> getTagsForArtifact(ArtifactDO artifactDO) {
        Set<String> tagIds = null;
        try {
            tagIds = tagHelper.getTagsForArtifact(artifactDO.getId().getGuid());
        } catch (NoSuchObjectException e) {
            // Checked tag-lookup failures are rethrown unchecked, so callers need no throws clause
            // for them.
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        return tagIds;
    }

    /**
     * Builds a new ArtifactDO from the given values. The tracker key and status are not set on it.
     */
    private ArtifactDO createNewArtifactDO(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, TeamKey teamKey,
                                           String title, String description, String group, String category, String status,
                                           String customer, int priority, int estimatedEffort, int actualEffort,
                                           int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints,
                                           String assignedUsername, ReleaseKey reportedInKey, ReleaseKey resolvedInKey,
                                           ValueMap flexFields) {

        ArtifactDO newArtifactDO = new ArtifactDO();
        newArtifactDO.setPlanningFolderId(planningFolderKey);
        newArtifactDO.setTeamId(teamKey);
        newArtifactDO.setTitle(title);
        newArtifactDO.setDescription(description);

        newArtifactDO.setPriority(priority);
        newArtifactDO.setEstimatedEffort(estimatedEffort);
        newArtifactDO.setActualEffort(actualEffort);
        newArtifactDO.setRemainingEffort(remainingEffort);
        newArtifactDO.setAutosumming(autosumming);
        newArtifactDO.setPoints(points);
        newArtifactDO.setAutoSummingPoints(autoSummingPoints);

        newArtifactDO.setGroup(group);
        newArtifactDO.setCustomer(customer);
        newArtifactDO.setCategory(category);
        newArtifactDO.setAssignedTo(assignedUsername);
        newArtifactDO.setReleaseId(reportedInKey);
        newArtifactDO.setResolvedReleaseId(resolvedInKey);

        newArtifactDO.setFlexFields(flexFields);

        return newArtifactDO;
    }

    /**
     * function to set the rank of the new artifact when it is created
     *
     * @param artifact Artifact object
     * @param projectId id of the project
     */
    void setRankOnCreate(Artifact artifact, String projectId) {
        long highestNumber = artifactRepository.findMaxRank(projectId);

        /**
         * the increment starts at 1M and is reduced
         * while adding it would overflow
         */
        long increment = 1000000;

        // Adding to a long near its maximum wraps to a negative value, so a negative sum signals
        // overflow. The increment shrinks tenfold each time: 1,000,000, 100,000, 10,000 and so on
        // down to 1. For example, a highest rank of Long.MAX_VALUE - 500 ends with an increment of
        // 100. The increment >= 1 condition stops the loop once integer division brings it to 0.
        while((highestNumber + increment) < 0 && increment >= 1) {
            increment = increment /10;
        }

        // when even an increment of 1 overflows, no rank is set.
        if(increment >= 1) {
            // Only reached with a positive increment whose sum did not wrap, so the new rank is
            // always above the current project maximum.
            long rank = highestNumber + increment;
            artifact.setRank(rank);
        }

    }

    private void validateTransitionHiddenField(ArtifactDO artifactDO, ArtifactDO originalDO, List<String>
            transitionHiddenFieldIds, FieldDO[] fields, boolean isNewArtifact) {

        Map<String, FieldDO> fieldKeyMap = new HashMap<String, FieldDO>();

        for (FieldDO field : fields) {
            fieldKeyMap.put(field.getId().getGuid(), field);
        }

        for (String fieldId : transitionHiddenFieldIds) {
            FieldDO field = fieldKeyMap.get(fieldId);
            // Ids with no matching FieldDO are skipped here and in the flex-field loop below.
            if (field != null && StringUtil.isEmpty(field.getMemberName())) {
                ArtifactField.getInstance(field.getName()).setValue(field, originalDO, artifactDO, isNewArtifact);
            }

            if (artifactDO.getFlexFields() != null && artifactDO.getFlexFields().size() > 0) {
                for (Object entryObject : artifactDO.getFlexFields().entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObject;
                    String key = (String) entry.getKey();

                    if (field != null && field.getName().equals(key)) {

                        // For a new artifact, a hidden flex field is reset to its default by
                        // display type. DATE becomes null, TEXT takes the default text, DROPDOWN
                        // and MULTISELECT take the default option, and USER takes the default
                        // user. Other display types keep the submitted value.
                        if (isNewArtifact) {

                            if (FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
                                artifactDO.getFlexFields().put(field.getName(), null);
                            } else {
                                if (FieldDisplayType.TEXT.equals(field.getFieldDisplayType())) {
                                    artifactDO.getFlexFields().put(field.getName(), field.getDefaultTextValue());
                                } else {
                                    if (FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType())
                                            || FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType())) {
                                        artifactDO.getFlexFields().put(field.getName(), getDefaultFieldValue(field.getFieldValues()));
                                    } else {
                                        if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
                                            artifactDO.getFlexFields().put(field.getName(), getDefaultUserselectFieldValue(field));
                                        }
                                    }
                                }
                            }
                        } else if ((originalDO.getFlexFields() != null) &&
                                (originalDO.getFlexFields().get(field.getName()) != null)) {
                            // For an existing artifact, the original value is restored only when
                            // one exists. If the original had no value, the submitted value stays.
                            artifactDO.getFlexFields().put(field.getName(), originalDO.getFlexFields().get(field.getName()));
                        }
                    }
                }
            }

        }
    }

    /**
     * Move the "artfToRank" from the original position to the location after "artfBefore" when moving from above
     * Move the "artfToRank" from the original position to the location before "artfAfter" otherwise
     *
     * @param planningFolderKey PlanningFolderKey the key of the PF that the rank should be based on
     * @param artfToRank        ArtifacyKey of the artifact to rank
     * @param artfBefore        ArtifactKey of the artifact that the ranked artifact should be right below
     * @param artfAfter         ArtifactKey of the artifact that the ranked artifact should be right above
     * @throws NoSuchObjectException
     * @throws InvalidRankException
     * @throws OverflowRankException
     */
    public void rankArtifact(PlanningFolderKey planningFolderKey, ArtifactKey artfToRank, ArtifactKey artfBefore, ArtifactKey artfAfter) throws NoSuchObjectException, InvalidRankException, OverflowRankException {
        PlanningFolderDO pfDO = planningService.getPlanningFolderData(planningFolderKey, false);

        FolderLockManager folderLockManager = FolderLockManager.getInstance();
        // The shared lock on the planning folder path is taken before any artifact data is read.
        folderLockManager.createSharedLock(coreService.getTransactionKey(), pfDO.getPath());

        String projectId = pfDO.getProjectId().getGuid();
        ArtifactDO artifactToRankDO = getArtifactData(artfToRank, false);

        ArtifactDO artifactRankBeforeDO = null;
        List<ItemKey> itemsToLock = new ArrayList<ItemKey>();
        if (artfBefore != null) {
            artifactRankBeforeDO = getArtifactData(artfBefore, false);
            itemsToLock.add(artfBefore);
        }

        ArtifactDO artifactRankAfterDO = null;
        if (artfAfter != null) {
            artifactRankAfterDO = getArtifactData(artfAfter, false);
            itemsToLock.add(artfAfter);
        }
        boolean fromAbove = false;
        // verify if successful ranking is possible
        OperationType operationType = verifyValidRanking(artifactToRankDO, artifactRankBeforeDO, artifactRankAfterDO);

        if (OperationType.INVALID_OPERATION.equals(operationType)) {
            throw new InvalidRankException(artifactToRankDO.key());
        } else if (OperationType.NO_OPERATION.equals(operationType)) {
            // The artifact remain unchanged, just return and don't change the rank. The order will not be changed.
            return;
        } else if (OperationType.FROM_ABOVE_OPERATION.equals(operationType)) {
            fromAbove = true;
        }

        long referentialRank = 0L;
        FolderPath itemRefPath = null;

        // verifyValidRanking returns FROM_ABOVE only when artifactRankBeforeDO is non-null, and
        // FROM_BELOW only when artifactRankAfterDO is non-null. The neighbour dereferenced here is
        // therefore always present.
        if (fromAbove) {
            referentialRank = artifactRankBeforeDO.getRank();
        } else {
            referentialRank = artifactRankAfterDO.getRank();
        }

        // Adding the item to be ranked for locking
        itemsToLock.add(artfToRank);

        // lock the neighbouring artifacts and the artifact being ranked
        ItemLockManager itemLockManager = ItemLockManager.getInstance();
        // Item locks cover the neighbours and the artifact being ranked, and are created only
        // after validation. Invalid or no-op requests therefore take no item locks.
        itemLockManager.createLocks(itemsToLock, "manual_lock");

        try {
            // If the artifact has disappeared, this is logged at debug level and the call returns
            // without changing any rank.
            Artifact artifact = (Artifact) artifactRepository.findById(artfToRank.getGuid());
            // The result can be 0 when no free rank lies between the neighbours, and that value is
            // stored as is.
            long newRank = setRankUsingReferentialRank(artifact.getId(), referentialRank, projectId, fromAbove);
            artifact.setRank(newRank);

        } catch (NoSuchObjectException e) {
            smLogger.debug("Artifact that is being ranked is not found");
        }

    }


    /**
     * Verify if the ranking operation is valid.
     *
     * @param artfToRankDO       the ArtifactDO that is being ranked
     * @param artfRankBeforeDO   the ArtifactDO that is right above the position that is being ranked
     * @param artfRankAfterDO    the ArtifactDO that is right below the position that is being ranked
     * @return the kind of ranking operation to perform
     * @throws NoSuchObjectException
     */
    private OperationType verifyValidRanking(ArtifactDO artfToRankDO, ArtifactDO artfRankBeforeDO, ArtifactDO artfRankAfterDO) throws NoSuchObjectException {
        PlanningFolderKey assignedPlanningFolderKey = artfToRankDO.getPlanningFolderId();

        // verify if all artFacts are assigned to a planning Folder
        PlanningFolderKey planningFolderKeyArtfBefore = null;
        PlanningFolderKey planningFolderKeyArtfAfter = null;

        // Every artifact involved must be assigned to some planning folder, otherwise ranking is
        // rejected.
        if (assignedPlanningFolderKey == null) {
            return OperationType.INVALID_OPERATION;
        }

        if (artfRankBeforeDO != null) {
            planningFolderKeyArtfBefore = artfRankBeforeDO.getPlanningFolderId();

            if (planningFolderKeyArtfBefore == null) {
                return OperationType.INVALID_OPERATION;
            }
        }

        if (artfRankAfterDO != null) {
            planningFolderKeyArtfAfter = artfRankAfterDO.getPlanningFolderId();

            if (planningFolderKeyArtfAfter == null) {
                return OperationType.INVALID_OPERATION;
            }
        }


        // verify if the artfRankAfterDO is above artfRankBeforeDO
        if (artfRankAfterDO != null && artfRankBeforeDO != null) {
            // The neighbour after must never have a smaller rank than the neighbour before. Equal
            // ranks pass this check.
            if (artfRankAfterDO.getRank() < artfRankBeforeDO.getRank()) {
                return OperationType.INVALID_OPERATION;
            }
        }


        if (artfRankBeforeDO != null) {
            // FROM_ABOVE is chosen when the neighbour before has a greater rank than the artifact.
            // If it does not, and there is no neighbour after, the artifact is already in place.
            if (artfRankBeforeDO.getRank() > artfToRankDO.getRank()) {
                return OperationType.FROM_ABOVE_OPERATION;
            } else if (artfRankAfterDO == null) {
                return OperationType.NO_OPERATION;
            }

        }

        if (artfRankAfterDO != null) {

            // FROM_BELOW is chosen when the neighbour after has a smaller rank than the artifact.
            // Otherwise the artifact already sits between the two neighbours and nothing changes.
            if (artfRankAfterDO.getRank() < artfToRankDO.getRank()) {
                return OperationType.FROM_BELOW_OPERATION;
            } else {
                return OperationType.NO_OPERATION;
            }
        }

        // Reached only when both neighbours are null, so a call with no neighbours changes
        // nothing.
        return OperationType.NO_OPERATION;
    }

    /**
     * Computes the new rank for the given artifactId
     *
     * @param artifactId itemId for which rank is computed
     * @param referenceRank rank of the artifact next to which the artifact is placed
     * @param projectId project Id in which the ranks are looked up
     * @param isFromAbove whether the artifact is moved from above the reference
     * @return rank for the artifact, or 0 if no free rank is available
     * @throws OverflowRankException
     */
    private long setRankUsingReferentialRank(String artifactId, long referenceRank, String projectId,
            boolean isFromAbove) throws OverflowRankException {
        long newRank = 0;
        long rankBelow = 0;
        long rankAbove = 0;
        List<Number> list = artifactRepository.findRankBasedOnReference(projectId, isFromAbove, referenceRank);
        for (Number rank : list) {
            // The repository list is read positionally: the first non-zero rank becomes rankBelow
            // and the next one becomes rankAbove, and any later entries are ignored. A rank of 0
            // counts as "not set", so a leading 0 is skipped and the following value becomes
            // rankBelow instead.
            if (rankBelow != 0) {
                rankAbove = rank.longValue();
                break;
            } else {
                rankBelow = rank.longValue();
            }
        }

        // When moving up and no second rank was found, the new rank is placed 1,000,000 past the
        // reference. For example, rankBelow 5,000,000 gives 5,000,000 + 1,000,000 = 6,000,000.
        if (rankAbove == 0 && isFromAbove) {
            //this is for the ranking up and no higher ranked exists
            return rankBelow + 1000000;
        } else if (rankAbove == 0 && !isFromAbove && (rankBelow > 1)) {
            //this is for the ranking down and no lower ranked exists
            if ((rankBelow - 1000000) > 0) {
                // Moving down with no second rank: step 1,000,000 below while the result stays
                // positive. For example, 3,000,000 gives 2,000,000.
                return rankBelow - 1000000;
            } else {
                // If a full step would reach zero or below, halve instead. For example, 600,000
                // gives 300,000 and 3 gives 1. A rankBelow of 0 or 1 skips this branch and,
                // because rankAbove is 0, ends in the "no free rank" branch and returns 0.
                return rankBelow / 2;
            }
        } else if ((rankBelow == rankAbove) || (rankBelow == (rankAbove + 1)) || (rankBelow == (rankAbove - 1))) {
            // no free rank lies between the two ranks
            return newRank;
        } else {
            // get the average of the highest and lowest number
            newRank = (rankBelow + rankAbove) / 2;
        }

        // With two ranks present and at least 2 apart, the midpoint lies strictly between them.
        // For example, 2,000,000 and 3,000,000 give 2,500,000, and 10 and 13 give 11.
        return newRank;
    }


    /**
     * When suppressMessaging is <code>true</code>, monitoring is bypassed for the current request.
     *
     * When suppressAutomonitoring is <code>true</code>, the automonitoring special properties check
     * is overridden to false for the current request.
     *
     * When suppressRecentAccessUpdate is <code>true</code>, the recent access update
     * is overridden to false for the current request.
     *
     * A <code>false</code> value leaves the corresponding setting unchanged.
     *
     * @param suppressMessaging boolean
     * @param suppressAutomonitoring boolean
     * @param suppressRecentAccessUpdate boolean
     */
    private void suppressMessagingAutomonitoringAndRecentAccessUpdate(boolean suppressMessaging,
                                                                      boolean suppressAutomonitoring,
                                                                      boolean suppressRecentAccessUpdate) {
        if (suppressMessaging) {
            MonitoringEventFilter.setBypassingMonitoring(true);
        }

        if (suppressAutomonitoring) {
            AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(true);
        }

        if (suppressRecentAccessUpdate) {
            AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(true);
        }
    }

    private void handleCloneArtifact(String sourceArtfKey, ArtifactKey artifactKey, boolean createAssociation)
            throws NoSuchObjectException, InvalidUsernameException {
        // A null source key means the artifact is not a clone, and nothing is done.
        if (sourceArtfKey != null) {
            String srcArtfComment = Localizer.getLocalizedApplicationString("clone.artifact.source.comment",
                    new Object[]{artifactKey.getGuid()}, "tracker",
                    configurationHelperBean.getConfiguration().getSystemDefaultLocale());
            ArtifactDO srcArtfDO = getArtifactData(new ArtifactKey(sourceArtfKey), false);
            srcArtfDO.setLightWeight(false);
            ItemEvent.notifyCloned(srcArtfDO,srcArtfComment);
            // Both sides get a note: the clone event on the source names the new artifact, and the
            // comment on the new artifact names the source.
            commentService.createComment(artifactKey, Localizer.getLocalizedApplicationString("clone.artifact.comment",
                    new Object[]{sourceArtfKey}, "tracker",
                    configurationHelperBean.getConfiguration().getSystemDefaultLocale()));

            createAssociation(sourceArtfKey, artifactKey, createAssociation);
        }
    }


}
