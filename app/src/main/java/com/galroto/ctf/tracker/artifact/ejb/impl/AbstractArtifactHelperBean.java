package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.ItemRank;
import com.galroto.ctf.core.repository.ItemRankRepository;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.tracker.artifact.repository.ArtifactRepository;
import com.galroto.ctf.tracker.ejb.TrackerHelper;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockException;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.tracker.ArtifactRankQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ItemRankList;
import com.jalvinex.sf.server.services.core.ItemRankRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 *
 * This class contains methods that handle computing ranks, threaded view, and locking 
 * for artifacts.
 */
@Dependent
public class AbstractArtifactHelperBean {

    @Inject
    private Logger smLogger;

    @EJB
    protected RelationshipService relationshipService;

    @Inject
    protected ArtifactRepository artifactRepository;

    @EJB
    protected AuthenticationService authenticationService;

    @EJB
    protected TrackerHelper trackerHelper;

    @EJB
    protected TrackerService trackerService;

    @EJB
    protected AccessControlService accessControlService;

    @Inject
    protected ItemRankRepository itemRankRepo;

    @EJB
    protected CoreService coreService;

    @EJB
    protected PlanningFolderService planningService;

    public ArtifactKey[] getArtifactChildKeys(ArtifactKey artifactId) throws NoSuchObjectException {
        return getDependentArtifactKeys(artifactId, RelationshipRole.ORIGIN);
    }

    /**
     * The role picks the direction: ORIGIN yields the artifacts artifactId points to (its
     * children), and TARGET yields those pointing to it (its parents).
     */
    protected ArtifactKey[] getDependentArtifactKeys(ArtifactKey artifactId, RelationshipRole dependencyRole) throws NoSuchObjectException {
        Relationship type = ArtifactDependencyRelationship.getRelationship();
        return ((ArtifactKey[]) relationshipService.getRelatedObjects(artifactId, dependencyRole, type, new ArtifactKey[0], new UserSessionKey[0]));
    }

    /**
     * Locks child artifacts if current artifact is going to be closed or locks
     * parent artifact if current artifact is going to be reopened.
     * 
     * This method assumes that status passed into this method is valid.
     * 
     * @param artifactId
     * @param newStatusClass
     *            Status value class of the new status.
     * @throws DependencyViolationException
     */
    protected void lockArtifactsForStatusChange(ArtifactKey artifactId, String newStatusClass)
            throws NoSuchObjectException, DependencyViolationException {

        // The set removes duplicates, and all keys are locked in one call. A lock that cannot be
        // taken surfaces as DependencyViolationException carrying its lock info. Any status class
        // other than exactly "Close", null included, takes the parent branch.
        Set toBeLocked = new HashSet();
        toBeLocked.add(artifactId);

        // if the artifact is going to be closed then child artifacts need to be
        // locked
        if ("Close".equals(newStatusClass)) {
            ArtifactKey[] childIds = getArtifactChildKeys(artifactId);
            if (childIds != null) {
                for (int i = 0; i < childIds.length; i++) {
                    ArtifactKey childId = childIds[i];
                    toBeLocked.add(childId);
                }
            }
        } else {
            // edge case exists here where artifact may be have at least one
            // parent
            // but since we allow multiple parents we wont consider this edge
            // case
            // for now
            ArtifactKey parentId = getArtifactParentKey(artifactId);
            // Only a single parent is locked; none or several parents give null here.
            if (parentId != null) {
                toBeLocked.add(parentId);
            }
        }
        try {
            ItemLockManager.getInstance().createLocks(toBeLocked, "edit_item");
        } catch (ItemLockException e) {
            throw new DependencyViolationException(e.getLockInfo());
        }
    }

    public ArtifactKey getArtifactParentKey(ArtifactKey artifactId) throws NoSuchObjectException {
        ArtifactKey parentKey = null;
        ArtifactKey[] keys = getDependentArtifactKeys(artifactId, RelationshipRole.TARGET);

        // current constraint is that artifacts can only have one parent
        if (keys != null && keys.length == 1) {
            // Zero parents and several parents both give null.
            parentKey = keys[0];
        }
        return parentKey;
    }

    /**
     * True when at least one child in the dependency relationship has status class "Open".
     */
    protected boolean openChildArtifactExists(ArtifactKey artifactId)
            throws NoSuchRelationshipException, NoSuchObjectException {
        Collection artifacts = artifactRepository.findOpenChildArtifact(artifactId.getGuid(),
                ArtifactDependencyRelationship.getRelationship().getName(), "Open");

        return artifacts.size() > 0;
    }

    /**
     * True when at least one parent in the dependency relationship has status class "Close".
     */
    protected boolean closedParentArtifactExists(ArtifactKey artifactId)
            throws NoSuchRelationshipException, NoSuchObjectException {
        Collection artifacts = artifactRepository.findClosedParentArtifact(artifactId.getGuid(),
                ArtifactDependencyRelationship.getRelationship().getName(), "Close");

        return artifacts.size() > 0;
    }

