/*
 * Enforces the rules that tie an artifact's planning folder to its parent's planning folder,
 * comparing dotted path strings: a folder lies at or below another when its path equals that path
 * or starts with it plus ".". The artifact-edit check locks the artifact and its parent,
 * classifies the change, and may re-plan descendants one by one through
 * setArtifactPlanningFolderNoPFR. Each re-plan adds an old/new pair to a shared list that the
 * caller later passes to raiseArtifactUpdateEvents. The move, dependency and planning-folder-move
 * checks only validate, returning a folder key or throwing PlanningFolderRuleViolationException
 * with a type string. Checked service exceptions are mostly rethrown as SfSystemException, and
 * item lock failures in the edit and dependency checks become "type_lack_lock".
 */
package com.galroto.ctf.planning.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.ejb.PlanningFolderRuleHelper;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactHelperBean;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.artifact.repository.ArtifactRepository;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockException;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.tracker.ArtifactListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.inject.Inject;

/**
 * As a stateless bean it keeps no per-call state in fields; each method works only from its
 * arguments and the injected services.
 */
@Stateless
@Local(PlanningFolderRuleHelper.class)
public class PlanningFolderRuleHelperBean implements
		PlanningFolderRuleHelper {

	@Inject
	private Logger smLogger;

	/**
	 * The edit path reads planning folders through this helper, while the move and dependency
	 * checks use planningFolderService.
	 */
	@Inject
	private PlanningFolderHelperBean planningFolderHelper;

	/**
	 * Used with artifactRepository only in setArtifactPlanningFolderNoPFR, to recompute the
	 * artifact's rank when its planning folder changes.
	 */
	@Inject
	private ArtifactHelperBean artifactHelperBean;

	@Inject
	private ArtifactRepository artifactRepository;

	@EJB
	private PlanningFolderService planningFolderService;

	@EJB
	private CoreService coreService;

	@EJB
	private TrackerService trackerService;

	@EJB
	private AuthenticationService authenticationService;

	@EJB
	private AccessControlService accessControlService;

	/*
	 * Checks a planning folder change of an artifact within its tracker and
	 * moves its descendants as needed. Returns the old/new artifact pairs for
	 * the update events to raise.
	 */
	@Override
	public List<List<ArtifactDO>> enforcePlanningFolderRuleForArtifactEdit(
			ArtifactDO originalDO, ArtifactDO newDO)
			throws PlanningFolderRuleViolationException {

		PlanningFolderKey srcPlanningFolderId = originalDO
				.getPlanningFolderId();
		PlanningFolderKey destPlanningFolderId = newDO.getPlanningFolderId();

		PlanningFolderDO srcPFDO = null;
		PlanningFolderDO destPFDO = null;

		List<List<ArtifactDO>> eventList = new ArrayList<List<ArtifactDO>>();
		// An unchanged planning folder, including both keys being null, returns an empty list
		// before any lock is taken.
		if (isSameFolderKey(srcPlanningFolderId, destPlanningFolderId)) {
			return eventList;
		}

		// A differing folder id is reported as SfSystemException rather than as a rule violation.
		if (!originalDO.getFolderId().equals(newDO.getFolderId())) {
			throw new SfSystemException(
					"enforcePlanningFolderRuleForArtifactEdit does not support artifact move");
		}

		try {
			ItemLockManager itemLockManager = ItemLockManager.getInstance();
			// The artifact and then its parent are locked before either planning folder is
			// compared, and a lock failure surfaces as "type_lack_lock" from the catch below.
			itemLockManager.createLock(originalDO.key(), "edit_item");

			ArtifactDO parentDO = trackerService.getArtifactParent(
					originalDO.key(), new UserSessionKey[] {});
			if (parentDO != null) {
				itemLockManager.createLock(parentDO.key(), "edit_item");
			}

			// The current user's name is used later for the per-descendant edit permission check.
			String curUsername = authenticationService
					.getCreatedByUserPOJO().getUsername();
			ProjectKey currentProjectKey = originalDO.getProjectId();

			// processDecendantList means descendants are re-planned into the destination.
			// preserveDecendantHeirarchy additionally fills ignoredArtifactKeySet with artifacts
			// already listed in the destination folder, so those keep their planning folder.
			boolean processDecendantList = false;
			boolean preserveDecendantHeirarchy = false;
			Set<ArtifactKey> ignoredArtifactKeySet = new HashSet<ArtifactKey>();

			// A null source here implies a non-null destination, since equal keys have already
			// returned.
			if (srcPlanningFolderId == null) {
				/*
				 * 1) The previous planning folder is blank. Move the
				 * descendants into the new planning folder as well.
				 */
				preserveDecendantHeirarchy = true;
				processDecendantList = true;

				/*
				 * the destination planning folder must belong to the
				 * artifact's project.
				 */
				if (destPlanningFolderId != null) {
					destPFDO = planningFolderHelper.getPlanningFolderData(
							destPlanningFolderId, false);
					if (!destPFDO.getProjectId()
							.equals(newDO.getProjectId())) {
						throw new PlanningFolderRuleViolationException(
								"type_invalid_planning_folder");
					}
				}

			} else if (destPlanningFolderId == null) {
				/*
				 * 2) The new planning folder is blank. Only allowed if the
				 * parent is not planned in this project; the descendants keep
				 * their planning folders.
				 */

				if (isParentOfInterestForPFR(parentDO, currentProjectKey)) {
					throw new PlanningFolderRuleViolationException(
							"type_edit");
				}

			} else {

				// From here on both keys are non-null and different, so both folders are loaded
				// and their paths compared.
				srcPFDO = planningFolderHelper.getPlanningFolderData(
						srcPlanningFolderId, false);
				destPFDO = planningFolderHelper.getPlanningFolderData(
						destPlanningFolderId, false);
				String srcPFPathString = srcPFDO.getPath()
						.getFolderPathString();
				String destPFPathString = destPFDO.getPath()
						.getFolderPathString();

				if (!destPFDO.getProjectId().equals(newDO.getProjectId())) {
					throw new PlanningFolderRuleViolationException(
							"type_invalid_planning_folder");
				}

				if (isParentOfInterestForPFR(parentDO, currentProjectKey)) {

					PlanningFolderDO parentPFDO = planningFolderHelper
							.getPlanningFolderData(
									parentDO.getPlanningFolderId(), false);
					String parentPFPathString = parentPFDO.getPath()
							.getFolderPathString();

					// Example: with parent path "a.b", destination "a.b" or "a.b.c" passes, but
					// "a.bc" fails because it does not start with "a.b.".
					if (!parentPFPathString.equals(destPFPathString)
							&& !destPFPathString.startsWith(parentPFPathString
									+ ".")) {

						if (smLogger.isDebugEnabled()) {
							smLogger.debug("parentPFPath: ["
									+ parentPFPathString + "]"
									+ " destPFPath: [" + destPFPathString + "]");
						}

						throw new PlanningFolderRuleViolationException(
								"type_edit");
					}
				}

				/*
				 * 3) The destination planning folder is an ancestor of the
				 * previous planning folder: the descendants remain unchanged.
				 * 
				 * 4) The destination planning folder is below the previous
				 * planning folder: descendants already planned under the
				 * destination are kept, the others are moved.
				 * 
				 * 5) Otherwise all descendants are moved to the destination
				 * planning folder.
				 */
				if (!srcPFPathString.startsWith(destPFPathString + ".")) {
					if (destPFPathString.startsWith(srcPFPathString + ".")) {
						preserveDecendantHeirarchy = true;
						processDecendantList = true;
					} else {
						processDecendantList = true;
					}
				}

			}

			if (preserveDecendantHeirarchy) {
				// descendants already planned under the destination planning
				// folder keep their planning folder
				Set<String> selectedColumns = new HashSet<String>();
				// Only the id column is requested, because the rows serve solely to build the skip
				// set.
				selectedColumns.add("id");
				ArtifactDetailList plannedArtifactList = this.trackerService
						.listArtifactsInPlanningFolder(destPlanningFolderId,
								selectedColumns, null, false, true, false,
								false, new UserSessionKey[] {});
				for (Object obj : plannedArtifactList) {
					ArtifactDetailRow row = (ArtifactDetailRow) obj;
					ignoredArtifactKeySet.add(row.getId());
				}
			}

			if (processDecendantList) {

				/*
				 * Lock the source and destination planning folders as shared
				 * for the current transaction.
				 */
				if (coreService.hasTransactionKey()) {

					FolderLockManager folderLockManager = FolderLockManager
							.getInstance();

					if (srcPlanningFolderId != null) {

						if (srcPFDO == null) {
							srcPFDO = planningFolderHelper.getPlanningFolderData(
									srcPlanningFolderId, false);
						}

						folderLockManager.createSharedLock(
								coreService.getTransactionKey(),
								srcPFDO.getPath());
					}

					if (destPlanningFolderId != null) {

						if (destPFDO == null) {
							destPFDO = planningFolderHelper.getPlanningFolderData(
									destPlanningFolderId, false);
						}

						folderLockManager.createSharedLock(
								coreService.getTransactionKey(),
								destPFDO.getPath());
					}
				}

				// Every descendant that is not skipped gets the destination folder itself, not a
				// folder relative to its old position.
				processDescendantsForParentEdit(curUsername,
						ignoredArtifactKeySet, originalDO.key(),
						currentProjectKey, destPlanningFolderId, eventList);
			}

		} catch (NoSuchObjectException e) {
			// Lookup, user, RBAC, search and permission failures are treated as system errors, not
			// as rule violations.
			throw new SfSystemException(e);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		} catch (ItemLockException e) {
			// Lock failures are reported as the rule violation "type_lack_lock", with the lock
			// exception kept as the cause.
			throw new PlanningFolderRuleViolationException(
					"type_lack_lock", e);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		}
		return eventList;
	}

	/**
	 * Works in two passes: it first checks edit permission on every descendant that is not
	 * skipped, so a missing permission throws "type_lack_perm" before anything changes, and then
	 * it locks all of them and re-plans each one, appending to eventList.
	 */
	private void processDescendantsForParentEdit(String curUsername,
			Set ignoredArtifactKeySet, ArtifactKey parentKey,
			ProjectKey currentProjectKey, PlanningFolderKey destPlanningFolderId,
			List<List<ArtifactDO>> eventList) throws NoSuchObjectException,
			InvalidUsernameException, PlanningFolderRuleViolationException {

		ItemLockManager itemLockManager = ItemLockManager.getInstance();

		// The list is ordered with each parent before its children and holds only descendants
		// reached through artifacts in currentProjectKey.
		ArtifactList<ArtifactRow> descendantList = listDescendantArtifactsInProject(
				parentKey, currentProjectKey);

		List<ArtifactKey> processedDescendantKeyList = new LinkedList<ArtifactKey>();

		for (ArtifactRow descendantRow : descendantList) {
			ArtifactKey descKey = descendantRow.getId();
			// The set is raw, so lookups rely on ArtifactKey equality with the keys placed into it
			// by the caller.
			if (!ignoredArtifactKeySet.contains(descKey)) {
				// check the permission
				if (!this.accessControlService.hasPermission(curUsername,
						ArtifactType.CATEGORY_EDIT.EDIT, descKey,
						new UserSessionKey[0])) {
					throw new PlanningFolderRuleViolationException(
							"type_lack_perm");
				}
				processedDescendantKeyList.add(descKey);
			}
		}

		/*
		 * Lock all descendants before updating any of them.
		 */
		itemLockManager.createLocks(processedDescendantKeyList, "edit_item");

		// setArtifactPlanningFolderNoPFR adds no event pair for a descendant whose planning folder
		// already matches.
		for (ArtifactKey descendantKey : processedDescendantKeyList) {
			setArtifactPlanningFolderNoPFR(descendantKey, destPlanningFolderId,
					eventList);
		}
	}

	/**
	 * True only when a parent exists, lies in the given project and has a planning folder, which
	 * is when the parent constrains the child.
	 */
	private boolean isParentOfInterestForPFR(ArtifactDO parentArtifactDO,
			ProjectKey currentProjectKey) {
		return parentArtifactDO != null
				&& currentProjectKey.equals(parentArtifactDO.getProjectId())
				&& parentArtifactDO.getPlanningFolderId() != null;
	}

	/*
	 * Returns the planning folder the artifact gets when moved to the
	 * destination tracker. Within the same project it keeps its planning
	 * folder; otherwise it takes its parent's planning folder if that belongs
	 * to the destination project, and its children there must stay within
	 * that planning folder's hierarchy.
	 */
	@Override
	public PlanningFolderKey assertPlanningFolderRuleForArtifactMove(
			ArtifactDO originalDO, TrackerKey destTrackerKey)
			throws PlanningFolderRuleViolationException {

		// Any NoSuchObjectException from the lookups below is rethrown as SfSystemException.
		try {
			TrackerDO destTrackerDO = trackerService.getTrackerData(
					destTrackerKey, false, new UserSessionKey[] {});

			// Within one project the planning folder is kept unchanged and the children are not
			// checked.
			if (originalDO.getProjectId().equals(destTrackerDO.getProjectId())) {
				return originalDO.getPlanningFolderId();
			}

			ArtifactDO parentArtifactDO = trackerService.getArtifactParent(
					originalDO.key(), new UserSessionKey[] {});

			// A cross-project move of an artifact without a parent returns null, so the artifact
			// ends up unplanned.
			if (parentArtifactDO == null) {
				return null;
			}

			// Caches planning folder data by key so that each folder is fetched once across all
			// children; it is seeded with the destination folder.
			Map<PlanningFolderKey, PlanningFolderDO> planningFolderIdToDOMap = new HashMap<PlanningFolderKey, PlanningFolderDO>();

			PlanningFolderKey destPlanningFolderKey = parentArtifactDO
					.getPlanningFolderId();
			PlanningFolderDO destPlanningFolderDO = null;

			if (destPlanningFolderKey != null) {
				destPlanningFolderDO = planningFolderService
						.getPlanningFolderData(destPlanningFolderKey,
								new UserSessionKey[] {});

				// When the parent's folder is outside the destination project, both values become
				// null, so the hierarchy check below accepts every child.
				if (!destPlanningFolderDO.getProjectId().equals(
						destTrackerDO.getProjectId())) {
					// parent's planning folder is not in the destination
					// project, so the artifact is left unplanned
					destPlanningFolderKey = null;
					destPlanningFolderDO = null;
				} else {
					planningFolderIdToDOMap.put(destPlanningFolderDO.key(),
							destPlanningFolderDO);
				}

			}

			ArtifactKey[] childrenKeys = this.trackerService
					.getArtifactChildKeys(originalDO.key(),
							new UserSessionKey[] {});

			// Only direct children are checked, queried with the destination tracker's project
			// key.
			ArtifactList<ArtifactRow> descendantList = ArtifactListQuery
					.execute(Arrays.asList(childrenKeys),
							destTrackerDO.getProjectId());

			for (ArtifactRow childRow : descendantList) {

				PlanningFolderDO childPlanningDO = null;
				PlanningFolderKey childPlanningKey = childRow
						.getPlanningFolderId();
				if (childPlanningKey != null) {
					if (!planningFolderIdToDOMap.containsKey(childPlanningKey)) {
						childPlanningDO = planningFolderService
								.getPlanningFolderData(childPlanningKey,
										new UserSessionKey[] {});
						planningFolderIdToDOMap.put(childPlanningDO.key(),
								childPlanningDO);
					} else {
						childPlanningDO = planningFolderIdToDOMap
								.get(childPlanningKey);
					}
				}

				// When the destination folder is non-null, a child with no planning folder fails
				// with "type_dependency", as does a child whose folder is outside the destination
				// folder's subtree.
				assertPlanningFolderInHierarchy(destPlanningFolderDO,
						childPlanningDO);
			}
			return destPlanningFolderKey;
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

	}

	/*
	 * Within one project, a child of a planned parent must be planned in the
	 * parent's planning folder or below it.
	 */
	@Override
	public void assertPlanningFolderRuleForModifyDependency(
			ArtifactDO parentDO, ArtifactDO childDO)
			throws PlanningFolderRuleViolationException {

		PlanningFolderKey parentPfKey = parentDO.getPlanningFolderId();
		PlanningFolderKey childPfKey = childDO.getPlanningFolderId();

		// Parent then child are item-locked under "add_dependency", and the planning folders of
		// both are share-locked when a transaction exists. This happens before the project check,
		// so the locks are taken even when the rule does not apply.
		FolderLockManager folderLockManager = FolderLockManager.getInstance();
		ItemLockManager itemLockManager = ItemLockManager.getInstance();

		try {

			itemLockManager.createLock(parentDO.key(), "add_dependency");
			itemLockManager.createLock(childDO.key(), "add_dependency");

			/*
			 * Lock the parent and child planning folders as shared for the
			 * current transaction.
			 */
			PlanningFolderDO parentPFDO = null;
			if (parentPfKey != null) {

				// Loaded here also so that the hierarchy check further down can use the same data.
				parentPFDO = planningFolderService
						.getPlanningFolderData(parentPfKey,
								new UserSessionKey[] {});

				if (coreService.hasTransactionKey()) {
					folderLockManager.createSharedLock(
							coreService.getTransactionKey(),
							parentPFDO.getPath());
				}
			}

			PlanningFolderDO childPFDO = null;
			if (childPfKey != null) {

				childPFDO = planningFolderService.getPlanningFolderData(
						childPfKey, new UserSessionKey[] {});

				if (coreService.hasTransactionKey()) {
					folderLockManager.createSharedLock(
							coreService.getTransactionKey(),
							childPFDO.getPath());
				}
			}

			/*
			 * The rule only applies when parent and child are in the same
			 * project.
			 */
			if (!childDO.getProjectId().equals(parentDO.getProjectId())) {
				return;
			}

			// An unplanned parent puts no constraint on the child.
			if (parentPfKey != null) {

				// child PF must be under parent PF
				if (childPfKey == null) {
					throw new PlanningFolderRuleViolationException(
							"type_dependency");
				}

				assertPlanningFolderInHierarchy(parentPFDO, childPFDO);
			}

		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ItemLockException e) {
			throw new PlanningFolderRuleViolationException(
					"type_lack_lock", e);
		}
	}

	/**
	 * A null parent always passes. With a non-null parent, a null child fails, and otherwise the
	 * child's path must equal or lie below the parent's path. Example: with parent "a.b", the
	 * paths "a.b" and "a.b.c" pass, while "a.bc" and "a" throw "type_dependency".
	 */
	private void assertPlanningFolderInHierarchy(
			PlanningFolderDO parentPFDO, PlanningFolderDO childPFDO)
			throws PlanningFolderRuleViolationException {

		if (parentPFDO != null) {

			if (childPFDO == null) {
				throw new PlanningFolderRuleViolationException(
						"type_dependency");
			}

			String parentPFPathString = parentPFDO.getPath()
					.getFolderPathString();
			String childPFPathString = childPFDO.getPath()
					.getFolderPathString();

			// child PF must be under parent PF
			if (childPFPathString.equals(parentPFPathString)
					|| childPFPathString.startsWith(parentPFPathString + ".")) {
				return;
			}

			throw new PlanningFolderRuleViolationException(
					"type_dependency");
		}

	}

	/*
	 * Only permit moving of a planning folder to a new position if and only if
	 * new path does not cause a dependency to be above it in the planning
	 * folder hierarchy.
	 */
	@Override
	public void assertPlanningFolderRuleForPlanningFolderMove(
			FolderPath planningFolderPath, FolderPath parentPath)
			throws PlanningFolderRuleViolationException {

		// Here parentPath is the new parent of the moved folder, and it is compared against the
		// planning folders of the dependency parents of the artifacts planned in the moved folder.
		PlanningFolderDO planningFolderDO = planningFolderService
				.getPlanningFolderData(planningFolderPath,
						new UserSessionKey[] {});

		ArtifactDetailList artifactList = null;
		try {
			artifactList = trackerService.listArtifactsInPlanningFolder(
					planningFolderDO.key(), null, null, false, false, false,
					false, new UserSessionKey[] {});
		} catch (NoSuchObjectException e) {

			// A missing folder is treated as one with no artifacts, so the check passes.
			artifactList = new ArtifactDetailList();
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		}

		if (artifactList.size() > 0) {

			// The set answers the membership test in the result loop, while the list feeds the IN
			// clause.
			Set<String> artifactIdSet = new HashSet<String>();
			List<String> artifactIdList = new LinkedList<String>();
			for (Object obj : artifactList) {
				ArtifactDetailRow row = (ArtifactDetailRow) obj;
				String rowId = row.getId().getGuid();
				artifactIdList.add(rowId);
				artifactIdSet.add(rowId);
			}

			// The query finds dependency relationships that are not deleted, whose target is one
			// of the listed artifacts and whose origin is a parent artifact that is not deleted
			// and belongs to the moved folder's project.
			Query query = new Query();

			RelationshipFields relFields = new RelationshipFields();
			FieldElement relationshipNameEl = query
					.addMember(relFields.relationshipTypeName(), "relName");
			FieldElement relationshipTargetIdEl = query.addMember(
					relFields.targetId(), "relTargetId");
			FieldElement relationshipOriginIdEl = query.addMember(
					relFields.originId(), "relOriginId");
			FieldElement relationshipDeletedEl = query.addMember(
					relFields.deleted(), "relDeleted");

			ArtifactFields artifactField = new ArtifactFields();
			FieldElement parentArtifactIdEl = query.addMember(artifactField
					.extensionItem().id(), "parentArtifactId");
			FieldElement parentArtifactDeletedEl = query.addMember(
					artifactField.extensionItem().deleted(),
					"parentArtifactDeleted");
			FieldElement parentArtifactProjectIdEl = query.addMember(
					artifactField.extensionItem().folder().project().id(),
					"parentArtifactProjectId");
			FieldElement planningFolderPathEl = query.addMember(artifactField
					.extensionItem().planningFolder().path(),
					"planningFolderPath");

			String dependencyRelationshipName = ArtifactDependencyRelationship
					.getRelationship().getName();
			query.addWhere(new EqualityClause(relationshipNameEl,
					EqualityClause.EQUALS, dependencyRelationshipName));
			query.addWhere(new EqualityClause(relationshipOriginIdEl,
					EqualityClause.EQUALS, parentArtifactIdEl));
			query.addWhere(new EqualityClause(parentArtifactProjectIdEl,
					EqualityClause.EQUALS, planningFolderDO
							.getProjectId().getGuid()));
			query.addWhere(new EqualityClause(parentArtifactDeletedEl,
					EqualityClause.EQUALS,
					QueryConstants.BOOLEAN_FALSE));
			query.addWhere(new EqualityClause(relationshipDeletedEl,
					EqualityClause.EQUALS,
					QueryConstants.BOOLEAN_FALSE));
			query.addWhere(new InClause(relationshipTargetIdEl, artifactIdList));

			// The select order fixes each result row's layout: index 0 is the parent artifact key
			// and index 1 is the parent's planning folder path.
			query.addSelect(parentArtifactIdEl);
			query.addSelect(planningFolderPathEl);

			String destPFPathString = parentPath.getFolderPathString();

			List notInHierarchyParentInfoList = query
					.selectMultiple(null);

			for (Object result : notInHierarchyParentInfoList) {
				Object[] data = (Object[]) result;

				ArtifactKey parentArtifactId = (ArtifactKey) data[0];
				String parentArtifactPFPath = (String) data[1];

				// parent is planned in the moved planning folder itself
				if (artifactIdSet.contains(parentArtifactId.getGuid())) {
					continue;
				}

				// Otherwise the new parent path must equal the parent's planning folder path or lie
				// below it, or the move fails with "type_pf_move".
				if (destPFPathString.equals(parentArtifactPFPath)
						|| destPFPathString.startsWith(parentArtifactPFPath + ".")) {
					continue;
				}

				throw new PlanningFolderRuleViolationException(
						"type_pf_move");
			}
		}
	}

	/*
	 * Lists the descendants within the given project, each parent before its
	 * children.
	 */
	private ArtifactList<ArtifactRow> listDescendantArtifactsInProject(
			ArtifactKey artifactKey, ProjectKey filterProjectKey)
			throws NoSuchObjectException {

		// First collects the whole subtree with one child-key lookup per artifact, then fetches
		// all rows in one query, then walks the tree in pre-order from the root's direct children.
		// The root itself is not included in the result.
		Map<ArtifactKey, ArtifactKey[]> parentToChildrenMap = new HashMap<ArtifactKey, ArtifactKey[]>();
		List<String> descendantIdList = new LinkedList<String>();
		populateArtifactIdListForHierarchy(artifactKey, descendantIdList,
				parentToChildrenMap);
		// An artifact with no children returns an empty list without running the query.
		if (descendantIdList.size() == 0) {
			return new ArtifactList<ArtifactRow>();
		}

		ArtifactList<ArtifactRow> descendantList = ArtifactListQuery.execute(
				descendantIdList, filterProjectKey);

		Map<ArtifactKey, ArtifactRow> idToRowMap = new HashMap<ArtifactKey, ArtifactRow>();
		for (ArtifactRow row : descendantList) {
			idToRowMap.put(row.getId(), row);
		}

		ArtifactList<ArtifactRow> orderedDescendantList = new ArtifactList<ArtifactRow>();
		// The map always holds the root, because the collection step stores an entry for every
		// artifact it visits.
		ArtifactKey[] childrenKeys = parentToChildrenMap.get(artifactKey);
		for (ArtifactKey childKey : childrenKeys) {

			ArtifactRow childRow = idToRowMap.get(childKey);
			/*
			 * skip descendants that were not found or are in another project.
			 */
			if (childRow != null
					&& (filterProjectKey == null || childRow.getProjectId()
							.equals(filterProjectKey))) {
				populateDescendantListForPFR(orderedDescendantList, childKey,
						parentToChildrenMap, idToRowMap);
			}
		}

		return orderedDescendantList;
	}

	private void populateDescendantListForPFR(
			ArtifactList<ArtifactRow> descendantList, ArtifactKey artifactKey,
			Map<ArtifactKey, ArtifactKey[]> parentToChildMap,
			Map<ArtifactKey, ArtifactRow> idToRowMap) {

		// The row is added before its children, which puts each parent ahead of its descendants.
		// Each key reached here was visited during collection, so the map lookup for its children
		// returns an array.
		ArtifactRow currentRow = idToRowMap.get(artifactKey);
		ArtifactKey[] childrenKeys = parentToChildMap.get(artifactKey);
		descendantList.add(currentRow);

		for (ArtifactKey childKey : childrenKeys) {
			ArtifactRow childRow = idToRowMap.get(childKey);
			/*
			 * skip descendants that were not found or are in another project.
			 */
			if (childRow != null
					&& childRow.getProjectId().equals(
							currentRow.getProjectId())) {
				populateDescendantListForPFR(descendantList, childKey,
						parentToChildMap, idToRowMap);
			}
		}
	}

	private void populateArtifactIdListForHierarchy(ArtifactKey artifactKey,
			List<String> artifactIdList,
			Map<ArtifactKey, ArtifactKey[]> parentToChildrenMap)
			throws NoSuchObjectException {

		ArtifactKey[] childrenKeys = trackerService.getArtifactChildKeys(
				artifactKey, new UserSessionKey[] {});
		// Every visited key, leaves included, gets an entry (possibly an empty array), which the
		// ordering walk depends on.
		parentToChildrenMap.put(artifactKey, childrenKeys);

		for (ArtifactKey childKey : childrenKeys) {

			// Child GUIDs are added in depth-first pre-order; the starting artifact's own GUID is
			// never added.
			artifactIdList.add(childKey.getGuid());
			populateArtifactIdListForHierarchy(childKey, artifactIdList,
					parentToChildrenMap);
		}
	}

	/*
	 * Sets only the planning folder (and rank) of the artifact without any
	 * planning folder rule checks, and records the old/new pair for the update
	 * event.
	 */
	@Override
	public void setArtifactPlanningFolderNoPFR(ArtifactKey artifactKey,
			PlanningFolderKey planningFolderId,
			List<List<ArtifactDO>> updateEventList)
			throws NoSuchObjectException {

		// The current data is read first. If the planning folder already matches, the method
		// returns without changing the rank or adding an event.
		ArtifactDO origArtifactDO = trackerService.getArtifactData(artifactKey,
				new UserSessionKey[] {});

		if (isSameFolderKey(origArtifactDO.getPlanningFolderId(),
				planningFolderId)) {
			return;
		}
		
		Artifact artifact = artifactRepository.findById(artifactKey.getGuid());
		// The rank is recomputed from the old and new planning folders before the new folder is
		// written.
		artifactHelperBean.changeRankOnUpdate(artifact, origArtifactDO.getPlanningFolderId(),
				planningFolderId, origArtifactDO.getProjectId().getGuid());

		PlanningFolderKey origPlanningFolderKey = origArtifactDO
				.getPlanningFolderId();
		// The old key is saved so that the same object can serve as the "before" snapshot once the
		// write is done.
		origArtifactDO.setPlanningFolderId(planningFolderId);

		try {

			coreService.setItemData(origArtifactDO);

			// Re-read after the write so that the "after" entry reflects the stored state.
			ArtifactDO newArtifactDO = trackerService.getArtifactData(
					artifactKey, new UserSessionKey[] {});

			// Restoring the old folder turns origArtifactDO back into the pre-change view, and the
			// pair is stored as [old, new].
			origArtifactDO.setPlanningFolderId(origPlanningFolderKey);
			List<ArtifactDO> eventDOs = new ArrayList<ArtifactDO>();
			eventDOs.add(origArtifactDO);
			eventDOs.add(newArtifactDO);
			updateEventList.add(eventDOs);

		} catch (VersionMismatchException e) {
			// A version conflict or an over-long field during the write is rethrown as
			// SfSystemException.
			throw new SfSystemException(e);
		} catch (FieldValueLengthException e) {
			throw new SfSystemException(e);
		}

	}

	/*
	 * Raises the update events for the list generated by
	 * 'enforcePlanningFolderRuleForArtifactEdit'
	 */
	@Override
	public void raiseArtifactUpdateEvents(
			List<List<ArtifactDO>> planningFolderEventDOsList) {

		// A null list is accepted and raises nothing. Each inner list must hold the old artifact
		// at index 0 and the new one at index 1, as setArtifactPlanningFolderNoPFR builds them.
		if (planningFolderEventDOsList != null) {

			for (List<ArtifactDO> updateEventRow : planningFolderEventDOsList) {
				ItemEvent.notifyUpdate(updateEventRow.get(0),
						updateEventRow.get(1));
			}
		}
	}

	/**
	 * Null-safe equality: two nulls count as the same, while null and a key count as different.
	 * Example: (null, null) gives true and (null, k) gives false.
	 */
	private boolean isSameFolderKey(FolderKey firstKey, FolderKey secondKey) {

		if (firstKey == null) {
			return secondKey == null;
		}
		return firstKey.equals(secondKey);
	}

}
