package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.RestrictedCoreService;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

/**
 * Event for indicating changes to multiple artifacts
 */
public class MassUpdateArtifactsEvent extends ObjectEvent {
    
    /**
     * default serial version ID
     */
    private static final long serialVersionUID = 2467665729635223757L;

    /** <code>MassUpdateArtifactsEvent</code> event category. */
    public static final String MASS_UPDATE_ARTIFACTS_CATEGORY = "MassUpdateArtifacts";

    /** <code>notify</code> event operation. */
    public static final String NOTIFY = "notify";

    /**
     * The arrays and map below are kept as the caller passed them, not copied. Later changes by
     * the caller show through the getters.
     */
    private ArtifactDO[] mOriginalArtifacts;
    private ArtifactDO[] mUpdatedArtifacts;
    private TrackerDO mTracker;
    private Map mUpdatedFields;
    private ProjectDO mProjectData;
    private PlanningFolderDO mDestPlanningFolder;
    private PlanningFolderDO mSourcePlanningFolder;

    /**
     * Constructor used by static methods for creating new Instances.
     * 
     * @param eventCategory The Event category
     * @param eventOperation The Event Operation code
     * @param originalArtifacts The current data objects being updated
     * @param updatedArtifacts Artifacts being updated
     * @param updatedFields Fields being updated
     * @param tracker Tracker to which artifacts belong
     * @param comment Attached comment
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public MassUpdateArtifactsEvent(String eventCategory, String eventOperation, ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts, Map updatedFields, TrackerDO tracker, String comment) {
        // The tracker is passed as both original and update DO. ObjectEvent rejects it if it is
        // null or light weight.
        super(eventCategory, eventOperation, tracker, tracker, comment, null, AuditChangeStatus.SET);
        mOriginalArtifacts = originalArtifacts;
        mUpdatedArtifacts = updatedArtifacts;
        mTracker = tracker;
        mUpdatedFields = updatedFields;
        if (tracker != null) {
            // cache the tracker's project
            RestrictedCoreService svc = ServiceUtilRestrictedIF.getCoreService();
            try {
                // The project is loaded eagerly, so getProjectData() never makes a lookup. A
                // missing project aborts construction as an SfSystemException.
                mProjectData = svc.getProjectData(tracker.getProjectId(), new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } 
        }
    }
    
    /**
     * Constructor used by static methods for creating new Instances when moving artifacts in the backlog planner.
     * 
     * @param eventCategory The Event category
     * @param eventOperation The Event Operation code
     * @param originalArtifacts The current data objects being updated
     * @param updatedArtifacts Artifacts being updated
     * @param updatedFields Fields being updated
     * @param sourcePlanningFolder Source PlanningFolder.
     * @param destPlanningFolder Destination PlanningFolder.
     * @param comment Attached comment
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public MassUpdateArtifactsEvent(String eventCategory, String eventOperation, ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts, Map updatedFields, PlanningFolderDO sourcePlanningFolder, PlanningFolderDO destPlanningFolder, String comment) {
        // The source folder is the original DO and the destination is the update DO. A null
        // destination is replaced by the source in ObjectEvent. mTracker and mProjectData are not
        // set here, so their getters return null.
        super(eventCategory, eventOperation, sourcePlanningFolder, destPlanningFolder, comment, null, AuditChangeStatus.SET);
        mOriginalArtifacts = originalArtifacts;
        mUpdatedArtifacts = updatedArtifacts;
        mSourcePlanningFolder = sourcePlanningFolder;
        mDestPlanningFolder = destPlanningFolder;
        mUpdatedFields = updatedFields;
    }    
    
    /**
     * sends event for updated object
     * 
     * @param originalArtifacts
     *            Original artifacts
     * @param updatedArtifacts
     *            Updated object values being made persistent
     * @param updatedFields
     *            Updated artifact fields.
     * @param tracker
     *            Tracker to which the artifacts belong
     * @param comment
     *            User comment attached with this transaction
     */
    public static void notifyMassUpdateArtifactsEvent(
            ArtifactDO[] originalArtifacts,
            ArtifactDO[] updatedArtifacts, Map updatedFields, TrackerDO tracker,
            String comment) {
        notifyUpdate(originalArtifacts, updatedArtifacts, updatedFields,
                tracker, comment);
    }

