/*
 * Manages the planning folders of a project. It creates, reads, updates, moves and deletes them,
 * seeds the planning folder types, and records statistics snapshots for them. Each folder has two
 * records that share one key. The planning folder repository holds the planning columns: dates,
 * capacities, status guid, burndown mode, type and tracker unit. The core service holds the
 * generic folder in the tree, and reads merge both into a PlanningFolderDO. Lightweight reads,
 * which skip status and release, are cached in "LightPlanningFolderCache" under the folder key and
 * under the path, so updates, moves and deletes remove both entries. Status texts resolve against
 * a "Status" dropdown field on the project's planning application folder, which initialize
 * creates.
 */
package com.galroto.ctf.planning.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.model.FolderPreference;
import com.galroto.ctf.common.repository.FolderPreferenceRepository;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.dataobject.planning.SummaryEffortsByPriorityData;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.planning.ejb.PlanningFolderRuleHelper;
import com.galroto.ctf.planning.model.PlanningFolder;
import com.galroto.ctf.planning.model.PlanningFolderStatsSnapshots;
import com.galroto.ctf.planning.repository.PlanningFolderRepository;
import com.galroto.ctf.planning.repository.PlanningFolderStatsSnapshotRepository;
import com.galroto.ctf.planning.repository.PlanningFolderTypeRepository;
import com.galroto.ctf.planning.util.PlanningFolderStatsUtil;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.planning.PlanningFolderListQuery;
import com.jalvinex.sf.server.apps.planning.PlanningFolderStatsSnapshotsListQuery;
import com.jalvinex.sf.server.apps.planning.PlanningFolderSummaryTreeNode;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockException;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.relationships.PlanningFolderReleaseRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DOUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.MassUpdateArtifactsEvent;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.planning.PlanningConstants;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsList;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FieldValueUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * A dependent-scoped CDI bean. Its fields are only injected services, repositories, a logger and a
 * validator, and its methods keep no state of their own between calls.
 */
@Dependent
public class PlanningFolderHelperBean {

    /**
     * Resolves Status texts to field value keys, reads them back as text and class, and creates
     * the Status dropdown in initialize.
     */
    @EJB
    private FieldService fieldService;

    /**
     * Holds the planning columns of each folder. It looks them up by id, by project and folder
     * path, or by tracker unit, and it also serves the summary and count queries.
     */
    @Inject
    private PlanningFolderRepository planningFolderRepository;
    
    /**
     * Maps a planning folder type name to its persisted row. Lookups return null for unknown
     * names, which loadPfTypeData relies on when seeding.
     */
    @Inject
    private PlanningFolderTypeRepository planningFolderTypeRepository;

    /**
     * Stores the per-folder statistics snapshot rows, which both
     * createPlanningFolderStatsSnapshots overloads create and findToFlushChangesPFSS edits.
     */
    @Inject
    private PlanningFolderStatsSnapshotRepository planningFolderStatsSnapshotRepository;

    /**
     * Reassigns artifacts to a planning folder during mass updates and raises the per-artifact
     * events that were collected along the way.
     */
    @EJB
    private PlanningFolderRuleHelper planningFolderRuleHelper;

    /**
     * Supplies artifact data, artifact listings per planning folder, tracker units and the
     * project's unit system.
     */
    @EJB
    private TrackerService trackerService;

    /**
     * Owns the generic folder tree: keys, paths, folder metadata, moves, deletes and folder
     * extensions. Every planning folder has a core extension created under the repository row's
     * id.
     */
    @EJB
    private CoreService coreService;

    /**
     * Backs "LightPlanningFolderCache" for lightweight reads and "TemplatedObjectsCache", which
     * supplies the source-to-target guid map used in copyApplicationFolders.
     */
    @EJB
    private CacheService cacheService;

    /**
     * Keeps the release link as a relationship with the release as origin and the planning folder
     * as target.
     */
    @EJB
    private RelationshipService relationshipService;

    /**
     * Reads the default folder preference of the source application folder and creates its copy
     * for the target during project copy.
     */
    @Inject
    private FolderPreferenceRepository fPreferenceRepo;

    /**
     * Supplies the current user's name for the exclusive folder lock taken in
     * deletePlanningFolder.
     */
    @EJB
    private AuthenticationService authService;
    
    @Inject
    private Logger smLogger;
    
    /**
     * Checks date ranges, burndown view mode and both capacities before they are written. The
     * moved folder's dates are also checked against the destination folder's dates.
     */
    @Inject
    private PlanningFolderValidator validator;

    /**
     * This method is used to create a planning folder
     * 
     * @param parentFolderPath path of the parent folder
     * @param type type of the planning folder
     * @param name name of the planning folder
     * @param title title of the planning folder
     * @param description description of the planning folder
     * @param startDate start date of the planning folder
     * @param endDate end date of the planning folder
     * @param status status of the planning folder
     * @param capacity capacity of the planning folder
     * @param pointsCapacity capacity in points of the planning folder (story points)
     * @param releaseId id of the release to be associated with the planning folder
     * @param trackerUnitId id of tracker point to be associated with the planning folder
     * @param burndownViewMode string indicating burndown view mode, effort or story points
     * @return the created planning folder
     * @throws ObjectAlreadyExistsException
     * @throws InvalidNameException
     */
    public PlanningFolderDO createPlanningFolder(FolderPath parentFolderPath, EnumPlanningFolderType type, String name, String title, String description, Date startDate, Date endDate, String status, int capacity, int pointsCapacity, ReleaseKey releaseId, TrackerUnitKey trackerUnitId, String burndownViewMode) throws ObjectAlreadyExistsException, InvalidNameException {

        // The parent's key is resolved to learn its object type. A new folder may sit only under
        // another planning folder or directly under the planning application folder, and any other
        // parent path throws InvalidPathException.
        ObjectKey parentFolderKey = coreService.getObjectKey(parentFolderPath, new UserSessionKey[0]);
        ObjectType parentFolderType = parentFolderKey.getObjectType();
        
        if (!parentFolderType.equals(PlanningFolderType.getType()) && !parentFolderType.equals(PlanningAppFolderType.getType())) {
            throw new InvalidPathException(parentFolderPath);
        }

        // Validation runs before anything is written, so bad dates or an invalid view mode leave
        // no repository row or core folder behind.
        validator.validateDates(startDate, endDate, type);
        validator.validateBurndownViewMode(burndownViewMode);

        // Type-based capacity and view mode rules, and the status fallback, are applied inside the
        // internal creation, not here.
        PlanningFolderDO planningFolderData = internalCreatePlanningFolder(parentFolderPath, type, name, title, description, startDate, endDate, status, capacity, pointsCapacity, releaseId, trackerUnitId, burndownViewMode);

    	return planningFolderData;
    }
    