    /**
     * Returns the dependency rows for artifactId in the given role. Unless addPermissionCheck is
     * false, rows the user cannot see stay in the list with their identifying data cleared.
     */
    protected ArtifactDependencyList listDependencies(ProjectKey projectKey, ArtifactKey artifactId, 
													  RelationshipRole dependencyRole, boolean addHasChildren,
                                                      boolean addTrackerIcon, boolean withTargetDetail, boolean addPermissionCheck,
                                                      boolean includeArtifactsFromSubPlanningFolders,
                                                      boolean includeClosedDependencies, TeamKey teamKey, boolean filterItemsWithNoTeam)
            throws NoSuchRelationshipException, NoSuchObjectException {

        Relationship type = ArtifactDependencyRelationship.getRelationship();
        Query relationshipQuery = relationshipService.getRelationshipListQuery(artifactId, dependencyRole, type,
                new UserSessionKey[0]);

        FieldElement targetField = relationshipQuery.getFieldElement("targetId");
        FieldElement originField = relationshipQuery.getFieldElement("originId");

        ItemFields itemFields = new ItemFields();
        ItemFields targetItemFields = new ItemFields();
        FolderFields folderFields = new FolderFields();

        // The target's folder and its project id come through a separate item alias,
        // "targetItem1". The project id later decides which project's trackers are checked for
        // access.
        FieldElement targetFolderIdElement = relationshipQuery.addMember(targetItemFields.folder().id(),"targetFolderId","targetItem1", true);
        FieldElement targetItemIdElement = relationshipQuery.addMember(targetItemFields.id(),"targetItemIdElement","targetItem1", true);
        FieldElement targetProjectIdElement = relationshipQuery.addMember(folderFields.project().id(), "projectId");
        FieldElement folderIdElement = relationshipQuery.addMember(folderFields.id(),"folderId");

        String targetItemTableAlias = "targetItem";
        String originItemTableAlias = "originItem";
        FieldElement targetTitleField = relationshipQuery.addMember(itemFields.title(), "targetTitle", targetItemTableAlias);
        FieldElement originTitleField = relationshipQuery.addMember(itemFields.title(), "originTitle", originItemTableAlias);

        FieldElement targetIdField = relationshipQuery.addMember(itemFields.id(), "targetItemId", targetItemTableAlias);
        FieldElement originIdField = relationshipQuery.addMember(itemFields.id(), "originItemId", originItemTableAlias);

        // Without sub planning folders, only pairs whose two items are in the same planning folder
        // are returned.
        if(!includeArtifactsFromSubPlanningFolders){
            FieldElement targetPlanningFolderIdField = relationshipQuery.addMember(itemFields.planningFolder().id(), "targetPlanningFolderId", targetItemTableAlias);
            FieldElement originPlanningFolderIdField = relationshipQuery.addMember(itemFields.planningFolder().id(), "originPlanningFolderId", originItemTableAlias);
            relationshipQuery.addWhere(new EqualityClause(targetPlanningFolderIdField,
                                                          EqualityClause.EQUALS,
                                                          originPlanningFolderIdField));
        }

        ArtifactFields targetArtifactFields = new ArtifactFields();
        ArtifactFields originArtifactFields = new ArtifactFields();
        String targetArtifactTableAlias = "targetArtifact";
        String originArtifactTableAlias = "originArtifact";

        relationshipQuery.addSelect(targetTitleField);
        relationshipQuery.addSelect(originTitleField);
        relationshipQuery.addSelect(targetFolderIdElement);
        relationshipQuery.addSelect(targetProjectIdElement);

        relationshipQuery.addWhere(new JoinClause(targetField, targetIdField));
        relationshipQuery.addWhere(new JoinClause(originField, originIdField));
        relationshipQuery.addWhere(new JoinClause(targetFolderIdElement,folderIdElement));
        relationshipQuery.addWhere(new EqualityClause(targetField,
                                                      EqualityClause.EQUALS,
                                                      targetItemIdElement));

        // Tracker data comes from the item on the far side: the origin item's tracker for the
        // TARGET role, otherwise the target item's. withTargetDetail replaces this only for the
        // ORIGIN role; with TARGET and withTargetDetail no tracker columns are added.
        if (addTrackerIcon && !withTargetDetail) {
            TrackerFields trackerFields = new TrackerFields();
            FieldElement trackerIconFieldElement = relationshipQuery.addMember(trackerFields.icon(), "trackerIcon");
            FieldElement trackerIdFieldElement = relationshipQuery.addMember(trackerFields.id(), "trackerId");
            FieldElement trackerTitleFieldElement = relationshipQuery.addMember(trackerFields.extensionFolder().title(), "trackerTitle");
            relationshipQuery.addSelect(trackerIconFieldElement);
            relationshipQuery.addSelect(trackerTitleFieldElement);
            if (RelationshipRole.TARGET.equals(dependencyRole)) {
                FieldElement originFolderIdField = relationshipQuery.addMember(itemFields.folder().id(), "originItemFolderId", originItemTableAlias);
                relationshipQuery.addWhere(new JoinClause(trackerIdFieldElement,
                                                          originFolderIdField));
            } else {
                FieldElement targetFolderIdField = relationshipQuery.addMember(itemFields.folder().id(), "targetItemFolderId", targetItemTableAlias);
                relationshipQuery.addWhere(new JoinClause(trackerIdFieldElement,
                                                          targetFolderIdField));

            }
        } else if (withTargetDetail && RelationshipRole.ORIGIN.equals(dependencyRole)) {
            populateTargetDetail(relationshipQuery, itemFields, targetItemTableAlias, itemFields, originItemTableAlias,
                    targetArtifactFields, targetArtifactTableAlias);
        }
        addTeamInformation(relationshipQuery, teamKey, filterItemsWithNoTeam);

        FieldElement targetArtifactIdField = relationshipQuery.addMember(targetArtifactFields.id(),
                "targetArtifactId", targetArtifactTableAlias);
        FieldElement originArtifactIdField = relationshipQuery.addMember(originArtifactFields.id(),
                "originArtifactId", originArtifactTableAlias);
        relationshipQuery.addWhere(new JoinClause(targetField, targetArtifactIdField));
        relationshipQuery.addWhere(new JoinClause(originField, originArtifactIdField));

        FieldValueFields targetFieldValueFields = new FieldValueFields();
        FieldValueFields originFieldValueFields = new FieldValueFields();
        String targetFieldValueTableAlias = "targetFieldValue";
        String originFieldValueTableAlias = "originFieldValue";

        FieldElement targetArtifactStatusIdField = relationshipQuery.addMember(targetArtifactFields.status().id(),
                "targetArtifactStatusId", targetArtifactTableAlias);
        FieldElement originArtifactStatusIdField = relationshipQuery.addMember(originArtifactFields.status().id(),
                "originArtifactStatusId", originArtifactTableAlias);

        FieldElement targetFieldValueIdEl = relationshipQuery.addMember(targetFieldValueFields.id(),
                "targetFieldValueId", targetFieldValueTableAlias);

        FieldElement originFieldValueIdEl = relationshipQuery.addMember(originFieldValueFields.id(),
                "originFieldValueId", originFieldValueTableAlias);

        relationshipQuery.addWhere(new EqualityClause(targetArtifactStatusIdField,
                                                      EqualityClause.EQUALS,
                                                      targetFieldValueIdEl));
        relationshipQuery.addWhere(new EqualityClause(originArtifactStatusIdField,
                                                      EqualityClause.EQUALS,
                                                      originFieldValueIdEl));

        FieldElement targetFieldValueValueEl = relationshipQuery.addMember(targetFieldValueFields.value(),
                "targetStatus", targetFieldValueTableAlias);

        FieldElement originFieldValueValueEl = relationshipQuery.addMember(originFieldValueFields.value(),
                "originStatus", originFieldValueTableAlias);

        FieldElement targetFieldValueValueClassEl = relationshipQuery.addMember(targetFieldValueFields.valueClass(),
                "targetStatusClass", targetFieldValueTableAlias);

        // Excluding closed dependencies filters on the target's status class only; origins of any
        // status are kept.
        if (!includeClosedDependencies){
            relationshipQuery.addWhere(new EqualityClause(targetFieldValueValueClassEl,
                                                          EqualityClause.EQUALS,
                                                          "Open"));
        }
        
        FieldElement originFieldValueValueClassEl = relationshipQuery.addMember(originFieldValueFields.valueClass(),
                "originStatusClass", originFieldValueTableAlias);

        relationshipQuery.addSelect(originFieldValueValueEl);
        relationshipQuery.addSelect(targetFieldValueValueEl);
        relationshipQuery.addSelect(originFieldValueValueClassEl);
        relationshipQuery.addSelect(targetFieldValueValueClassEl);

        ArtifactDependencyList list = (ArtifactDependencyList) relationshipQuery.execute(new ArtifactDependencyList());
        UserDO currentUser = authenticationService.getCurrentUser();
        String currentUsername = currentUser.getUsername();

        // Starts with the trackers visible in projectKey and grows as rows from other projects
        // appear. Each later lookup adds that project's visible trackers to the same set.
        Set<FolderKey> accessibleTrackers = new HashSet<>();
        accessibleTrackers = getTrackerList(projectKey, accessibleTrackers);

        for (Object aList : list) {
            ArtifactDependencyRow artifactDependencyRow = (ArtifactDependencyRow) aList;
            // Rows whose tracker is already in the set, or that belong to projectKey, need no
            // further lookup.
            if (!accessibleTrackers.contains(artifactDependencyRow.getTargetFolderId()) && !artifactDependencyRow.getProjectId().getGuid().equals(projectKey.getGuid())) {
                accessibleTrackers = getTrackerList(artifactDependencyRow.getProjectId(), accessibleTrackers);
            }

            boolean visible = accessibleTrackers.contains(artifactDependencyRow.getTargetFolderId());
            // Without the permission check every row counts as visible, whatever the tracker
            // lookups found.
            if (!addPermissionCheck) {
                visible = true;
            }
            artifactDependencyRow.setHasViewPermission(visible);

            // Hidden rows keep their place in the list but lose ids, titles, descriptions and
            // statuses. The cleared target id also keeps them out of the child lookup in
            // addChildrenInfo.
            if (!visible) {
                artifactDependencyRow.setOriginId(null);
                artifactDependencyRow.setTargetId(null);
                artifactDependencyRow.setOriginTitle(null);
                artifactDependencyRow.setTargetTitle(null);
                artifactDependencyRow.setForwardDescription(null);
                artifactDependencyRow.setBackDescription(null);
                artifactDependencyRow.setOriginStatus(null);
                artifactDependencyRow.setTargetStatus(null);
            }
        }

        // Runs after masking, so hidden targets are not looked up for children.
        if (addHasChildren) {
            addChildrenInfo(list, currentUsername, includeArtifactsFromSubPlanningFolders, includeClosedDependencies);
        }

        return list;

    }

