/*
 * Exposes planning-folder operations as one EJB singleton with local and remote views, running
 * each call through the session and license interceptors. Most methods forward straight to
 * PlanningFolderHelperBean, PlanningFolderRuleHelper or the repository; the rest add lookups,
 * checks or result assembly around those calls. Startup loads planning-folder type data once and,
 * unless snapshots are disabled in configuration, registers a cache listener and schedules a
 * nightly stats-snapshot job. Stats snapshot lists are cached per folder key in
 * "PlanningFolderStatsSnapshotsCache": reads fill it on a miss and bulk snapshot creation clears
 * it. Calls that go through getPlanningFolderRuleHelper() first check the user's ALM/TRACKERS
 * license, and rank operations require a super user.
 */
package com.galroto.ctf.planning.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.chart.ReleaseBurndownSummary;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.planning.ejb.PlanningFolderRuleHelper;
import com.galroto.ctf.planning.ejb.impl.PlanningFolderHelperBean;
import com.galroto.ctf.planning.model.PlanningFolder;
import com.galroto.ctf.planning.model.PlanningFolderStatsSnapshots;
import com.galroto.ctf.planning.repository.PlanningFolderRepository;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.planning.service.PlanningFolderServiceRemote;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactRankHelperBean;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.planning.PlanningFolderSummaryTreeNode;
import com.jalvinex.sf.server.apps.planning.SnapshotPlanningFolderStatsJob;
import com.jalvinex.sf.server.apps.sfmain.planning.PlanningFolderStatsSnapshotsCacheListener;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderList;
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
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * @see PlanningFolderService
 *
 */
