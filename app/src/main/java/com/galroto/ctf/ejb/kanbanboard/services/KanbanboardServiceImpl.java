/*
 * Manages a project's kanban board configurations: it creates, reads, updates, sets the default,
 * deletes, counts and copies boards from one project to another. All storage goes through the
 * injected JPA repository. Create and update first load the project's trackers from the tracker
 * service, then pass them to the validator along with the requested backlog tracker ids, the
 * statuses, the name and the project's existing board names. Update changes the entity the
 * repository returned in place and issues no separate save call. Copy reads a cached id map for
 * the source and target projects, translates status values and trackers into target ids, and then
 * runs the private create with permission checks turned off.
 */
package com.galroto.ctf.ejb.kanbanboard.services;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.DeleteKanbanboardException;
import com.galroto.ctf.common.exceptions.InvalidKanbanStatusException;
import com.galroto.ctf.common.exceptions.InvalidKanbanboardNameException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.KanbanboardSetDefaultException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardBacklogConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusMapping;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.kanbanboard.domain.JPAKanbanboardConfigRepository;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardBacklogConfig;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardConfig;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardStatusConfig;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardStatusMapping;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * The bean is a singleton with bean-managed concurrency, so the container does not serialize
 * calls. Each business method joins or starts a transaction and passes through the session-context
 * and license interceptors.
 */