    /**
     * The folder is loaded with status and release info. Stored snapshots are queried only when
     * both its start and end date are set. The result, or null when a date is missing, is then
     * passed with both dates to the stats utility to fill gaps.
     */
    public PlanningFolderStatsSnapshotsList getPlanningFolderStatsSnapshots(PlanningFolderKey pfKey) throws NoSuchObjectException{
    	
    	PlanningFolderStatsSnapshotsList snapshotsList = null;
    	PlanningFolderDO pfData = getPlanningFolderData(pfKey);
    	if (pfData.getStartDate() != null && pfData.getEndDate() != null){
        	snapshotsList = PlanningFolderStatsSnapshotsListQuery.getPlanningFolderStatsSnapshots(pfData, false, true);
        }
    	
    
    	// The gap filler receives the folder's own start and end dates as the range, whatever the
    	// query returned.
    	snapshotsList = PlanningFolderStatsUtil.fillPlanningFolderStatsSnapshotsListGaps(snapshotsList, pfData.getStartDate(), pfData.getEndDate());
    	
    	return snapshotsList;
    }

    /**
     * Creates PlanningFolderStatsSnapshots objects for Planning Folders in a given project 
     * 
     * @param projectKey key which identifies the parent project
     * @param snapshotDate creation date to be associated with the snapshots
     * @return id list of planning folders for which the snapshot has been stored
     * @throws ObjectAlreadyExistsException
     */
    public List<PlanningFolderKey> createPlanningFolderStatsSnapshots(ProjectKey projectKey, Date snapshotDate) throws ObjectAlreadyExistsException {
    	// A key is added only after its snapshot row is created, so the list names exactly the
    	// folders written in this call.
    	List<PlanningFolderKey> snapshotted = new ArrayList<PlanningFolderKey>();
    	// Summary rows for the project's planning folders as of snapshotDate, looked up by the
    	// project guid. The utility call below then runs its summing step over them.
    	List<PlanningFolderSummaryData> pfsList = planningFolderRepository.getPlanningFolderSummaryForProject(projectKey.getGuid(), snapshotDate);
    	// A summary of the planning folders for which a change have to be saved
    	pfsList = PlanningFolderStatsUtil.sumPlanningFolderStats(pfsList);
    	
    	// Raw list of the project's most recent snapshot dates. It is used only to load those
    	// latest snapshots for comparison.
    	List lastSnapshotDates = PlanningFolderStatsUtil.getLastSnapshotDates(projectKey);
    	
		PlanningFolderStatsSnapshotsList lastSnapshots = PlanningFolderStatsSnapshotsListQuery.getLatestPlanningFolderStatsSnapshots(lastSnapshotDates);
		
		// Rows whose statistics match the latest stored snapshot are dropped. A folder whose
		// counts have not moved since the last run gets no new row and is absent from the returned
		// keys.
		pfsList = PlanningFolderStatsUtil.removeUnchangedPlanningFolderStats(pfsList, lastSnapshots);
		
    	// Create for each of them a new record in the planning folder snapshots table
    	for (PlanningFolderSummaryData pfsRow: pfsList) {
    		// Fetch the appropriate values for planning folders of multi priority type
    		SummaryEffortsByPriorityData effortsData = (pfsRow.getPriorityBasedEffortsData() != null)?pfsRow.getPriorityBasedEffortsData():new SummaryEffortsByPriorityData();
    		// Create new snapshot object entry
    		planningFolderStatsSnapshotRepository.create(
    				new PlanningFolderKey(pfsRow.getId()), 
    				pfsRow.getTotalOpen(),
    				pfsRow.getTotalClosed(),
    				pfsRow.getOpenPriority0(),
    				pfsRow.getOpenPriority1(),
    				pfsRow.getOpenPriority2(),
    				pfsRow.getOpenPriority3(),
    				pfsRow.getOpenPriority4(),
    				pfsRow.getOpenPriority5(),
    				effortsData.getEstimatedPriority0(),
    				effortsData.getEstimatedPriority1(),
    				effortsData.getEstimatedPriority2(),
    				effortsData.getEstimatedPriority3(),
    				effortsData.getEstimatedPriority4(),
    				effortsData.getEstimatedPriority5(),
    				effortsData.getActualPriority0(),
    				effortsData.getActualPriority1(),
    				effortsData.getActualPriority2(),
    				effortsData.getActualPriority3(),
    				effortsData.getActualPriority4(),
    				effortsData.getActualPriority5(),
    				effortsData.getRemainingPriority0(),
    				effortsData.getRemainingPriority1(),
    				effortsData.getRemainingPriority2(),
    				effortsData.getRemainingPriority3(),
    				effortsData.getRemainingPriority4(),
    				effortsData.getRemainingPriority5(),
    				effortsData.getStoryPointsPriority0(),
    				effortsData.getStoryPointsPriority1(),
    				effortsData.getStoryPointsPriority2(),
    				effortsData.getStoryPointsPriority3(),
    				effortsData.getStoryPointsPriority4(),
    				effortsData.getStoryPointsPriority5(),
    				snapshotDate
    			);
    		// The key is built from the same row id that was passed to the snapshot create call
    		// above.
    		snapshotted.add(new PlanningFolderKey(pfsRow.getId()));
    	}
    	return snapshotted;
    }

