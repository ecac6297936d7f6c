/*
 * Keeps autosummed effort totals (estimated, actual, remaining) in step with changes to artifacts,
 * parent/child links and effort field settings. The nested filter lets through artifact moves and
 * updates outside project deletion, relationship creates and deletes, and field updates, and
 * notifyEvent sends each kind down its own branch. A move recomputes the moved artifact and its
 * parent from their children, while an update adds the effort difference to the parent. A
 * relationship change adds or subtracts the child's efforts on the parent, and turning an effort
 * field on or off recomputes the tracker's autosumming artifacts. Item and folder locks are taken
 * before writing, and every helper bean taken from CDI is destroyed in a finally block.
 */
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
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * Keep effort fields up to date when artifacts are moved or updated, when parent/child
 * relationships are added or removed, and when effort fields are disabled or enabled.
 *
 */

public class CalculateEffortsEventListener implements EventListener {

    private static final Logger smLogger = Logger.getLogger(CalculateEffortsEventListener.class);
    /**
     * Action codes passed as artifactAction: MOVE makes the parent recompute from all its
     * children, UPDATE makes it add only the before/after difference of one artifact.
     */
    public static final int ARTIFACT_MOVE_ACTION = 1;
    public static final int ARTIFACT_UPDATE_ACTION = 2;