    /**
     * Used for the ORIGIN role with target detail. Joins the tracker through the target item's
     * folder and the origin item's folder to get both project ids. Then selects the tracker's
     * effort-disabled flags and the target's effort, points and auto-summing values.
     */
    protected void populateTargetDetail(Query relationshipQuery, ItemFields item1, String targetItemTableAlias, ItemFields item2, String originItemTableAlias,
            ArtifactFields targetArtifactFields, String targetArtifactTableAlias) {
        TrackerFields trackerFields = new TrackerFields();
        FieldElement trackerIdFieldElement = relationshipQuery.addMember(trackerFields.id(), "trackerId");
        FieldElement targetFolderIdField = relationshipQuery.addMember(item1.folder().id(), "targetItemFolderId",
                targetItemTableAlias);
        relationshipQuery.addWhere(new JoinClause(trackerIdFieldElement, targetFolderIdField));
        FieldElement trackerIconFieldElement = relationshipQuery.addMember(trackerFields.icon(), "trackerIcon");
        FieldElement trackerTitleFieldElement = relationshipQuery.addMember(trackerFields.extensionFolder().title(),
                "trackerTitle");
        relationshipQuery.addSelect(trackerIconFieldElement);
        relationshipQuery.addSelect(trackerTitleFieldElement);

        // get the project id of the target
        FieldElement targetProjectIdFl = relationshipQuery.addMember(trackerFields.extensionFolder().project().id(),
                "targetProjectId");

        relationshipQuery.addSelect(targetProjectIdFl);

        FolderFields folderFields = new FolderFields();
        FieldElement folderIdFieldElement = relationshipQuery.addMember(folderFields.id(), "originFolderId");
        FieldElement originFolderIdField = relationshipQuery.addMember(item2.folder().id(), "originItemFolderId",
                originItemTableAlias);
        relationshipQuery.addWhere(new JoinClause(folderIdFieldElement, originFolderIdField));

        FieldElement originProjectIdFl = relationshipQuery.addMember(folderFields.project().id(), "originProjectId");

        relationshipQuery.addSelect(originProjectIdFl);

        // Get the effort fields disabled fields from tracker
        FieldElement actEffortDisabledEl = relationshipQuery.addMember(trackerFields.actualEffortDisabled(),
                "actualEffortDisabled");

        FieldElement estEffortDisabledEl = relationshipQuery.addMember(trackerFields.estimatedEffortDisabled(),
                "estimatedEffortDisabled");

        FieldElement remEffortDisabledEl = relationshipQuery.addMember(trackerFields.remainingEffortDisabled(),
                "remainingEffortDisabled");

        relationshipQuery.addSelect(actEffortDisabledEl);
        relationshipQuery.addSelect(estEffortDisabledEl);
        relationshipQuery.addSelect(remEffortDisabledEl);

        // Get the effort fileds from the target artifacts
        FieldElement targetActualEffortField = relationshipQuery.addMember(targetArtifactFields.actualEffort(), "targetActualEffort",
                targetArtifactTableAlias);
        FieldElement targetEstimatedEffortField = relationshipQuery.addMember(targetArtifactFields.estimatedEffort(),
                "targetEstimatedEffort", targetArtifactTableAlias);
        FieldElement targetRemainingEffortField = relationshipQuery.addMember(targetArtifactFields.remainingEffort(),
                "targetRemainingEffort", targetArtifactTableAlias);

        // Get the auto summing fileds from the target artifacts
        FieldElement targetAutosumming = relationshipQuery.addMember(targetArtifactFields.autosumming(), "autosumming",
                targetArtifactTableAlias);
        FieldElement targetStoryPoint = relationshipQuery.addMember(targetArtifactFields.points(), "targetStoryPoints",
                targetArtifactTableAlias);
        FieldElement targetAutoSummingPoints = relationshipQuery.addMember(targetArtifactFields.autoSummingPoints(),
                "autoSummingPoints", targetArtifactTableAlias);

        relationshipQuery.addSelect(targetActualEffortField);
        relationshipQuery.addSelect(targetEstimatedEffortField);
        relationshipQuery.addSelect(targetRemainingEffortField);
        relationshipQuery.addSelect(targetAutosumming);
        relationshipQuery.addSelect(targetStoryPoint);
        relationshipQuery.addSelect(targetAutoSummingPoints);
    }