    /**
     * Creation order: resolve the status, apply the type rules, create the repository row, create
     * the core extension under the row's id, set the status, link the release, then reload the
     * folder and fire the create event. A NoSuchObjectException from any step is rethrown as
     * SfSystemException.
     */
    private PlanningFolderDO internalCreatePlanningFolder(FolderPath parentFolderPath, EnumPlanningFolderType type, String name, String title, String description, Date startDate, Date endDate, String statusValue, int capacity, int pointsCapacity, ReleaseKey releaseKey, TrackerUnitKey trackerUnitId, String burndownViewMode) throws ObjectAlreadyExistsException, InvalidNameException {
	    try {	    	
	    	// Status values live on the project's planning application folder, not on the parent.
	    	// The lookup therefore goes through that folder however deeply the new folder is
	    	// nested.
	    	FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(parentFolderPath.getProjectPath());
	        FolderKey planningAppFolderKey = coreService.getFolderKey(planningAppFolderPath, new UserSessionKey[0]);

	        FieldValueKey statusValueKey = null;
            try{
                // The status is matched by its text on the "Status" field. When the text is not a
                // valid value, the field's default value is used, so an unknown status does not
                // stop creation.
                statusValueKey = fieldService.getFieldValueKey(planningAppFolderKey, "Status",  statusValue, new UserSessionKey[0]);
            } catch (InvalidFieldValueException e) {
                // The fallback is the key of the Status value flagged as default.
                statusValueKey = getDefaultStatusValue(planningAppFolderKey);
            }
            
            // The type decides the measures. Release folders keep only points capacity, and their
            // effort capacity is stored as -1. Iteration folders keep only effort capacity, and
            // their points capacity is stored as -1. Both get the POINTS burndown mode whatever
            // the caller passed, while other types keep both capacities and the given mode. For
            // example, an Iteration created with capacity 40 and points capacity 25 is stored with
            // 40 and -1.
            if (EnumPlanningFolderType.Release.equals(type)) {
                burndownViewMode = PlanningConstants.BurndownViewMode.POINTS.toString();
                capacity = -1;
            } else if (EnumPlanningFolderType.Iteration.equals(type)){
                burndownViewMode = PlanningConstants.BurndownViewMode.POINTS.toString();
                pointsCapacity = -1;
            }
            
            // The persisted type row is found by the enum's name and stored on the new row.
            com.galroto.ctf.planning.model.PlanningFolderType planningFolderType = planningFolderTypeRepository.findPfTypeByName(type.getName());

	        // The repository row is created first, because its generated id becomes the key of the
	        // core folder extension.
	        PlanningFolder planningFolder = planningFolderRepository.create(parentFolderPath, name, title, description, startDate, endDate, statusValueKey, capacity, pointsCapacity, trackerUnitId,
                    burndownViewMode, planningFolderType);

	        // The parent is resolved again, this time as a FolderKey, which createFolderExtension
	        // takes as the parent id.
	        FolderKey parentFolderId = coreService.getFolderKey(parentFolderPath, new UserSessionKey[0]);
            try {
                // The core extension shares the repository row's id, which ties the two records to
                // one key. Its checked failures are rethrown as SfSystemException, so callers
                // never see them as checked exceptions from this step.
                coreService.createFolderExtension(new PlanningFolderKey(planningFolder.getId()), parentFolderId, name, title, description, PlanningFolderType.getType());
            } catch (NoSuchObjectException | ObjectAlreadyExistsException | InvalidNameException e) {
                throw new SfSystemException(e);
            }

            // The status guid is set on the entity after the extension exists. The same key was
            // already passed to the repository create call.
            planningFolder.setStatus(statusValueKey.getGuid());

            // A release relationship is created only when a release key is given. Without one, the
            // new folder has no release link.
            if (releaseKey != null) {
	            createAssociatedRelease(new PlanningFolderKey(planningFolder.getId()), releaseKey);
	        }
            // The folder is reloaded with status and release info, so the create event and the
            // return value carry the status text, status class and release path.
            PlanningFolderDO planningFolderData = getPlanningFolderData(planningFolder, true);
            FolderEvent.notifyCreate(planningFolderData);
            return planningFolderData;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Builds a DO from the core folder's data plus the entity's planning columns. With the flag
     * set, it also resolves the status text and class and the release found among the
     * relationships that target this folder. Without the flag, the DO is marked lightweight, and
     * setPlanningFolderData uses that mark to leave the stored status and release alone.
     */
    private PlanningFolderDO getPlanningFolderData(PlanningFolder planningFolder, boolean includeVersionAndReleaseInfo) throws NoSuchObjectException {
        PlanningFolderDO planningFolderData = new PlanningFolderDO();
        coreService.copyFolderData(planningFolderData, coreService.getFolderHandle(new PlanningFolderKey(planningFolder.getId())));
        planningFolderData.setStartDate(planningFolder.getStartDate());
        planningFolderData.setEndDate(planningFolder.getEndDate());
        planningFolderData.setCapacity(planningFolder.getCapacity());
        planningFolderData.setPointsCapacity(planningFolder.getPointsCapacity());
        planningFolderData.setBurndownViewMode(planningFolder.getBurndownViewMode());
        // Converts between the two planning folder type enums by the stored type's name.
        planningFolderData.setPlanningFolderType(com.jalvinex.sf.common.util.EnumPlanningFolderType.getInstance(planningFolder.getPlanningFolderType().getName()));
        
        // A folder with no tracker unit gets the base unit of the first entry in its project's
        // unit system. The value is written back to the entity, so the returned DO always carries
        // a unit.
        if (planningFolder.getTrackerUnitId() == null){
            TrackerUnitDO trackerUnitDO = trackerService.getUnitSystem(planningFolderData.getProjectId(), new UserSessionKey[0]).get(0);
            planningFolder.setTrackerUnitId(trackerUnitDO.getBaseUnitId().getGuid());
        }
        planningFolderData.setTrackerUnitId(new TrackerUnitKey(planningFolder.getTrackerUnitId()));
        
        if (includeVersionAndReleaseInfo) {
            // The stored status is a field value guid. Here it is turned into user-facing text and
            // its value class.
            FieldValue statusValueLocal = fieldService.getFieldValue(planningFolder.getStatus(), planningFolderData, new UserSessionKey[0]);
            planningFolderData.setStatus(FieldValueUtil.getUserValueFromDatabaseValue(statusValueLocal.getValue()));
            planningFolderData.setStatusClass(statusValueLocal.getValueClass());

            // The map is keyed by relationship type name, with the origin object's id as value,
            // for relationships in which this folder is the target.
            Map<String,String> relationshipList = relationshipService.getRelationshipList(planningFolderData.getId(), RelationshipRole.TARGET, null, new UserSessionKey[0]);
            for (Map.Entry<String, String> relationshipEntry : relationshipList.entrySet()) {

                String relationshipTypeName = relationshipEntry.getKey();
                String originId = relationshipEntry.getValue();

                // Only the release relationship type is used and the loop stops there. Any other
                // relationship types targeting the folder are ignored.
                if (relationshipTypeName.equals(PlanningFolderReleaseRelationship.getRelationship().getName())) {
                    ReleaseKey releaseKey = new ReleaseKey(originId);
                    planningFolderData.setReleasePath(coreService.getFolderPath(releaseKey, new UserSessionKey[0]));
                    planningFolderData.setReleaseId(releaseKey);
                    break;
                }
            }
        }
        if (!includeVersionAndReleaseInfo){
            planningFolderData.setLightWeight(true);
        }
        return planningFolderData;
    }

    /**
     * Fires the delete event with a full DO before the folder goes away, passing the
     * project-delete flag on to the event.
     */
    public void prepareForDeletePlanningFolder(IFolder planningFolder, boolean projectDeleteContext) {
        
        // We need to get the current state of object because the object passed in will
        // not have properties map loaded because the object is being deleted already 
        FolderPath planningFolderPath = coreService.getFolderPath(planningFolder);
        // The path-based full read always loads from the repository and core service. It never
        // uses a cached lightweight copy.
        PlanningFolderDO planningFolderDO = this.getPlanningFolderData(planningFolderPath);
        
        FolderEvent.notifyDelete(planningFolderDO, projectDeleteContext);
    }

    /**
     * A full read by path, including status and release.
     */
    public PlanningFolderDO getPlanningFolderData(FolderPath folderPath) {
        return getPlanningFolderData(folderPath, true);
    }

    /**
     * Lightweight reads check the cache first and store the loaded DO on a miss. Full reads always
     * load and are never cached. The result is a clone of the cached or loaded DO, not the cached
     * object itself. A missing row (NoResultException), a missing core folder or a clone failure
     * all surface as InvalidPathException for the given path.
     */
    public PlanningFolderDO getPlanningFolderData(FolderPath folderPath, boolean includeVersionAndReleaseInfo) {
        PlanningFolderDO planningFolderDO = null;
        try {
            if (!includeVersionAndReleaseInfo) {
                planningFolderDO = (PlanningFolderDO) cacheService.getCachedObject("LightPlanningFolderCache", folderPath);
            }
            if (planningFolderDO == null) {
                // The lookup is by project path string and folder path string, not by id.
                PlanningFolder trackerLocal = planningFolderRepository.findByPath(folderPath.getProjectPathString(), folderPath.getFolderPathString());
                planningFolderDO = getPlanningFolderData(trackerLocal, includeVersionAndReleaseInfo);
                if (!includeVersionAndReleaseInfo) {
                    // The cache entry is keyed by the path. The key-based overload stores its own
                    // entry under the folder key, so one folder can be cached twice.
                    cacheService.putCachedObject("LightPlanningFolderCache", folderPath, planningFolderDO);
                }
            }
            planningFolderDO = (PlanningFolderDO) planningFolderDO.clone();
        } catch (CloneNotSupportedException | NoResultException | NoSuchObjectException e) {
            throw new InvalidPathException(folderPath);
        }
        return planningFolderDO;
    }

    /**
     * A full read by key, including status and release.
     */
    public PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey) throws NoSuchObjectException {
        return getPlanningFolderData(planningFolderKey, true);
    }

    /**
     * Same cache rules as the path overload, with the folder key as cache key. Here only a clone
     * failure is converted, into NoSuchObjectException for the guid. Failures from findById or the
     * core lookup propagate unchanged.
     */
    public PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, boolean includeVersionAndReleaseInfo) throws NoSuchObjectException {
        PlanningFolderDO planningFolderDO = null;
        try {
            if (!includeVersionAndReleaseInfo) {
                planningFolderDO = (PlanningFolderDO) cacheService.getCachedObject("LightPlanningFolderCache", planningFolderKey);
            }
            if (planningFolderDO == null) {
                PlanningFolder planningFolder = planningFolderRepository.findById(planningFolderKey.getGuid());
                planningFolderDO = getPlanningFolderData(planningFolder, includeVersionAndReleaseInfo);
                if (!includeVersionAndReleaseInfo) {
                    cacheService.putCachedObject("LightPlanningFolderCache", planningFolderKey, planningFolderDO);
                }
            }
            planningFolderDO = (PlanningFolderDO) planningFolderDO.clone();
        } catch (CloneNotSupportedException e) {
            throw new NoSuchObjectException(planningFolderKey.getGuid());
        }
        return planningFolderDO;
    }