    /**
     * The casts in each branch rely on the event shapes that CalculateEffortsEventFilter lets
     * through, such as an ItemEvent for the "object.item" category and a RelationshipDO as the
     * relationship's original object.
     */
    public void notifyEvent(Event event) {
		if (event.eventInCategory("object.item")) {
		    // Both snapshots are needed: on update the parent receives updated minus original, and
		    // on move the updated one carries the new folder and autosumming flag.
		    ArtifactDO originalArtifact = (ArtifactDO) ((ItemEvent)event).getOriginalDO();
		    ArtifactDO updatedArtifact = (ArtifactDO) ((ItemEvent)event).getUpdateDO();
		    // We are moving an artifact
		    if ("move".equals(event.getEventOperation())) {
		        // The moved artifact is recomputed first, and only if it autosums. The parent is
		        // handled after it, using the artifact's original key to find the parent.
		        recalculateEffortFields(originalArtifact, updatedArtifact, ARTIFACT_MOVE_ACTION);
		        recalculateParentEffortFields(originalArtifact,updatedArtifact, ARTIFACT_MOVE_ACTION);
		    } else {
		        // We are editing an artifact
		        if ("update".equals(event.getEventOperation())) {
		            // On update only the parent changes; the artifact's own values already arrive
		            // in the update.
		            recalculateParentEffortFields(originalArtifact,updatedArtifact, ARTIFACT_UPDATE_ACTION);
		        }
		    }
		} else {
		    if (event instanceof RelationshipEvent) {
		        // child/parent relationship added or removed
		        RelationshipEvent relationshipEvent = (RelationshipEvent) event;
		        // Only create and delete count. increment is true only for create, so a deleted
		        // link subtracts the child's efforts from the parent and a new link adds them.
		        boolean weCare= false;
		        boolean increment = false;
		        if ("delete".equals(relationshipEvent.getEventOperation())) {
		            weCare=true;
		        } else if ("create".equals(relationshipEvent.getEventOperation())) {
		            weCare=true;
		            increment=true;
		        }
		        if (weCare) {
		            RelationshipDO originalRelationshipDO = (RelationshipDO) relationshipEvent.getOriginalDO();
		            // Only dependency (parent/child) relationships are handled; the origin key is
		            // treated as the parent and the target as the child.
		            if (ArtifactDependencyRelationship.getRelationship().equals(originalRelationshipDO.getRelationType())) {
		                ArtifactKey parentKey = (ArtifactKey) originalRelationshipDO.getOriginKey();
		                ArtifactKey childKey = (ArtifactKey) originalRelationshipDO.getTargetKey();
		                try {
                            // A missing parent or child is a checked NoSuchObjectException,
                            // rethrown unchecked so notifyEvent keeps its plain signature.
                            recalculateParentEffortFields(childKey,parentKey,increment);
                        } catch (NoSuchObjectException e) {
                            throw new SfSystemException("could not find the parent or child in the relationship",e);
                        }
		            }
		        }
		    } else {
		        if (event instanceof FieldEvent) {
                    // when an effort field is disabled or enabled, the autosummed
		            // efforts of the artifacts in the tracker are recalculated.
		            Instance<ArtifactDependencyHelperBean> instance =
		                CDI.current().select(ArtifactDependencyHelperBean.class);
		            // Both helper beans come from CDI and are destroyed together in the finally
		            // block below, on success and on failure.
		            ArtifactDependencyHelperBean artifactDependencyHelperBean = instance.get();
		            Instance<ArtifactHelperBean> instanceOne =
		                CDI.current().select(ArtifactHelperBean.class);
		            ArtifactHelperBean artifactHelperBean = instanceOne.get();
		            try {
		                FieldEvent fieldEvent = (FieldEvent)event;
		                FieldDO originalDO = (FieldDO) fieldEvent.getOriginalDO();
		                FieldDO updateDO = (FieldDO) fieldEvent.getUpdateDO();
		                // Acts only on a real flip. For example, disabled false to true takes this
		                // branch, true to false takes the else-if below, and false to false does
		                // nothing.
		                if ((originalDO.getIsDisabled() != updateDO.getIsDisabled()) && updateDO.getIsDisabled()) {
		                    // lock folder path.
		                    lockFolder(originalDO.getFolderPath());

		                    // ok we now know that field changed to being disabled
		                    boolean estimatedEff = "estimatedEffort".equals(originalDO.getName());
		                    // The name can equal at most one of the three strings, so at most one
		                    // flag is true and only that effort slot is recomputed below.
		                    boolean remainingEff = "remainingEffort".equals(originalDO.getName());
		                    boolean actualEff = "actualEffort".equals(originalDO.getName());
		                    if (estimatedEff || remainingEff || actualEff) {
	                            // listing all artifacts with an autosumming=true child
		                        FolderKey trackerKey = updateDO.getFolderId();
		                        // Each row is an Object[] holding the artifact key at index 0 and
		                        // its project key at index 1; the loop reads both by position.
		                        List artifactList = artifactDependencyHelperBean.listArtifactsWithChildInTrackerAndAutosummingOn(trackerKey,true);
		                        for (int i=0 ; i < artifactList.size() ; i++) {
		                            Object[] result = (Object [])artifactList.get(i);
		                            ArtifactKey artifactKey = (ArtifactKey) result[0];
		                            ProjectKey artfactProjectKey = (ProjectKey)result[1];
		                            try {
                                        ArtifactDO artifactDO = artifactHelperBean.getArtifactData(artifactKey);
                                        // Only the slot whose flag is true is recalculated and
                                        // later written; the other two keep their stored values.
                                        int [] efforts = artifactHelperBean.calculateEffortFields(artfactProjectKey,artifactKey,estimatedEff,actualEff,remainingEff);
                                        // Passes notifyEvent true so the changed totals are saved
                                        // with notification.
                                        setEffortFields(artifactDO,estimatedEff,actualEff,remainingEff,true,efforts);
                                    } catch (NoSuchObjectException e) {
                                        throw new SfSystemException(e);
                                    }
		                        }

		                        // we must let service know that this field has really changed
		                        ServiceUtil.getTrackerService().setEffortFieldsDisableData(
		                                (TrackerKey) originalDO.getFolderId(),
		                                true,
		                                estimatedEff,
		                                actualEff,
		                                remainingEff);
		                    }
		                } else if ((originalDO.getIsDisabled() != updateDO.getIsDisabled()) && !updateDO.getIsDisabled()) {
		                    // ok we now know that field changed to being enabled
		                    boolean estimatedEff = "estimatedEffort".equals(originalDO.getName());
		                    boolean remainingEff = "remainingEffort".equals(originalDO.getName());
		                    boolean actualEff = "actualEffort".equals(originalDO.getName());
		                    if (estimatedEff || remainingEff || actualEff) {
		                        // listing all artifacts with autosumming on
		                        List artifactList = artifactHelperBean.listArtifactsWithAutosummingOn(updateDO.getFolderId());
		                        for (int i=0 ; i < artifactList.size() ; i++) {
		                            ArtifactKey artifactKey = (ArtifactKey) artifactList.get(i);
                                    try {
                                        ArtifactDO artifactDO = artifactHelperBean.getArtifactData(artifactKey);
                                        // This list holds bare keys, unlike the Object[] rows of
                                        // the other query, so the project key is read from the
                                        // fetched artifact.
                                        ProjectKey artfactProjectKey = artifactDO.getProjectId();
                                        int [] efforts = artifactHelperBean.calculateEffortFields(artfactProjectKey,artifactKey,estimatedEff,actualEff,remainingEff);
                                        setEffortFields(artifactDO,estimatedEff,actualEff,remainingEff,false,efforts);
                                    } catch (NoSuchObjectException e) {
                                        throw new SfSystemException(e);
                                    }
		                        }

		                        // listing all artifacts with an autosumming=true child
                                FolderKey trackerKey = updateDO.getFolderId();
		                        List artifactListB = artifactDependencyHelperBean.listArtifactsWithChildInTrackerAndAutosummingOn(trackerKey,true);
		                        // In this pass each artifact is locked for editing before it is
		                        // recalculated, which the disable branch does not do.
		                        ItemLockManager itemLockMgr = ItemLockManager.getInstance();
		                        for (int i=0 ; i < artifactListB.size() ; i++) {
		                            Object[] result = (Object [])artifactListB.get(i);
		                            ArtifactKey artifactKey = (ArtifactKey) result[0];
		                            itemLockMgr.createLock(artifactKey,"edit_item");
		                            ProjectKey artfactProjectKey = (ProjectKey)result[1];
                                    try {
                                        int [] efforts = artifactHelperBean.calculateEffortFields(artfactProjectKey,artifactKey,estimatedEff,actualEff,remainingEff);
                                        ArtifactDO artifactDO = artifactHelperBean.getArtifactData(artifactKey);
                                        setEffortFields(artifactDO,estimatedEff,actualEff,remainingEff,true,efforts);
                                    } catch (NoSuchObjectException e) {
                                        throw new SfSystemException(e);
                                    }

		                        }

                                // we must let service know that this field has really changed
		                        ServiceUtil.getTrackerService().setEffortFieldsDisableData(
		                                (TrackerKey) originalDO.getFolderId(),
		                                false,
		                                estimatedEff,
		                                actualEff,
		                                remainingEff);
		                    }
		                }
                    } finally {
                        // Destroys the bean instances taken at the top of this branch even when a
                        // NoSuchObjectException has been turned into SfSystemException.
                        instance.destroy(artifactDependencyHelperBean);
                        instanceOne.destroy(artifactHelperBean);
                    }
		        }
		    }
		}
	}

