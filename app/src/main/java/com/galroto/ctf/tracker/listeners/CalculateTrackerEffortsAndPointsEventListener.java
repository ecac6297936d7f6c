/*
 * Recomputes the autosummed effort and point values of a tracker's artifacts when the tracker's
 * foreign-children autosum setting changes. notifyAsynchronousEvent takes a folder update event
 * and compares the original and updated tracker objects. If the flag differs, it works inside a
 * system user transaction. It locks the tracker folder, then for the enabled effort fields and for
 * the points field lists the matching artifacts. It locks each artifact, asks ArtifactHelperBean
 * to compute the values, and stores them through setEffortFields or setPointFields.
 * isFieldDisabled decides which fields take part, and every helper bean obtained through CDI is
 * destroyed in a finally block.
 */
package com.galroto.ctf.tracker.listeners;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactHelperBean;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.List;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

public class CalculateTrackerEffortsAndPointsEventListener implements
		AsynchronousEvent2Listener {

	private static final Logger smLogger = Logger
			.getLogger(CalculateTrackerEffortsAndPointsEventListener.class);

	/**
	 * Notify the Autosum Effort toggle on/off event in the tracker.
	 * 
	 * @param id
	 * @param event
	 */
	@Override
	public void notifyAsynchronousEvent(SfKey id, Event2 event) {
		// The wrapped legacy event carries the tracker objects from before and after the change; a
		// null old event or any non-folder event falls through with no work.
		Event oldEvent = event.getOldEvent();

		// Collect the autosum children effort toggle event
		if ((oldEvent != null) && (oldEvent instanceof FolderEvent)) {
			FolderEvent trackerEvent = (FolderEvent) oldEvent;
			// Only an update can change the autosum flag, so creates, deletes and other operations
			// are ignored.
			if ("update".equals(trackerEvent.getEventOperation())) {
				TrackerDO originalDO = (TrackerDO) trackerEvent
						.getOriginalDO();
				TrackerDO updatedDO = (TrackerDO) trackerEvent
						.getUpdateDO();
				// A helper bean instance is obtained from CDI for each event; the outer finally
				// destroys it whether or not the flag changed and even when a lookup throws.
				Instance<ArtifactHelperBean> instance = CDI.current().select(ArtifactHelperBean.class);
				ArtifactHelperBean artifactHelperBean = instance.get();
				try {
					// Work is done only when the flag differs between the original and updated
					// tracker, so an edit that leaves the flag alone recalculates nothing.
					if (originalDO.getAutosumForeignChildren() != updatedDO
							.getAutosumForeignChildren()) {

						// Create a system user transaction.
						TransactionUtil.createSystemUserTransaction();
						// This inner try makes sure clearTransactionContext runs once the system
						// transaction exists, even if locking, a field lookup or a calculation
						// throws.
						try {

						// Lock folder.
						lockFolder(updatedDO.getPath());

						// The folder lock is requested before any artifact is read or locked;
						// lockFolder needs the transaction key made just above, or it takes no
						// lock.
						ItemLockManager itemLockManager = ItemLockManager
								.getInstance();
						FolderKey folderKey = updatedDO.getId();

						// Set initial efforts fields state
						boolean calculateEffort = false;
						boolean calculateEstimatedEffort = false;
						boolean calculateRemainingEffort = false;
						boolean calculateActualEffort = false;

						// NOTE - If fields are disabled then we do not need to
						// compute their value
						calculateEstimatedEffort = !isFieldDisabled(folderKey,
								"estimatedEffort");
						calculateRemainingEffort = !isFieldDisabled(folderKey,
								"remainingEffort");
						calculateActualEffort = !isFieldDisabled(folderKey,
								"actualEffort");
						// Effort recalculation runs if any one of the three fields is enabled. For
						// example, with estimated and actual disabled and remaining enabled,
						// calculateEffort is true and only efforts[2] is written to each artifact.
						calculateEffort = calculateEstimatedEffort
								|| calculateRemainingEffort
								|| calculateActualEffort;

						// If at least one of the effort field is not disabled
						if (calculateEffort) {
							// Get all the artifacts in the folder
							// with effort autosumming on.
							List<ArtifactKey> artifactList = artifactHelperBean
									.listArtifactsWithAutosummingOn(folderKey);

							for (int i = 0; i < artifactList.size(); i++) {
								ArtifactKey artifactKey = artifactList.get(i);

								try {
									// Each artifact is reloaded by key so the values are set on
									// its current data, and it is locked for edit before its
									// efforts are calculated.
									ArtifactDO artifactDO = artifactHelperBean
											.getArtifactData(artifactKey);
									ProjectKey projectKey = artifactDO
											.getProjectId();
									itemLockManager.createLock(artifactKey,
											"edit_item");

									// Calculate efforts
									int[] efforts = artifactHelperBean
											.calculateEffortFields(projectKey,
													artifactKey,
													calculateEstimatedEffort,
													calculateActualEffort,
													calculateRemainingEffort);

									// Set the calculated efforts to the artifact
									setEffortFields(artifactDO,
											calculateEstimatedEffort,
											calculateActualEffort,
											calculateRemainingEffort, true,
											efforts);

								} catch (NoSuchObjectException e) {
									// A listed artifact that can no longer be found becomes a
									// system error and aborts the loop, so later artifacts in the
									// list are left without recalculation.
									throw new SfSystemException(e);
								}
						    }
						}

						// Set point fields
						boolean calculatePoints = false;
						// Points are checked and listed separately from efforts, so a tracker
						// whose effort fields are all disabled still recalculates points when the
						// points field is enabled.
						calculatePoints = !isFieldDisabled(folderKey,
								"points");
						if (calculatePoints) {
							// Get all the artifacts in the folder
							// with points autosumming on.
							List<ArtifactKey> artifactList = artifactHelperBean
									.listArtifactsWithAutoSummingPointsOn(folderKey);
							for (int i = 0; i < artifactList.size(); i++) {
								ArtifactKey artifactKey = artifactList.get(i);
								try {
									ArtifactDO artifactDO = artifactHelperBean
											.getArtifactData(artifactKey);
									ProjectKey projectKey = artifactDO
											.getProjectId();
									itemLockManager.createLock(artifactKey,
											"edit_item");

									// Calculate points
									int points = artifactHelperBean
											.calculatePoints(projectKey,
													artifactKey);

									// Set the calculated points to the artifact
									setPointFields(artifactDO, true, points);

								} catch (NoSuchObjectException e) {
									throw new SfSystemException(e);
								}
							}
						}

						} finally {
							// Clears the system user transaction so later work in this context
							// does not run under it.
							TransactionUtil.clearTransactionContext();
						}
					}
				} finally {
					instance.destroy(artifactHelperBean);
				}
			}
		}
	}

	/**
	 * Set effort calculation to effort fields.
	 * 
	 * @param artifactDO
	 * @param setEstimatedEffort
	 * @param setActualEffort
	 * @param setRemainingEffort
	 * @param isAutoSumEnable
	 * @param efforts
	 */
	private void setEffortFields(ArtifactDO artifactDO,
			boolean setEstimatedEffort, boolean setActualEffort,
			boolean setRemainingEffort, boolean isAutoSumEnable, int[] efforts) {

		// The efforts array is read by position: index 0 is estimated, 1 actual and 2 remaining,
		// matching the order of the flags given to calculateEffortFields. A field whose flag is
		// false keeps the value already on the artifact object.
		if (setEstimatedEffort) {
			artifactDO.setEstimatedEffort(efforts[0]);
		}
		if (setActualEffort) {
			artifactDO.setActualEffort(efforts[1]);
		}
		if (setRemainingEffort) {
			artifactDO.setRemainingEffort(efforts[2]);
		}
		// A fresh helper bean is obtained here and destroyed in finally. Writing the changed
		// artifact object, together with the autosum flag, is left to the helper's
		// setEffortFields.
		Instance<ArtifactHelperBean> instance = CDI.current().select(ArtifactHelperBean.class);
		ArtifactHelperBean artifactHelperBean = instance.get();
		try {
			artifactHelperBean.setEffortFields(artifactDO, isAutoSumEnable);
		}
		finally {
			instance.destroy(artifactHelperBean);
		}
	}

	/**
	 * Set point calculation to point fields.
	 * 
	 * @param artifactDO
	 * @param isAutoSumEnable 
	 * @param points
	 */
	private void setPointFields(ArtifactDO artifactDO, boolean isAutoSumEnable,
			int points) {
		// The points value is always overwritten because the caller only reaches here when the
		// points field is enabled.
		artifactDO.setPoints(points);
		Instance<ArtifactHelperBean> instance = CDI.current().select(ArtifactHelperBean.class);
		ArtifactHelperBean artifactHelperBean = instance.get();
		try {
			artifactHelperBean.setPointFields(artifactDO, isAutoSumEnable);
		}
		finally {
			instance.destroy(artifactHelperBean);
		}
	}

	/**
	 * Is given field disabled?
	 * 
	 * @param trackerKey
	 * @param fieldName
	 * @return
	 */
	private boolean isFieldDisabled(FolderKey trackerKey, String fieldName) {
		// The disabled state comes from the tracker's field definition. A missing definition is
		// turned into a system error, so each field name passed in must exist on the tracker.
		FieldService fieldService = ServiceUtil.getFieldService();
		try {
			FieldDO fieldDO = fieldService.getFieldData(trackerKey, fieldName);
			return fieldDO.getIsDisabled();
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Admits only events whose category equals the folder event category for the tracker type;
	 * match returns false for every property map.
	 */
	public static class CalculateTrackerEffortsAndPointsEventFilter implements
			Event2Filter {

		@Override
		public boolean filterPass(Event event) {
			return FolderEvent.getEventCategory(TrackerType.getType()).equals(
					event.getEventCategory());
		}

		@Override
		public boolean match(Map<String, Object> properties) {
			return false;
		}

	}
	
    /**
     * Create folder lock.
     *
     * @param folderPath
     *            tracker folder path.
     */
    private void lockFolder(FolderPath folderPath) {
        // Lock the given folder.
        CoreService coreService = ServiceUtil.getCoreService();
        // With no transaction key the method returns without taking a lock. Otherwise the
        // exclusive lock is made in the current transaction under the current user's name.
        FolderLockManager folderLockManager = FolderLockManager.getInstance();

        // Check transaction is available or not.
        if (coreService.hasTransactionKey()) {
            TransactionKey transactionKey = coreService.getTransactionKey();
            UserDO user = ServiceUtil.getAuthenticationService().getCurrentUser();
            folderLockManager.createExclusiveLock(transactionKey,
                    folderPath, user.getUsername(), "edit_item");
        }
    }

}
