/*
 * Keeps a rank number for each artifact in each planning folder in ItemRank rows, where a row with
 * no planning folder id serves as the artifact's project-wide semi-universal rank. setArtifactRank
 * checks a requested move with verifyValidMove and writes a new rank in the target folder. It then
 * carries the new position into ancestor and descendant folders through setRanksInAncestors and
 * setRanksDescendants, which pick a reference artifact in each folder from parent/child links
 * between artifacts, and finally publishes a RankArtifactEvent. The other public methods keep the
 * rows consistent when an artifact's planning folder changes, a folder moves, an artifact is
 * deleted, or a project's ranks are reset, recalculated or renumbered. New numbers come from
 * getRank: the midpoint between neighbours, gaps of 1,000,000 at the ends, or a reshuffle when
 * neighbours are adjacent.
 */
package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.sql.WrappedConnection;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.ItemRank;
import com.jalvinex.sf.common.util.DbConnection;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.tracker.ArtifactDetailListQuery;
import com.jalvinex.sf.server.apps.tracker.ArtifactRankQuery;
import com.jalvinex.sf.server.apps.tracker.ChangeRankInfo;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ItemRankDO;
import com.jalvinex.sf.server.services.core.ItemRankList;
import com.jalvinex.sf.server.services.core.ItemRankRow;
import com.jalvinex.sf.server.services.event.RankArtifactEvent;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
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
 * This class handles Artifact Ranking for Planning Folders.
 */
@Dependent
public class ArtifactRankHelperBean extends AbstractArtifactHelperBean {

	
	/**
	 * Deletes every item_rank row of one project in a single statement, bypassing the repository;
	 * resetRanks is its only user.
	 */
	private static final String DELETE_ITEM_RANK_SQL = 
		"delete from item_rank where project_id = ?";
	
	/**
	 * Every debug or info message in this class is built only inside an isDebugEnabled or
	 * isInfoEnabled check.
	 */
	@Inject
	private Logger smLogger;
	
	/**
	 * Used only through getArtifactHelper, to load the ArtifactDO whose key goes into an
	 * InvalidRankException.
	 */
	@Inject
	ArtifactHelperBean artifactHelper;
	
	/**
	 * Supplies getArtifactParent; whether two artifacts share a parent decides which reference
	 * artifact is used in ancestor and descendant folders.
	 */
	@Inject
	ArtifactDependencyHelperBean artifactDependencyHelper;
	
	/**
	 * Turns the guid strings stored in ItemRank rows back into typed keys (item keys in
	 * copyItemRankData, folder keys in handleSemiUniversalNumbers).
	 */
	@EJB
	ApplicationRegistryService appRegService;
	
	/**
	 * Cleared by resetRanks after its direct SQL delete.
	 */
	@EJB
	CacheService cacheService;
	
	/**
	 * Result of verifyValidMove: INVALID makes setRankInPlanningFolder throw InvalidRankException,
	 * NO makes it return null, FROM_ABOVE uses the artifact before as reference and FROM_BELOW the
	 * artifact after.
	 */
	public static enum OperationType {
		INVALID_OPERATION, NO_OPERATION, FROM_ABOVE_OPERATION, FROM_BELOW_OPERATION;
	}
		
	/**
	 * Places artfToRank between artfBefore and artfAfter (either may be null) in the given
	 * planning folder, then updates the same artifact's rank in related ancestor and descendant
	 * folders and fires one update event.
	 */
	public void setArtifactRank(PlanningFolderKey planningFolderKey, ArtifactKey artfToRank, 
			ArtifactKey artfBefore, ArtifactKey artfAfter) throws NoSuchObjectException, InvalidRankException, OverflowRankException {
		PlanningFolderDO pfDO = planningService.getPlanningFolderData(planningFolderKey, false);
		FolderLockManager folderLockManager = FolderLockManager.getInstance();
		// The shared lock on the target folder's path is taken in the current transaction before
		// any rank is read.
		folderLockManager.createSharedLock(coreService.getTransactionKey(), pfDO.getPath());		
		String projectId = pfDO.getProjectId().getGuid();
		ItemRank itemRankToSequence = getItemRank(artfToRank, planningFolderKey.getGuid(), projectId);
		// The rank before the move; ChangeRankInfo keeps it for the sibling and sequence queries
		// used during propagation.
		long artfCurrentRank = itemRankToSequence.getRank();
		boolean useSemiUniversalNumber = itemRankToSequence.getPlanningFolderId() == null;
		PlanningFolderKey assignedPlanningFolderKey = new PlanningFolderKey(itemRankToSequence.getAssignedPlanningFolderId());
		PlanningFolderDO assignedPlanningFolder = planningService.getPlanningFolderData(assignedPlanningFolderKey, false);
		FolderPath assignedPfPath = assignedPlanningFolder.getPath();
		boolean isRootNodeArtf = false;
		// A folder path such as "planning.release1" splits into two parts, so an artifact assigned
		// there sits in a folder directly under the first segment.
		if(assignedPfPath.getFolderPathString().split("\\.").length == 2){
			isRootNodeArtf = true;
		}
		
		// The last argument is isRootNodeArtf; it reaches
		// setRankInPlanningFolderUsingReferentialRank as its semi-universal flag, so for such
		// artifacts a project-wide row is updated in place instead of being replaced.
		ChangeRankInfo changeRankInfo = setRankInPlanningFolder(pfDO, projectId, 
				itemRankToSequence, artfBefore, artfAfter, isRootNodeArtf);
		// null means verifyValidMove found the artifact already in place, so no folder is touched
		// and no event is sent.
		if(changeRankInfo == null){
			return;
		}		
		changeRankInfo.setAdditionalInfo(artfCurrentRank, useSemiUniversalNumber, assignedPlanningFolder);
		// Ancestor propagation is skipped for artifacts assigned to a top-level folder.
		if(!isRootNodeArtf){
			String[] ancestorsFolderArray = listFolderAncestors(pfDO.getPath(), false);
			if(ancestorsFolderArray != null && ancestorsFolderArray.length > 0){
				setRanksInAncestors(ancestorsFolderArray, changeRankInfo);
			}
		}
		// When the artifact is assigned to a different folder than the one being ranked, the
		// folders returned by listFolderDescendants between the two paths get ranks too.
		if(!assignedPlanningFolder.getId().getGuid().equals(
				planningFolderKey.getGuid())){			
			String[] descendantsFolderArray = listFolderDescendants(pfDO.getPath(), assignedPfPath);
			setRanksDescendants(descendantsFolderArray, changeRankInfo);
		}
		// The event is published only after every affected folder has been updated.
		RankArtifactEvent.notifyUpdate(changeRankInfo);		
	}
	