    /**
     * Copies the chosen slots of efforts onto the artifact and saves it through a fresh helper
     * bean. A false flag leaves that effort as it was, and notifyEvent is passed straight through
     * to the save.
     */
    private void setEffortFields(ArtifactDO artifactDO, boolean setEstimatedEffort, boolean setActualEffort, boolean setRemainingEffort, boolean notifyEvent, int[] efforts) {
        // efforts holds estimated, actual and remaining effort in that order
        if (setEstimatedEffort) {
            artifactDO.setEstimatedEffort(efforts[0]);
        }
        if (setActualEffort) {
            artifactDO.setActualEffort(efforts[1]);
        }
        if (setRemainingEffort) {
            artifactDO.setRemainingEffort(efforts[2]);
        }
        Instance<ArtifactHelperBean> instance =
            CDI.current().select(ArtifactHelperBean.class);
        ArtifactHelperBean artifactHelperBean = instance.get();
        try {
            // The save happens even when no flag is set, writing the artifact back unchanged.
            artifactHelperBean.setEffortFields(artifactDO,notifyEvent);
        } finally {
            instance.destroy(artifactHelperBean);
        }
    }

    /**
     * Adds or subtracts one child's efforts on its parent after a link change. A null parent key
     * ends the call at once, and nothing is written unless the parent exists and autosums.
     */
    private void recalculateParentEffortFields(ArtifactKey childKey,ArtifactKey parentKey, boolean increment) throws NoSuchObjectException {
        if (parentKey == null) {
            return;
        }
        Instance<ArtifactHelperBean> instance =
            CDI.current().select(ArtifactHelperBean.class);
        ArtifactHelperBean artifactHelperBean = instance.get();
        ArtifactDO parentDO = artifactHelperBean.getArtifactData(parentKey);
        try {
            if (parentDO != null && parentDO.getAutosumming()) {
                // lock artifact parent
                ItemLockManager itemLockMgr = ItemLockManager.getInstance();
                // The parent item is locked for editing, and shared folder locks are taken on the
                // parent's and then the child's folder within the current transaction.
                itemLockMgr.createLock(parentKey,"edit_item");
                CoreService coreService = ServiceUtil.getCoreService();
                FolderLockManager folderLockMgr = FolderLockManager.getInstance();
                folderLockMgr.createSharedLock(coreService.getTransactionKey(),parentDO.getPath().getFolderPath());
                ArtifactDO childArtifact = artifactHelperBean.getArtifactData(childKey);
                folderLockMgr.createSharedLock(coreService.getTransactionKey(),childArtifact.getPath().getFolderPath());
                // A child from another project counts only when the parent's tracker allows
                // autosumming of foreign children.
                if (parentDO.getProjectId().equals(childArtifact.getProjectId()) || getAutosumForeignChildren((TrackerKey)parentDO.getFolderId())) {
                    // An effort moves only if the field is enabled in both the child's and the
                    // parent's tracker. For example, a child with actualEffort 5 in a tracker
                    // where actualEffort is disabled gives an increment of 0.
                    boolean noActualEffortIncrement = isFieldDisabled(childArtifact.getFolderId(),"actualEffort") || isFieldDisabled(parentDO.getFolderId(),"actualEffort");
                    boolean noEstimatedEffortIncrement = isFieldDisabled(childArtifact.getFolderId(),"estimatedEffort") || isFieldDisabled(parentDO.getFolderId(),"estimatedEffort");
                    boolean noRemainingEffortIncrement = isFieldDisabled(childArtifact.getFolderId(),"remainingEffort") || isFieldDisabled(parentDO.getFolderId(),"remainingEffort");
                    int actualEffortIncrement = noActualEffortIncrement ? 0 : childArtifact.getActualEffort();
                    int remainingEffortIncrement = noRemainingEffortIncrement ? 0 : childArtifact.getRemainingEffort();
                    int estimatedEffortIncrement = noEstimatedEffortIncrement ? 0 : childArtifact.getEstimatedEffort();
                    // A true increment adds the child's values to the parent and a false one
                    // subtracts them.
                    incrementEffortFields(parentDO,increment,estimatedEffortIncrement,actualEffortIncrement,remainingEffortIncrement);
                }
            }
        } finally {
            instance.destroy(artifactHelperBean);
        }
    }

