package com.galroto.ctf.tracker.listeners;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactDependencyHelperBean;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactHelperBean;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.RelationshipEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * Keeps autosummed points consistent when an artifact is moved or updated, when a parent link is
 * created or deleted, and when a tracker's points field is enabled or disabled.
 */
public class CalculatePointsEventListener implements EventListener {
	private static final Logger smLogger = Logger.getLogger(CalculatePointsEventListener.class);
	public static final int ARTIFACT_MOVE_ACTION = 1;
	public static final int ARTIFACT_UPDATE_ACTION = 2;
	public void notifyEvent(Event event) {
		if (event.eventInCategory("object.item")) {
			ArtifactDO originalArtifact = (ArtifactDO) ((ItemEvent) event)
					.getOriginalDO();
			ArtifactDO updatedArtifact = (ArtifactDO) ((ItemEvent) event)
					.getUpdateDO();
			// The moved artifact's own points are stored before its parent is handled, so the
			// parent's recalculation runs after the child's value has been updated.
			if ("move".equals(event.getEventOperation())) {
				// Recalculate the child artifact's point fields and then
				// recalculate the parent's point fields
				recalculatePointFields(originalArtifact, updatedArtifact,
						ARTIFACT_MOVE_ACTION);
				// On a move the parent is fully recounted rather than given a difference.
				recalculateParentPointFields(originalArtifact, updatedArtifact,
						ARTIFACT_MOVE_ACTION);
			} else if ("update".equals(event.getEventOperation())) {
				// on update, we need to recalculate the parent's point fields
				recalculateParentPointFields(originalArtifact, updatedArtifact,
						ARTIFACT_UPDATE_ACTION);
			}

		} else if (event instanceof RelationshipEvent) {
			RelationshipEvent relationshipEvent = (RelationshipEvent) event;
			// Increment the parent's point field when a child is added via
			// relationship to a parent and
			// decrement the parent's point field when a child is removed via
			// relationship from a parent but
			// do not recalculate the child if the relationship changes
			boolean increment = false;
			boolean update = false;
			// Any other relationship operation leaves update false. The filter only lets create
			// and delete through.
			if ("delete".equals(relationshipEvent.getEventOperation())) {
				increment = false;
				update = true;
			} else if ("create".equals(relationshipEvent.getEventOperation())) {
				increment = true;
				update = true;
			}
			if (update) {
				RelationshipDO originalRelationshipDO = (RelationshipDO) relationshipEvent
						.getOriginalDO();
				// Check if changed relationship is a 'Parent' link relationship
				if (ArtifactDependencyRelationship.getRelationship().equals(
						originalRelationshipDO.getRelationType())) {
					// The origin of a dependency relationship is the parent and the target is the
					// child. The child's points are read when the event is handled, so a deleted
					// link subtracts the child's current value.
					ArtifactKey parentKey = (ArtifactKey) originalRelationshipDO
							.getOriginKey();
					ArtifactKey childKey = (ArtifactKey) originalRelationshipDO
							.getTargetKey();
					try {
						// A missing parent or child becomes an unchecked SfSystemException, which
						// aborts handling of this event.
						recalculateParentPointFields(childKey, parentKey, increment);
					} catch (NoSuchObjectException e) {
						throw new SfSystemException(
								"could not find the parent or child in the relationship",
								e);
					}
				}
			}
		} else if (event instanceof FieldEvent) {
			Instance<ArtifactDependencyHelperBean> artifactDependencyHelperInstance =
					  CDI.current().select(ArtifactDependencyHelperBean.class, new Annotation[] {});
			ArtifactDependencyHelperBean artifactDependencyHelperBean = 
					  artifactDependencyHelperInstance.get();
			Instance<ArtifactHelperBean> artifactHelperInstance = 
					  CDI.current().select(ArtifactHelperBean.class, new Annotation[] {});
			ArtifactHelperBean artifactHelperBean = 
							  artifactHelperInstance.get();
			try {
				FieldEvent fieldEvent = (FieldEvent) event;
				FieldDO originalDO = (FieldDO) fieldEvent.getOriginalDO();
				FieldDO updateDO = (FieldDO) fieldEvent.getUpdateDO();

				//Recalculate the tree's points fields if the point field is disabled 
				if (originalDO.getIsDisabled() != updateDO.getIsDisabled()
						&& updateDO.getIsDisabled()) {
					
					// Lock the tracker so that the field_def is not used by others.
					lockFolder(originalDO.getFolderPath());
					// The exclusive folder lock is taken for any field being disabled, before
					// checking that it is the points field, and only when a transaction key
					// exists.
					boolean pointDisabled ="points".equals(originalDO.getName());
					if(pointDisabled){
						//this is performed when the field_def is disabled
						//the loop below recalculates the autosumming artifacts with children in this tracker
						FolderKey updateFolderId = updateDO.getFolderId();
						List artifactList = artifactDependencyHelperBean
								.listArtifactsWithChildInTrackerAndAutoSummingPointsOn(
										updateFolderId, true); // on
						// Update each affected artifact's points
						for (int index = 0; index < artifactList.size(); index++) {
							// Each row holds the artifact key at index 0 and its project key at
							// index 1.
							Object[] result = (Object[]) artifactList.get(index);
							ArtifactKey artifactKey = (ArtifactKey) result[0];
							ProjectKey projectKey = (ProjectKey) result[1];
							try {
								ArtifactDO artifactDO = artifactHelperBean
										.getArtifactData(artifactKey);
								//get the total point of the artifact
								int points = artifactHelperBean
										.calculatePoints(projectKey, artifactKey);
								setPointFields(artifactDO, true, points); //sets the point field
							} catch (NoSuchObjectException e) {
								throw new SfSystemException(e);
							}
						}
						//store the disabled state of the points field on the tracker
						TrackerService trackerService = ServiceUtil.getTrackerService();
						// The disabled flag is stored on the tracker only after every parent has
						// been recounted, since a missing artifact throws before this line. The
						// folder id must be a TrackerKey, or the cast fails.
						trackerService.setPointsFieldDisableData((TrackerKey)originalDO.getFolderId(), true);
					}
					//this is performed when the field_def is enabled
					//the loops below recalculate the point_fields
				} else if (originalDO.getIsDisabled() != updateDO
						.getIsDisabled()
						&& !updateDO.getIsDisabled()) { 
					boolean pointFieldEnabled ="points".equals(originalDO.getName());
					if(pointFieldEnabled){
						//get the artifacts that have autosummingPoints on
						List artifactList = artifactHelperBean
							.listArtifactsWithAutoSummingPointsOn(updateDO.getFolderId());

						// Update each affected artifact's point fields
						for (int index = 0; index < artifactList.size(); index++) {
							ArtifactKey artifactKey = (ArtifactKey) artifactList
									.get(index);
							try {
								// for each artifact, we must recalculate it's point fields and retrieve it again
								ArtifactDO artifactDO = artifactHelperBean
										.getArtifactData(artifactKey);
								// Here we set all the point fields here
								ProjectKey projectKey = artifactDO.getProjectId();
								int points = artifactHelperBean
										.calculatePoints(projectKey, artifactKey);
								// Artifacts of this tracker are saved with notifyEvent false,
								// while the parents found below are saved with true.
								setPointFields(artifactDO, false, points);
							} catch (NoSuchObjectException e) {
								throw new SfSystemException(e);
							}
						}

						// Now update the autosumming artifacts that have children in this tracker
						FolderKey updateKey = updateDO.getFolderId();
						artifactList = artifactDependencyHelperBean
								.listArtifactsWithChildInTrackerAndAutoSummingPointsOn(
										updateKey, true); // on
						// Update each affected artifact's point fields
						ItemLockManager itemLockManager = ItemLockManager.getInstance();
						for (int index = 0; index < artifactList.size(); index++) {
							Object[] result = (Object[]) artifactList.get(index);
							ArtifactKey artifactKey = (ArtifactKey) result[0];
							// The enable path takes an item lock on each parent before recounting
							// it; the disable path does not.
							itemLockManager.createLock(artifactKey, "edit_item");

							ProjectKey projectKey = (ProjectKey) result[1];
							try {
								int points = artifactHelperBean
										.calculatePoints(projectKey, artifactKey);
								ArtifactDO artifactDO = artifactHelperBean
										.getArtifactData(artifactKey);
								setPointFields(artifactDO, true, points);
							} catch (NoSuchObjectException e) {
								throw new SfSystemException(e);
							}
						}
						//store the enabled state of the points field on the tracker
						TrackerService trackerService = ServiceUtil.getTrackerService();
						trackerService.setPointsFieldDisableData((TrackerKey)originalDO.getFolderId(), false);
					}
				} 
			}finally{
				artifactDependencyHelperInstance.destroy(artifactDependencyHelperBean);
				artifactHelperInstance.destroy(artifactHelperBean);	
			}
		}
	}