	/**
	 * Ranks artfToRank just before artfAfter in planningFolderDO after an assignment change, then
	 * repeats the ranking in descendant folders down to the assigned folder; ancestor folders are
	 * not touched here.
	 */
	private void createArtifactRanksAfterPfAssignementChange(PlanningFolderDO planningFolderDO, String projectId, 
			ArtifactDO artfToRank, ArtifactKey artfAfter, 
			PlanningFolderKey artfAfterPlanningFolder, PlanningFolderDO assignedPlanningFolder ) throws NoSuchObjectException, 
			InvalidRankException, OverflowRankException{
		long rankArtf = 0;
		try{	
			// Throws NoSuchObjectException when artfAfter has no usable rank in this folder, which
			// sends control to the catch block.
			long artfAfterRank = getItemRankData(artfAfter, 
					planningFolderDO.key().getGuid(), projectId).getRank();				
			// before=false puts the artifact on the artfAfter side, i.e. ahead of it; the
			// folder-specific row is found or created because no row is passed in.
			rankArtf = setRankInPlanningFolderUsingReferentialRank(null, planningFolderDO.key().getGuid(), 
					artfAfterRank, 
					artfToRank.key(), 
					projectId,
					assignedPlanningFolder.key().getGuid(), false,false);				
		}catch (NoSuchObjectException e) {
			// Runs the planning query for the folder and then reads the artifact's rank from
			// whatever row exists afterwards.
			createRanksInPf(planningFolderDO);
			rankArtf = getItemRankData(artfToRank.key(), 
					planningFolderDO.key().getGuid(), projectId).getRank();
		}
		FolderPath artfAfterPFPath = planningService.getPlanningFolderData(artfAfterPlanningFolder, false).getPath();
		// The before key is null, so descendant handling uses artfAfter as reference;
		// setPfAssignmentChange(true) makes handleCaseWhereNeedNewRef use the bigger-ranks query
		// and rank leftover folders as last element.
		ChangeRankInfo changeRankInfo = new ChangeRankInfo(planningFolderDO, projectId, 
				artfToRank.key(), null, artfAfter);
		changeRankInfo.setAdditionalInfo(rankArtf, false, assignedPlanningFolder);
		changeRankInfo.setFolderPathReferenceArtifact(artfAfterPFPath);
		changeRankInfo.setPfAssignmentChange(true); 
		if(!assignedPlanningFolder.getId().getGuid().equals(
				planningFolderDO.key().getGuid())){			
			String[] descendantsFolderArray = listFolderDescendants(planningFolderDO.getPath(), assignedPlanningFolder.getPath());
			setRanksDescendants(descendantsFolderArray, changeRankInfo);
		}			
	}
	
	
	/**
	 * Validates the move, locks the artifacts involved and writes the new rank in the target
	 * folder; returns a ChangeRankInfo describing the move for later propagation, or null when
	 * nothing needs to change.
	 */
	private ChangeRankInfo setRankInPlanningFolder(PlanningFolderDO planningFolder, String projectId, 
			ItemRank itemRankToSequence, ItemKey itemBefore, ItemKey itemAfter, 
			boolean useSemiUniversalNumber) throws NoSuchObjectException, InvalidRankException, OverflowRankException{
		// -1 marks a missing neighbour; these values are copied into ChangeRankInfo only when the
		// neighbour exists.
		long rankBefore = -1;
		long rankAfter = -1;
		
		PlanningFolderKey planningFolderKey = planningFolder.key();
		ItemRankDO itemRankToRankDO = getItemRankData(itemRankToSequence);
		ItemKey itemToRank = itemRankToRankDO.getItemtId();
		ChangeRankInfo changeRankInfo = new ChangeRankInfo(planningFolder, projectId, 
				itemToRank, itemBefore, itemAfter);
		
		ItemRankDO itemRankBeforeDO = null;
		List<ItemKey> itemsToLock = new ArrayList<ItemKey>();
		if(itemBefore != null){
			itemRankBeforeDO = getItemRankData(itemBefore, 
				planningFolderKey.getGuid(), projectId);
			itemsToLock.add(itemBefore);
			rankBefore = itemRankBeforeDO.getRank();
			changeRankInfo.setArtfBeforeRank(rankBefore);
		}
		
		ItemRankDO itemRankAfterDO = null;
		if(itemAfter != null){
			itemRankAfterDO = getItemRankData(itemAfter, 
					planningFolderKey.getGuid(), projectId);			
			itemsToLock.add(itemAfter);			
			rankAfter = itemRankAfterDO.getRank();
			changeRankInfo.setArtfAfterRank(rankAfter);			
		}
		
		// Loaded before validation so an InvalidRankException can carry the artifact's key.
		ArtifactDO artfToSequenceDO = getArtifactHelper().getArtifactData((ArtifactKey)itemToRank);		
		boolean fromAbove = false;		
		OperationType operationType = verifyValidMove(
				itemRankToRankDO, itemRankBeforeDO, itemRankAfterDO,
				planningFolderKey);
		
		// verifyValidMove returns exactly one of the four values; FROM_BELOW leaves fromAbove
		// false.
		if ( OperationType.INVALID_OPERATION.equals(operationType) ) {
			throw new InvalidRankException(artfToSequenceDO.key());
		} else if ( OperationType.NO_OPERATION.equals(operationType) ) {
			return null;
		} else if ( OperationType.FROM_ABOVE_OPERATION.equals(operationType) ) {
			fromAbove = true;
		}
		
		long referentialRank = 0;
		FolderPath itemRefPath = null;
		// The reference is the neighbour the artifact passes on its way: the one before when it
		// moves down the list, the one after when it moves up; its assigned folder's path is kept
		// for descendant splitting.
		if(fromAbove){
			referentialRank = itemRankBeforeDO.getRank();
			itemRefPath = planningService.getPlanningFolderData(itemRankBeforeDO.getAssignedPlanningFolderId(), 
					new UserSessionKey[0]).getPath();
		}else{
			referentialRank = itemRankAfterDO.getRank();
			itemRefPath = planningService.getPlanningFolderData(itemRankAfterDO.getAssignedPlanningFolderId(), 
					false).getPath();
		}
		// Item locks on the artifact and its neighbours are taken only after validation succeeds
		// and before the rank row is written.
		itemsToLock.add(itemToRank);
		ItemLockManager itemLockManager = ItemLockManager.getInstance();
		itemLockManager.createLocks(itemsToLock, "manual_lock");
		
        // The rank returned here is discarded; changeRankInfo already holds everything propagation
        // needs.
        setRankInPlanningFolderUsingReferentialRank(itemRankToSequence, 
				planningFolderKey.getGuid(), referentialRank, 
				new ArtifactKey(itemRankToSequence.getItemId()), 
				projectId, itemRankToSequence.getAssignedPlanningFolderId(), 
				fromAbove, useSemiUniversalNumber);
        
		changeRankInfo.setFromAbove(fromAbove);
		changeRankInfo.setFolderPathReferenceArtifact(itemRefPath);
		return changeRankInfo;
	}
	
	/**
	 * Updates the artifact's rank in each ancestor folder. If the artifact and the reference share
	 * a parent, or neither has one, the same reference is used everywhere. Otherwise ancestors are
	 * split into folders where the artifact shows as a child of its parent, folders where only the
	 * reference shows as a child, and the rest, and each group is handled separately.
	 */
	private void setRanksInAncestors(String[] ancestorsFolderArray,	ChangeRankInfo changeRankInfo) throws OverflowRankException {
		ArtifactKey artfToRank = (ArtifactKey)changeRankInfo.getArtfToRankKey();
		String projectId = changeRankInfo.getProjectId();
		String assignedPlanningFolder = changeRankInfo.getAssignedPlanningFolderKey().getGuid();
		try {
			ArtifactDO parentForArtfToRank = getArtifactDependencyHelper().getArtifactParent(artfToRank);		
			ItemRankList itemRanksList;
			ArtifactDO parentForReferenceArtf;
			if(changeRankInfo.isFromAbove()){
				ArtifactKey artfBefore = (ArtifactKey)changeRankInfo.getArtifactBeforeKey();
				parentForReferenceArtf = getArtifactDependencyHelper().getArtifactParent(artfBefore);
				// Returns the reference's ranks in the ancestor folders, or its semi-universal row
				// when it has none there.
				itemRanksList = findRanks(ancestorsFolderArray, projectId, 
						artfBefore.getGuid());					
			}else{
				ArtifactKey artfAfter = (ArtifactKey)changeRankInfo.getArtifactAfterKey();
				parentForReferenceArtf = getArtifactDependencyHelper().getArtifactParent(artfAfter);
				itemRanksList = findRanks(ancestorsFolderArray, projectId, 
						artfAfter.getGuid());					
				
			}
			
			if(parentForReferenceArtf == null && parentForArtfToRank == null){
				setRanksInPlanningFolders(itemRanksList, ancestorsFolderArray, 
						artfToRank, projectId, assignedPlanningFolder, changeRankInfo.isFromAbove());				
			}else if(parentForArtfToRank != null && parentForArtfToRank.equals(parentForReferenceArtf)){
				setRanksInPlanningFolders(itemRanksList, ancestorsFolderArray, 
						artfToRank, projectId, assignedPlanningFolder, changeRankInfo.isFromAbove());
			}else{
				FolderPath parentForArtfToRankPath = null;
				if(parentForArtfToRank != null){
					PlanningFolderKey parentForArtfToRankId = parentForArtfToRank.getPlanningFolderId();
					if(parentForArtfToRankId != null){
						parentForArtfToRankPath = planningService.getPlanningFolderData(parentForArtfToRankId, 
								false).getPath();
					}
				}
				FolderPath parentForReferenceArtfPath = null;
				if(parentForReferenceArtf != null){
					PlanningFolderKey parentForReferenceArtfId = parentForReferenceArtf.getPlanningFolderId();
					if(parentForReferenceArtfId != null){
						parentForReferenceArtfPath = planningService.getPlanningFolderData(parentForReferenceArtfId, 
								false).getPath();
					}
				}		
				// Index 0 holds ancestors that are also the artifact's parent's folder or its
				// ancestors, index 1 folders outside both parents' chains, index 2 folders on the
				// reference parent's chain only.
				List[] pathLists = getAncestorsPathList(parentForArtfToRankPath, parentForReferenceArtfPath, ancestorsFolderArray);			
				if(pathLists[1] != null && pathLists[1].size() > 0){
					setRanksInPlanningFolders(itemRanksList, (String[])pathLists[1].toArray(new String[pathLists[1].size()]), 
							artfToRank, projectId, assignedPlanningFolder, changeRankInfo.isFromAbove());
				}
				if(pathLists[0] != null && pathLists[0].size() > 0){
					// parentForArtfToRank is dereferenced here; a non-empty index 0 list needs a
					// non-null parent path, which only arises when the parent is non-null.
					handleCaseWhereArtfSeenAsAChild(changeRankInfo, (String[])pathLists[0].toArray(new String[pathLists[0].size()]), 
							parentForArtfToRank.key());
				}
				if(pathLists[2] != null && pathLists[2].size() > 0){
					handleCaseWhereArtfNotSeenAsAChildNewRef(changeRankInfo, (String[])pathLists[2].toArray(new String[pathLists[2].size()]));
				}			
				
			}
		} catch (NoSuchObjectException e) {
			// A missing parent or folder is not expected at this point, so it is rethrown as an
			// unchecked system exception.
			throw new SfSystemException(e);						
		}
	}
	
	/**
	 * Updates the artifact's rank in the folders between the ranking folder and the assigned
	 * folder: where the reference artifact's folder chain reaches, the reference is reused;
	 * elsewhere handleCaseWhereNeedNewRef looks for another reference.
	 */
	private void setRanksDescendants(String[] descendantsFolderArray, ChangeRankInfo changeRankInfo) throws OverflowRankException{
		List[] pathLists = getDescendantsPathList(changeRankInfo.getPlanningFolderPath(), 
				changeRankInfo.getFolderPathReferenceArtifact(), 
				descendantsFolderArray);		
		boolean fromAbove = changeRankInfo.isFromAbove();
		String projectId = changeRankInfo.getProjectId();
		ArtifactKey artfToRank = (ArtifactKey)changeRankInfo.getArtfToRankKey();
		if(pathLists[1] != null && pathLists[1].size() > 0){
			ItemRankList itemRanksList;			
			if(fromAbove){
				ArtifactKey artfBefore = (ArtifactKey)changeRankInfo.getArtifactBeforeKey();
				// The reference's ranks are looked up across all descendant folders, but only the
				// index 1 folders are written.
				itemRanksList = findRanks(descendantsFolderArray, projectId, 
						artfBefore.getGuid());		
			}else{
				ArtifactKey artfAfter = (ArtifactKey)changeRankInfo.getArtifactAfterKey();
				itemRanksList = findRanks(descendantsFolderArray, projectId, 
						artfAfter.getGuid());		
			}			
			setRanksInPlanningFolders(itemRanksList, (String[])pathLists[1].toArray(new String[pathLists[1].size()]), 
					artfToRank, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid(), fromAbove);
		}
		if(pathLists[0] != null && pathLists[0].size() > 0){			
			handleCaseWhereNeedNewRef(changeRankInfo, (String[])pathLists[0].toArray(new String[pathLists[0].size()]));
		}
	}
	