    /**
     * Reads the named field of a tracker; a field that cannot be found is turned into
     * SfSystemException rather than treated as enabled.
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
     * A note or two about originalArtifact and updatedArtifact.
     *
     * If the artifactAction == ARTIFACT_UPDATE_ACTION,
     * the parent's effort increments = updatedArtifact - originalArtifact.
     *
     * If the artifactAction == ARTIFACT_MOVE_ACTION,
     * the parent's efforts are recalculated from its children.
     *
     * @param originalArtifact
     * @param updatedArtifact
     * @param artifactAction
     */
    private void recalculateParentEffortFields(ArtifactDO originalArtifact,ArtifactDO updatedArtifact, int artifactAction) {
        // The differences stay 0 unless the update branch below sets them.
        int actualEffortDiff = 0 ;
        int remainingEffortDiff = 0 ;
        int estimatedEffortDiff = 0 ;
        ItemLockManager itemLockMgr = ItemLockManager.getInstance();
        // A change in this artifact's own autosumming flag locks the artifact itself against
        // edits.
        boolean autosummingChanged = (originalArtifact.getAutosumming() != updatedArtifact.getAutosumming());

        if (autosummingChanged) {
            // if we are de-autosumming or autosumming, we must lock this artifact against changes
            itemLockMgr.createLock(originalArtifact.key(),"edit_item");
        }
        Instance<ArtifactDependencyHelperBean> instance =
            CDI.current().select(ArtifactDependencyHelperBean.class);
        ArtifactDependencyHelperBean artifactDependencyHelperBean = instance.get();
        ArtifactDO parentDO;
        try {
            // The parent lookup uses the original key, and the bean is destroyed right away
            // because only parentDO is needed afterwards.
            parentDO = artifactDependencyHelperBean.getArtifactParent(
                originalArtifact.key());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } finally {
            instance.destroy(artifactDependencyHelperBean);
        }
        if (parentDO == null) {
            // no parent...this is the root
            return;
        }
        // The parent and its folder are locked before its autosumming flag is checked, so a
        // non-autosumming parent is still locked.
        itemLockMgr.createLock(parentDO.key(),"edit_item");
		CoreService coreService = ServiceUtil.getCoreService();
		FolderLockManager folderLockMgr = FolderLockManager.getInstance();
		folderLockMgr.createSharedLock(coreService.getTransactionKey(),parentDO.getPath().getFolderPath());



        if (!parentDO.getAutosumming())
            // parent does not auto sum, nothing to do here
            return;

        // The update path uses differences. For example, actual effort going from 3 to 8 adds 5 to
        // the parent, and a field disabled in the parent's tracker contributes 0. Unlike the
        // relationship path, only the parent's tracker settings are checked here.
        if (artifactAction == ARTIFACT_UPDATE_ACTION && ((parentDO.getProjectId().equals(originalArtifact.getProjectId()) || getAutosumForeignChildren((TrackerKey)parentDO.getFolderId())))) {
            folderLockMgr.createSharedLock(coreService.getTransactionKey(),originalArtifact.getPath().getFolderPath());
            boolean noActualEffInc = isFieldDisabled(parentDO.getFolderId(),"actualEffort");
            boolean noEstimatedEffInc = isFieldDisabled(parentDO.getFolderId(),"estimatedEffort");
            boolean noRemainingEffInc = isFieldDisabled(parentDO.getFolderId(),"remainingEffort");
            actualEffortDiff = noActualEffInc ? 0:updatedArtifact.getActualEffort() - originalArtifact.getActualEffort();
            remainingEffortDiff = noRemainingEffInc ? 0:updatedArtifact.getRemainingEffort() - originalArtifact.getRemainingEffort();
            estimatedEffortDiff = noEstimatedEffInc ? 0:updatedArtifact.getEstimatedEffort() - originalArtifact.getEstimatedEffort();
            incrementEffortFields(parentDO,true,estimatedEffortDiff,actualEffortDiff,remainingEffortDiff);
        } else if (artifactAction == ARTIFACT_MOVE_ACTION) {
                folderLockMgr.createSharedLock(coreService.getTransactionKey(),updatedArtifact.getPath().getFolderPath());
                boolean parentTrackerActualEffortEnabled = !isFieldDisabled(parentDO.getFolderId(),"actualEffort");
                boolean parentTrackerRemainingEffortEnabled = !isFieldDisabled(parentDO.getFolderId(),"remainingEffort");
                boolean parentTrackerEstimatedEffortEnabled = !isFieldDisabled(parentDO.getFolderId(),"estimatedEffort");
                Instance<ArtifactHelperBean> instanceOne =
                    CDI.current().select(ArtifactHelperBean.class);
                ArtifactHelperBean artifactHelperBean = instanceOne.get();
                try {
                    // The same enabled flags drive both the calculation and the write, so slots
                    // disabled in the parent's tracker are neither recomputed nor overwritten.
                    int [] efforts = artifactHelperBean.calculateEffortFields(
                            parentDO.getProjectId(),
                            parentDO.key(),
                            parentTrackerEstimatedEffortEnabled,
                            parentTrackerActualEffortEnabled,
                            parentTrackerRemainingEffortEnabled);
                    // The parent is read again here, so the values saved are the stored ones with
                    // only the recomputed slots replaced.
                    ArtifactDO artifactDO = artifactHelperBean.getArtifactData(parentDO.key());
                    setEffortFields(
                            artifactDO,
                            parentTrackerEstimatedEffortEnabled,
                            parentTrackerActualEffortEnabled,
                            parentTrackerRemainingEffortEnabled,
                            true,efforts);
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                } finally {
                    instanceOne.destroy(artifactHelperBean);
                }

        }
    }