    /**
     * Send event for updated artifacts in a given planning folder.
     * 
     * @param originalArtifacts Original artifacts
     * @param updatedArtifacts  Updated object values being made persistent
     * @param updatedFields Updated artifact fields.
     * @param sourcePlanningFolder
     *            Source planning folder.
     * @param destPlanningFolder
     *            Destination planning folder.
     * @param comment
     *            User comment attached with this transaction            
     */
    public static void notifyMassUpdateArtifactsEvent(
            ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts,
            Map updatedFields, PlanningFolderDO sourcePlanningFolder,
            PlanningFolderDO destPlanningFolder, String comment) {

        notifyUpdate(originalArtifacts, updatedArtifacts, updatedFields,
                sourcePlanningFolder, destPlanningFolder, comment);
    }

    /**
     * Notify that multiple artifacts have been moved between planning folders.
     * Monitoring is bypassed while the event is built.
     * @param originalArtifacts Original artifacts
     * @param updatedArtifacts Updated artifacts
     * @param comment Comment indicating what fields have been changed in which field.
     */
    private static void notifyUpdate(ArtifactDO[] originalArtifacts,
            ArtifactDO[] updatedArtifacts, Map updatedFields,
            PlanningFolderDO sourcePlanningFolder,
            PlanningFolderDO destPlanningFolder,
            String comment) {
        
        // Keep the caller's current setting so it can be restored afterwards instead of being
        // forced to false.
        boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();

        MassUpdateArtifactsEvent event = null;
        
        try{
            // Bypassing covers only the construction of the event. notifyEvent() runs after the
            // flag is restored, so dispatch sees the caller's setting.
            MonitoringEventFilter.setBypassingMonitoring(true);
        
            event = new MassUpdateArtifactsEvent(MASS_UPDATE_ARTIFACTS_CATEGORY,
                            NOTIFY, originalArtifacts, updatedArtifacts, updatedFields, sourcePlanningFolder, destPlanningFolder,
                            comment);        
        }
        finally{
            // Runs even if the constructor throws, so the bypass never leaks past this method.
            MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
        }
        
        if(event != null){
            event.notifyEvent();
        }
    }

    /** sends event for updated object
     * @param originalArtifacts Original artifact values made persistent
     * @param updatedArtifacts  New artifact values being made persistent
     * @param updatedFields   Updated fields being made persistent
     * @param tracker Tracker to which artifacts belong
     * @param comment User comment attached with this transaction
     */
    private static void notifyUpdate(ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts,
            Map updatedFields, TrackerDO tracker, String comment) {
        // Unlike the planning-folder path, this path does not touch the monitoring bypass.
        MassUpdateArtifactsEvent event = new MassUpdateArtifactsEvent(MASS_UPDATE_ARTIFACTS_CATEGORY,
                NOTIFY, originalArtifacts, updatedArtifacts, updatedFields, tracker, comment);
        event.notifyEvent();
    }
    
    /**
     * @return original artifacts
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public ArtifactDO[] getOriginalArtifacts() {
        // Returns the caller's original array, not a copy.
        return mOriginalArtifacts;
    }
    
    /**
     * @return updated artifacts
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public ArtifactDO[] getUpdatedArtifacts() {
        return mUpdatedArtifacts;
    }
    
    /**
     * 
     * @return updated fields
     */
    public Map getUpdatedFields() {
        return mUpdatedFields;
    }
    
    /**
     * 
     * @return Tracker
     */
    public TrackerDO getTracker() {
        return mTracker;
    }
    
    /**
     * 
     * @return destination planning folder
     */
    public PlanningFolderDO getDestPlanningFolder() {
        return mDestPlanningFolder;
    }    
    /**
     * 
     * @return source planning folder
     */
    public PlanningFolderDO getSourcePlanningFolder() {
        return mSourcePlanningFolder;
    }    
    /**
     * Returns the project of the tracker to which these artifacts belong. May be null if
     * artifacts do not belong to a tracker.
     * 
     * @return ProjectDO object of the tracker's project
     */
    public ProjectDO getProjectData() {
        // Set only by the tracker constructor. It is null for planning-folder events.
        return mProjectData;
    }
}