	/**
	 * Decides how a move is carried out. Example: artifact at 9,000,000 with before at 7,000,000
	 * and after at 8,000,000 gives FROM_BELOW; artifact at 5,000,000 gives FROM_ABOVE; artifact at
	 * 7,500,000 is already between them and gives NO_OPERATION.
	 */
	private OperationType verifyValidMove(ItemRankDO artfRankToSequenceDO,
			ItemRankDO artfRankBeforeDO, ItemRankDO artfRankAfterDO, FolderKey planningFolderKey) throws NoSuchObjectException{
		PlanningFolderKey assignedPlanningFolderKey = artfRankToSequenceDO.getAssignedPlanningFolderId();
		PlanningFolderKey planningFolderKeyArtfBefore = null;
		PlanningFolderKey planningFolderKeyArtfAfter = null;
		
		
		// Every neighbour that is given, and the artifact itself, must have an assigned planning
		// folder, otherwise the move is invalid.
		if(artfRankBeforeDO != null){
			planningFolderKeyArtfBefore = artfRankBeforeDO.getAssignedPlanningFolderId();
			if(planningFolderKeyArtfBefore == null){
				return OperationType.INVALID_OPERATION;
			}
		}
		if(artfRankAfterDO != null){
			planningFolderKeyArtfAfter = artfRankAfterDO.getAssignedPlanningFolderId();
			if(planningFolderKeyArtfAfter == null){
				return OperationType.INVALID_OPERATION;
			}
		}
		if(assignedPlanningFolderKey == null){
			return OperationType.INVALID_OPERATION;
		}
		// Moving to the top or bottom next to an artifact assigned to the same folder needs no
		// path checks.
		if(artfRankBeforeDO == null && assignedPlanningFolderKey.equals(planningFolderKeyArtfAfter)){
			//We are moving the artifact at the top of the list, no need to do further validation
		}else if(artfRankAfterDO == null && assignedPlanningFolderKey.equals(planningFolderKeyArtfBefore)){
			//We are moving the artifact at the bottom of the list, no need to do further validation			
		}else{
			FolderPath artfToResequencePath = coreService.getFolderPath(assignedPlanningFolderKey);
			FolderPath planningFolderPath = coreService.getFolderPath(planningFolderKey);
			if(artfRankBeforeDO != null){
			    FolderPath artfBeforePath = coreService.getFolderPath(planningFolderKeyArtfBefore);
			    if(!artfBeforePath.getProjectPathString().equals(
						artfToResequencePath.getProjectPathString())){
					return OperationType.INVALID_OPERATION;
				}
				// Part 1 of the dotted path must match, e.g. "planning.rel1.s2" and
				// "planning.rel1" both give "rel1", so both artifacts sit under the same top-level
				// folder.
				if(!artfBeforePath.getFolderPathString().split("\\.")[1].equals(
						artfToResequencePath.getFolderPathString().split("\\.")[1])){
					return OperationType.INVALID_OPERATION;
				}				
				// The neighbour's assigned folder must also pass isSubFolderOrSame against the
				// folder being ranked.
				if(!planningFolderPath.isSubFolderOrSame(artfBeforePath)){
					return OperationType.INVALID_OPERATION;
				}			    
			}
		    if(artfRankAfterDO != null){	
		    	FolderPath artfAfterPath = coreService.getFolderPath(planningFolderKeyArtfAfter);
				if(!artfAfterPath.getProjectPathString().equals(
						artfToResequencePath.getProjectPathString())){
					return OperationType.INVALID_OPERATION;
				}
				if(!artfAfterPath.getFolderPathString().split("\\.")[1].equals(
						artfToResequencePath.getFolderPathString().split("\\.")[1])){
					return OperationType.INVALID_OPERATION;
				}
				if(!planningFolderPath.isSubFolderOrSame(artfAfterPath)){
					return OperationType.INVALID_OPERATION;
				}
		    }
		}
		
		// Neighbours given in reverse order (after ranked lower than before) are rejected.
		if(artfRankAfterDO != null && artfRankBeforeDO != null){
			if(artfRankAfterDO.getRank() < artfRankBeforeDO.getRank()){
				return OperationType.INVALID_OPERATION;
			}
		}
		if(artfRankBeforeDO != null){
			// A before neighbour ranked higher than the artifact means the artifact sits above it
			// and must move down after it.
			if(artfRankBeforeDO.getRank() > artfRankToSequenceDO.getRank()){
				//Move it after artfBefore
				return OperationType.FROM_ABOVE_OPERATION;
			}
			// Before given, no after, and the artifact already ranks at or below before: nothing
			// to do.
			if(artfRankAfterDO == null){
				return OperationType.NO_OPERATION;
			}
		}
		if(artfRankAfterDO != null){
			if(artfRankAfterDO.getRank() < artfRankToSequenceDO.getRank()){
			    //Move it before artfAfter	
				return OperationType.FROM_BELOW_OPERATION;
			}else{
				return OperationType.NO_OPERATION;
			}
		}
		return OperationType.NO_OPERATION;
	}

	/**
	 * Tells whether artfReference may serve as a position reference for artfToRank in
	 * planningFolderPath: true when both have no parent, when they share one, or when either
	 * parent's folder fails isSubFolderOrSame against the given path; false otherwise.
	 */
	private boolean verifyValidReference(ArtifactKey artfToRank, ArtifactKey artfReference, FolderPath planningFolderPath){
		boolean validReference = false;
		try{
			ArtifactDO parentForArtfToRank = getArtifactDependencyHelper().getArtifactParent(artfToRank);
			ArtifactDO parentForReferenceArtf = getArtifactDependencyHelper().getArtifactParent(artfReference);
			if(parentForReferenceArtf == null && parentForArtfToRank == null){
				validReference = true;
			}else if(parentForArtfToRank != null && parentForArtfToRank.equals(parentForReferenceArtf)){
				validReference = true;
			}else{
				FolderPath parentForReferenceArtfPath = null;
				if(parentForReferenceArtf != null){
					PlanningFolderKey parentForReferenceArtfId = parentForReferenceArtf.getPlanningFolderId();
					if(parentForReferenceArtfId != null){
						parentForReferenceArtfPath = planningService.getPlanningFolderData(parentForReferenceArtfId, 
								false).getPath();
						// Returns at once; the artifact's own parent is not examined in that case.
						if(!planningFolderPath.isSubFolderOrSame(parentForReferenceArtfPath)){
							return true;
						}
					}
				}
				if(parentForArtfToRank != null){
					PlanningFolderKey parentForArtfToRankPFId = parentForArtfToRank.getPlanningFolderId();
					if(parentForArtfToRankPFId != null){
						FolderPath parentForArtfToRankPath = planningService.getPlanningFolderData(parentForArtfToRankPFId, 
								false).getPath();
						if(!planningFolderPath.isSubFolderOrSame(parentForArtfToRankPath)){
							validReference = true;	
						}
					}
				}
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);						
		}
		return validReference;
	}

	/**
	 * Computes a new rank next to beforeRank/afterRank from the first two ranks the query returns.
	 * With one value 5,000,000: going down gives 6,000,000, going up gives 4,000,000, and 600,000
	 * going up gives 300,000. With 3,000,000 and 4,000,000 the midpoint 3,500,000 is used; equal
	 * or adjacent values are reshuffled.
	 */
	private long getRank(long beforeRank, long afterRank, boolean fromAbove, 
			ArtifactKey artfToRank, String projectId, String pfId, String assignedPlanningFolder) throws OverflowRankException {
		DataList rankList = ArtifactRankQuery.executeGetRankNumberQuery(null, beforeRank, 
				afterRank, -1, fromAbove, projectId, pfId, false, null);
		DataListIterator iterator = rankList.getListIterator();
		long value1 = 0;
		long value2 = 0;
		while(iterator.next()){
			long rank = iterator.getLong("rank");
			// A rank of 0 is treated as not yet read, so the loop only stops after it has seen a
			// non-zero first value.
			if(value1 != 0){
				value2 = rank;
				break;
			}
			value1 = rank;
		}
		// With no second value and a downward move the artifact goes 1,000,000 past the last
		// value; an empty result therefore yields 1,000,000.
		if(value2 == 0 && fromAbove){
			return validateRankValue(artfToRank, value1 + 1000000);
		}else if(value2 == 0 && !fromAbove && value1 > 1){
			if(value1-1000000 > 0){
				return validateRankValue(artfToRank, value1-1000000);
			}else{
				return validateRankValue(artfToRank, value1/2);
			}
		}
		// No integer lies strictly between equal or consecutive ranks, so reshuffle makes room,
		// starting from the second value on a downward move and the first on an upward one.
		if(value1 == value2 || value1 == value2+1 || value1 == value2-1){
			long value = fromAbove ? value2 : value1;
			return validateRankValue(artfToRank, reshuffle(value, projectId, pfId, artfToRank,
					assignedPlanningFolder, value1 == value2, true));
		}		
		return validateRankValue(artfToRank, (value1 + value2) / 2);
	}
	
	/**
	 * A negative rank means long arithmetic wrapped, e.g. adding 1,000,000 past Long.MAX_VALUE,
	 * and is reported as an OverflowRankException.
	 */
	private long validateRankValue(ItemKey itemKey, long rank) throws OverflowRankException {
		if (rank < 0) {
			throw new OverflowRankException(itemKey, rank);
		}
		return rank;
	}
	