@Singleton
@Local(value = KanbanboardService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(value = { SessionContextInterceptor.class,
		LicenseInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class KanbanboardServiceImpl implements KanbanboardService {

	@Inject
	private JPAKanbanboardConfigRepository jpaKanbanboardConfigRepository;

	@Inject
	private AccessControlService accessControlService;
	
	// Checks trackers, backlogs, statuses and the board name before create or update writes
	// anything.
	@Inject
	private KanbanboardPreferenceValidator validator;
	
	@Inject
	TrackerService trackerService;
	
    @Inject
    private TransactionService transactionService;

    @Inject
    private CacheService cacheService;
    
    @Inject
    private FieldHelperBean fieldHelperBean;

	// Only the methods carrying this annotation list required license types; setDefault, delete,
	// copy and count carry none.
	@RequiredLicenseTypes(value = {
			LicenseType.ALM, LicenseType.TRACKERS
	 })
	
	@Override
	public KanbanboardConfig createKanbanboardConfig(final String projectId,
			final String name, List<String> kanbanBacklogDetails,
			List<KanbanStatusData> kanbanStatusDetails, String... userSessionKey)
			throws InvalidProjectException, InvalidTrackerException,
			InvalidTrackerStatusException, KanbanboardNotConfiguredException,
			InvalidKanbanStatusException, InvalidKanbanboardNameException, PermissionDeniedException {
		// The public path always checks permissions; only copyKanbanBoardConfiguration passes
		// false.
		return createKanbanboardConfig(projectId, name, kanbanBacklogDetails, kanbanStatusDetails,
				true, userSessionKey);
	}

	private KanbanboardConfig createKanbanboardConfig(final String projectId,
			final String name, List<String> kanbanBacklogDetails,
			List<KanbanStatusData> kanbanStatusDetails,
			boolean checkPermission, String... userSessionKey)
			throws InvalidProjectException, InvalidTrackerException,
			InvalidTrackerStatusException, KanbanboardNotConfiguredException,
			InvalidKanbanStatusException, InvalidKanbanboardNameException, PermissionDeniedException {
		
		// If the project is missing, the tracker service throws NoSuchObjectException, and the
		// helper turns it into InvalidProjectException.
		List<TrackerData> trackerDetails = getTrackerDetailsForProject(
				new ProjectKey(projectId), checkPermission);
		// Create passes 0 here, while update passes the board's own surrogate id.
		List<String> allBoardNames = jpaKanbanboardConfigRepository.findAllBoardNames(projectId, 0);
		// Validation runs before any repository write, so a rejected request creates nothing.
		validator.validateAll(trackerDetails, kanbanBacklogDetails,
				kanbanStatusDetails, name, allBoardNames);
		
		KanbanboardConfig kanbanConfigInfo = null;
		String currentUserId = transactionService.getCurrentUserKey();
		KanbanboardConfig defaultConfig = jpaKanbanboardConfigRepository.findDefaultKanbanboardConfig(projectId);
		boolean isDefault = false;
		// The first board in a project becomes its default. In an empty project the lookup returns
		// null and isDefault is true; a second board finds that default and is created with false.
		if(defaultConfig == null){
			isDefault = true;
		}
		kanbanConfigInfo = jpaKanbanboardConfigRepository.create(projectId, name, isDefault, kanbanBacklogDetails,
				kanbanStatusDetails, currentUserId);
		return kanbanConfigInfo;
	}

	@RequiredLicenseTypes(value = {
			LicenseType.ALM, LicenseType.TRACKERS
	 })
	@Override
	public KanbanboardConfig getKanbanboardConfig(final int boardConfigId,
			String... userSessionKey) throws KanbanboardNotConfiguredException, PermissionDeniedException {

		// Never returns null; a missing id raises KanbanboardNotConfiguredException instead.
		KanbanboardConfig kanbanConfigInfo = jpaKanbanboardConfigRepository
				.findKanbanboardConfig(boardConfigId);

		if (kanbanConfigInfo != null) {
			return kanbanConfigInfo;
		}
		throw new KanbanboardNotConfiguredException();
	}

	@RequiredLicenseTypes(value = {
			LicenseType.ALM, LicenseType.TRACKERS
	 })
	@Override
	public void setKanbanboardConfig(int boardConfigId,
			final String name, List<String> latestKanbanBacklogDetails,
			List<KanbanStatusData> latestKanbanStatusDetails,
			String... userSessionKey) throws NoSuchObjectException, InvalidProjectException, InvalidTrackerException, InvalidTrackerStatusException, KanbanboardNotConfiguredException, InvalidKanbanboardNameException, InvalidKanbanStatusException, PermissionDeniedException {
		
		KanbanboardConfig originalKanbanboardConfig = jpaKanbanboardConfigRepository.findKanbanboardConfig(boardConfigId);
		if(originalKanbanboardConfig == null){
			// The exception message is the board id turned into text.
			throw new NoSuchObjectException(String.valueOf(boardConfigId));
		} 
		
		// Permission is always checked on update, unlike the copy path into create.
		List<TrackerData> trackerDetails = getTrackerDetailsForProject(
				new ProjectKey(originalKanbanboardConfig.getProjectId()),
				true);
				List<String> allBoardNames = jpaKanbanboardConfigRepository.findAllBoardNames(originalKanbanboardConfig.getProjectId(), originalKanbanboardConfig.getSurrogateId());
				validator.validateAll(trackerDetails, latestKanbanBacklogDetails,
						latestKanbanStatusDetails, name, allBoardNames);

		// The name is set only after validation passes, so a rejected name leaves the entity
		// unchanged.
		originalKanbanboardConfig.setName(name);
		String currentUserId = transactionService.getCurrentUserKey();
		// The timestamp is taken before the collections change and stored at the end.
		Date date = new Date();

		Set<JPAKanbanboardBacklogConfig> originalKanbanBacklogList = originalKanbanboardConfig
				.getKanbanboardBacklogConfig();

		// Keep backlogs that are still requested, drop the rest; what remains in the list is added below
		Iterator<JPAKanbanboardBacklogConfig> iterator = originalKanbanBacklogList.iterator();
		while (iterator.hasNext()) {
			JPAKanbanboardBacklogConfig kanbanboardBacklogConfig = iterator.next();
			String backlogTrackerId = kanbanboardBacklogConfig
					.getBacklogTrackerId();
			// This removes the id from the caller's list, so the caller sees that list changed.
			// For example, if the stored backlogs are {A,B} and the request is [B,C], A is
			// dropped, B is kept, and the list shrinks to [C].
			if (latestKanbanBacklogDetails.contains(backlogTrackerId)) {
				latestKanbanBacklogDetails.remove(backlogTrackerId);
				
			} else {
				// The back-reference is cleared before the entry leaves the set, so both sides of
				// the association agree.
				kanbanboardBacklogConfig
						.setKanbanboardConfig(null);
				iterator.remove();
			}
		}

		// At this point the list holds only tracker ids that had no stored backlog, and each one
		// gets a new entity linked to this board.
		for (String trackerId : latestKanbanBacklogDetails) {
			JPAKanbanboardBacklogConfig kanbanboardBacklogConfig = new JPAKanbanboardBacklogConfig();
			kanbanboardBacklogConfig.setBacklogTrackerId(trackerId);
			kanbanboardBacklogConfig
					.setKanbanboardConfig(
							(JPAKanbanboardConfig) originalKanbanboardConfig);
			originalKanbanBacklogList
					.add(kanbanboardBacklogConfig);
		}

		// Statuses are rebuilt rather than matched: every non-null stored status is removed, then
		// the request's statuses are added as new entities.
		List<JPAKanbanboardStatusConfig> originalKanbanStatuses = originalKanbanboardConfig.getKanbanboardStatusConfig();
		Iterator<JPAKanbanboardStatusConfig> iterator1 = originalKanbanStatuses.iterator();
			while (iterator1.hasNext()) {
				JPAKanbanboardStatusConfig kanbanStatusConfig = iterator1
						.next();
				// Null entries are skipped and stay in the list.
				if (kanbanStatusConfig != null) {

					Set<JPAKanbanboardStatusMapping> originalKanbanboardStatusMappings = kanbanStatusConfig
							.getKanbanboardStatusMapping();
					Iterator<JPAKanbanboardStatusMapping> mappIterator = originalKanbanboardStatusMappings.iterator();
					
					while (mappIterator.hasNext()) {
						JPAKanbanboardStatusMapping kanbantatusMapping = mappIterator
								.next();
						// Each mapping is unlinked from its status before removal, and the status
						// is then unlinked from the board.
						kanbantatusMapping.setKanbanboardStatusConfig(null);
						mappIterator.remove();
					}
					kanbanStatusConfig.setKanbanboardConfig(null);
					iterator1.remove();
				}
			}

		// This variable is reassigned with a fresh set for each status that has tracker statuses.
		// A status with a null or empty list gets no mapping set assigned here.
		Set<JPAKanbanboardStatusMapping> kanbanboardStatusMappings = null;
		// A null status list leaves the board without statuses, as create does.
		for (KanbanStatusData kanbanStatus : latestKanbanStatusDetails != null ? latestKanbanStatusDetails
				: new ArrayList<KanbanStatusData>()) {
			JPAKanbanboardStatusConfig kanbanboardStatusConfig = new JPAKanbanboardStatusConfig();

			kanbanboardStatusConfig.setName(kanbanStatus
					.getName());
			kanbanboardStatusConfig.setDescription(kanbanStatus
					.getDescription());
			kanbanboardStatusConfig
					.setIsCountWip(kanbanStatus.isCountWip());
			kanbanboardStatusConfig
					.setCountWipMin(kanbanStatus.getCountWipMin());
			kanbanboardStatusConfig
					.setCountWipMax(kanbanStatus.getCountWipMax());

			kanbanboardStatusConfig
					.setKanbanboardConfig((JPAKanbanboardConfig) originalKanbanboardConfig);

			if (kanbanStatus.getTrackerStatusList() != null
					&& !kanbanStatus.getTrackerStatusList()
							.isEmpty()) {

				// A LinkedHashSet keeps the tracker statuses in the order the request gives them.
				kanbanboardStatusMappings = new LinkedHashSet<JPAKanbanboardStatusMapping>();
				for (String trackerStatus : kanbanStatus
						.getTrackerStatusList()) {
					JPAKanbanboardStatusMapping kanbanboardStatusMapping = new JPAKanbanboardStatusMapping();
					kanbanboardStatusMapping
							.setTrackerStatusId(trackerStatus);
					kanbanboardStatusMapping
							.setKanbanboardStatusConfig(kanbanboardStatusConfig);
					kanbanboardStatusMappings
							.add(kanbanboardStatusMapping);
				}
				kanbanboardStatusConfig
						.setKanbanboardStatusMapping(kanbanboardStatusMappings);
			}
			// New statuses are appended in request order, so their order in the list follows the
			// input.
			originalKanbanStatuses
					.add(kanbanboardStatusConfig);

		}
		// The last-modified stamp and user are written only after every collection change has
		// succeeded.
		originalKanbanboardConfig.setDateLastModified(date);
		originalKanbanboardConfig.setLastModifiedById(currentUserId);
		
	}
	
	@RequiredLicenseTypes(value = {
			LicenseType.ALM, LicenseType.TRACKERS
	 })
	@Override
	public Iterable<KanbanboardConfig> getAllKanbanboardConfigs(String projectId,
			String... userSessionKey) throws KanbanboardNotConfiguredException, PermissionDeniedException {

		Iterable<KanbanboardConfig> kanbanConfigs = jpaKanbanboardConfigRepository.findAllKanbanBoardConfigs(projectId);

		// An empty result is treated like null, so callers either get at least one board or an
		// exception.
		if (kanbanConfigs != null && kanbanConfigs.iterator().hasNext()) {
			return kanbanConfigs;
		}
		throw new KanbanboardNotConfiguredException();
	}


	@RequiredLicenseTypes(value = {
			LicenseType.ALM, LicenseType.TRACKERS
	 })
	@Override
	public KanbanboardConfig getDefaultKAnbanboardConfig(String projectId,
			String... userSessionKey) throws KanbanboardNotConfiguredException, PermissionDeniedException {
		
		KanbanboardConfig config = jpaKanbanboardConfigRepository.findDefaultKanbanboardConfig(projectId);
		if(config != null){
			return config;
		} 
		throw new KanbanboardNotConfiguredException();
		 
	}

	
	// Both lookups below can throw KanbanboardNotConfiguredException, which is reported as
	// KanbanboardSetDefaultException.
	@Override
	public void setDefaultKanbanboardConfig(int boardConfigId, String... userSessionKey) throws KanbanboardSetDefaultException, PermissionDeniedException {
	
			try {
				KanbanboardConfig config = getKanbanboardConfig(boardConfigId);
				Iterable<KanbanboardConfig> projectConfigs = getAllKanbanboardConfigs(config.getProjectId());
				// The flag is cleared on every board of the project, including the target, and
				// then set on the target alone. Afterwards exactly one board among those returned
				// is the default.
				for(KanbanboardConfig projectConfig: projectConfigs){
					projectConfig.setIsDefault(false);
				}
				config.setIsDefault(true);
			} catch (KanbanboardNotConfiguredException e) {
				throw new KanbanboardSetDefaultException();
			}
	}
	
	@Override
	public void deleteKanbanboard(int boardConfigId, String... userSessionKey) throws DeleteKanbanboardException, KanbanboardNotConfiguredException, PermissionDeniedException {
	
		KanbanboardConfig config;
			// A missing board lets KanbanboardNotConfiguredException pass through to the caller.
			config = getKanbanboardConfig(boardConfigId);
			// A default board is refused here, so deleting it needs another board made the default
			// first.
			if(!config.getIsDefault()){
				jpaKanbanboardConfigRepository.remove(config);
			} else  {
				throw new DeleteKanbanboardException("Cannot delete the default board");
			}
	}
	
	// Trackers are fetched with the session key from the transaction service, falling back to
	// anonymous, rather than the varargs key. A missing project becomes InvalidProjectException,
	// and both kinds of permission denial are wrapped in SfSystemException.
	private List<TrackerData> getTrackerDetailsForProject(
			ProjectKey projectKey, boolean checkPermission)
			throws InvalidProjectException {
		List<TrackerData> trackerList = null;
		try {
			trackerList = trackerService.getTrackersForBoards(
					projectKey, checkPermission,
					transactionService.getUserSessionKeyAnonymousIfNull());
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new InvalidProjectException();
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		}
		return trackerList;
	}
	
	@Override
	public void copyKanbanBoardConfiguration(String sourceProjectId,
			String targetProjectId, String... userSessionKey)
			throws KanbanboardNotConfiguredException,
			PermissionDeniedException {

        // The cache key is the source project id followed by the target project id. In the map,
        // source ids are keys and target ids are values; it serves both status fields here and
        // backlog trackers further down.
        Map guidMap =  (Map) cacheService.getCachedObject("TemplatedObjectsCache", sourceProjectId+targetProjectId);
		Map<FieldDO, FieldDO> sourceTargetStatusMap = new HashMap<FieldDO, FieldDO>();
		try {
			Iterator entries = guidMap.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry statusFieldMap = (Map.Entry) entries.next();
				String sourceStatusFieldId = statusFieldMap.getKey().toString();
				// Only keys starting with this prefix are loaded as fields, and each source field
				// is paired with the field named by its mapped target id.
				if (sourceStatusFieldId.startsWith("fild")) {
					
					FieldDO sourceFieldDO = fieldHelperBean
							.getFieldData(new FieldKey(sourceStatusFieldId));
					
					FieldKey targetStatusKey = new FieldKey(statusFieldMap.getValue().toString());
					FieldDO targetFieldDO = fieldHelperBean.getFieldData(targetStatusKey);
					
					sourceTargetStatusMap.put(sourceFieldDO,
							targetFieldDO);
				}
			}

			Iterable<KanbanboardConfig> projectConfigs = null;
			try {
				// A source project without boards leaves projectConfigs null, so the copy ends
				// quietly.
				projectConfigs = getAllKanbanboardConfigs(sourceProjectId);
			} catch (KanbanboardNotConfiguredException e) {
				// source project has no boards to copy
			}

			if (projectConfigs != null) {
				for (KanbanboardConfig projectConfig : projectConfigs) {
					List<? extends KanbanboardStatusConfig> kanbanboardStatusConfigs = projectConfig
							.getKanbanboardStatusConfig();
					// For each source board, the backlog ids, target tracker ids and status data
					// are collected afresh.
					List<String> kanbanBacklogDetails = new ArrayList<String>();
					Set<String> targetTrackeyIds = new HashSet<String>();
					List<KanbanStatusData> kanbanStatusDetails = new ArrayList<KanbanStatusData>();
					for (KanbanboardStatusConfig kanbanboardStatusConfig : kanbanboardStatusConfigs) {
						List<String> statusMapping = new ArrayList<String>();
						// The source status's surrogate id is carried into the new status data
						// unchanged.
						int statusId = kanbanboardStatusConfig.getSurrogateId();
						String name = kanbanboardStatusConfig.getName();
						String description = kanbanboardStatusConfig
								.getDescription();
						boolean isCountWip = kanbanboardStatusConfig
								.getIsCountWip();
						int countWipMin = kanbanboardStatusConfig
								.getCountWipMin();
						int countWipMax = kanbanboardStatusConfig
								.getCountWipMax();
						Set<? extends KanbanboardStatusMapping> kanbanboardStatusMappings = kanbanboardStatusConfig
								.getKanbanboardStatusMapping();

						List<String> sourceStatusValueIDs = new ArrayList<String>();
						for (KanbanboardStatusMapping kanbanboardStatusMapping : kanbanboardStatusMappings) {
							sourceStatusValueIDs.add(kanbanboardStatusMapping
									.getTrackerStatusId());
						}

						List<String> targetStatusFieldValueID = new ArrayList<String>();

						// The result is keyed by target value id, and its keys become the copied
						// status's tracker status list. It is a HashMap, so that list's order does
						// not follow the source mapping order.
						Map<String, String> targetStatusMap = getTargetTrackerStatusValuesMap(
								sourceStatusValueIDs, sourceTargetStatusMap);
						targetStatusFieldValueID.addAll(targetStatusMap
								.keySet());
						
						KanbanboardConfig kanbanboardConfig = kanbanboardStatusConfig
								.getKanbanboardConfig();
						Set<? extends KanbanboardBacklogConfig> kanbanboardBacklogConfigs = kanbanboardConfig
								.getKanbanboardBacklogConfig();

						// One label is built for every pair of target status and backlog tracker,
						// as tracker title, a dash, then value text. For example, tracker "Bugs"
						// and value "Open" give "Bugs-Open"; 2 statuses and 3 trackers give 6
						// labels.
						for (String targetStatus : targetStatusFieldValueID) {
							for (KanbanboardBacklogConfig kanbanboardBacklogConfig : kanbanboardBacklogConfigs) {
								TrackerKey targetTrackerKey = new TrackerKey(
										(String) guidMap
												.get(kanbanboardBacklogConfig
														.getBacklogTrackerId()));
								// Trackers are read with an empty session key array, and the
								// target tracker's guid is collected for the backlog list.
								TrackerDO trackerDO = trackerService
										.getTrackerData(targetTrackerKey, new UserSessionKey[]{});
								String title = trackerDO.getTitle();
								targetTrackeyIds.add(trackerDO.getId()
										.getGuid());
								statusMapping.add(title + "-"
										+ targetStatusMap.get(targetStatus));
							}
						}
						KanbanStatusData kanbanStatusData = new KanbanStatusData(
								statusId, name, description, isCountWip,
								countWipMin, countWipMax,
								targetStatusFieldValueID, statusMapping);
						kanbanStatusDetails.add(kanbanStatusData);
					}
					// Backlog trackers are resolved again here so that a board with no statuses
					// still gets its backlogs. The set drops ids already added above.
					for (KanbanboardBacklogConfig backlogConfig : projectConfig.getKanbanboardBacklogConfig()) {
						TrackerKey backlogTrackerKey = new TrackerKey(
								(String) guidMap.get(backlogConfig.getBacklogTrackerId()));
						targetTrackeyIds.add(trackerService
								.getTrackerData(backlogTrackerKey, new UserSessionKey[]{})
								.getId().getGuid());
					}
					kanbanBacklogDetails.addAll(targetTrackeyIds);
					// The board keeps its source name, but it is validated against the target
					// project's trackers and existing names. A clash throws an exception that is
					// wrapped below.
					KanbanboardConfig config = createKanbanboardConfig(targetProjectId,
							projectConfig.getName(), kanbanBacklogDetails,
							kanbanStatusDetails, false, userSessionKey);
					// If the target had no default, create already flagged this board. setDefault
					// then makes it the only default among the target's boards.
					if (projectConfig.getIsDefault()) {
						setDefaultKanbanboardConfig(config.getSurrogateId());
					}
				}
			}

		} catch ( NoSuchObjectException
				| InvalidProjectException | InvalidTrackerException | InvalidTrackerStatusException | 
				KanbanboardSetDefaultException | InvalidKanbanStatusException | 
				InvalidKanbanboardNameException e) {
			// Every checked failure during the copy is rethrown as SfSystemException.
			throw new SfSystemException(e);
		}
	}

	// Translates source status value ids by their text. For each id, it finds a source field value
	// with that id, reads its text, and stores the first target value with equal text. For
	// example, source id X with text "Open" and target value Y with text "Open" gives Y mapped to
	// "Open". Ids that have no match add nothing.
	private Map<String, String> getTargetTrackerStatusValuesMap(
			List<String> sourceStatusValueIDs,
			Map<FieldDO, FieldDO> sourceTargetStatusMap) {
		Map<String, String> targetStatusMap = new HashMap<String, String>();

		for (String sourceStatusValueID : sourceStatusValueIDs) {
			for (Map.Entry<FieldDO, FieldDO> entry : sourceTargetStatusMap
					.entrySet()) {
				for (FieldValueDO fieldValueDO : entry.getKey()
						.getFieldValues()) {
					if (fieldValueDO.getId().toString()
							.equals(sourceStatusValueID)) {
						String sourceStatusValue = fieldValueDO.getValue();
						for (FieldValueDO targetFieldValueDO : entry.getValue().getFieldValues()) {
							if (targetFieldValueDO.getValue().equals(sourceStatusValue)) {
								targetStatusMap.put(targetFieldValueDO.getId().getGuid(), sourceStatusValue);
								// Only the first target value with the same text is used for each
								// match.
								break;
							}
						}
					}
				}
			}
		}

		return targetStatusMap;
	}

	@Override
	public int getKanbanBoardCount(String projectId, String... userSessionKey) {
		
		// The count comes straight from the repository, with no license check and no exception
		// translation.
		return jpaKanbanboardConfigRepository.getKanbanBoardCount(projectId);
	}
	

}