    /**
     * Applies an edited DO in this order: core metadata, type fallback, date validation, dates,
     * status, type, burndown mode, capacities, tracker unit, release. It then removes both cache
     * entries and fires an update event with the original and the re-read DO. Status and release
     * are skipped for lightweight DOs.
     */
    public void setPlanningFolderData(PlanningFolderDO planningFolderData) throws NoSuchObjectException, VersionMismatchException, FieldException, InvalidFieldValueException {

        PlanningFolder planningFolder = null;
        try {
            // The repository's own NoSuchObjectException is rethrown as the common
            // NoSuchObjectException.
            planningFolder = planningFolderRepository.findById(planningFolderData.getId().getGuid());
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
            throw new NoSuchObjectException(planningFolderData.key().getGuid(), e);
        }

        PlanningFolderDO originalPlanningFolderData = null;
        // The stored state is read by path before any change. It is needed for the release
        // comparison, the cache keys and the update event.
        originalPlanningFolderData = getPlanningFolderData(planningFolderData.getPath());

        // Core metadata is written here, before the date validation further down runs.
        coreService.setFolderMetaData(planningFolderData);
        
        // A DO without a type keeps the stored type, so the conversions below always have a value.
        if (planningFolderData.getPlanningFolderType() == null){
            planningFolderData.setPlanningFolderType(originalPlanningFolderData.getPlanningFolderType());
        }
        
        EnumPlanningFolderType type = EnumPlanningFolderType.getInstance(planningFolderData.getPlanningFolderType().getValue());
        
        validator.validateDates(planningFolderData.getStartDate(), planningFolderData.getEndDate(), EnumPlanningFolderType.getInstance(planningFolderData.getPlanningFolderType().getValue()));

        planningFolder.setEndDate(planningFolderData.getEndDate());
        planningFolder.setStartDate(planningFolderData.getStartDate());
        
        // Lightweight DOs come from reads that skip status and release. For those, the stored
        // status and release link are left as they are.
        boolean isLightWeightDO = planningFolderData.getLightWeight();
        if (!isLightWeightDO) {
            FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(planningFolderData.getPath().getProjectPath());
            FolderKey planningAppFolderKey = coreService.getFolderKey(planningAppFolderPath, new UserSessionKey[0]);

            FieldValueKey statusValueKey = null;
            try{
                // Same status resolution as creation: the text is looked up on the application
                // folder's Status field, with the default value as fallback.
                statusValueKey = fieldService.getFieldValueKey(planningAppFolderKey, "Status",  planningFolderData.getStatus(), new UserSessionKey[0]);
            } catch (InvalidFieldValueException e) {
                statusValueKey = getDefaultStatusValue(planningAppFolderKey);
            }
            planningFolder.setStatus(statusValueKey.getGuid());
        }

        com.galroto.ctf.planning.model.PlanningFolderType planningFolderType = planningFolderTypeRepository.findPfTypeByName(type.getName());

        planningFolder.setPlanningFolderType(planningFolderType);
        
        // Release folders are always stored with POINTS. Other types get EFFORT when the DO has no
        // mode, otherwise the validated mode. Unlike creation, an Iteration here keeps the mode
        // given in the DO.
        if(EnumPlanningFolderType.Release.equals(EnumPlanningFolderType.getInstance(planningFolderType.getName()))) {
        	//Release planning folders should always have "POINTS" as their ViewMode.
        	planningFolder.setBurndownViewMode(PlanningConstants.BurndownViewMode.POINTS.toString());
        } else {
        	if (planningFolderData.getBurndownViewMode() == null){
                planningFolder.setBurndownViewMode(PlanningConstants.BurndownViewMode.EFFORT.toString());
            } else {
                validator.validateBurndownViewMode(planningFolderData.getBurndownViewMode());
                planningFolder.setBurndownViewMode(planningFolderData.getBurndownViewMode());
            }
        }
        
        // Capacities follow the type. For example, a Release DO with capacity 40 and points
        // capacity 25 is stored as -1 and 25 after the points value passes validation. An
        // Iteration DO with the same values is stored as 40 and -1, and any other type stores both
        // after validating each.
        switch (type) {
            case Release:
                planningFolder.setCapacity(-1);
                validator.validatePointsCapacity(planningFolderData.getPointsCapacity());
                planningFolder.setPointsCapacity(planningFolderData.getPointsCapacity());
                break;
            case Iteration:
                validator.validateCapacity(planningFolderData.getCapacity());
                planningFolder.setCapacity(planningFolderData.getCapacity());
                planningFolder.setPointsCapacity(-1);
                break;
            default:
                validator.validateCapacity(planningFolderData.getCapacity());
                planningFolder.setCapacity(planningFolderData.getCapacity());
                validator.validatePointsCapacity(planningFolderData.getPointsCapacity());
                planningFolder.setPointsCapacity(planningFolderData.getPointsCapacity());
                break;
        } 
        // A null unit in the DO clears the stored unit. The next read then fills in the project's
        // base unit and writes it back to the entity.
        if (planningFolderData.getTrackerUnitId() != null){
            planningFolder.setTrackerUnitId(planningFolderData.getTrackerUnitId().getGuid());
        } else {
            planningFolder.setTrackerUnitId(null);
        }
        // The re-read is a full, uncached read, so it reflects the changes made above.
        PlanningFolderDO updatedPlanningFolderData = this.getPlanningFolderData(planningFolderData.getPath());

        if (!isLightWeightDO) {
            // setReleaseField returns null when the release key did not change, and the re-read
            // release fields are then kept.
            Object[] releaseValues = setReleaseField(new PlanningFolderKey(planningFolder.getId()), originalPlanningFolderData.getReleaseId(), originalPlanningFolderData.getReleasePath(), planningFolderData.getReleaseId(), planningFolderData.getReleasePath());
            if (releaseValues != null) {
                updatedPlanningFolderData.setReleaseId((ReleaseKey) releaseValues[0]);
                updatedPlanningFolderData.setReleasePath((FolderPath) releaseValues[1]);
            }
        }

        // Both entries are removed because lightweight reads cache one entry under the key and
        // another under the path.
        cacheService.removeCachedObject("LightPlanningFolderCache", originalPlanningFolderData.getId());
        cacheService.removeCachedObject("LightPlanningFolderCache", originalPlanningFolderData.getPath());

        FolderEvent.notifyUpdate(originalPlanningFolderData, updatedPlanningFolderData);
    }