	/**
	 * Returns the artifact's row for the folder; if several exist the first is kept and the rest
	 * are removed as a side effect, and if none exist the project-wide semi-universal row is
	 * returned instead.
	 */
	@Override
	public ItemRank getItemRank(ItemKey itemKey, 
			String planningFolderId, String projectId) throws NoSuchObjectException{		
		ItemRank itemRank = null; 
		Collection<ItemRank> itemRanks = itemRankRepo.findRanksByItemAndPf(itemKey.getGuid(), planningFolderId);
		if(itemRanks.size() > 0){
			boolean first = true;
			Iterator iterator = itemRanks.iterator();
			while(iterator.hasNext()){
				ItemRank next = (ItemRank) iterator.next();
				if(first){
					itemRank = next;
					first = false;
					continue;					
				}
				itemRankRepo.remove(next);
			}
		}else{
			itemRank = itemRankRepo.findSemiUniversalRank(itemKey.getGuid(), projectId);
		}
		return itemRank;
	}	
	
	public ItemRankDO getItemRankData(ItemKey itemKey, 
			String planningFolderId, String projectId) throws NoSuchObjectException{		
		
		ItemRank itemRank = getItemRank(itemKey, planningFolderId, projectId);
		return getItemRankData(itemRank);
	}
	
	/**
	 * Copies into a new ItemRankDO; a null planning folder id stays unset in the DO, which is how
	 * callers recognise a semi-universal row.
	 */
	public ItemRankDO getItemRankData(ItemRank itemRank){
		ItemRankDO itemRankDO = new ItemRankDO();
		copyItemRankData(itemRankDO, itemRank);
		return itemRankDO;
	}
	
	private void copyItemRankData(ItemRankDO itemRankDO, ItemRank itemRank) {
		itemRankDO.setProjectId(new ProjectKey(itemRank.getProjectId()));
		itemRankDO.setItemtId(
				(ItemKey)appRegService.getObjectKey(itemRank.getItemId()));
		if(itemRank.getPlanningFolderId() != null){
			itemRankDO.setPlanningFolderId(new PlanningFolderKey(itemRank.getPlanningFolderId()));
		}
		itemRankDO.setRank(itemRank.getRank());
		if(itemRank.getAssignedPlanningFolderId() != null){
			itemRankDO.setAssignedPlanningFolderId(new PlanningFolderKey(itemRank.getAssignedPlanningFolderId()));
		}
	}
	
	private ArtifactHelperBean getArtifactHelper(){
		return artifactHelper;
	}

	private ArtifactDependencyHelperBean getArtifactDependencyHelper(){
		return artifactDependencyHelper;
	}
	
	/**
	 * Writes the artifact's rank in each listed folder relative to the reference artifact whose
	 * rows are in itemRanksList. Each folder uses the reference's rank there, or the reference's
	 * semi-universal rank when it has none there; with neither, -1 is passed as reference rank.
	 */
	private void setRanksInPlanningFolders(ItemRankList itemRanksList, String[] ancestorsFolderList, ArtifactKey artfToRank, 
			String projectId, String assignedPlanningFolder, boolean before) throws OverflowRankException{
		Map<String , Long> itemRanksPerPf = new HashMap<String , Long>();
		long semiUniversalNumber = -1;
		for(Object itemRankObject : itemRanksList){
			ItemRankRow itemRankRow = (ItemRankRow)itemRankObject;
			long rank = itemRankRow.getRank();
			String pfPath = itemRankRow.getPlanningFolderPathString();
			PlanningFolderKey pfId = itemRankRow.getPlanningFolderId();
			// Reading stops at the first semi-universal row, so folder rows listed after it are
			// not put in the map.
			if(pfId == null){
				semiUniversalNumber = rank;
				break;
			}
			itemRanksPerPf.put(pfPath, Long.valueOf(rank));
		}
		for(String folderPath : ancestorsFolderList){
			Long ranks = itemRanksPerPf.get(folderPath);
			PlanningFolderDO planningFolderDO = getPlanningFolderDOLightWeight(projectId, folderPath);
			FolderLockManager folderLockManager = FolderLockManager.getInstance();
			// Each folder gets a shared lock in the current transaction before its row is written.
			folderLockManager.createSharedLock(coreService.getTransactionKey(), planningFolderDO.getPath());		
		
			String pfId = planningFolderDO.key().getGuid();
			long rank; 
			if(ranks == null){
				rank = semiUniversalNumber;
			}else{
				rank = ranks.longValue();
			}
			ItemRank itemRankToSequence = null;
			try{
				// A missing row is left as null so the referential method below looks it up again
				// or creates it.
				itemRankToSequence = getItemRank(artfToRank, pfId, projectId);
			}catch (NoSuchObjectException e) {
			}
			setRankInPlanningFolderUsingReferentialRank(itemRankToSequence, pfId, rank,
					artfToRank,projectId , assignedPlanningFolder, before, false);	
		}
	}

	/**
	 * Computes a rank beside rankReferenceItem and stores it. With no row given, the item's row in
	 * the folder is updated or created. A given folder row, or any row when useSemiUniversalRank
	 * is set, is updated in place; a given semi-universal row otherwise becomes a new
	 * folder-specific row. Returns the new rank.
	 */
	private long setRankInPlanningFolderUsingReferentialRank(ItemRank itemRankToSequence, String planningFolderId, long rankReferenceItem,
			ArtifactKey artifactKey, String projectId, String assignedPlanningFolderId, 
			boolean before, boolean useSemiUniversalRank) throws OverflowRankException {
		// The reference rank is passed as both bounds; getRank reads the neighbouring value from
		// its query.
		long rankForArtifactToSequence = getRank(rankReferenceItem, rankReferenceItem, before, 
				artifactKey, projectId, 
				planningFolderId, assignedPlanningFolderId);
		if(itemRankToSequence == null){
			try{
				itemRankToSequence = itemRankRepo.findByItemAndPf(artifactKey.getGuid(), planningFolderId);
				itemRankToSequence.setRank(rankForArtifactToSequence);
			}catch (NoSuchObjectException e) {
				itemRankRepo.create(rankForArtifactToSequence, artifactKey.getGuid(), planningFolderId, 
						projectId, assignedPlanningFolderId);	
			}
		}else{
			if(useSemiUniversalRank || itemRankToSequence.getPlanningFolderId() != null){
				//We don't want to lose the modified semi universal number, modifying instead of deleting (to keep it's id)				
				itemRankToSequence.setRank(rankForArtifactToSequence);
			}else{				
				removeSemiUniversalRankAndCreateNewRank(itemRankToSequence, rankForArtifactToSequence, 
						artifactKey.getGuid(), planningFolderId, projectId, assignedPlanningFolderId);
			}
		}		
		return rankForArtifactToSequence;
	}

	/**
	 * Sorts ancestor paths into three lists: 0 for folders on the artifact's parent's chain
	 * (checked first), 1 for folders on neither chain, 2 for folders on the reference parent's
	 * chain only.
	 */
	private List[] getAncestorsPathList(FolderPath parentForArtfToRankPath, FolderPath parentForReferenceArtfPath, 
			String[] ancestorsFolderArray){
		Set<String> parentForArtfToRankPfs = getFolderAncestorsAndSelfAsASet(parentForArtfToRankPath, null);
		Set<String> parentForArtfRefPfs = getFolderAncestorsAndSelfAsASet(parentForReferenceArtfPath, null);
		List[] pathsList = new ArrayList[3];
		pathsList[0] = new ArrayList<String>();
		pathsList[1] = new ArrayList<String>();
		pathsList[2] = new ArrayList<String>();
		for(String ancestorPath : ancestorsFolderArray){
			if(parentForArtfToRankPfs.contains(ancestorPath)){
				pathsList[0].add(ancestorPath);
			}else if(!parentForArtfRefPfs.contains(ancestorPath)){
				pathsList[1].add(ancestorPath);
			}else{
				pathsList[2].add(ancestorPath);
			}
		}
		return pathsList;
	}
	
	/**
	 * Two-way split used while scanning candidate references: 0 for folders not on the reference
	 * parent's chain, 1 for folders that are.
	 */
	private List[] getAncestorsPathList(FolderPath parentForReferenceArtfPath, 
			String[] ancestorsFolderArray){
		Set<String> parentForArtfRefPfs = getFolderAncestorsAndSelfAsASet(parentForReferenceArtfPath, null);
		List[] pathsList = new ArrayList[2];
		pathsList[0] = new ArrayList<String>();
		pathsList[1] = new ArrayList<String>();
		
		for(String ancestorPath : ancestorsFolderArray){
			if(!parentForArtfRefPfs.contains(ancestorPath)){
				pathsList[0].add(ancestorPath);
			}else{
				pathsList[1].add(ancestorPath);
			}
		}
		return pathsList;
	}	
	
	/**
	 * Handles folders where the artifact appears as a child of its parent: the first sibling
	 * returned by findSibling becomes the reference; with no sibling and a semi-universal origin,
	 * new ranks are created from the pre-move rank; otherwise those folders are left unchanged.
	 */
	private void handleCaseWhereArtfSeenAsAChild(ChangeRankInfo changeRankInfo, 
			String[] folderPathArray, ArtifactKey parentKey) throws OverflowRankException{
		boolean fromAbove = changeRankInfo.isFromAbove();
		ArtifactKey artfToRank = (ArtifactKey)changeRankInfo.getArtfToRankKey();
		String projectId = changeRankInfo.getProjectId();
		FolderKey planningFolderKey = changeRankInfo.getPlanningFolderKey();
		long artfCurrentRank = changeRankInfo.getCurrentRank();
		DataList itemRankListForSiblings = ArtifactRankQuery.findSibling(
				artfToRank.getGuid(), changeRankInfo.getArtfBeforeRank(), 
				changeRankInfo.getArtfAfterRank(), 
				artfCurrentRank, fromAbove, 
				projectId, planningFolderKey.getGuid(), parentKey.getGuid());
		String siblingId;
		if(itemRankListForSiblings != null && itemRankListForSiblings.size() != 0){
			ItemRankList itemRanksList;
			DataListIterator iterator = itemRankListForSiblings.getListIterator();
			// Only the first sibling row is used.
			iterator.next();
			siblingId = iterator.getKey("itemId").getGuid();							
			itemRanksList = findRanks(folderPathArray, projectId, 
					siblingId);
			setRanksInPlanningFolders(itemRanksList, folderPathArray, 
					artfToRank, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid(), fromAbove);								
		}else if(changeRankInfo.useSemiUniversalNumber()){
			createNewRanks(artfCurrentRank, artfToRank.getGuid(), 
					folderPathArray, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid());
		}		
	}