	/**
	 * Overwrites the points on the given object, then saves it through a bean obtained and
	 * destroyed within this call.
	 */
	private void setPointFields(ArtifactDO artifactDO, boolean notifyEvent, int points) {
		artifactDO.setPoints(points);
		Instance<ArtifactHelperBean> artifactHelperInstance = 
				  CDI.current().select(ArtifactHelperBean.class, new Annotation[] {});
		ArtifactHelperBean artifactHelperBean = artifactHelperInstance.get();
		try{
			artifactHelperBean.setPointFields(artifactDO, notifyEvent);		
		}finally{
			artifactHelperInstance.destroy(artifactHelperBean);
		}
	}

	private void recalculateParentPointFields(ArtifactKey childKey,
			ArtifactKey parentKey, boolean increment)
			throws NoSuchObjectException {
		
		// A relationship without an origin key ends here, before any bean is obtained or any lock
		// is taken.
		if(parentKey == null){
			return;
		}
		Instance<ArtifactHelperBean> artifactHelperInstance = 
				  CDI.current().select(ArtifactHelperBean.class, new Annotation[] {});
		ArtifactHelperBean artifactHelperBean = artifactHelperInstance.get();
		ArtifactDO parentDO = artifactHelperBean.getArtifactData(parentKey);
		try{
			// only an autosumming parent is recalculated
			if (parentDO != null && parentDO.getAutoSummingPoints()) {

				ItemLockManager  itemLockManager = ItemLockManager.getInstance();
				itemLockManager.createLock(parentKey, "edit_item");
				
				// Lock the parent
				CoreService coreService = ServiceUtil.getCoreService();
				FolderLockManager folderLockManager = FolderLockManager.getInstance();
				// Shared folder locks on the parent's and the child's folders are taken under the
				// current transaction key before the child's points are read.
				folderLockManager.createSharedLock(coreService.getTransactionKey(), parentDO.getPath().getFolderPath());
				
				// Lock the child
				ArtifactDO childArtifact = artifactHelperBean.getArtifactData(childKey);
				folderLockManager.createSharedLock(coreService.getTransactionKey(), childArtifact.getPath().getFolderPath());

				// Only if the parent artifact is in the same project or parent tracker allows foreign children. 
				if (parentDO.getProjectId().equals(childArtifact.getProjectId())
					|| getAutosumForeignChildren((TrackerKey) parentDO.getFolderId())) {
					// Recalculate the point fields for the parent
					// 1. The child can be a disabled "points" field - so don't increment. 
					// 2. The parent can be a disabled "points" field - so don't increment. 
					boolean noPointIncrement =
							isFieldDisabled(childArtifact.getFolderId(), "points")
						||  isFieldDisabled(parentDO.getFolderId(), "points");
	
					// Both trackers are checked. If either has points disabled, the increment is 0
					// and the parent keeps its value.
					int pointsIncrement = noPointIncrement ? 0 : childArtifact.getPoints();
					incrementPointFields(parentDO, increment, pointsIncrement);
				}
			} 		
		}finally{
			artifactHelperInstance.destroy(artifactHelperBean);
		}
	}