    /**
     * Adds nothing when teamKey is null and filterItemsWithNoTeam is false. When both are given,
     * the filter for items without a team wins over teamKey. Uses its own item alias,
     * "targetItemForTeam", joined on the query's existing targetId element.
     */
    protected void addTeamInformation(Query query, TeamKey teamKey, boolean filterItemsWithNoTeam) {

        if ((teamKey != null) || filterItemsWithNoTeam) {

            ItemFields itemFields = new ItemFields();

            FieldElement targetField = query.getFieldElement("targetId");
            FieldElement targetIdField = query.addMember(itemFields.id(), "targetItemIdForTeam", "targetItemForTeam");
            FieldElement targetTeamId = query.addMember(itemFields.team(), "targetTeamId", "targetItemForTeam");
            query.addWhere(new JoinClause(targetField, targetIdField));

            if (filterItemsWithNoTeam) {
                query.addWhere(new NullClause(targetTeamId, NullClause.IS_NULL));
            } else {
                query.addWhere(new EqualityClause(targetTeamId, EqualityClause.EQUALS, teamKey.getGuid()));
            }
        }

    }

	/**
	 * Adds to and returns the set passed in. A project where the user lacks RBAC permission adds
	 * nothing; an unknown project becomes SfSystemException.
	 */
	private Set<FolderKey> getTrackerList(ProjectKey projectKey, Set<FolderKey> accessibleTrackers) {
		try {
			final UserDO user = authenticationService.getCurrentUser();
			final List<TrackerData> trackerList = trackerHelper.listTrackersWithRBAC(projectKey, user);

			trackerList.forEach(tracker -> accessibleTrackers.add(new TrackerKey(tracker.getId())));
		} catch (RBACPermissionDeniedException e) {
			// do nothing
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		return accessibleTrackers;
	}

	/**
	 * Sets targetHasChildren true only when at least one child of the target is viewable by
	 * currentUsername. All other rows, hidden ones included, get false.
	 */
	protected void addChildrenInfo(ArtifactDependencyList list, String currentUsername,
            boolean includeChildrenFromSubPlanningFolders, boolean includeClosedChildren) throws NoSuchObjectException {

        List<ObjectKey> artfs = new ArrayList<>();
        for (Object aList : list) {
            ArtifactDependencyRow row = (ArtifactDependencyRow) aList;
            if (row.getTargetId() != null) {
                artfs.add(row.getTargetId());
            }
        }
        Map childMap;
        try {
            childMap = trackerService.listSimpleChildDependencyMap(artfs, includeChildrenFromSubPlanningFolders,
                    includeClosedChildren, null, false, new UserSessionKey[0]);
        } catch (NoSuchRelationshipException e) {
            throw new SfSystemException(e);
        }
        for (Object aList : list) {
            ArtifactDependencyRow row = (ArtifactDependencyRow) aList;
            // by default every item is false
            row.setTargetHasChildren(false);
            List childs = (List) childMap.get(row.getTargetId());
            if (childs != null) {
                for (Object child : childs) {
                    ObjectKey childKey = (ObjectKey) child;
                    boolean visible = false;
                    try {
                        // An unknown username counts as no permission.
                        visible = accessControlService.hasPermission(currentUsername, ArtifactType.CATEGORY_VIEW.VIEW, childKey,
                                new UserSessionKey[0]);
                    } catch (InvalidUsernameException e) {
                        // do nothing
                    }
                    if (visible) {
                        row.setTargetHasChildren(true);
                        // One visible child is enough; the remaining children are not checked.
                        break;
                    }
                }
            }
        }

    }

    /**
     * Sets an item rank to be the last item in the give planning folder.
     * 
     * @param artfToRank
     * @param planningFolderKey
     * @param planningFolderPath
     * @param projectId
     * @param assignedPlanningFolder
     * @param useSemiUniversalNumber
     * @param lastElementInAllHierarchy
     * @throws OverflowRankException
     */
    public long setItemRankAsLastElementInPlanningFolder(ArtifactKey artfToRank, FolderKey planningFolderKey,
            FolderPath planningFolderPath, String projectId, FolderKey assignedPlanningFolder, boolean useSemiUniversalNumber,
            boolean lastElementInAllHierarchy, boolean reshuffleAllowed) throws OverflowRankException {
        // Returns the rank given to artfToRank. The highest rank comes either from this planning
        // folder alone or, when lastElementInAllHierarchy is set, from the folder and its
        // descendants, so the item lands after all of them.
        long highestNumber;
        if (lastElementInAllHierarchy) {
            highestNumber = ArtifactRankQuery.executeGetHighestRankInPFAndDescendantsQuery(planningFolderPath.getFolderPathString(),
                    projectId);
        } else {
            highestNumber = ArtifactRankQuery.executeGetHighestRankNumberQuery(planningFolderKey.getGuid(), projectId);
        }

        String planningFolderId = planningFolderKey.getGuid();
        long increment = 1000000; // 1'000'000
        // Detects long overflow: a sum that wraps past Long.MAX_VALUE turns negative, so the step
        // shrinks tenfold until it fits. With highestNumber = Long.MAX_VALUE - 50,000, the steps
        // 1,000,000 and 100,000 wrap, 10,000 fits, and the rank becomes Long.MAX_VALUE - 40,000.
        // With highestNumber = Long.MAX_VALUE no step of 1 or more fits, and the loop ends with
        // increment 0.
        while (highestNumber + increment < 0 && increment >= 1) {
            increment = increment / 10;
        }
        // No positive step fits above the highest rank, so existing ranks are reshuffled backwards
        // starting at Long.MAX_VALUE. Here planningFolderId is still the real folder id even when
        // useSemiUniversalNumber is set, because the null substitution happens only in the other
        // branch.
        if (increment < 1) {// case where we can't increase anymore
            return reshuffle(Long.MAX_VALUE, projectId, planningFolderId, artfToRank, assignedPlanningFolder.getGuid(), false, false);
        } else {
            // the rank is saved without pf so when an artf is moved it can be
            // updated and have a correct rank depending on the new location,
            // otherwise it would have an incorrect rank because the rank
            // wouldn't be updated for the new pf
            if (useSemiUniversalNumber) {
                planningFolderId = null;
            }
            // Normal spacing leaves room for later inserts: a highest rank of 5,000,000 gives this
            // artifact 6,000,000.
            long rank = highestNumber + increment;
            try {
                // If using the semi universal number, the step below will
                // see that the semi universal number exists and will
                // update its value to the new computed rank. Because of this, there
                // is no need for a step that focuses on the creation of the semi
                // universal number
                setRankNumber(artfToRank, rank, planningFolderId, projectId,
                        assignedPlanningFolder.getGuid(), false);
            } catch (OverflowRankException e) {
                throw new SfSystemException(e);
            }

            return rank;
        }
    }

    /**
     * Reshuffles ranks starting at the given item up to the nearest free rank
     * if forward is true, otherwise it reshuffles backwards
     * 
     * @param firstItemToReshuffleRank
     * @param planningFolderId
     * @param projectId
     * @param artifactToRank
     *            artifact that is not going to be reordered, but is needed to
     *            compute the new position. Can be null.
     * @param assignedPlanningFolderForArtfToRank
     * @param excludeFirstItem true to skip the first item found
     * @param forward true if we want to reshuffle forwards, false otherwise (backwards)
     */
    protected long reshuffle(long firstItemToReshuffleRank, String projectId, String planningFolderId, ArtifactKey artifactToRank,
            String assignedPlanningFolderForArtfToRank, boolean excludeFirstItem, boolean forward) throws OverflowRankException {
        // Walks ranks in pages from firstItemToReshuffleRank and collects consecutive items until
        // one is far enough away to stay fixed. It then spreads the collected items and
        // artifactToRank evenly in the gap before that item. Returns the rank given to
        // artifactToRank, or 0 when artifactToRank is null.
        if (smLogger.isInfoEnabled()) {
            smLogger.info("going to reshuffle forward:" + forward + " for planningFolderId " + planningFolderId);
        }
        int pageNumber = 0;
        boolean gotoNextPage = true;
        // the base interval to grow when reshuffling and no space is found
        long intervalNeeded = 1;

        // the items to reshuffle as we go through
        List<ItemRankRow> itemsToReshuffle = new ArrayList<ItemRankRow>();

        while (gotoNextPage) {
            ItemRankList itemRankList = ArtifactRankQuery.executeGetNextRanks(firstItemToReshuffleRank, projectId,
                    planningFolderId, pageNumber++, forward);
            // a page holds 10 items; a shorter page is the last one
            if (itemRankList.size() < 10) {
                gotoNextPage = false;
            }

            for (Object anItemRankList : itemRankList) {
                ItemRankRow itemRankRow = (ItemRankRow) anItemRankList;
                // if positioning a new or moved artifact is that artifact then
                // its current rank is not interesting
                if (itemRankRow.getItemId().equals(artifactToRank)) {
                    continue;
                }
                // Skips only the first row other than artifactToRank, and that row is not counted
                // either.
                if (excludeFirstItem) {
                    excludeFirstItem = false;
                    continue;
                }

                // Each item is locked before any of its rank rows are created, removed or changed.
                ItemLockManager itemLockManager = ItemLockManager.getInstance();
                itemLockManager.createLock(new ArtifactKey(itemRankRow.getItemId()), "manual_lock");

                // A semi-universal rank is replaced by ranks in the assigned planning folder
                // and all its ancestors before the item is reshuffled
                if (itemRankRow.getPlanningFolderId() == null) {
                    FolderKey plfId = itemRankRow.getAssignedPlanningFolderId();
                    FolderPath folderPath;
                    try {
                        folderPath = coreService.getFolderPath(plfId, new UserSessionKey[0]);
                    } catch (NoSuchObjectException e) {
                        throw new SfSystemException(e);
                    }
                    String[] folderArray = listFolderAncestors(folderPath, true);
                    this.createNewRanks(itemRankRow.getRank(), itemRankRow.getItemId().getGuid(), folderArray, projectId,
                            itemRankRow.getAssignedPlanningFolderId().getGuid());

                    try {
                        ItemRank semiUniversalNumber = itemRankRepo.findById(itemRankRow.getId().getGuid());
                        itemRankRepo.remove(semiUniversalNumber);
                    } catch (NoSuchObjectException e) {
                        throw new SfSystemException(e);
                    }
                }

                itemsToReshuffle.add(itemRankRow);
                // Distance from the start rank in the walking direction; it is negated backwards
                // so both directions compare a distance.
                long interval = itemRankRow.getRank() - firstItemToReshuffleRank;
                if (!forward) {
                    interval = -1 * interval;
                }
                // intervalNeeded is always one more than the number of collected items, because
                // they plus artifactToRank need that many free slots. Forward example: the start
                // rank is 100 and items sit at 100, 101 and 105. 100 and 101 are too close
                // (distances 0 and 1 against needs 1 and 2), so they are collected. 105 is 5 away
                // against a need of 3, so it stays fixed and becomes the limit.
                if (interval >= intervalNeeded) {
                    // reset firstItemToReshuffleRank if reshuffling backwards
                    // so that the new firstItemToReshuffle is correctly set,
                    // otherwise continue with the past one (which is the
                    // highest)
                    // since the reshuffleItems method goes through the
                    // itemsToReshuffle from the last element up
                    if (!forward) {
                        firstItemToReshuffleRank = itemRankRow.getRank();
                    }
                    // remove the element that has the fixed rank that will it set the min limit
                    itemsToReshuffle.remove(itemRankRow);
                    long spaceBetweenElements = 0;
                    // Dividing by intervalNeeded + 1 keeps the last moved item below the fixed
                    // one. In the example, 5 / 4 gives spacing 1, so the artifact gets 100 and the
                    // collected items 101 and 102, all below 105. Forwards, when the gap equals
                    // the need exactly, spacing 1 fills it up to the fixed rank minus one.
                    if (interval >= intervalNeeded + 1) {
                        spaceBetweenElements = interval / (intervalNeeded + 1);
                    } else {
                        spaceBetweenElements = interval / intervalNeeded;
                    }

                    // startRank is one below the start rank so that the first slot, startRank +
                    // spacing, goes to artifactToRank.
                    return reshuffleItems(itemsToReshuffle, firstItemToReshuffleRank - 1, spaceBetweenElements, artifactToRank,
                            planningFolderId, assignedPlanningFolderForArtfToRank, projectId, forward);
                } else {
                    // increase the interval needed for the next candidate element
                    intervalNeeded++;
                }
            }
        }
        // if there are no more items and couldn't fit it between, just distribute it in the top/last with proper
        // intervals and set the arft in the new created place
        if (forward) {
            // The ranks ran out before a fixed item was found, so everything collected is spaced
            // 1,000,000 apart from the start rank. With a start rank of 100 the artifact gets
            // 1,000,099 and the collected items get 2,000,099, 3,000,099 and so on. Values that
            // wrap past Long.MAX_VALUE are refused by setRankNumber with OverflowRankException,
            // which reshuffleItems rethrows unchecked.
            return reshuffleItems(itemsToReshuffle, firstItemToReshuffleRank - 1, 1000000L,
                    artifactToRank, planningFolderId, assignedPlanningFolderForArtfToRank, projectId, true);
        } else {
            // if reshuffling backwards and there is at least one item in the
            // list check if there is
            // space between the last item and 1 (if the rank is at the top and
            // there is a gap between last item and 1)
            // if there is no space then an exception is thrown
            if (itemsToReshuffle.size() > 0) {
                // Backwards, the free room lies between the lowest collected rank and 1; rank 1 is
                // treated as the floor.
                long interval = itemsToReshuffle.get(itemsToReshuffle.size() - 1).getRank() - 1;
                long spaceBetweenElements = 0;
                if (interval > intervalNeeded) {
                    if (interval >= intervalNeeded + 1) {
                        spaceBetweenElements = interval / (intervalNeeded + 1);
                    } else {
                        spaceBetweenElements = interval / intervalNeeded;
                    }
                    return reshuffleItems(itemsToReshuffle, firstItemToReshuffleRank - 1, spaceBetweenElements,
                            artifactToRank, planningFolderId, assignedPlanningFolderForArtfToRank, projectId, forward);
                } else {
                    // Thrown when the collected items cannot be spread between their lowest rank
                    // and 1.
                    throw new SfSystemException("not able to reshuffle backwards");
                }
            } else {
                // Nothing lies past the start rank, so the artifact alone goes 1,000,000 below it;
                // from Long.MAX_VALUE that is Long.MAX_VALUE - 1,000,000. With a null
                // artifactToRank nothing is written and 0 is returned.
                long rankForArtfToRank = 0;
                if (artifactToRank != null) {
                    // there's no need for interval because there's only one
                    // item and it's at the top
                    rankForArtfToRank = firstItemToReshuffleRank - 1000000L;
                    try {
                        setRankNumber(artifactToRank, rankForArtfToRank, planningFolderId, projectId,
                                assignedPlanningFolderForArtfToRank, false);
                    } catch (OverflowRankException e) {
                        throw new SfSystemException(e);
                    }
                }
                return rankForArtfToRank;
            }
        }
    }

    /**
     * Reshuffles a number Items starting at the startRank with a fixed interval
     * 
     * @param itemsToReshuffle - the list of items to reshuffle
     * @param startRank - the start rank from which to use intervals
     * @param interval - the interval between elements
     * @param artifactToRank - the artifact to set up as the one to rank
     * @param planningFolderId
     * @param assignedPlfId
     * @param projectId
     * @param forward -true if reshuffling forwards, false otherwise (backwards)
     */
    private long reshuffleItems(List<ItemRankRow> itemsToReshuffle, long startRank, long interval,
            ArtifactKey artifactToRank, String planningFolderId, String assignedPlfId, String projectId, boolean forward)
            {
        try {
            long rankForArtfToRank = 0;
            // if reshuffling backwards then the interval needs to be negative
            if (!forward) {
                interval = -1 * interval;
            }
            // A null artifactToRank leaves slot 1 unused and the method returns 0.
            if (artifactToRank != null) {
                rankForArtfToRank = startRank + interval;
                setRankNumber(artifactToRank, rankForArtfToRank, planningFolderId, projectId,
                        assignedPlfId, false);
            }

            if (smLogger.isDebugEnabled()) {
                smLogger.debug("going to reshuffle " + itemsToReshuffle.size() + " item ranks with an interval of " + interval);
            }
            for (int i = 0; i < itemsToReshuffle.size(); i++) {
                ItemRankRow itemRankRow = itemsToReshuffle.get(i);
                // Slot k is startRank + interval * k. Slot 1 belongs to artifactToRank even when
                // that is null, so item i takes slot i + 2. With startRank 99 and interval 1, the
                // artifact gets 100 and the first two items get 101 and 102. Backwards the
                // interval is negative, so the slots count down.
                ItemKey artfKey = itemRankRow.getItemId();
                // the rank of the element to set. The first element is set at
                // startRank + interval and then the following use whatever was there before
                long rankToUse = startRank + interval * (i + 2);
                // select only the ones that are not the same as the artfToRank
                // instance (already existing or new one). The artf for the
                // itemToRank was already set/not needed to be set it this step
                if (!artfKey.equals(artifactToRank)) {
                    // The artifact being placed already has slot 1 and is not rewritten; its slot
                    // in the list stays empty.
                    setRankNumber(artfKey, rankToUse, planningFolderId, projectId,
                            itemRankRow.getAssignedPlanningFolderId().getGuid(), false);
                }
            }
            return rankForArtfToRank;
        } catch (OverflowRankException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Sets the rank number for the specified artifact and planning folder.
     * 
     * @param artfToRank
     * @param rank
     * @param planningFolderId
     *            if null then this item rank should be set as semi universal one
     * @param assignedPlanningFolderKey
     * @param deleteSemiUniversalNumberIfNeeded this flag should be used only when a PF is assigned to the item
     */
    public void setRankNumber(ItemKey artfToRank, long rank, String planningFolderId, String projectId,
            String assignedPlanningFolderKey, boolean deleteSemiUniversalNumberIfNeeded) throws OverflowRankException {

        // A negative rank is refused before any row is read or written; sums that wrap past
        // Long.MAX_VALUE end up here.
        if (rank < 0) {
            throw new OverflowRankException((ArtifactKey) artfToRank, rank);

        }
        try {
            // Falls back to the item's semi-universal rank when it has none in planningFolderId,
            // so without the flag below it is the semi-universal row whose value changes.
            ItemRank artifactRank = getItemRank(artfToRank, planningFolderId, projectId);

            // if we have a semi universal number, it should be removed
            // and create a regular rank for the new artifact plf (this should happen when adding a PF to an item
            // and the item has a semi universal number)
            if (deleteSemiUniversalNumberIfNeeded && (planningFolderId != null) && (artifactRank.getPlanningFolderId() == null)) {
                // Replaces the semi-universal row with one bound to planningFolderId instead of
                // updating it.
                itemRankRepo.remove(artifactRank);
                createItemRank(artfToRank, rank, planningFolderId, projectId, assignedPlanningFolderKey);
            } else {
                // Also reached with a null planningFolderId, which updates the semi-universal rank
                // in place.
                artifactRank.setRank(rank);
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("modifying rank " + artifactRank.getId() + " : (artifact, rank, pf, assignedPf) =(" + artifactRank
                            + "," + rank + "," + planningFolderId + "," + artifactRank.getAssignedPlanningFolderId() + ")");
                }
            }

        } catch (NoSuchObjectException e) {
            // Raised when no matching rank row is found, so one is created; a null
            // planningFolderId makes it semi-universal.
            createItemRank(artfToRank, rank, planningFolderId, projectId, assignedPlanningFolderKey);
        }
    }

    /**
     * Creates new ItemRank object
     * 
     * @param artfToRank
     * @param rank
     * @param planningFolderId
     * @param assignedPlanningFolderKey
     * @throws OverflowRankException
     */
    private void createItemRank(ItemKey artfToRank, long rank, String planningFolderId, String projectId, String assignedPlanningFolderKey) throws OverflowRankException {
        itemRankRepo.create(rank, artfToRank.getGuid(), planningFolderId, projectId, assignedPlanningFolderKey);
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("creating rank for (item, rank, pf, assignedPf) =(" + artfToRank + "," + rank + "," + planningFolderId
                    + "," + assignedPlanningFolderKey + ")");
        }
    }

    /**
     * If the item is ranked in the given planning folder, give that back, if not, return
     * the semi-universal number for it. When several ranks exist for the item and planning
     * folder, the first one found is returned and the others are deleted.
     * @param itemKey
     * @param planningFolderId
     * @param projectId
     */
    protected ItemRank getItemRank(ItemKey itemKey, String planningFolderId, String projectId) throws NoSuchObjectException {
        ItemRank itemRank = null;
        Collection<ItemRank> itemRanks = itemRankRepo.findRanksByItemAndPf(itemKey.getGuid(), planningFolderId);
        //There are records for the artifact rank and planning folder
        if (itemRanks.size() > 0) {
            // Duplicate ranks for the same item and folder are deleted as a side effect of this
            // lookup. Which row survives depends on the order the repository returns them in.
            boolean first = true;
            for (Iterator iterator = itemRanks.iterator(); iterator.hasNext();) {
                ItemRank next = (ItemRank) iterator.next();
                if (first) {
                    itemRank = next;
                    first = false;
                }
                else {
                    itemRankRepo.remove(next);
                }
            }
        }
        else {
            itemRank = itemRankRepo.findSemiUniversalRank(itemKey.getGuid(), projectId);
        }
        return itemRank;
    }

    /**
     * Returns an array containing all the ancestors of the given folder path.
     * You can add the folderPath if includeSelf is true to the array or not.
     * @param folderPath
     * @param includeSelf
     */
    protected String[] listFolderAncestors(FolderPath folderPath, boolean includeSelf) {
        // With includeSelf false the walk starts at the parent folder.
        FolderPath path = folderPath;
        if (!includeSelf) {
            path = folderPath.getParentFolderPath();
        }
        // The result is ordered by path string in a TreeSet, not from leaf to root. It never
        // contains the root or the "planning" folder.
        Set<String> set = getFolderAncestorsAndSelfAsASet(path, null);
        return set.toArray(new String[set.size()]);
    }

    protected TreeSet<String> getFolderAncestorsAndSelfAsASet(FolderPath folderPath, FolderPath endFolderPath) {
        TreeSet<String> set = new TreeSet<String>();
        while (folderPath != null) {
            String folderPathString = folderPath.getFolderPathString();
            // endFolderPath is exclusive: the walk stops before adding it. A null path yields an
            // empty set.
            if ((endFolderPath != null && folderPathString.equals(endFolderPath.getFolderPathString()))
                    || folderPathString.equals("planning") || folderPath.isRootFolder()) {
                break;
            }
            set.add(folderPathString);
            folderPath = folderPath.getParentFolderPath();
        }
        return set;
    }
    
    /**
     * Creates the new ranks in all the planning folders passed in.
     * @param rank
     * @param artifactId
     * @param planningFolderPaths - the folders to create the rank in
     * @param projectId
     */
    protected void createNewRanks(long rank, String artifactId, String[] planningFolderPaths, String projectId,
            String assignedPlanningFolderId)
            throws OverflowRankException {
        FolderLockManager folderLockManager = FolderLockManager.getInstance();
        for (String planningFolderPath : planningFolderPaths) {
            PlanningFolderDO planningFolderDO = getPlanningFolderDOLightWeight(projectId, planningFolderPath);
            // A shared lock is taken on each folder within the current transaction before a rank
            // is written there. Every folder gets the same rank value.
            folderLockManager.createSharedLock(coreService.getTransactionKey(), planningFolderDO.getPath());
            itemRankRepo.create(rank, artifactId, planningFolderDO.key().getGuid(), projectId, assignedPlanningFolderId);
        }
    }

    protected PlanningFolderDO getPlanningFolderDOLightWeight(String projectId, String folderPath) {
        try {
            ProjectPath projectPath = coreService.getProjectPath(new ProjectKey(projectId), new UserSessionKey[0]);
            return planningService.getPlanningFolderData(new FolderPath(projectPath, folderPath), false, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
    
    
}