	/**
	 * Handles folders where the reference shows as a child: each artifact from the sequence query
	 * is tried in turn, ranking the moved artifact against it in the folders where that
	 * candidate's parent is not shown, and passing the remaining folders on to the next candidate.
	 */
	private void handleCaseWhereArtfNotSeenAsAChildNewRef(ChangeRankInfo changeRankInfo, 
			String[] folderArray) throws OverflowRankException{
		long afterRank = changeRankInfo.getArtfAfterRank();
		long beforeRank = changeRankInfo.getArtfBeforeRank();
		ArtifactKey artfToRank = (ArtifactKey)changeRankInfo.getArtfToRankKey();
		boolean fromAbove = changeRankInfo.isFromAbove();
		String projectId = changeRankInfo.getProjectId();
		DataList itemRank = ArtifactRankQuery.executeGetArtifactsInSequenceQuery(changeRankInfo.getCurrentRank(), beforeRank, afterRank, 
				fromAbove, projectId, changeRankInfo.getPlanningFolderKey().getGuid());
		if(itemRank != null && itemRank.size() != 0){
			DataListIterator iterator = itemRank.getListIterator();
			while(iterator.next()){
				 String artfId = iterator.getKey("itemId").getGuid();
				 try {
					 ArtifactDO parentForReferenceArtf = getArtifactDependencyHelper().getArtifactParent(
								new ArtifactKey(artfId));
					 FolderPath parentForReferenceArtfPath = null;
					 if(parentForReferenceArtf != null){
						PlanningFolderKey parentForReferenceArtfId = parentForReferenceArtf.getPlanningFolderId();
						if(parentForReferenceArtfId != null){
							parentForReferenceArtfPath = planningService.getPlanningFolderData(parentForReferenceArtfId, 
									false).getPath();
						}
					 }
					 List[] pathLists = getAncestorsPathList(parentForReferenceArtfPath, folderArray);
					 if(pathLists[0] != null && pathLists[0].size() > 0){
						ItemLockManager itemLockManager = ItemLockManager.getInstance();
						// The candidate is locked before it is used as a reference.
						itemLockManager.createLock(new ArtifactKey(artfId), "manual_lock");
						String[] foldersArray = (String[])pathLists[0].toArray(new String[pathLists[0].size()]);
						ItemRankList itemRanksList = findRanks(foldersArray, projectId, 
											artfId);
						setRanksInPlanningFolders(itemRanksList, foldersArray, 
								artfToRank, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid(), 
								fromAbove);
					 }
					 
					 // The loop ends once no folders remain; folders still left when the rows run
					 // out are not ranked.
					 if(pathLists[1] != null && pathLists[1].size() > 0){
						folderArray = (String[])pathLists[1].toArray(new String[pathLists[1].size()]);												
					 }else{
						break;
					 }
				} catch (NoSuchObjectException e) {
					throw new SfSystemException(e);						
				}				
			}			
		}else if(changeRankInfo.useSemiUniversalNumber()){
			
			// No candidate at all: a semi-universal origin gets new ranks from its pre-move rank;
			// otherwise nothing is written.
			createNewRanks(changeRankInfo.getCurrentRank(), artfToRank.getGuid(), 
					folderArray, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid());
		}
	}

	/**
	 * Prefers the artifact's ranks in the given folders and falls back to its semi-universal rows
	 * when the first query is empty.
	 */
	private ItemRankList findRanks(String[] folderArray, String projectId,
			String artf) {
		ItemRankList itemRanksList = ArtifactRankQuery.findRanks(folderArray, 
				projectId, artf);
		if(itemRanksList.size() == 0){				
			itemRanksList = ArtifactRankQuery.findRanksWithSemiUniversalNumber(projectId, 
					artf);
		}
		return itemRanksList;
	}

	/**
	 * Removes the given row, if any, and creates a folder-specific row in its place.
	 */
	private void removeSemiUniversalRankAndCreateNewRank(ItemRank itemRankToSequence, long rank, String artifactId, 
			String planningFolderId, String projectId, String assignedPlanningFolderId) throws OverflowRankException {
		if(itemRankToSequence != null){
			itemRankRepo.remove(itemRankToSequence);
		}					
		itemRankRepo.create(rank, artifactId, planningFolderId, 
				projectId, assignedPlanningFolderId);		
	}

	private String getPlanningFolderId(String projectId, String folderPath){
		return getPlanningFolderDOLightWeight(projectId, folderPath).key().getGuid();
	}