	/**
	 * A tracker without the named field raises SfSystemException instead of returning false.
	 */
	private boolean isFieldDisabled(FolderKey trackerKey, String fieldName) {
		FieldService fieldService = ServiceUtil.getFieldService();
		try {
			FieldDO fieldDO = fieldService.getFieldData(trackerKey, fieldName);
			return fieldDO.getIsDisabled();
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * This method recalculates the current item's parent's point fields when an
	 * child artifact's point field is updated or moved
	 */
	private void recalculateParentPointFields(ArtifactDO originalArtifact,
			ArtifactDO updatedArtifact, int artifactAction) {
		
		int pointDiff = 0; // Add the difference when an update
		ItemLockManager itemLockManager = ItemLockManager.getInstance();
		// If autoSummingPoints have changed, get the lock
		if (originalArtifact.getAutoSummingPoints() != updatedArtifact.getAutoSummingPoints()) {
			itemLockManager.createLock(originalArtifact.key(), "edit_item");
		}

		Instance<ArtifactDependencyHelperBean> artifactDependencyHelperInstance = 
	  			  CDI.current().select(ArtifactDependencyHelperBean.class, new Annotation[] {});
		ArtifactDependencyHelperBean artifactDependencyHelperBean = 
				           artifactDependencyHelperInstance.get();
		ArtifactDO parentDO;
		try {
			parentDO = artifactDependencyHelperBean.getArtifactParent(originalArtifact.key());
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}finally{
			artifactDependencyHelperInstance.destroy(artifactDependencyHelperBean);
		}
		// Without a parent there is nothing to recompute. A lock taken above on the child is kept.
		if (parentDO == null) {
			return;
		}
		// Always lock the parent
		itemLockManager.createLock(parentDO.key(), "edit_item");

		// Shared lock on the parent's folder
		CoreService coreService = ServiceUtil.getCoreService();
		FolderLockManager folderLockManager = FolderLockManager.getInstance();
		folderLockManager.createSharedLock(coreService.getTransactionKey(), parentDO.getPath().getFolderPath());
		
		// A parent that does not autosum is still locked, but its points are left as stored.
		if (parentDO.getAutoSummingPoints()) {
			// On update, add the child's point difference if the parent counts this child
			if(artifactAction == ARTIFACT_UPDATE_ACTION
					&& (parentDO.getProjectId().equals(originalArtifact.getProjectId())
							|| getAutosumForeignChildren((TrackerKey) parentDO.getFolderId()))) {
				
				folderLockManager.createSharedLock(coreService.getTransactionKey(), originalArtifact.getPath().getFolderPath());				
				// Set the parent's point difference if a point field has been updated
				// The parent can be a disabled "points" field - so don't increment. 
				boolean noPointInc =
						isFieldDisabled(parentDO.getFolderId(), "points");
				// Only the difference is applied, not a full recount. A child going from 5 to 8
				// points adds 3 to the parent, and going from 8 to 2 subtracts 6. With the parent
				// tracker's points field disabled, the difference is 0 and nothing is saved.
				pointDiff = noPointInc ? 0 : (updatedArtifact.getPoints() - originalArtifact.getPoints());
				incrementPointFields(parentDO, true, pointDiff);				
			} else if (artifactAction == ARTIFACT_MOVE_ACTION) {
				folderLockManager.createSharedLock(coreService.getTransactionKey(), updatedArtifact.getPath().getFolderPath());

				boolean parentTrackerPointEnabled = !isFieldDisabled(parentDO.getFolderId(), "points");
				Instance<ArtifactHelperBean> artifactHelperInstance = 
						  CDI.current().select(ArtifactHelperBean.class, new Annotation[] {});
				ArtifactHelperBean artifactHelperBean = artifactHelperInstance.get();
				try {
					int points = 0;
					// If the parent's tracker has its points field disabled, the parent is saved
					// with 0 rather than left unchanged.
					if (parentTrackerPointEnabled) { 
						// Recalculate the parent's points
						points = artifactHelperBean.calculatePoints(parentDO.getProjectId(), parentDO.key());
					}
					try {
						ArtifactDO artifactDO = artifactHelperBean.getArtifactData(parentDO.key());
						setPointFields(artifactDO, true, points);
					} catch (NoSuchObjectException e) {
						throw new SfSystemException(e);
					}
				}finally{
					artifactHelperInstance.destroy(artifactHelperBean);
				}
			} 
		}
	}

	/**
	 * This method recalculates the item's point fields when it
	 * has been moved
	 */
	private void recalculatePointFields(ArtifactDO originalArtifact, ArtifactDO updatedArtifact, int artifactAction) {
		// Only a move of an artifact that autosums in its updated state is recounted; other moves
		// leave its points as stored.
		CoreService coreService = ServiceUtil.getCoreService();
		FolderLockManager folderLockManager = FolderLockManager.getInstance();
		// Fix the moved artifact's points attribute
		if(artifactAction == ARTIFACT_MOVE_ACTION
				&& updatedArtifact.getAutoSummingPoints()){
			folderLockManager.createSharedLock(coreService.getTransactionKey(), updatedArtifact.getPath().getFolderPath());
			boolean targetTrackerPointsEnabled = !isFieldDisabled(updatedArtifact.getFolderId(), "points");
			Instance<ArtifactHelperBean> artifactHelperInstance = 
					  CDI.current().select(ArtifactHelperBean.class, new Annotation[] {});
			ArtifactHelperBean artifactHelperBean = artifactHelperInstance.get();
			try{
				int points = 0;
				// A target tracker with the points field disabled stores 0 on the moved artifact.
				if (targetTrackerPointsEnabled) { 
					// calculate points of the current artifact
					points = artifactHelperBean.calculatePoints(updatedArtifact.getProjectId(), updatedArtifact.key());
				}
				try {
					ArtifactDO artifactDO = artifactHelperBean.getArtifactData(updatedArtifact.key());
					setPointFields(artifactDO, false, points);
				} catch (NoSuchObjectException e) {
					throw new SfSystemException(e);
				}
			} finally{
				artifactHelperInstance.destroy(artifactHelperBean);		
			}
		}
	}

	/**
	 * Adds or subtracts points on parentDO itself and saves it, so the caller's object also holds
	 * the new value.
	 */
	private void incrementPointFields(ArtifactDO parentDO, boolean isIncrement,
			int points) {
		int increment = isIncrement ? 1 : -1;
		// A zero change returns before setPoints, so the parent is neither modified nor saved. A
		// disabled points field on either side therefore turns a link change into no change at
		// all.
		if(points == 0){
			return;
		}
		
		// Deleting a link passes isIncrement false, so the child's points are subtracted. A parent
		// at 10 losing a child worth 3 is saved as 10 + (-1 * 3) = 7, and adding that child back
		// saves 13.
		int newPointsValue = parentDO.getPoints() + (increment*points);
		parentDO.setPoints(newPointsValue);
		Instance<ArtifactHelperBean> artifactHelperInstance = 
				  CDI.current().select(ArtifactHelperBean.class, new Annotation[] {});
		ArtifactHelperBean artifactHelperBean = artifactHelperInstance.get();
		try{
			// Save the parent's new points
			artifactHelperBean.setPointFields(parentDO, true);
		}finally{
			artifactHelperInstance.destroy(artifactHelperBean);
		}
	}

	public EventFilter getEventFilter() {
		return new CalculatePointsEventFilter();
	}

	public static class CalculatePointsEventFilter implements EventFilter {
		public boolean filterPass(Event event) throws EventFilterException {

			// If we are deleting a project, do not process item events.
			if (event.eventInCategory("object.item")
					&& !event.isProjectDeleteContext()) {

				// Item events raised while a project is being deleted never reach this point. Only
				// artifacts that are moved or updated pass.
				ItemEvent itemEvent = (ItemEvent) event;
				// Remember to only pass the artifactType
				return ArtifactType.getType().equals(itemEvent.getObjectType())
						&& (event.getEventOperation().equals("move") || event
								.getEventOperation().equals("update"));
			} else if (event instanceof RelationshipEvent) {
				// Only process delete and create
				return event.getEventOperation().equals("delete")
						|| event.getEventOperation().equals("create");
			} else if (event instanceof FieldEvent) {
				// Every field update passes here. The listener then acts only when the disabled
				// flag flips on the points field.
				return event.getEventOperation().equals("update");
			}
			return false;
		}
	}
	
	private void lockFolder(FolderPath folderPath) {
		CoreService coreService = ServiceUtil.getCoreService();
		FolderLockManager folderLockManager = FolderLockManager.getInstance();

		// Without a transaction key no lock is taken and no error is raised.
		if (coreService.hasTransactionKey()) {
			TransactionKey transactionKey = coreService.getTransactionKey();

			UserDO user = ServiceUtil.getAuthenticationService()
					.getCurrentUser();
			folderLockManager.createExclusiveLock(transactionKey, folderPath,
					user.getUsername(), "edit_field");
		}
	}

	private boolean getAutosumForeignChildren(TrackerKey trackerKey) {
		TrackerService trackerService = ServiceUtil.getTrackerService();
		try {
			TrackerDO trackerDO = trackerService.getTrackerData(
					trackerKey, false);
			return trackerDO.getAutosumForeignChildren();
		} catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
}