    /**
     * Acts only when the artifact was moved and autosums; it then recomputes the artifact's own
     * totals from its children in the target tracker.
     */
    private void recalculateEffortFields(ArtifactDO originalArtifact,ArtifactDO updatedArtifact, int artifactAction) {
        // we only care about updated artifact in case of autosum...
        CoreService coreService = ServiceUtil.getCoreService();
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();

        if (artifactAction == ARTIFACT_MOVE_ACTION && updatedArtifact.getAutosumming()) {
            folderLockMgr.createSharedLock(coreService.getTransactionKey(),updatedArtifact.getPath().getFolderPath());
            boolean targetTrackerActualEffortEnabled = !isFieldDisabled(updatedArtifact.getFolderId(),"actualEffort");
            boolean targetTrackerRemainingEffortEnabled = !isFieldDisabled(updatedArtifact.getFolderId(),"remainingEffort");
            // Enabled state is read from the target tracker, the one the artifact now lives in.
            boolean targetTrackerEstimatedEffortEnabled = !isFieldDisabled(updatedArtifact.getFolderId(),"estimatedEffort");
            Instance<ArtifactHelperBean> instance =
                CDI.current().select(ArtifactHelperBean.class);
            ArtifactHelperBean artifactHelperBean = instance.get();
            try {
                int [] efforts = artifactHelperBean.calculateEffortFields(
                        updatedArtifact.getProjectId(),
                        updatedArtifact.key(),
                        targetTrackerEstimatedEffortEnabled,
                        targetTrackerActualEffortEnabled,
                        targetTrackerRemainingEffortEnabled);
                ArtifactDO artifactDO = artifactHelperBean.getArtifactData(updatedArtifact.key());
                // All three slots are written, using whatever values came back for disabled
                // fields, and the save is not notified.
                setEffortFields(artifactDO,true,true,true,false,efforts);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } finally {
                instance.destroy(artifactHelperBean);
            }

        }
    }