	/**
	 * The set from getFolderAncestorsAndSelfAsASet, bounded by the parent path, turned into an
	 * array in the set's order.
	 */
	private String[] listFolderDescendants(FolderPath parentFolderPath,
			FolderPath descendantFolderPath) {
		Set<String> set = getFolderAncestorsAndSelfAsASet(descendantFolderPath, parentFolderPath);
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Splits descendant folders: 1 for folders on the reference's chain below startPath, 0 for the
	 * rest. When that chain is empty every folder goes to 0.
	 */
	private List[] getDescendantsPathList(FolderPath startPath, FolderPath artfReferencePath, 
			String[] descendantsFolderArray){
		Set<String> artfRefPfs = getFolderAncestorsAndSelfAsASet(artfReferencePath, startPath);		
		List[] pathsList = new ArrayList[2];
		pathsList[1] = new ArrayList<String>();
		if(artfRefPfs.isEmpty()){
			pathsList[0] = new ArrayList<String>(Arrays.asList(descendantsFolderArray));
			return pathsList;
		}
		pathsList[0] = new ArrayList<String>();
		for(String descendantPath : descendantsFolderArray){
			if(artfRefPfs.contains(descendantPath)){
				pathsList[1].add(descendantPath);
			}else{
				pathsList[0].add(descendantPath);
			}
		}
		return pathsList;
	}
	
	/**
	 * Finds new reference artifacts for descendant folders the original reference does not reach,
	 * trying query results in order and shrinking the folder list as references are found. Folders
	 * still left are filled from the semi-universal rank, or, after an assignment change with no
	 * query results, ranked as last element.
	 */
	private void handleCaseWhereNeedNewRef(ChangeRankInfo changeRankInfo, 
			String[] folderArray) throws OverflowRankException{
		boolean fromAbove = changeRankInfo.isFromAbove();
		String planningFolderId = changeRankInfo.getPlanningFolderKey().getGuid();
		String projectId = changeRankInfo.getProjectId();
		ArtifactKey artfToRank = (ArtifactKey)changeRankInfo.getArtfToRankKey();
        DataList itemRank = null;
        // A normal move looks for ranks between the old and new positions under the ranking
        // folder's path; an assignment change looks for ranks bigger than the current one
        // constrained to the first remaining folder.
        if(!changeRankInfo.isPfAssignmentChange()){
        	itemRank = ArtifactRankQuery.executeGetItemRanksQueryWithPathConstraint(changeRankInfo.getCurrentRank(), 
	        		changeRankInfo.getArtfBeforeRank(), 
	        		changeRankInfo.getArtfAfterRank(), 
	        		fromAbove, 
	        		projectId, 
	        		planningFolderId, changeRankInfo.getPlanningFolderPath().getFolderPathString());	        
        }else{
	        itemRank = ArtifactRankQuery.executeGetBiggerRanksWithPathConstraintQuery(changeRankInfo.getCurrentRank(), 
	        		projectId, 
	        		changeRankInfo.getPlanningFolderKey().getGuid(), folderArray[0]);
        }
        if(itemRank != null && itemRank.size() != 0){
			DataListIterator iterator = itemRank.getListIterator();
			while(iterator.next()){
				String artfId = iterator.getKey("itemId").getGuid();
				String folderPath = iterator.getString("folderPath");
				String projectPath = iterator.getString("projectPath");
				FolderPath refPath = new FolderPath(projectPath, folderPath);
				FolderPath folderPathForRanking = new FolderPath(projectPath, folderArray[0]);
				// Candidates that fail verifyValidReference against the first remaining folder are
				// skipped without shrinking the list.
				if(!this.verifyValidReference(artfToRank, 
						new ArtifactKey(artfId), folderPathForRanking)){
					continue;
				}				
				List[] pathLists = getDescendantsPathList(changeRankInfo.getPlanningFolderPath(), 
						refPath,folderArray );
		        if(pathLists[1] != null && pathLists[1].size() > 0){
		        	ItemLockManager itemLockManager = ItemLockManager.getInstance();
		        	itemLockManager.createLock(new ArtifactKey(artfId),"manual_lock");
					String[] foldersArray = (String[])pathLists[1].toArray(new String[pathLists[1].size()]);
					ItemRankList itemRanksList = findRanks(foldersArray, projectId, 
										artfId);
					setRanksInPlanningFolders(itemRanksList, foldersArray, 
							artfToRank, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid(), 
							fromAbove);
				 }
				 
				 // Clearing folderArray marks that every folder was ranked, so the semi-universal
				 // step after the loop does nothing.
				 if(pathLists[0] == null || pathLists[0].size() <= 0){
					folderArray = null;
					break;
				 }else{
					folderArray = (String[])pathLists[0].toArray(new String[pathLists[0].size()]);											
				 }		
			}
	        if(folderArray != null && folderArray.length > 0){
	        	if(changeRankInfo.useSemiUniversalNumber()){
	    			createNewRanks(changeRankInfo.getCurrentRank(), artfToRank.getGuid(), 
							folderArray, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid());
	    		}
	        }
			
		}else if(changeRankInfo.useSemiUniversalNumber() && !changeRankInfo.isPfAssignmentChange()){
			createNewRanks(changeRankInfo.getCurrentRank(), artfToRank.getGuid(), 
					folderArray, projectId, changeRankInfo.getAssignedPlanningFolderKey().getGuid());
		}else if(changeRankInfo.isPfAssignmentChange()){
			for(String newPath : folderArray){
				PlanningFolderDO planningFolder = getPlanningFolderDOLightWeight(projectId, newPath);				
				setItemRankAsLastElementInPlanningFolder(new ArtifactKey(artfToRank.getGuid()),
						planningFolder.key(), null, projectId, changeRankInfo.getAssignedPlanningFolderKey(), false, false); 
			}
		}
	}

	/**
	 * Convenience overload that passes false as the extra final flag to the eight-argument
	 * version.
	 */
	public long setItemRankAsLastElementInPlanningFolder(ArtifactKey artfToRank, 
			FolderKey planningFolderKey, FolderPath planningFolderPath,
			String projectId, FolderKey assignedPlanningFolder, 
			boolean useSemiUniversalNumber, boolean lastElementInAllHierarchy) throws OverflowRankException{
		return this.setItemRankAsLastElementInPlanningFolder(artfToRank, planningFolderKey, planningFolderPath, projectId, assignedPlanningFolder, 
				useSemiUniversalNumber, lastElementInAllHierarchy, false);
	}
		
	/**
	 * Removes every rank row of the artifact, folder-specific and semi-universal alike.
	 */
	public void deleteRanksForArtifact(ArtifactKey artifactKey){
		Collection<ItemRank> ranks = itemRankRepo.findByItem(artifactKey.getGuid());
		Iterator iterator = ranks.iterator();
		while(iterator.hasNext()){
			ItemRank itemRank = (ItemRank)iterator.next();
			itemRankRepo.remove(itemRank);			
		}
	}

	/**
	 * Brings rank rows in line with a change of the artifact's planning folder: a first assignment
	 * ranks it last, an unassignment deletes all its rows, and a move between folders keeps,
	 * retargets, drops or creates rows according to which folders the old and new paths share.
	 */
	public void handlePlanningFolderChange(ArtifactDO originalArtifact,
			ArtifactDO updatedArtifact) throws OverflowRankException {
		PlanningFolderKey updatedPlanningFolderKey = updatedArtifact.getPlanningFolderId();
		PlanningFolderKey originalPlanningFolderKey = originalArtifact.getPlanningFolderId();
		String projectId = updatedArtifact.getProjectId().getGuid();
		try {
			if(originalPlanningFolderKey == null){
				if(updatedPlanningFolderKey == null){
					return;					
				}				
				PlanningFolderDO updatedPlanningFolder = planningService.getPlanningFolderData(updatedPlanningFolderKey, 
						false);				
				// A first assignment ranks the artifact last, with both flags set, starting from
				// the first ancestor path of the new folder.
				setItemRankAsLastElementInPlanningFolder(originalArtifact.key(), updatedPlanningFolderKey, 
						updatedPlanningFolder.getPath().getFirstAncestorFolderPath(), projectId, 
						updatedPlanningFolderKey, true, true);
				return;
			}else if(updatedPlanningFolderKey == null){
				deleteRanksForArtifact(originalArtifact.key());
			}else if(!updatedPlanningFolderKey.equals(originalPlanningFolderKey)){
				boolean createItemRanksAsLastItems = true;
				
				PlanningFolderDO updatedPlanningFolder = planningService.getPlanningFolderData(updatedPlanningFolderKey, 
						false);
				PlanningFolderDO originalPlanningFolder = planningService.getPlanningFolderData(originalPlanningFolderKey, 
						false);
				FolderPath originalPfPath = originalPlanningFolder.getPath();
				FolderPath updatedPfPath = updatedPlanningFolder.getPath();
				// Index 0 lists folders only on the new path, index 1 folders only on the old
				// path, index 2 folders on both.
				Object[] paths = getPathsCompareObjects(updatedPfPath, originalPfPath);	
				ArrayList commonPaths = (ArrayList)paths[2];				
				Set invalidPaths = (Set)paths[1];
				Collection<ItemRank> itemRanks = itemRankRepo.findByItem(originalArtifact.key().getGuid());
				Iterator iterator = itemRanks.iterator();
				while(iterator.hasNext()){
					ItemRank itemRank = (ItemRank)iterator.next();
					String planningFolder = itemRank.getPlanningFolderId();
					// A semi-universal row is replaced by folder rows in the common folders that
					// carry its rank number.
					if(planningFolder == null){
						long rank = itemRank.getRank();
						itemRankRepo.remove(itemRank);
						if(commonPaths.size() > 0){
							createNewRanks(rank, originalArtifact.key().getGuid(), 
									(String[])commonPaths.toArray(new String[commonPaths.size()]), 
											originalArtifact.getProjectId().getGuid(), 
											updatedPlanningFolderKey.getGuid());
						}
						continue;
					}
					try {
						FolderPath path = planningService.getPlanningFolderData(new PlanningFolderKey(planningFolder), false).getPath();
						// Rows in folders only on the old path are dropped; rows in shared folders
						// now point to the new assigned folder; rows whose folder no longer exists
						// are dropped.
						if(invalidPaths.contains(path.getFolderPathString())){
							itemRankRepo.remove(itemRank);
						}else{
							itemRank.setAssignedPlanningFolderId(updatedPlanningFolder.key().getGuid());
						}
					} catch (NoSuchObjectException e) {
						itemRankRepo.remove(itemRank);
					}
				}
				
				ArrayList newPaths = (ArrayList)paths[0];
				// The paths come from sorted sets, where a path sorts before its extensions, so
				// the last common path is the deepest shared folder and the first new path the
				// shallowest new one.
				if(commonPaths.size() != 0 && newPaths.size() != 0){
					createItemRanksAsLastItems = handleArtifactAssignedToPFWithCommonAncestor(updatedArtifact, 
							projectId, updatedPlanningFolder, commonPaths, newPaths);
				}
				
				if(createItemRanksAsLastItems){
					for(Object newPathObject : newPaths){
						String newPath = (String)newPathObject;
						PlanningFolderDO planningFolder = getPlanningFolderDOLightWeight(projectId, newPath);				
						setItemRankAsLastElementInPlanningFolder(updatedArtifact.key(), planningFolder.key(), null,
								projectId, updatedPlanningFolderKey, false, false); 
					}
				}
				// Guarantees a row in the new folder itself; when none exists all rows are rebuilt
				// by setSemiUniversalNumber.
				try{
					itemRankRepo.findByItemAndPf(updatedArtifact.key().getGuid(), updatedPlanningFolderKey.getGuid());
				}catch (NoSuchObjectException e) {
					setSemiUniversalNumber(updatedPlanningFolderKey.getGuid(), 
							updatedArtifact.getId().getGuid(), updatedPlanningFolderKey, projectId);
					if(smLogger.isDebugEnabled()){
						smLogger.debug("During pf change, creating  a semi universal number for artf " + updatedArtifact.getId().getGuid());
					}					
				}				
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		
	}

	/**
	 * Ranks the artifact in the first new planning folder using the nearest valid reference artifact
	 * found after it in the last common ancestor. Returns true if the ranks still have to be created
	 * as last items.
	 */
	private boolean handleArtifactAssignedToPFWithCommonAncestor(ArtifactDO artifactDO, String projectId, 
			PlanningFolderDO updatedPlanningFolder, ArrayList commonPaths, ArrayList newPaths) 
			throws NoSuchObjectException, OverflowRankException {
		// Stays true unless a valid reference is found and used.
		boolean createItemRanksAsLastItems = true;
		String firstNewPath = (String)newPaths.get(0);
		String lastCommonPath = (String)commonPaths.get(commonPaths.size() - 1);
		PlanningFolderDO planningFolderLastCommon = getPlanningFolderDOLightWeight(projectId, lastCommonPath);
		ItemRankDO rankInLastCommonData;
		try{
			rankInLastCommonData = getItemRankData(artifactDO.key(),
					planningFolderLastCommon.key().getGuid(), projectId);						
		}catch (NoSuchObjectException e) {
			createRanksInPf(planningFolderLastCommon);
			rankInLastCommonData = getItemRankData(artifactDO.key(),
					planningFolderLastCommon.key().getGuid(), projectId);
			// If the row read after running the planning query is still the semi-universal one,
			// the method returns false, which stops the caller from ranking the artifact as last
			// item in the new folders.
			if(rankInLastCommonData.getPlanningFolderId() == null){
				return false;
			}
		}
		// Candidates ranked after the artifact in the last common folder, constrained to the first
		// new path; columns 0, 1 and 2 hold item key, rank and planning folder key.
		DataList nearestItemRanks = ArtifactRankQuery.
			executeGetBiggerRanksWithPathConstraintQuery(rankInLastCommonData.getRank(), 
			    	projectId, 
			    	planningFolderLastCommon.key().getGuid(), firstNewPath);	
		DataListIterator dataListIterator = nearestItemRanks.getListIterator();
		while(dataListIterator.next()){
			ArtifactKey artfAfterKey = (ArtifactKey)dataListIterator.getKey(0);
			long artfAfterRank = dataListIterator.getLong(1);
			PlanningFolderKey artfAfterPlanningFolderKey = (PlanningFolderKey)dataListIterator.getKey(2);
			if(!verifyValidReference(artifactDO.key(), artfAfterKey, 
					planningFolderLastCommon.getPath())){
				continue;
			}
			PlanningFolderDO planningFolder = getPlanningFolderDOLightWeight(projectId, firstNewPath);
			if(smLogger.isDebugEnabled()){
				smLogger.debug("using reference artf " + artfAfterRank + "for ranking in " + artfAfterPlanningFolderKey);
			}						
			try {
				this.createArtifactRanksAfterPfAssignementChange(planningFolder, 
						projectId, artifactDO, artfAfterKey, artfAfterPlanningFolderKey, 
						updatedPlanningFolder);
				// Only the first valid candidate is used.
				createItemRanksAsLastItems = false;
				break;
			} catch (InvalidRankException e) {
				throw new SfSystemException(e);
			}
		}
		return createItemRanksAsLastItems;
	}

	/**
	 * Runs the planning query for one folder selecting only id and planningFolderId; callers then
	 * read the rank rows they need, and query or permission failures become system exceptions.
	 */
	private void createRanksInPf(PlanningFolderDO planningFolder) throws NoSuchObjectException {
		Set<String> selectedColumns = new HashSet<String>();
		selectedColumns.add("id");
		selectedColumns.add("planningFolderId");			
		try {
			ArtifactDetailListQuery.executePlanningQuery(planningFolder.key(), 
					null, selectedColumns, null, false, false, 
					true, false, true, true, true, false,false);
		} catch (SearchQuerySyntaxException f) {
			throw new SfSystemException(f);
		} catch (RBACPermissionDeniedException f) {
			throw new SfSystemException(f);
		}
	}

	
	/**
	 * Updates rank rows after a planning folder moves. Rows in the old direct parent are carried
	 * over to the new parent with an offset, unless the folder moved to the application folder;
	 * rows in other old ancestors that belong to artifacts assigned under the moved folder are
	 * deleted; otherwise semi-universal rows are attached to the moved folder itself.
	 */
	public void handlePlanningFolderMove(FolderDO originalPlanningFolder,
			FolderDO updatedPlanningFolder) throws OverflowRankException {
		
		FolderPath updatedPfPath = updatedPlanningFolder.getPath();
		FolderPath originalPfPath = originalPlanningFolder.getPath();
		String projectId = updatedPlanningFolder.getProjectId().getGuid();
		List invalidPaths = getInvalidPaths(originalPfPath);
		boolean semiUniversalNumbersHandled = false;		
		Iterator invalidPathsIterator = invalidPaths.iterator();
		boolean movedToAppFolder = false;
		if(invalidPathsIterator.hasNext()){
			FolderPath parentUpdatedPfPath = updatedPfPath.getParentFolderPath();
			// movedToAppFolder is true when the folder's new parent is the project's planning
			// application folder, i.e. the folder now sits at the top level.
			FolderPath appFolderPath = PlanningApplication.getApplicationFolder(parentUpdatedPfPath.getProjectPath());
			if(appFolderPath.equals(parentUpdatedPfPath)){
				movedToAppFolder = true;
			}	
		}
		while(invalidPathsIterator.hasNext()){
			String path = (String)invalidPathsIterator.next();
			// Only the old direct parent keeps its rows, moved under the new parent; every other
			// old ancestor loses them.
			if(path.equals(originalPfPath.getParentFolderPath().getFolderPathString()) && !movedToAppFolder){
				semiUniversalNumbersHandled = true;
				modifyRanksForPlanningFolder(path, projectId, updatedPfPath.getFolderPathString(), 
						updatedPfPath.getParentFolderPath().getFolderPathString());	
			}else{
				deleteRanksForPlanningFolder(path, projectId, updatedPfPath.getFolderPathString());
			}
		}	
		if(!semiUniversalNumbersHandled){
			String newPfPath = updatedPfPath.getFolderPathString();
			String newPfId = getPlanningFolderId(projectId, newPfPath);
			// A zero offset keeps existing semi-universal rank numbers unchanged.
			long highestNumberInNewPfPath = 0;
			String minimumAssignedPlanningFolderPath = newPfPath;
			handleSemiUniversalNumbers(projectId, minimumAssignedPlanningFolderPath, 
					newPfId, newPfPath, highestNumberInNewPfPath);			
		}
	}
	
	/**
	 * Compares two folder chains and returns them as three collections: chain 1 minus chain 2,
	 * chain 2 minus chain 1 (a sorted set), and the shared paths in sorted order.
	 */
	private Object[] getPathsCompareObjects(FolderPath path1ToCompare, FolderPath path2ToCompare){
		TreeSet<String> path1s = this.getFolderAncestorsAndSelfAsASet(path1ToCompare, null);
		TreeSet<String> path2s = this.getFolderAncestorsAndSelfAsASet(path2ToCompare, null);
		Object[] pathsList = new Object[3];
		pathsList[0] = new ArrayList<String>();
		pathsList[1] = path2s.clone();
		pathsList[2] = new ArrayList<String>();
		Iterator<String> iterator = path1s.iterator();
		while(iterator.hasNext()){
			String path1 = iterator.next();
			if(!path2s.contains(path1)){
				((ArrayList<String>)pathsList[0]).add(path1);
			}else{
				((TreeSet<String>)pathsList[1]).remove(path1);
				((ArrayList)pathsList[2]).add(path1);
			}
		}
		return pathsList;
	}
	
	/**
	 * Deletes rows in the given folder for artifacts assigned under
	 * minimumAssignedPlanningFolderPath; the path followed by a dot is passed with it as the
	 * prefix for sub-folder paths.
	 */
	public void deleteRanksForPlanningFolder(String planningFolderPath, String projectId, String minimumAssignedPlanningFolderPath){
		Collection<ItemRank> itemRanks = itemRankRepo.findByPlanningFolderPathAndAssignedPlanningFolderPath(planningFolderPath, projectId, minimumAssignedPlanningFolderPath, minimumAssignedPlanningFolderPath+".");
		Iterator iterator = itemRanks.iterator();
		while(iterator.hasNext()){
			ItemRank itemRankLocal = (ItemRank)iterator.next();
			itemRankRepo.remove(itemRankLocal);
		}					
	}

	/**
	 * Moves rows from an old folder to newPfPath, adding the highest rank already in the new
	 * folder so they sort after existing artifacts: with a highest rank of 20,000,000 a row at
	 * 3,000,000 becomes 23,000,000. Semi-universal rows are then handled with the same offset.
	 */
	public void modifyRanksForPlanningFolder(String planningFolderPath, String projectId, 
			String minimumAssignedPlanningFolderPath, String newPfPath) throws OverflowRankException {		
		Collection<ItemRank> itemRanks = itemRankRepo.findByPlanningFolderPathAndAssignedPlanningFolderPath(planningFolderPath, projectId, minimumAssignedPlanningFolderPath, minimumAssignedPlanningFolderPath+".");
		String newPfId = getPlanningFolderId(projectId, newPfPath);
		long highestNumberInNewPfPath = ArtifactRankQuery.executeGetHighestRankNumberQuery(newPfId, projectId);
		Iterator iterator = itemRanks.iterator();
		while(iterator.hasNext()){
			ItemRank itemRankLocal = (ItemRank)iterator.next();
			long currentRank = itemRankLocal.getRank();
			long newRank = currentRank + highestNumberInNewPfPath;
			// A negative sum means the long addition wrapped.
			if(newRank < 0){
				throw new OverflowRankException(itemRankLocal.getItemId(), newRank);
			}
			itemRankLocal.setRank(newRank);
			itemRankLocal.setPlanningFolderId(newPfId);
			if(smLogger.isDebugEnabled()){
				smLogger.debug("modifying rank " + itemRankLocal.getId() + " : (artifact, rank, pf, assignedPf) =(" 
						+ itemRankLocal.getItemId() + "," +  newRank + "," + newPfId + "," + 
						itemRankLocal.getAssignedPlanningFolderId() + ")");
			}
		}
		
		handleSemiUniversalNumbers(projectId, minimumAssignedPlanningFolderPath, newPfId, newPfPath, highestNumberInNewPfPath);
	}

	/**
	 * Collects the folder's ancestor paths from its parent upwards, stopping before "planning"; a
	 * root folder yields an empty list.
	 */
	private List getInvalidPaths(FolderPath folderPath){
		FolderPath parentFolderPath = folderPath.getParentFolderPath();
		ArrayList paths = new ArrayList();
		while(parentFolderPath != null){
			String folderPathString = parentFolderPath.getFolderPathString(); 
			if(folderPathString.equals("planning") || folderPath.isRootFolder()){
				break;
			}
			paths.add(folderPathString);
			parentFolderPath = parentFolderPath.getParentFolderPath();
		}
		return paths;
	}
	
	/**
	 * Turns the semi-universal rows of artifacts assigned under minimumAssignedPlanningFolderPath
	 * into rows of newPfId, with the offset added. Then every folder from the artifact's assigned
	 * folder up to, but not including, newPfPath gets a rank with the old number: assigned
	 * "planning.r1.s1.t1" and newPfPath "planning.r1" give ranks in "planning.r1.s1.t1" and
	 * "planning.r1.s1".
	 */
	private void handleSemiUniversalNumbers(String projectId, String minimumAssignedPlanningFolderPath, String newPfId, 
			String newPfPath, long highestNumberInNewPfPath) throws OverflowRankException{
		Map<String, FolderPath> planningFolderIdToPath = new HashMap<String, FolderPath>();
		try{
			Collection<ItemRank> itemRanksSemiUniversalNumbers = itemRankRepo.findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath(projectId, 
					minimumAssignedPlanningFolderPath, minimumAssignedPlanningFolderPath+".");
			Iterator iterator = itemRanksSemiUniversalNumbers.iterator();
			while(iterator.hasNext()){
				ItemRank itemRankLocal = (ItemRank)iterator.next();
				long currentRank = itemRankLocal.getRank();
				long newRank = currentRank + highestNumberInNewPfPath;
				if(newRank < 0){
					throw new OverflowRankException(itemRankLocal.getItemId(), newRank);
				}
				itemRankLocal.setRank(newRank);
				itemRankLocal.setPlanningFolderId(newPfId);
				if(smLogger.isDebugEnabled()){
					smLogger.debug("modifying rank " + itemRankLocal.getId() + " : (artifact, rank, pf, assignedPf) =(" 
							+ itemRankLocal.getItemId() + "," +  newRank + "," + newPfId + "," + 
							itemRankLocal.getAssignedPlanningFolderId() + ")");
				}
				// The map caches folder id to path lookups across rows.
				FolderPath assignedPlanningFolderPath = planningFolderIdToPath.get(itemRankLocal.getAssignedPlanningFolderId());
				if(assignedPlanningFolderPath == null){
					assignedPlanningFolderPath = coreService.getFolderPath(
							(FolderKey)appRegService.getObjectKey(itemRankLocal.getAssignedPlanningFolderId()));
					planningFolderIdToPath.put(itemRankLocal.getAssignedPlanningFolderId(), assignedPlanningFolderPath);
				}			
				ArrayList<String> pathsToAddRanks = new ArrayList<String>();
				while(!assignedPlanningFolderPath.getFolderPathString().equals(newPfPath)){
					pathsToAddRanks.add(assignedPlanningFolderPath.getFolderPathString());
					assignedPlanningFolderPath = assignedPlanningFolderPath.getParentFolderPath();
				}
				if(pathsToAddRanks.size() > 0){
					createNewRanks(currentRank, itemRankLocal.getItemId(), 
							pathsToAddRanks.toArray(new String[pathsToAddRanks.size()]), projectId, 
							itemRankLocal.getAssignedPlanningFolderId());
				}
			}
		}catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Removes every rank row belonging to the deleted artifact.
	 */
	public void handleArtifactDelete(ArtifactKey artifactKey) {
		Collection<ItemRank> ranks = itemRankRepo.findByItem(artifactKey.getGuid());
		Iterator iterator = ranks.iterator();
		while(iterator.hasNext()){
			ItemRank itemRankLocal = (ItemRank)iterator.next();
			itemRankRepo.remove(itemRankLocal);
		}		
	}

	/**
	 * Acts only when the artifact's sole row is semi-universal: the row is replaced by rows
	 * carrying the same number in the assigned folder's ancestors as listed by
	 * listFolderAncestors.
	 */
	public void replaceSemiUniversalRank(ArtifactKey artfKey, FolderPath assignedPfPath, String assignedPfKey) throws OverflowRankException {
		Collection<ItemRank> ranks = itemRankRepo.findByItem(artfKey.getGuid());
		if(ranks.size() == 1){
			Iterator iter = ranks.iterator();
			ItemRank rank = (ItemRank) iter.next();
			long rankNumber = rank.getRank();
			if(rank.getPlanningFolderId() == null){
				String projectId = rank.getProjectId();
				itemRankRepo.remove(rank);			
				String[] folderArray = listFolderAncestors(assignedPfPath,true);
				createNewRanks(rankNumber, artfKey.getGuid(), folderArray, projectId, assignedPfKey);
			}
		}
	}
	
	/**
	 * Deletes all rank rows of the project with plain JDBC, then clears the cache service, project
	 * and user resource caches, since the delete does not go through the repository.
	 */
	public void resetRanks(ProjectKey projectKey) {
		WrappedConnection conn = DbConnection.getDbConnection();        
        PreparedStatement deleteStatement = null;
        try {
        	deleteStatement = conn.prepareStatement(DELETE_ITEM_RANK_SQL);
        	deleteStatement.setString(1, projectKey.getGuid());
        	deleteStatement.execute();
        }catch (SQLException e) {
        	throw new SfSystemException(e);
        }finally{
        	// The statement is closed before the connection; a close failure becomes a system
        	// exception and replaces any earlier one.
        	try{
	            if (deleteStatement != null) {	                
	            	deleteStatement.close();	            	
	            }
	            if (conn != null) {	                
	                conn.close();
	            }
        	} catch (SQLException e) {
        		throw new SfSystemException(e);
            }
        }
        try{
        	cacheService.clearAllCaches();
            coreService.clearProjectCache();
            accessControlService.clearUserResourceCache();   
        }catch(Exception e){
            throw new SfSystemException(e);
        }
	}
	
	/**
	 * Assigns ranks to every non-deleted item in the given folder or any folder whose path starts
	 * with it plus a dot, oldest first, placing them after the highest rank already used there.
	 * With a highest rank of 5,000,000 and three items they get 6,000,000, 7,000,000 and
	 * 8,000,000.
	 */
	public void calculateRanks(ProjectKey projectKey, FolderPath planningFolderPath) {		
		Query query = new Query();		
		ItemFields itemFields = new ItemFields();
		FieldElement idField = query.addMember(itemFields.id(), "id");
		FieldElement planningFolderIdElement = query.addMember(itemFields.planningFolder().id(),
				"planningFolderId");		
		FieldElement createdDateField = query.addMember(itemFields.dateCreated(),
				"createdDate");
		FieldElement deletedField = query.addMember(itemFields.deleted(),
				"deleted");
		query.addSelect(idField);
		query.addOrderByColumn(createdDateField);		
		FolderFields planningFolderFields = new FolderFields();
		FieldElement planningFolderIdElement2 = query.addMember(
				planningFolderFields.id(), 
		        "planningFolderid2" 
		);
		FieldElement planningFolderPathFieldElement2 = query.addMember(
				planningFolderFields.path(), 
		        "folderPathString2" 
		);		
		FieldElement planningFolderProjectPathElement2 = query.addMember(
				planningFolderFields.project().path(), 
		        "projectPathString2" 
		);
		// Joins each item to its planning folder so the folder's path and project path can be
		// filtered on.
		query.addWhere(new EqualityClause(planningFolderIdElement2,
				EqualityClause.EQUALS, planningFolderIdElement));
		query.addWhere(new EqualityClause(planningFolderProjectPathElement2,
				EqualityClause.EQUALS, planningFolderPath.getProjectPathString()));
		query.addWhere(new EqualityClause(deletedField,
				EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		EqualityClause equalsPlanningFolderPath = new EqualityClause(planningFolderPathFieldElement2,
				EqualityClause.EQUALS, planningFolderPath.getFolderPathString());			
		OrCombiner orCombiner = new OrCombiner();
		orCombiner.add(equalsPlanningFolderPath);
		// The OR matches the folder itself or any descendant via LIKE "path.%".
		orCombiner.add(new EqualityClause(planningFolderPathFieldElement2,
				EqualityClause.LIKE, planningFolderPath.getFolderPathString() + "." + "%"));
		query.addWhere(orCombiner);
		query.addSelect(planningFolderIdElement2);     
		DataList results = query.execute();
		long highestNumber = 0;			
		long increment = 1000000;
		if(results != null){
			highestNumber = ArtifactRankQuery.executeGetHighestRankInPFAndDescendantsQuery(planningFolderPath.getFolderPathString(), 
					projectKey.getGuid());
			// The step shrinks tenfold, down to at most 1, while the last rank to assign would
			// wrap past Long.MAX_VALUE into a negative value.
			while( highestNumber + (results.size() + 1) * increment < 0 && increment > 1){
				increment = increment/10;
			}
		}
		if(increment < 1 ){
			throw new SfSystemException("unable to calculate ranks");
		}
				
		try{
			for(int i = 0; i < results.size(); i++){
				GenericDataRow dataRow = (GenericDataRow)results.get(i);			
				ArtifactKey artifactKey = (ArtifactKey)dataRow.get(0);
				PlanningFolderKey assignedPlanningFolderKey = (PlanningFolderKey) dataRow.get(1);
				long rank = highestNumber + (i+1)*increment;
				// A null planning folder is passed for each row, together with the item's assigned
				// folder.
				this.setRankNumber(artifactKey, rank, null, projectKey.getGuid(), assignedPlanningFolderKey.getGuid(), false);
			}
		}catch (OverflowRankException e) {
			throw new SfSystemException(e);
		}		
	}
	
	/**
	 * Returns the artifact's folder ranks followed by its semi-universal ranks in one list.
	 */
	public ItemRankList findRanksForTesting(
			String projectId, String artf) {
		ItemRankList itemRanksList = ArtifactRankQuery.findRanks(null, 
				projectId, artf, true);
		ItemRankList semiUniversalNumberRanks = 
			ArtifactRankQuery.findRanksWithSemiUniversalNumber(
				projectId, 
				artf, true);
		Iterator iterator = semiUniversalNumberRanks.iterator();
		while(iterator.hasNext()){
			ItemRankRow next = (ItemRankRow)iterator.next();
			itemRanksList.add(next);
		}
		return itemRanksList;
	}
	
	/**
	 * Renumbers every rank row of the project in repository order as 1,000,000, 2,000,000 and so
	 * on; the L suffix keeps the product in long, since in int arithmetic the 2,148th row would
	 * already wrap.
	 */
	public void reshuffleProject(String projectId) {
		if(smLogger.isInfoEnabled()){
			smLogger.info("going to reshuffle project " + projectId);
		}    	
    	Collection<ItemRank> itemRanks = itemRankRepo.findRanksByProject(projectId);
    	int i = 1;
    	Iterator<ItemRank> iterator = itemRanks.iterator();
    	while(iterator.hasNext()){
    		ItemRank next = iterator.next();
    		next.setRank(i*1000000L);
    		i++;
    	}		
	}
	
	/**
	 * Deletes all the artifact's rank rows and ranks it as last element, with both flags set, from
	 * the first ancestor path of the folder; returns the new rank.
	 */
	public long setSemiUniversalNumber(String planningFolderId, String artifactId, PlanningFolderKey assignedPf, String projectId) throws NoSuchObjectException, OverflowRankException{
		PlanningFolderKey pfKey = new PlanningFolderKey(planningFolderId);
		ArtifactKey artfKey = new ArtifactKey(artifactId);
		FolderPath folderPath = coreService.getFolderPath(pfKey);
		this.handleArtifactDelete(artfKey);		
		long rank = setItemRankAsLastElementInPlanningFolder(artfKey, 
				pfKey, folderPath.getFirstAncestorFolderPath(), 
				projectId, assignedPf,
				true, true);
		if(smLogger.isDebugEnabled()){
			smLogger.debug("setting semi universal rank " + rank + " " +
					" for " +
					artfKey.getGuid() + " in pf " + planningFolderId);
		}
		return rank;
	}	
}