    /**
     * These listing methods delegate straight to the query class, with no caching and no changes
     * to the filters.
     */
    public FolderList listPlanningFoldersBasicFolderLevel(ProjectPath projectPath, Filter filters, boolean includePfInfo) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        return PlanningFolderListQuery.executeBasicQueryFolderLevel(projectPath, filters, includePfInfo);
    }

    public FolderList listPlanningFoldersFolderLevel(FolderPath folderPath, Filter filters, boolean recursive) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        return PlanningFolderListQuery.executeQueryFolderLevel(folderPath, filters, recursive);
    }

    public FolderList listPlanningFoldersFolderLevel(FolderPath folderPath, Filter filters, boolean recursive, int limit)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        return PlanningFolderListQuery.executeQueryFolderLevel(folderPath, filters, recursive, limit);
    }
    
    public PlanningFolderList listPlanningFolders(FolderPath folderPath, Filter filters, boolean recursive, boolean addReleaseInformation, boolean releaseFullPath) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        return PlanningFolderListQuery.executeQuery(folderPath, filters, recursive, addReleaseInformation, releaseFullPath);
    }

    /**
     * Sets up the project's planning application folder only when no folder of the application
     * name exists under the root, so a second call does nothing. On first call it creates the
     * folder under a generated key and adds the "Status" dropdown with the default statuses and
     * classes. Each checked failure is rethrown as SfSystemException.
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId) {

        try {
            String folderName = PlanningApplication.getApplicationFolderName();

            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                PlanningAppFolderKey applicationFolderId = TfKeyGenerator.generateOldWay(PlanningAppFolderKey.class);
                IFolder planningFolderApp = coreService.createFolderExtension(applicationFolderId, rootFolderId , folderName, "Plannings", "Planning Folder application folder.", PlanningAppFolderType.getType());

                FolderKey planningFolderAppKey = coreService.getFolderKey(planningFolderApp);

                // This Status field is the one that creation and setPlanningFolderData resolve
                // status texts against.
                fieldService.createDropdownWithClassField(planningFolderAppKey, "Status", null, "String", false, false, false, PlanningConstants.PLANNING_FOLDER_DEFAULT_STATUSES, 
                                                     PlanningConstants.PLANNING_FOLDER_DEFAULT_STATUS_CLASSES, 
                                                     null, null, null, new UserSessionKey[0]);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        } catch(FieldValueAlreadyExistsException e) {
        	throw new SfSystemException(e);
        } catch (InvalidFieldValueException e) {
        	throw new SfSystemException(e);
        } catch (DisabledAndRequiredException e) {
        	throw new SfSystemException(e);
        } catch (HiddenAndRequiredException e) {
        	throw new SfSystemException(e);
        } catch (InvalidDefaultFieldValueException e) {
        	throw new SfSystemException(e);
        } catch (FieldValueRequiredException e) {
        	throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
        	throw new SfSystemException(e);
        }
    }

    /**
     * Recreates every planning folder of the source project in the target project, parents before
     * children. Release and tracker unit ids are mapped through the guid map in the templated
     * objects cache. The id and path mappings are then recorded with CoreUtil, and the default
     * folder preference is copied.
     */
    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey, new UserSessionKey[0]);
        ProjectPath targetProject = coreService.getProjectPath(targetProjectKey, new UserSessionKey[0]);

        FolderPath planningAppFolder = PlanningApplication.getApplicationFolder(sourceProject);
        FolderPath targetPlanningAppFolder = PlanningApplication.getApplicationFolder(targetProject);
        PlanningFolderList pfList;
        try {
            // The listing is recursive and includes release info, because each row's release id is
            // mapped below.
            pfList = this.listPlanningFolders(planningAppFolder, null, true, true, false);
        } catch (SearchQuerySyntaxException e) {
           throw new SfSystemException(e);
        }

        // Maps source guid to target guid and source path string to target path string. The guid
        // entries also mark which folders have been copied.
        Map<String,String> planningFoldersMap = new HashMap<String, String>();
        // Maps each source folder path that already exists in the target to its target path. It is
        // seeded with the two application folders, so top-level folders can be copied in the first
        // pass.
        Map<FolderPath,FolderPath> planningFoldersPathMap = new HashMap<FolderPath, FolderPath>();
        Map<FolderPath,FolderPath> innerPlanningFoldersPathMap = new HashMap<FolderPath, FolderPath>();
        planningFoldersPathMap.put(planningAppFolder, PlanningApplication.getApplicationFolder(coreService.getProjectPath(targetProjectKey, new UserSessionKey[0])));
        
        // Counts created folders. The outer loop ends when it reaches the number of listed
        // folders.
        int count = 0;
        // Maps source guids to target guids for objects copied into the target earlier, such as
        // releases and tracker units, keyed by the concatenated source and target project guids.
        Map guidMap = (Map)cacheService.getCachedObject("TemplatedObjectsCache", sourceProjectKey.getGuid()+targetProjectKey.getGuid());
        // Each pass copies only rows whose parent path is already mapped. New paths are collected
        // in the inner map and merged after the pass. For example, with A and its child A/B, pass
        // one copies A (count 1), pass two copies A/B (count 2), and the loop ends at the list
        // size of 2.
        while(count != pfList.size()){
            innerPlanningFoldersPathMap.clear();
            for (Iterator iterator = pfList.iterator(); iterator.hasNext();) {
                PlanningFolderRow pfRow = (PlanningFolderRow) iterator.next();
                // A row is skipped once its guid is mapped, so no folder is copied twice across
                // passes.
                if (!planningFoldersMap.containsKey(pfRow.getId().getGuid()) && 
                        planningFoldersPathMap.containsKey(pfRow.getParentFolderPath())) {
                    try {
                        ReleaseKey release = null;
                        if (pfRow.getReleaseId() != null){
                            release = new ReleaseKey((String)guidMap.get(pfRow.getReleaseId().getGuid())); 
                        }
                        
                        TrackerUnitKey trackerUnitKey = null;
                        
                        if (pfRow.getTrackerUnitId() != null){
                            trackerUnitKey = new TrackerUnitKey((String)guidMap.get(pfRow.getTrackerUnitId().getGuid()));
                        }
                        
                        // The copy goes through the public createPlanningFolder. The parent check,
                        // date and view mode validation, type rules and the target's Status values
                        // all apply to each copy.
                        PlanningFolderDO targetPf = createPlanningFolder(planningFoldersPathMap.get(pfRow.getParentFolderPath()),
                        		EnumPlanningFolderType.getInstance(pfRow.getPlanningFolderTypeName()), pfRow.getPath().getFolderName(), pfRow.getTitle(),
                                pfRow.getDescription(), pfRow.getStartDate(), pfRow.getEndDate(), pfRow.getStatus(), pfRow.getCapacity(), pfRow.getPointsCapacity(), release, trackerUnitKey, pfRow.getBurndownViewMode());
                        planningFoldersMap.put(pfRow.getId().getGuid(), targetPf.getId().getGuid());
                        planningFoldersMap.put(pfRow.getPath().getPathString(), targetPf.getPath().getPathString());
                        
                        innerPlanningFoldersPathMap.put(pfRow.getPath(), targetPf.getPath());
                        count++;
                    } catch (ObjectAlreadyExistsException e) {
                        throw new SfSystemException(e);
                    } catch (InvalidNameException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
            planningFoldersPathMap.putAll(innerPlanningFoldersPathMap);
        }
        // The guid and path-string mappings for this source and target project pair are handed to
        // CoreUtil.
        CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, planningFoldersMap);
        this.cloneFolderPreference(planningAppFolder, targetPlanningAppFolder);
    }

    /**
     * Copies the system user's default preference of the source application folder to the target
     * folder, keeping its name, user id, visible columns and sort settings. When there is no such
     * preference, NoResultException is swallowed and nothing is copied.
     */
    private void cloneFolderPreference(FolderPath originalFolderPath, FolderPath targetFolderPath){
        FolderKey folderId = coreService.getFolderKey(originalFolderPath, new UserSessionKey[0]);
        FolderKey targetFolderId = coreService.getFolderKey(targetFolderPath, new UserSessionKey[0]);
        try {
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            User user = userService.getSystemUserData(new String[0]);
            FolderPreference defaultPreferenceBean = fPreferenceRepo.findDefaultFolderPreference(folderId.getGuid(), user.getId());
            fPreferenceRepo.create(defaultPreferenceBean.getName(), targetFolderId, defaultPreferenceBean.getUserId(), defaultPreferenceBean.getVisibleColumns(),
                    true, defaultPreferenceBean.getSortColumns(), defaultPreferenceBean.getSortOrders());
        } catch (NoResultException e){
            // Ignore exception 
        }
    }

    /**
     * Moves a planning folder and fires a move event with the core folder data from before and
     * after. Cache entries of the folder and of every descendant listed before the move are then
     * removed. Checked failures are rethrown as SfSystemException.
     */
    public void movePlanningFolder(FolderPath folderPath, FolderPath destinationFolderPath) {
        try {

            // The lightweight read may come from the cache. Its key and path are used to purge
            // that same entry after the move.
            PlanningFolderDO folderDO = getPlanningFolderData(folderPath, false);
            FolderDO originalDO = coreService.getFolderData(folderDO.getId(), new UserSessionKey[0]);
            // Descendants are listed while their old paths still hold, so their old cache entries
            // can be found afterwards.
            PlanningFolderList<PlanningFolderRow> children = listPlanningFolders(folderPath, null, true, false, false);

            // When the destination's parent is not the root folder, the destination is loaded as a
            // planning folder, and the moved folder's dates are checked against its dates before
            // the move.
            if (!destinationFolderPath.getParentFolderPath().isRootFolder()) {
                PlanningFolderDO destinationFolderDO = getPlanningFolderData(destinationFolderPath, false);

                validator.validateDates(folderDO.getStartDate(), folderDO.getEndDate(), true,
                        destinationFolderDO.getStartDate(), destinationFolderDO.getEndDate(), null);

                coreService.moveFolderWithSubstitution(folderDO.getId(), destinationFolderDO.getId());
            } else {
                // Otherwise the destination is resolved only as a folder key, and no date check is
                // made.
                FolderKey destinationFolderId = coreService.getFolderKey(destinationFolderPath, new UserSessionKey[0]);
                coreService.moveFolderWithSubstitution(folderDO.getId(), destinationFolderId);
            }
            FolderDO updatedFolderDO = coreService.getFolderData(folderDO.getId(), new UserSessionKey[0]);

            purgePlanningFolderCache(folderDO, children);
            FolderEvent.notifyMove(originalDO, updatedFolderDO);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Moves the given artifacts from the origin folder to the destination folder, or to no folder
     * when destPath is null. The artifacts are locked for "edit_item" first. One mass update event
     * carries the originals, the updated copies and both folders, and the per-artifact events
     * follow. A lock failure becomes PlanningFolderRuleViolationException "type_lack_lock".
     */
    private void massUpdateCrossTrackerArtifacts(List<ArtifactKey> artifactKeyList, FolderPath originPath, FolderPath destPath) throws NoSuchObjectException, VersionMismatchException, PlanningFolderRuleViolationException {
        try {
            List<ArtifactDO> originalArtifacts = new ArrayList<ArtifactDO>();
            List<ArtifactDO> artifacts = new ArrayList<ArtifactDO>();
            PlanningFolderDO originPlanningFolder = getPlanningFolderData(originPath);
            PlanningFolderDO destinyPlanningFolderDO = null;
            if (destPath != null) {
                destinyPlanningFolderDO = getPlanningFolderData(destPath);
            }

            ItemLockManager itemLockManager = ItemLockManager.getInstance();
            // Locks are taken before any artifact is read or changed, so a lock failure leaves
            // every artifact untouched.
            itemLockManager.createLocks(artifactKeyList, "edit_item");

            PlanningFolderKey planningFolderId = null;
            if (destinyPlanningFolderDO != null){
                planningFolderId = destinyPlanningFolderDO.key();
            }

            List<List<ArtifactDO>> eventList = new ArrayList<List<ArtifactDO>>();
            for (ArtifactKey artifactKey: artifactKeyList) {
                ArtifactDO originalDO = trackerService.getArtifactData(artifactKey, new UserSessionKey[0]);
                // The clone gets the new folder id while the original stays unchanged for the
                // event's before state.
                ArtifactDO artifact = (ArtifactDO)originalDO.clone();
                originalArtifacts.add(originalDO);
                artifact.setPlanningFolderId(planningFolderId);

                // The actual reassignment. It skips planning folder rules and adds the
                // per-artifact events to eventList.
                planningFolderRuleHelper.setArtifactPlanningFolderNoPFR(artifact.key(), planningFolderId, eventList);
          
                artifacts.add(artifact);
            }
            
            // A null destination gives a null guid under "planningFolder" in the updated fields
            // map.
            String pfGuid = null;
            if (planningFolderId != null) {
            	pfGuid = planningFolderId.getGuid();
            }
            
            Map<String, String> updatedFields = new HashMap<String, String>();
            updatedFields.put("planningFolder", pfGuid);

            MassUpdateArtifactsEvent newEvent = 
                new MassUpdateArtifactsEvent(
                    "MassUpdateArtifacts", 
                    "notify", 
                    originalArtifacts.toArray(new ArtifactDO[originalArtifacts.size()]), 
                    artifacts.toArray(new ArtifactDO[artifacts.size()]), 
                    updatedFields,
                    originPlanningFolder,
                    destinyPlanningFolderDO,
                    "Planning folder mass update");
            // The mass update event is sent before the per-artifact events collected in eventList.
            newEvent.notifyEvent();
            
            planningFolderRuleHelper.raiseArtifactUpdateEvents(eventList);

        } catch (ItemLockException e) {
            throw new PlanningFolderRuleViolationException("type_lack_lock", e);
        } catch (CloneNotSupportedException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Deletes a planning folder in this order: list descendants and the folder's artifacts, lock
     * the folder, move its artifacts, delete the core folder, then purge the cache for the folder
     * and its descendants. NoSuchObjectException, SearchQuerySyntaxException and
     * PermissionDeniedException are rethrown as SfSystemException.
     */
    public void deletePlanningFolder(FolderPath folderPath) throws RBACPermissionDeniedException, VersionMismatchException, PlanningFolderRuleViolationException {

        try {
            PlanningFolderList<PlanningFolderRow> subPfList = listPlanningFolders(folderPath, null, true, false, false);
            PlanningFolderDO planningFolderDO = getPlanningFolderData(folderPath);
            // Artifacts are listed by the folder's key and collected into a key list below for the
            // mass update.
            ArtifactDetailList artifactList = trackerService.listArtifactsInPlanningFolder(planningFolderDO.key(), null, null, false, false, new UserSessionKey[0]);


            FolderLockManager folderLockManager = FolderLockManager.getInstance();

            // The exclusive folder lock is taken only when a transaction key is present, in the
            // current user's name.
            if (coreService.hasTransactionKey()) {
                TransactionKey transactionKey = coreService.getTransactionKey();
                UserDO user = authService.getCurrentUser();
                folderLockManager.createExclusiveLock(transactionKey, folderPath, user.getUsername(), "edit_item");
            }

            List<ArtifactKey> artifactIds = new LinkedList<ArtifactKey>();
            for (ListIterator artifactIterator = artifactList.listIterator(); artifactIterator.hasNext(); ) {
                ArtifactRow artifactRow = (ArtifactRow) artifactIterator.next();
                artifactIds.add(artifactRow.getId());
            }

            FolderPath parentPath = null;
            FolderKey parentFolderKey = planningFolderDO.getParentFolderId();
            // The parent's key type picks the artifacts' new home. Deleting Release/Sprint1, whose
            // parent is the planning folder Release, moves its artifacts to Release. Deleting a
            // top-level folder, whose parent is the application folder, passes null and leaves its
            // artifacts with no planning folder.
            if (parentFolderKey instanceof PlanningFolderKey) {
                parentPath = folderPath.getParentFolderPath();
            }
            massUpdateCrossTrackerArtifacts(artifactIds, folderPath, parentPath);

            // The core folder is deleted only after its artifacts have been moved.
            coreService.deleteFolder(coreService.getFolderKey(folderPath, new UserSessionKey[0]));
            purgePlanningFolderCache(planningFolderDO, subPfList);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Passes the field data straight to the field service with no session keys.
     */
    public void setFieldData(FieldDO fieldDO) throws VersionMismatchException, FieldException, FieldValueAlreadyExistsException, FieldValueRequiredException, NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException, ObjectAlreadyExistsException, InvalidFieldUserFilterException,  DependencyViolationException, InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
    	fieldService.setFieldData(fieldDO, new UserSessionKey[0]);
    }

    /**
     * Links the release as origin and the planning folder as target. Its checked failures are
     * rethrown as SfSystemException.
     */
    private void createAssociatedRelease(PlanningFolderKey planningFolderKey, ReleaseKey releaseKey) {
        Relationship type = PlanningFolderReleaseRelationship.getRelationship();

        try {
            relationshipService.createRelationship(releaseKey, planningFolderKey, type, null, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRelationshipException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * A null release key deletes every release relationship that targets the folder. Any other key
     * creates a new release relationship.
     */
    private void updateRelease(PlanningFolderKey planningFolderKey, ReleaseKey releaseKey) {
        try {
            Relationship type = PlanningFolderReleaseRelationship.getRelationship();
            if (releaseKey == null) {
                relationshipService.deleteAllRelationships(planningFolderKey, RelationshipRole.TARGET, type, new UserSessionKey[0]);
            } else {
                relationshipService.createRelationship(releaseKey, planningFolderKey, type, null, new UserSessionKey[0]);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRelationshipException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Reconciles the new release key and path: when both are given they must name the same folder,
     * a path alone is resolved to its key, and a key alone yields its path. A change against the
     * old key, as judged by DOUtil.compare, updates the relationship and returns the key and path.
     * Otherwise it returns null. For example, an old key R1 with a new key and path both null
     * deletes the link and returns {null, null}.
     */
    private Object[] setReleaseField(PlanningFolderKey planningFolderKey, ReleaseKey oldReleaseKey, FolderPath oldReleasePath, ReleaseKey newReleaseKey, FolderPath newReleasePath) throws NoSuchObjectException, InvalidFieldValueException {
        FolderPath releaseKeyPath = null;
        if (newReleaseKey != null) {
            releaseKeyPath = coreService.getFolderPath(newReleaseKey, new UserSessionKey[0]);
        }

        if ((newReleaseKey != null) && (newReleasePath != null) && (!newReleasePath.equals(releaseKeyPath))) {
            // A key and a path naming different folders are rejected as an invalid release value.
            throw new InvalidFieldValueException("release", "(" + newReleaseKey + ", " + newReleasePath + ")", "key vs path mismatch");
        }

        if ((newReleaseKey == null) && (newReleasePath != null)) {
            newReleaseKey = (ReleaseKey) coreService.getFolderKey(newReleasePath, new UserSessionKey[0]);
        } else if (newReleaseKey != null) {
            newReleasePath = releaseKeyPath;
        }

        if (!DOUtil.compare(oldReleaseKey, newReleaseKey)) {
            updateRelease(planningFolderKey, newReleaseKey);
            return new Object[] {newReleaseKey, newReleasePath};
        } else {
            return null;
        }
    }

    /**
     * Scans every field of the application folder for "Status" and returns the id of the value
     * flagged as default. If several are flagged, the last one wins, and the result is null when
     * none is flagged.
     */
    private FieldValueKey getDefaultStatusValue(FolderKey planningAppFolderKey) throws NoSuchObjectException {
        FieldValueKey statusValueKey = null;
        FieldDO[] planningFields = fieldService.getAllFieldsWithNulls(planningAppFolderKey, new UserSessionKey[0]);
        for (FieldDO planningField : planningFields) {
            if ("Status".equals(planningField.getName())){
                for (FieldValueDO statusFieldValue : planningField.getFieldValues()){
                    if (statusFieldValue.getIsDefault()){
                        statusValueKey = (FieldValueKey) statusFieldValue.getId();
                    }
                }
            }
        }
        return statusValueKey;
    }

    /**
     * Every planning folder that uses the given tracker unit is switched to that unit's base unit.
     * Each change goes through the full setPlanningFolderData, so status, release and capacities
     * are re-applied, the cache is cleared and an update event fires per folder.
     */
    public void setPlanningFolderUnitToBaseUnitBasedOnCurrentUnit(TrackerUnitKey trackerUnitKey) throws NoSuchObjectException, VersionMismatchException, InvalidUsernameException, PlanningToolFieldMissingException, FieldException, InvalidFieldValueException {
        
        TrackerUnit trackerUnit = trackerService.getTrackerUnit(trackerUnitKey, new UserSessionKey[0]);
        TrackerUnitKey baseUnitKey = new TrackerUnitKey(trackerUnit.getBaseUnit());
        
        Collection<PlanningFolder> listOfPlannings = planningFolderRepository.findPlanningFolderByUnitId(trackerUnitKey.getGuid());
        
        for (PlanningFolder p : listOfPlannings) {
           
            // The key overload does a full read, so the DO is not lightweight and its status and
            // release fields are written back unchanged.
            PlanningFolderDO planningDO = getPlanningFolderData(new PlanningFolderKey(p.getId()));
            planningDO.setTrackerUnitId(baseUnitKey);
            setPlanningFolderData(planningDO);
        }
        
    }

    /**
     * Removes the cache entries under both the key and the path of the folder and of each listed
     * child, matching the two ways lightweight reads cache a DO.
     */
    private void purgePlanningFolderCache(FolderDO parentPlanningFolderDO, PlanningFolderList<PlanningFolderRow> childPlanningFolders) throws SearchQuerySyntaxException, RBACPermissionDeniedException {

        cacheService.removeCachedObject("LightPlanningFolderCache", parentPlanningFolderDO.getId());
        cacheService.removeCachedObject("LightPlanningFolderCache", parentPlanningFolderDO.getPath());


        for (PlanningFolderRow pfRow: childPlanningFolders) {
            cacheService.removeCachedObject("LightPlanningFolderCache", pfRow.getId());
            cacheService.removeCachedObject("LightPlanningFolderCache", pfRow.getPath());
        }
    }
    
	/**
	 * Creates one snapshot row from explicit values and returns the stored entity. The values
	 * follow the same order as the project-wide snapshot loop above.
	 */
	public PlanningFolderStatsSnapshots createPlanningFolderStatsSnapshots(
			PlanningFolderKey planningFolderId, int open, int closed,
			int openPriority0, int openPriority1, int openPriority2,
			int openPriority3, int openPriority4, int openPriority5,
			int estPriority0, int estPriority1, int estPriority2,
			int estPriority3, int estPriority4, int estPriority5,
			int actPriority0, int actPriority1, int actPriority2,
			int actPriority3, int actPriority4, int actPriority5,
			int remPriority0, int remPriority1, int remPriority2,
			int remPriority3, int remPriority4, int remPriority5,
			int storyPointsPriority0, int storyPointsPriority1,
			int storyPointsPriority2, int storyPointsPriority3,
			int storyPointsPriority4, int storyPointsPriority5, Date date) {
		return planningFolderStatsSnapshotRepository.create(planningFolderId, open,
				closed, openPriority0, openPriority1, openPriority2,
				openPriority3, openPriority4, openPriority5, estPriority0,
				estPriority1, estPriority2, estPriority3, estPriority4,
				estPriority5, actPriority0, actPriority1, actPriority2,
				actPriority3, actPriority4, actPriority5, remPriority0,
				remPriority1, remPriority2, remPriority3, remPriority4,
				remPriority5, storyPointsPriority0, storyPointsPriority1,
				storyPointsPriority2, storyPointsPriority3, storyPointsPriority4,
				storyPointsPriority5, date);
	}

	/**
	 * Writes an already loaded snapshot back through the repository's edit call.
	 */
	public void findToFlushChangesPFSS(PlanningFolderStatsSnapshots pfss) {
		planningFolderStatsSnapshotRepository.edit(pfss);
	}
	
	/**
	 * Seeds planning folder types from a classpath XML resource using Apache Commons Digester. The
	 * root element becomes an ArrayList, each type element becomes a type object with attributes
	 * mapped to properties, and each is added to the list. Only names not yet stored are created,
	 * so repeated runs add nothing twice. IO and SAX errors are logged at info level and no types
	 * are created.
	 */
	public void loadPfTypeData(){
	    final String pathRoot = "planning_folder_types";
	    final String pathType =	"planning_folder_types/type";
	    Digester digester = new Digester();
	    digester.addObjectCreate(pathRoot, ArrayList.class);
        digester.addObjectCreate(pathType, com.galroto.ctf.planning.model.PlanningFolderType.class);
        digester.addSetProperties(pathType);
        digester.addSetNext(pathType, "add");
	    // Stays empty when parsing fails, so the loop never runs on an error.
	    List<com.galroto.ctf.planning.model.PlanningFolderType> pfTypeList = Collections.EMPTY_LIST;
	    try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("META-INF/planning/planning_folder_types.xml")) {
            pfTypeList = (List<com.galroto.ctf.planning.model.PlanningFolderType>)digester.parse(inputStream);
            
              for(com.galroto.ctf.planning.model.PlanningFolderType planningFolderType : pfTypeList ) {
                  String name = planningFolderType.getName();
                  // An existing type with the same name is left as it is. Only unknown names are
                  // created.
                  if(planningFolderTypeRepository.findPfTypeByName(name)==null){
                      planningFolderTypeRepository.create(planningFolderType);
                  }
                }
        } catch (IOException | SAXException e) {
            smLogger.info("Unable to populate the default planning folder types :  " + e);
        }
	}

	/**
	 * Summary counts for one planning folder, given as project id and folder path strings.
	 */
	public PlanningFolderSummaryData getPlanningFolderSummaryCounts(String projectId,
			String planningFolderPath) {
		
		return planningFolderRepository.getPlanningFolderSummaryCounts(projectId, planningFolderPath);
	}
	/**
     * Get planning folder stats for soap
	 * 
	 * @param projectId
	 * @param planningFolderPath
	 * @return summary data
	 */
	public PlanningFolderSummaryData getPlanningFolderSummaryCountsForSoap(String projectId,
			String planningFolderPath) {
		
		// The priority-based variant of the summary counts, read from a separate repository query.
		return planningFolderRepository.getPlanningFolderSummaryPriorityBasedCounts(projectId, planningFolderPath);
	}
	
	/**
	 * Summary nodes for the child folders of the given folder path in the given project.
	 */
	public List<PlanningFolderSummaryTreeNode> getChildPfNodes(String projectId,
			String planningFolderPath) {
		return planningFolderRepository.getChildPfSummary(projectId, planningFolderPath);
	}

}