@Profiled
@Singleton
@Local(PlanningFolderService.class)
@Remote(PlanningFolderServiceRemote.class)
@DependsOn({"events-impl.jar#EventServiceImpl", "core.jar#SchedulerServiceImpl" })
@Interceptors({SessionInterceptor.class, LicenseInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class PlanningFolderServiceImpl extends Service implements PlanningFolderService {


    // Trigger name, trigger group and job name identify the snapshot job in the scheduleJob call
    // in start(); the job group there is the separate literal "planningFolderJobGroup".
    private static final String PLANNING_FOLDER_TRIGGER_GROUP = "planningFolderTriggerGroup";
    private static final String SNAPSHOT_PLANNING_FOLDER_STATS_TRIGGER_NAME = "snapshotPlanningFolderStatsTrigger";
    private static final String SNAPSHOT_PLANNING_FOLDER_STATS_JOB_NAME = "snapshotPlanningFolderStatsJob";


	// Used directly, with no helper in between, for the flush in copyPlanningFolderStatus and for
	// the active-folder, burndown, velocity, child-iteration and artifact-move queries.
	@Inject
	private PlanningFolderRepository planningFolderRepository;

	// Target of most forwarding calls; getPlanningFolderHelper returns this same instance, and
	// every caller in this class passes false, so no license check is made on that path.
	@Inject
	private PlanningFolderHelperBean mPlanningFolderHelper;

	// Reached through getPlanningFolderRuleHelper, whose no-argument form verifies the user's
	// license before handing this bean back.
	@EJB
	private PlanningFolderRuleHelper mPlanningFolderRuleHelper;

	@EJB
	private FieldService fieldService;

	@EJB
	private CoreService coreService;

	// Holds PlanningFolderStatsSnapshotsList values keyed by PlanningFolderKey under the cache
	// name "PlanningFolderStatsSnapshotsCache".
	@EJB
	private CacheService cacheService;

	// Used only in start(), to register the nightly snapshot job.
	@EJB
	private SchedulerService schedulerService;

	// Supplies the current user for the super-user checks in resetRanks and calculateRanks.
	@EJB
	private AuthenticationService authenticationService;

	// Answers the license test in verifyUserLicense and the release-view permission test in
	// getPlanningFolderSummaryCounts.
	@EJB
	private AccessControlService accessControlService;

    // Receives the snapshot cache listener that start() registers.
    @EJB
    private EventService eventService;
    
    // Read by getPlanningFolderSummaryCounts to see whether snapshots are disabled before it
    // computes velocity.
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    
    // Resolves the tracker unit name and multiplier for detailed summaries.
    @Inject
    private TrackerService trackerService;
    
    
    // Reached only through getArtifactRankHelper(false), after the caller has passed its
    // super-user check.
    @Inject 
    private ArtifactRankHelperBean artifactRankHelperBean;
    
	// Debug output is guarded by isDebugEnabled; errors are logged when a tracker unit lookup
	// fails.
	@Inject
	private Logger smLogger;

	// Set once by start(); volatile together with the synchronized start() makes every later call
	// see it and return at once.
	private volatile boolean started;

	// TODO: revisit if the usage is correct.
	@ExcludeClassInterceptors
	public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
		// This runs the same initialisation as the @PostConstruct method. That initialisation
		// runs only once, so calling it after the container has already run start() does
		// nothing more.
		start();
	}

	// Runs on construction and again through start(ServiceMetaData); the synchronized flag check
	// makes the second call do nothing, so the listener and job are registered once.
	@PostConstruct
	private synchronized void start() {
		if(started)
			return;
		// The flag is set before any work, so if a later step throws, the flag stays true and a
		// repeat call still returns without retrying.
		started = true;
		if(smLogger.isDebugEnabled())
			smLogger.debug("Starting PlanningFolder Service...");


		// Type data is loaded first, before the snapshot listener or job is set up.
		mPlanningFolderHelper.loadPfTypeData();

		// A single switch controls both the cache listener and the nightly job; when snapshots are
		// disabled, neither is set up.
		if(!SfConfiguration.getConfiguration().getDisablePlanningFolderSnapshot()) {
			PlanningFolderStatsSnapshotsCacheListener pfssCacheListener = new PlanningFolderStatsSnapshotsCacheListener();
			// The listener supplies its own event filter.
			eventService.registerEventListener(pfssCacheListener, pfssCacheListener.getEventFilter());

			// daily at midnight
			schedulerService.scheduleJob(SNAPSHOT_PLANNING_FOLDER_STATS_JOB_NAME, "planningFolderJobGroup",
					SnapshotPlanningFolderStatsJob.class, SNAPSHOT_PLANNING_FOLDER_STATS_TRIGGER_NAME,
					PLANNING_FOLDER_TRIGGER_GROUP, "0 0 0 * * ?");
		}

		if(smLogger.isDebugEnabled())
			smLogger.debug("Started Planning Folder Service.");
	}

	// Class interceptors are excluded here, so this check needs no session or license and always
	// returns the same fixed text.
	@ExcludeClassInterceptors
	public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
		return "Planning Folder Manager service is working normally.";
	}

	/**
	 * @param sourceProjectKey
	 * @param targetProjectKey
	 * @param sessionKey
	 */
	public void copyPlanningFolderStatus(ProjectKey sourceProjectKey, ProjectKey targetProjectKey, UserSessionKey... sessionKey)
			throws VersionMismatchException, NoSuchObjectException, FieldException, InvalidFieldValueException, CannotDisableFieldException, FieldValueAlreadyExistsException, FieldValueRequiredException, InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException, InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {

		// Both projects are resolved to their planning application folders, whose field sets hold
		// the "Status" field.
		ProjectPath sourceProjectPath = coreService.getProjectPath(sourceProjectKey);
		FolderPath sourceAppFolderPath = PlanningApplication.getApplicationFolder(sourceProjectPath);

		ProjectPath targetProjectPath = coreService.getProjectPath(targetProjectKey);
		FolderPath targetAppFolderPath = PlanningApplication.getApplicationFolder(targetProjectPath);

		FieldDO sourceStatusField = null;
		// get the source and target status fields
		FieldDO[] sourceFields = fieldService.getAllFields(coreService.getExistingFolderKey(sourceAppFolderPath));
		// The match is on the exact, case-sensitive name "Status"; if several fields matched, the
		// last one would win.
		for(FieldDO field : sourceFields) {
			if("Status".equals(field.getName())) {
				sourceStatusField = field;
			}
		}

		// An unchecked IllegalStateException is thrown rather than one of the declared checked
		// exceptions.
		if(sourceStatusField == null) {
			throw new IllegalStateException("Not able to find the status field");
		}

		// Pending repository changes are flushed after the source fields are read and before the
		// target fields are fetched.
		planningFolderRepository.flush();

		FieldDO targetStatusField = null;
		// Same search as for the source, this time in the target project's planning folder.
		FieldDO[] targetFields = fieldService.getAllFields(coreService.getExistingFolderKey(targetAppFolderPath));
		for(FieldDO field : targetFields) {
			if("Status".equals(field.getName())) {
				targetStatusField = field;
			}
		}

		if(targetStatusField == null) {
			throw new IllegalStateException("Not able to find the status field");
		}

		// now replace the field values in the target by new field values
		List<FieldValueDO> fvDOs = new ArrayList<FieldValueDO>();
		// Builds the new target values in source order, reusing a target FieldValueDO whose value
		// text matches. Example: source [Open, Closed] and target [Closed, Pending] give [Open
		// (new object, order 0), Closed (target's object, order 1)]; Pending is absent from the
		// result.
		for(int i=0; i < sourceStatusField.getFieldValues().length;i++) {
			FieldValueDO fvDO = sourceStatusField.getFieldValues()[i];
			// The target field should on have those field values that exist in the source already.
			// so find out if there is a field value with the same name.
			FieldValueDO newFieldValueDO = null;
			for(FieldValueDO targetFVDO : targetStatusField.getFieldValues()) {
				// The string comparison is exact, and a source value with null text would raise
				// NullPointerException here.
				if(fvDO.getValue().equals(targetFVDO.getValue())) {
					newFieldValueDO = targetFVDO;
				}
			}
			if(newFieldValueDO == null) {
				newFieldValueDO = new FieldValueDO();
			}
			// Whether reused or new, the value takes its text, class and default flag from the
			// source; its display order is the source index.
			newFieldValueDO.setValue(fvDO.getValue());
			newFieldValueDO.setValueClass(fvDO.getValueClass());
			newFieldValueDO.setIsDefault(fvDO.getIsDefault());
			newFieldValueDO.setDisplayOrder(i);
			fvDOs.add(newFieldValueDO);
		}

		// The target's whole value array is replaced, so any target value without a match in the
		// source is left out of what setFieldData saves.
		targetStatusField.setFieldValues(fvDOs.toArray(new FieldValueDO[fvDOs.size()]));
		fieldService.setFieldData(targetStatusField);
	}


	public void setPlanningFolderData(PlanningFolderDO planningFolderData, UserSessionKey... sessionKey)
	throws VersionMismatchException, NoSuchObjectException, FieldException, InvalidFieldValueException {
		// Forwarded as is; exceptions come from the helper.
		mPlanningFolderHelper.setPlanningFolderData(planningFolderData);
	}

	public void setFieldData(FieldDO fieldDO, UserSessionKey... sessionKey)
	throws VersionMismatchException, FieldException, FieldValueAlreadyExistsException, ObjectAlreadyExistsException, FieldValueRequiredException, NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException, InvalidFieldUserFilterException, DependencyViolationException, InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
		// Forwarded as is; the long throws list is the helper's.
		mPlanningFolderHelper.setFieldData(fieldDO);
	}

	/**
	 *
	 * @param parentFolderPath
	 * @param type
	 * @param name
	 * @param title
	 * @param description
	 * @param startDate
	 * @param endDate
	 * @param statusValue
	 * @param capacity
	 * @param pointsCapacity
	 * @param releaseKey
	 * @param trackerUnitId
	 * @param sessionKey
	 * @return
	 * @throws ObjectAlreadyExistsException
	 * @throws InvalidNameException
	 */
	public PlanningFolderDO createPlanningFolder(FolderPath parentFolderPath, EnumPlanningFolderType type, String name, String title,
			String description, Date startDate, Date endDate, String statusValue, int capacity, int pointsCapacity, ReleaseKey releaseKey, TrackerUnitKey trackerUnitId, String burndownViewMode, UserSessionKey... sessionKey)
	throws ObjectAlreadyExistsException, InvalidNameException {
		// Passes every argument through unchanged, burndownViewMode included.
		return mPlanningFolderHelper.createPlanningFolder(parentFolderPath, type, name, title, description, startDate, endDate, statusValue, capacity, pointsCapacity, releaseKey, trackerUnitId, burndownViewMode);
	}

	/**
	 *
	 * @param parentFolderPath
	 * @param type
	 * @param name
	 * @param title
	 * @param description
	 * @param startDate
	 * @param endDate
	 * @param sessionKey
	 * @return
	 * @throws ObjectAlreadyExistsException
	 * @throws InvalidNameException
	 */
	public PlanningFolderDO createPlanningFolder(FolderPath parentFolderPath, EnumPlanningFolderType type, String name, String title,
			String description, Date startDate, Date endDate, TrackerUnitKey trackerUnitId, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException {
		// The shorter overload passes a null status, -1 for both capacity and points capacity, no
		// release and the EFFORT burndown mode.
		return mPlanningFolderHelper.createPlanningFolder(parentFolderPath, type, name, title, description, startDate, endDate, null, -1, -1, null, trackerUnitId, PlanningConstants.BurndownViewMode.EFFORT.toString());
	}

	/**
	 * Gets the list of PlanningFolderStatsSnapshots
	 * @param pfKey
	 * @param sessionKey
	 * @return PlanningFolderStatsSnapshotsList
	 * @throws NoSuchObjectException
	 */
	public PlanningFolderStatsSnapshotsList getPlanningFolderStatsSnapshots(PlanningFolderKey pfKey, UserSessionKey... sessionKey)
	throws NoSuchObjectException {
		// Read-through cache: the key is looked up first, and on a miss the list is loaded from
		// the helper and stored under the same key.
		Object oList = cacheService.getCachedObject("PlanningFolderStatsSnapshotsCache", pfKey);
		// A cached null counts as a miss, so a null result from the helper is fetched again on the
		// next call.
		PlanningFolderStatsSnapshotsList pfssList = oList != null ? (PlanningFolderStatsSnapshotsList)oList : null;
		if(pfssList == null) {
			pfssList = mPlanningFolderHelper.getPlanningFolderStatsSnapshots(pfKey);
			cacheService.putCachedObject("PlanningFolderStatsSnapshotsCache", pfKey, pfssList);
		}
		return pfssList;
	}

	  /**
     * Creates PlanningFolder Stats Snapshot for each release/iteration of the given project
     *
     * @param projectKey
     * @param sessionKey
     * @throws ObjectAlreadyExistsException
     */
    @Override
	public List<PlanningFolderKey> createPlanningFolderStatsSnapshots(ProjectKey projectKey, Date snapshotDate, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException {
    	// The helper creates the snapshots and reports which folder keys it covered; no license
    	// check is made on this path.
    	List<PlanningFolderKey> snapshotted = getPlanningFolderHelper(false).createPlanningFolderStatsSnapshots(projectKey, snapshotDate);
        // The whole snapshot cache is cleared, entries for other projects included, so later reads
        // reload from the helper instead of returning stale lists.
        cacheService.clearCache("PlanningFolderStatsSnapshotsCache");
        return snapshotted;
    }
	
	/**
	 * flushes the chagnes to db
	 * @param planningFolderStatsSnapshots
	 * @param sessionKey
	 */
	public void flushPlanningFolderStatsSnapshotsPendingChanges(PlanningFolderStatsSnapshots planningFolderStatsSnapshots, UserSessionKey... sessionKey) {
		// Forwarded as is.
		mPlanningFolderHelper.findToFlushChangesPFSS(planningFolderStatsSnapshots);
	}


    /**
     * @see PlanningFolderService#listPlanningFolders(FolderPath, Filter, boolean, UserSessionKey[])
     */
    @Override
	public FolderList listPlanningFolders(FolderPath folderPath, Filter filters, boolean recursive, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		// Forwarded with no limit.
		return mPlanningFolderHelper.listPlanningFoldersFolderLevel(folderPath, filters, recursive);
	}

    public FolderList listPlanningFolders(FolderPath folderPath, Filter filters, boolean recursive, int limit, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // Same listing as the overload above, with a limit passed through to the helper.
        return mPlanningFolderHelper.listPlanningFoldersFolderLevel(folderPath, filters, recursive, limit);
    }

    public PlanningFolderList getPlanningFolderList(FolderPath folderPath, Filter filters, boolean recursive, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
    	// Defaults to no release information and no full release path.
    	return getPlanningFolderList(folderPath, filters, recursive, false, false, sessionKey);
    }

    public PlanningFolderList getPlanningFolderList(FolderPath folderPath, Filter filters, boolean recursive, boolean addReleaseInformation, boolean releaseFullPath, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
 		// Forwarded as is.
 		return mPlanningFolderHelper.listPlanningFolders(folderPath, filters, recursive, addReleaseInformation, releaseFullPath);
    }

    /**
     * @see PlanningFolderService#listPlanningFoldersBasicFolderLevel(ProjectPath, Filter, boolean, UserSessionKey[])
     */
    @Override
	public FolderList listPlanningFoldersBasicFolderLevel(ProjectPath projectPath, Filter filters, boolean includePfInfo, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		// Forwarded as is.
		return mPlanningFolderHelper.listPlanningFoldersBasicFolderLevel(projectPath, filters, includePfInfo);
	}


    /**
     * @see PlanningFolderService#getPlanningFolderData(FolderPath, UserSessionKey[])
     */
    @Override
	public PlanningFolderDO getPlanningFolderData(FolderPath folderPath, UserSessionKey... sessionKey) {
		// The path overload includes status and release information by default.
		return getPlanningFolderData(folderPath, true, sessionKey);
	}
    
    @Override
	public PlanningFolderDO getPlanningFolderData(FolderPath folderPath, boolean includeStatusAndReleaseInfo, UserSessionKey... sessionKey) {
		
    	
    	// Forwarded; no NoSuchObjectException is declared on this path-based lookup.
    	return mPlanningFolderHelper.getPlanningFolderData(folderPath, includeStatusAndReleaseInfo);
    }

    /**
     * @see PlanningFolderService#getPlanningFolderData(PlanningFolderKey, UserSessionKey[])
     */
    @Override
	public PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
    	// The key overload also defaults to including status and release information.
    	return getPlanningFolderData(planningFolderKey, true, sessionKey);
    }

    @Override
	public PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, boolean includeStatusAndReleaseInfo, UserSessionKey... sessionKey) throws NoSuchObjectException {
		// getPlanningFolderHelper(false) returns the helper without checking the license; a key
		// that does not exist surfaces as NoSuchObjectException.
		return getPlanningFolderHelper(false).getPlanningFolderData(planningFolderKey, includeStatusAndReleaseInfo);
	}


    /**
     * @see PlanningFolderService#setPlanningFolderDisplayOrder(FolderPath, PlanningFolderKey[], UserSessionKey[])
     */
    public void setPlanningFolderDisplayOrder(FolderPath parentFolderPath, PlanningFolderKey[] planningFolderKeys, UserSessionKey... sessionKey) {
        // The parent path is resolved to a folder key, and the children are repositioned in the
        // order of planningFolderKeys.
        try {
            coreService.updateFolderDisplayPosition(coreService.getFolderKey(parentFolderPath), planningFolderKeys);
    	} catch (NoSuchObjectException e) {
    		// A parent path that does not exist is rethrown as the unchecked SfSystemException, so
    		// callers see no checked exception.
    		throw new SfSystemException(e);
    	}
    }


    @Override
    public void initialize(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey) {
        // No license check is made here (false).
        getPlanningFolderHelper(false).initialize(projectId, rootFolderId);
    }


    public void movePlanningFolder(FolderPath folderPath, FolderPath destinationFolderPath, UserSessionKey... sessionKey)
    		throws PlanningFolderRuleViolationException, RBACPermissionDeniedException {
    	// The rule check, which also verifies the license, runs before the move; a violation
    	// throws and the move never starts.
    	getPlanningFolderRuleHelper().assertPlanningFolderRuleForPlanningFolderMove(folderPath, destinationFolderPath);
    	mPlanningFolderHelper.movePlanningFolder(folderPath, destinationFolderPath);
    }


    /**
     * @param folderPath of the folder to be deleted
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    public void deletePlanningFolder(FolderPath folderPath, UserSessionKey... sessionKey) throws VersionMismatchException, RBACPermissionDeniedException, NoSuchObjectException, PlanningFolderRuleViolationException {
       	// Forwarded; the rule and permission exceptions come from the helper.
       	mPlanningFolderHelper.deletePlanningFolder(folderPath);
    }

    @Override
    public List<List<ArtifactDO>> enforcePlanningFolderRuleForArtifactEdit(ArtifactDO originalDO, ArtifactDO newDO, UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException {
    	// The license is verified before the rule helper enforces the rules for the artifact edit.
    	return getPlanningFolderRuleHelper().enforcePlanningFolderRuleForArtifactEdit(originalDO, newDO);
    }

    @Override
    public PlanningFolderKey assertPlanningFolderRuleForArtifactMove(ArtifactDO originalDO, TrackerKey destTrackerKey, UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException {
    	// The license is verified before the move is checked against the rules for the destination
    	// tracker.
    	return getPlanningFolderRuleHelper().assertPlanningFolderRuleForArtifactMove(originalDO, destTrackerKey);
    }

    @Override
    public void assertPlanningFolderRuleForModifyDependency(ArtifactDO parentDO, ArtifactDO childDO, UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException {
    	// Unlike the other rule calls here, this passes false, so no license check is made for
    	// dependency changes.
    	getPlanningFolderRuleHelper(false).assertPlanningFolderRuleForModifyDependency(parentDO, childDO);
    }

    public void assertPlanningFolderRuleForPlanningFolderMove(FolderPath planningFolderPath, FolderPath parentPath, UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException {
    	// The same license-checked rule test that movePlanningFolder runs, offered without doing
    	// the move.
    	getPlanningFolderRuleHelper().assertPlanningFolderRuleForPlanningFolderMove(planningFolderPath, parentPath);
    }

	@Override
	public void raiseArtifactUpdateEvents(List planningFolderEventDOsList,UserSessionKey... sessionKey) {
		// The license is verified before the events are raised; the list is untyped and passed on
		// unchanged.
		getPlanningFolderRuleHelper().raiseArtifactUpdateEvents(planningFolderEventDOsList);
	}

	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
	public List<PlanningFolderSummaryTreeNode> getPlanningFolderSummaryTreeRootNodes(ProjectKey projectKey, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, NoSuchObjectException, SearchQuerySyntaxException, PermissionDeniedException {
		// Root nodes are the children of the planning application folder, looked up by project
		// GUID and that folder's name.
		return mPlanningFolderHelper.getChildPfNodes(projectKey.getGuid(), PlanningApplication.getApplicationFolderName());
	}

	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
	public List<PlanningFolderSummaryTreeNode> getPlanningFolderSummaryTreeChildNodes(ProjectKey projectKey, FolderKey planningFolderId,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException, SearchQuerySyntaxException, PermissionDeniedException {
		// The folder key is resolved to a path first; an unknown key throws NoSuchObjectException
		// before any children are read.
		FolderPath planningFolderPath = coreService.getFolderPath(planningFolderId);
		return mPlanningFolderHelper.getChildPfNodes(projectKey.getGuid(), planningFolderPath.getFolderPathString());
	}

	public void resetRanks(ProjectKey projectKey, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		//ToDo: the superUser check should be moved to RBAC checks when site admin privilges are supported.
		if(!authenticationService.getCurrentUserPOJO().isSuperUser()) {
			throw new SfSystemException("User must be a site admin");
		}
		// The license check is skipped (false); the super-user test above is the only gate.
		getArtifactRankHelper(false).resetRanks(projectKey);
	}

	public void calculateRanks(ProjectKey projectKey, FolderPath planningFolderPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		//ToDo: the superUser check should be moved to RBAC checks when site admin privilges are supported.
		if(!authenticationService.getCurrentUserPOJO().isSuperUser()) {
			throw new SfSystemException("User must be a site admin");
		}
		// Ranks are calculated for the given planning folder within the project.
		getArtifactRankHelper(false).calculateRanks(projectKey, planningFolderPath);
	}


    //
    // UTILITY METHODS
    //

    private PlanningFolderHelperBean getPlanningFolderHelper(boolean checkForALM){
    	// Passing true would verify the license before returning; every caller in this class
    	// passes false.
    	if(checkForALM) {
    		verifyUserLicense();
    	}
		return mPlanningFolderHelper;
    }

    private PlanningFolderRuleHelper getPlanningFolderRuleHelper(boolean checkForALM){
    	if(checkForALM) {
    		verifyUserLicense();
    	}
       	// The same injected instance is returned in both cases; only the license check differs.
       	return mPlanningFolderRuleHelper;
    }

    // The no-argument form always checks the license.
    private PlanningFolderRuleHelper getPlanningFolderRuleHelper(){
       	return getPlanningFolderRuleHelper(true);
    }

    private void verifyUserLicense() {
    	// Builds the set {ALM, TRACKERS} and fails with an unchecked SfSystemException when the
    	// access-control service reports that the user lacks the required license.
    	Set requiredLicenses = new HashSet(Arrays.asList(LicenseType.ALM, LicenseType.TRACKERS));
    	if(!accessControlService.hasRequiredLicense(requiredLicenses)){
    		throw new SfSystemException("User does not have permission to perform this action");
    	}
	}

	@Override
	public void setPlanningFolderUnitToBaseUnitBasedOnCurrentUnit(TrackerUnitKey trackerUnitKey, UserSessionKey... sessionKey) throws NoSuchObjectException, VersionMismatchException, InvalidUsernameException, PlanningToolFieldMissingException, FieldException, InvalidFieldValueException {
		// Forwarded; the exceptions declared are the helper's.
		mPlanningFolderHelper.setPlanningFolderUnitToBaseUnitBasedOnCurrentUnit(trackerUnitKey);

	}

	// Every caller here passes false, so this returns the bean without a license check.
	private ArtifactRankHelperBean getArtifactRankHelper(boolean checkForALM){
		if(checkForALM) {
    		verifyUserLicense();
    	}
		return artifactRankHelperBean;
	}

	public PlanningFolderStatsSnapshots createPlanningFolderStatsSnapshots(PlanningFolderKey planningFolderId, int open,
			int closed, int openPriority0, int openPriority1, int openPriority2, int openPriority3, int openPriority4,
			int openPriority5, int estPriority0, int estPriority1, int estPriority2, int estPriority3, int estPriority4,
			int estPriority5, int actPriority0, int actPriority1, int actPriority2, int actPriority3, int actPriority4,
			int actPriority5, int remPriority0, int remPriority1, int remPriority2, int remPriority3, int remPriority4,
			int remPriority5, int storyPointsPriority0, int storyPointsPriority1, int storyPointsPriority2,
			int storyPointsPriority3, int storyPointsPriority4, int storyPointsPriority5, Date date,
			UserSessionKey... sessionKey) {
		// Passes the open and closed totals and five groups of six per-priority counts (priorities
		// 0 to 5) through unchanged, in the same order; this does not clear the snapshot cache.
		return mPlanningFolderHelper.createPlanningFolderStatsSnapshots(planningFolderId, open, closed, openPriority0, openPriority1, openPriority2,
				openPriority3, openPriority4, openPriority5, estPriority0,estPriority1, estPriority2, estPriority3, estPriority4, estPriority5,
				actPriority0, actPriority1, actPriority2, actPriority3, actPriority4, actPriority5, remPriority0, remPriority1,
				remPriority2, remPriority3, remPriority4, remPriority5, storyPointsPriority0, storyPointsPriority1,
				storyPointsPriority2, storyPointsPriority3, storyPointsPriority4, storyPointsPriority5, date);
	}

	@Override
	public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
		// Forwarded as is.
		mPlanningFolderHelper.copyApplicationFolders(sourceProjectKey, targetProjectKey);
	}

	public List<String> getActivePlanningFolderIds(String projectId, List<String> planningFolderIds) {
		// remove null and empty ids
		if(planningFolderIds != null) {
			// The caller's list is changed in place, so it must support removal; every null and ""
			// is dropped, e.g. ["a", null, "", "b"] becomes ["a", "b"].
			planningFolderIds.removeAll(Arrays.asList(null, ""));
		}
		// A null list, or one left empty after cleaning, returns an immutable empty list without
		// querying the repository.
		if(planningFolderIds == null || planningFolderIds.isEmpty()) {
			return Collections.<String>emptyList();
		} else {
			// Only ids the repository finds active in the given project come back; ids are taken
			// from the returned folders, in the repository's order.
			List<PlanningFolder> pfList  = planningFolderRepository.findActivePlanningFoldersByIds(projectId, planningFolderIds);
			List<String> activePfIds = new ArrayList<String>();
			for(PlanningFolder pf : pfList) {
				activePfIds.add(pf.getId());
			}
			return activePfIds;
		}
	}

	/**
     * Gets the ReleaseBurndownSummary values for the given Release
     * @param planningFolderId
     * @param sessionKey
     * @return ReleaseBurndownSummary
     * @throws NoSuchObjectException
     */
	public ReleaseBurndownSummary getReleaseBurndownSummary(String planningFolderId, UserSessionKey... sessionKey)
		throws NoSuchObjectException {

		// Goes through getPlanningFolderData so an unknown id throws NoSuchObjectException; the
		// burndown query then uses the GUID of the folder it found.
		PlanningFolderDO pf = getPlanningFolderData(new PlanningFolderKey(planningFolderId));
		return planningFolderRepository.getReleaseBurndownData(pf.getId().getGuid());
	}

	public List<Object[]> isArtifactMoved(String artifactId,UserSessionKey... sessionkey)throws NoSuchObjectException{

		// Repository result returned as is, one Object[] per row.
		return planningFolderRepository.artifactMoved(artifactId);
	}

	public long getPlanningFolderVelocity(String planningFolderId,UserSessionKey... sessionkey){

		// Repository value returned as is.
		return planningFolderRepository.findPlanningFolderVelocity(planningFolderId);
	}

	public List<String> getChildIterationIds(String planningFolderId,UserSessionKey... sessionkey){
		// Child iteration ids straight from the repository; the summary code also handles a null
		// result here.
		return planningFolderRepository.getChildIterationIds(planningFolderId);

	}

	/**
	 * Get PlanningFolder summary counts
	 */
	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
	public PlanningFolderSummaryData getPlanningFolderSummaryCounts(String projectId, FolderPath planningFolderPath, boolean detailedSummary,
			UserSessionKey... sessionKey) throws PermissionDeniedException {

		// Looks up by path with status and release information, which supply the status and
		// release fields copied below.
		PlanningFolderDO planningFolderDO = getPlanningFolderData(planningFolderPath);
		// The helper supplies the counts; the folder's own attributes are then copied over the
		// result.
		PlanningFolderSummaryData summaryData = mPlanningFolderHelper.getPlanningFolderSummaryCounts(projectId, planningFolderPath.getFolderPathString());
		summaryData.setPlanningFolderType(planningFolderDO.getPlanningFolderType().getValue());
		summaryData.setEndDate(planningFolderDO.getEndDate());
		summaryData.setStartDate(planningFolderDO.getStartDate());
		summaryData.setDescription(planningFolderDO.getDescription());
		summaryData.setTitle(planningFolderDO.getTitle());
		summaryData.setId(planningFolderDO.getId().getGuid());
		summaryData.setProjectPath(planningFolderDO.getPath().getProjectPathString());
		summaryData.setPlanningFolderPath(planningFolderDO.getPath().getFolderPathString());
		summaryData.setCapacity(planningFolderDO.getCapacity());
		summaryData.setPointsCapacity(planningFolderDO.getPointsCapacity());

		summaryData.setStatus(planningFolderDO.getStatus());
		summaryData.setStatusClass(planningFolderDO.getStatusClass());
		summaryData.setBurndownViewMode(planningFolderDO.getBurndownViewMode());

		// Release path and id are added only when the user has release view permission on this
		// folder path, and only when they are non-null.
		if(accessControlService.hasGeneralPermission(planningFolderDO.getPath().getProjectPath(), ReleaseType.CATEGORY_VIEW.VIEW,
				planningFolderDO.getPath())){
			if (planningFolderDO.getReleasePath() != null) {
				summaryData.setReleasePath(planningFolderDO.getReleasePath());
			}
			if (planningFolderDO.getReleaseId() != null) {
				summaryData.setReleaseId(planningFolderDO.getReleaseId().getGuid());
			}
		}

		if(detailedSummary) {
			// Detailed mode adds the tracker unit name and multiplier and a velocity figure.
			TrackerUnitKey trackerUnitKey = planningFolderDO.getTrackerUnitId();
			TrackerUnit unit = null;
			String datePreference = "MM/dd/yyyy";
    		try {
    			unit = trackerService.getTrackerUnit(trackerUnitKey);
    			summaryData.setTrackerUnitName(unit.getName());
    			summaryData.setTrackerUnitMultiplier(unit.getMultiplier());
			} catch (NoSuchObjectException e) {
				smLogger.error("Invalid error", e);
			}
			ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
			// The type is matched by case-insensitive name. A Release with a start date, with
			// snapshots enabled, gets the rounded average velocity of its child iterations, or 0
			// if it has none.
			if(planningFolderDO.getStartDate() != null && !configurationDO.getDisablePlanningFolderSnapshot()
					&& EnumPlanningFolderType.Release.getName().equalsIgnoreCase(planningFolderDO.getPlanningFolderType().getValue())) {
				long avgVelocity = 0;
				List<String> childFolderIds = getChildIterationIds(summaryData.getId());
				if(childFolderIds != null && childFolderIds.size() > 0) {
					long totalVelocity = 0;
					for (String folderId : childFolderIds) {
						Number pfVelocity = getPlanningFolderVelocity(folderId, sessionKey);
						totalVelocity += pfVelocity.longValue();
					}
					// Math.round on the double average: 10, 15, 20 give 45/3 = 15; 10 and 15 give
					// 12.5, which rounds to 13.
					avgVelocity = Math.round((double)totalVelocity / childFolderIds.size());
				}
				summaryData.setVelocity(avgVelocity);
			} else if (!configurationDO.getDisablePlanningFolderSnapshot()
					&& EnumPlanningFolderType.Iteration.getName().equalsIgnoreCase(planningFolderDO.getPlanningFolderType().getValue())) {
				long velocity = getPlanningFolderVelocity(summaryData.getId());
				summaryData.setVelocity(velocity);
			} else {
				// -1 marks cases with no velocity: snapshots disabled, a Release without a start
				// date, or any other folder type.
				summaryData.setVelocity(-1L);
			}
		}

		return summaryData;
	}

	/**
	 * Get PlanningFolder summary counts. that are only based on priority
	 */
	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
	public PlanningFolderSummaryData getPlanningFolderSummaryPriorityBasedCounts(PlanningFolderKey planningFolderKey,
			UserSessionKey... sessionKey) throws PermissionDeniedException {

		PlanningFolderDO planningFolderDO;
		try {
			// An unknown key is caught below and rethrown as the unchecked SfSystemException.
			planningFolderDO = getPlanningFolderData(planningFolderKey);
			// Counts come from the helper's SOAP variant, using the project GUID and folder path
			// from the loaded folder.
			PlanningFolderSummaryData summaryData =
				mPlanningFolderHelper.getPlanningFolderSummaryCountsForSoap(planningFolderDO.getProjectId().getGuid(), planningFolderDO.getPath().getFolderPathString());
			summaryData.setPlanningFolderType(planningFolderDO.getPlanningFolderType().getValue());
			summaryData.setEndDate(planningFolderDO.getEndDate());
			summaryData.setStartDate(planningFolderDO.getStartDate());
			summaryData.setDescription(planningFolderDO.getDescription());
			summaryData.setTitle(planningFolderDO.getTitle());
			summaryData.setId(planningFolderDO.getId().getGuid());
			summaryData.setProjectPath(planningFolderDO.getPath().getProjectPathString());
			summaryData.setPlanningFolderPath(planningFolderDO.getPath().getFolderPathString());
			// Release path and id are copied whenever present, with no view-permission test as in
			// getPlanningFolderSummaryCounts, and no velocity or tracker-unit fields are set.
			if (planningFolderDO.getReleasePath() != null) {
				summaryData.setReleasePath(planningFolderDO.getReleasePath());
			}
			if (planningFolderDO.getReleaseId() != null) {
				summaryData.setReleaseId(planningFolderDO.getReleaseId().getGuid());
			}
			summaryData.setCapacity(planningFolderDO.getCapacity());
			summaryData.setPointsCapacity(planningFolderDO.getPointsCapacity());
			summaryData.setStatus(planningFolderDO.getStatus());
			summaryData.setStatusClass(planningFolderDO.getStatusClass());
			summaryData.setBurndownViewMode(planningFolderDO.getBurndownViewMode());
			return summaryData;
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	@Override
	public void prepareForDeletePlanningFolder(IFolder planningFolder, boolean projectDeleteContext) {
		// Forwarded with the project-delete flag unchanged.
		mPlanningFolderHelper.prepareForDeletePlanningFolder(planningFolder, projectDeleteContext);
	}
}