    /**
     * Applies a signed delta to the parent's three efforts and saves with notification. For
     * example, estimated 10 with a child estimate of 4 and isIncrement false gives 10 + (-1 * 4) =
     * 6.
     */
    private void incrementEffortFields(ArtifactDO parentDO, boolean isIncrement,int estimatedEffort,int actualEffort, int remainingEffort) {
        int increment = isIncrement ?  1: -1;
        // When all three deltas are 0, nothing is written and no save event is raised.
        if (remainingEffort == 0 && actualEffort == 0 && estimatedEffort == 0) {
            return;
        }
        int newEstimatedEffort = parentDO.getEstimatedEffort()+increment*estimatedEffort;
        int newActualEffort = parentDO.getActualEffort()+increment*actualEffort;
        int newRemainingEffort = parentDO.getRemainingEffort()+increment*remainingEffort;
        parentDO.setEstimatedEffort(newEstimatedEffort);
        parentDO.setRemainingEffort(newRemainingEffort);
        parentDO.setActualEffort(newActualEffort);
        Instance<ArtifactHelperBean> instance =
            CDI.current().select(ArtifactHelperBean.class);
        ArtifactHelperBean artifactHelperBean = instance.get();
        try {
            // The save uses notifyEvent true so the changed parent can raise its own event.
            artifactHelperBean.setEffortFields(parentDO,true);
        } finally {
            instance.destroy(artifactHelperBean);
        }
    }

    /**
     * Builds a new filter on each call; the filter keeps no state.
     */
    public EventFilter getEventFilter() {
    	return new CalculateEffortsEventFilter();
    }
    
    public static class CalculateEffortsEventFilter implements EventFilter {
        
        /**
         * Artifact moves and updates pass except inside a project deletion; other item types and
         * operations fail. Relationship create/delete and field update pass, and everything else
         * is rejected.
         */
        public boolean filterPass(Event event) throws EventFilterException {
            if (event.eventInCategory("object.item")) {
                // Events raised while a project is being deleted are always rejected here, before
                // the object type is looked at.
                if (!event.isProjectDeleteContext()) {
                    ItemEvent itemEvent = (ItemEvent)event; 
                    return ArtifactType.getType().equals(itemEvent.getObjectType())
                        && (event.getEventOperation().equals("move") || event.getEventOperation().equals("update"));                
                } else {
                    return false;
                }
            } else if (event instanceof RelationshipEvent) {
                return event.getEventOperation().equals("delete") || event.getEventOperation().equals("create");
            } else if (event instanceof FieldEvent) {
                return event.getEventOperation().equals("update");
            } else {
                return false;
            }
        }
    }
    
    /**
     * Takes an exclusive "edit_field" lock on the folder path for the current user, but only when
     * a transaction key exists; without one, no lock is taken.
     */
    private void lockFolder(FolderPath folderPath) {
        CoreService coreService = ServiceUtil.getCoreService();
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();

        if (coreService.hasTransactionKey()) {
            TransactionKey transactionKey = coreService.getTransactionKey();
            UserDO user = ServiceUtil.getAuthenticationService().getCurrentUser();
            folderLockMgr.createExclusiveLock(transactionKey,folderPath,user.getUsername(),"edit_field");
        }
    }

    /**
     * Reads the tracker's flag that lets children from other projects count toward a parent's
     * totals. A missing tracker is turned into SfSystemException.
     */
    private boolean getAutosumForeignChildren(TrackerKey trackerKey){
        TrackerService trackerService = ServiceUtil.getTrackerService();
        try {
            TrackerDO trackerDO =
                trackerService.getTrackerData(trackerKey, false);
            return trackerDO.getAutosumForeignChildren();
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
}
