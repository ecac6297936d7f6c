/*
 * Checks taskboard preference writes against the project's trackers before they reach the
 * repository. Each path first fetches the project's board trackers through TrackerHelper for the
 * current user. It then hands them to TaskboardPreferenceValidator: validateAll guards create and
 * update, while reads use the per-field checks to prune settings that no longer match. Updates
 * merge new settings into the stored entity in place. Copying rebuilds a source project's
 * preference with target ids and creates it through the same validated create path.
 */
package com.galroto.ctf.ejb.taskboard.services;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTrackerEffortException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardBacklogPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardStatusPreference;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.ejb.taskboard.domain.TaskboardPreferenceRepository;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.server.taskboard.jpa.JPATaskboardBacklogPreference;
import com.galroto.ctf.server.taskboard.jpa.JPATaskboardPreference;
import com.galroto.ctf.server.taskboard.jpa.JPATaskboardStatusPreference;
import com.galroto.ctf.tracker.ejb.TrackerHelper;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class TaskboardHelperImpl implements TaskboardHelper {

	@Inject
	private TaskboardPreferenceRepository taskboardPreferenceRepository;

	@Inject
	private TrackerHelper trackerHelper;

	@Inject
	private AuthenticationService authenticationService;

	/**
	 * validateAll throws on bad input for create and update, while isTrackerEffortValid and
	 * isTrackerStatusValid return booleans that the read path uses for pruning.
	 */
	@Inject
	private TaskboardPreferenceValidator validator;
	
	@Inject
	private FieldHelperBean fieldHelperBean;
	
	@Inject
	private FieldValueHelperBean fieldValueHelperBean;
	
	@Inject
	private CacheService cacheService;
	
	@Override
	public TaskboardPreference createTaskboardPreference(String projectId,
			String taskTrackerId, String taskEffortField,
			Map<String, String> backlogTrackerDetail,
			List<String> taskboardStatuses)
			throws InvalidProjectException, InvalidTrackerException,
			InvalidTrackerStatusException, InvalidTrackerEffortException,
			InvalidTaskboardPreferenceException,
			TaskboardNotConfiguredException {
		// Public entry points check the current user's permission; only copyTaskBoardPreference
		// passes false.
		return createTaskboardPreference(projectId, taskTrackerId,  taskEffortField, backlogTrackerDetail, taskboardStatuses, true);
	}

	private TaskboardPreference createTaskboardPreference(String projectId,
			String taskTrackerId, String taskEffortField,
			Map<String, String> backlogTrackerDetail,
			List<String> taskboardStatuses, boolean checkPermission)
			throws InvalidProjectException, InvalidTrackerException,
			InvalidTrackerStatusException, InvalidTrackerEffortException,
			InvalidTaskboardPreferenceException,
			TaskboardNotConfiguredException {

		// Trackers are fetched and validateAll runs before create, so invalid input throws one of
		// the declared exceptions and nothing is created.
		List<TrackerData> trackerDetails = getTrackerDetailsForProject(new ProjectKey(projectId), checkPermission);
		validator.validateAll(trackerDetails, taskTrackerId, taskEffortField, backlogTrackerDetail, taskboardStatuses);
		TaskboardPreference taskboardPreference = taskboardPreferenceRepository.create(projectId, taskTrackerId,
						taskEffortField, backlogTrackerDetail, taskboardStatuses);

		return taskboardPreference;
	}

	@Override
	public TaskboardPreference getTaskboardPreferenceByProjectId(
			String projectId) throws InvalidProjectException,
			TaskboardNotConfiguredException {
		return getTaskboardPreferenceByProjectId(projectId, true);
	}

	private TaskboardPreference getTaskboardPreferenceByProjectId(
			String projectId, boolean checkPermission)
			throws InvalidProjectException, TaskboardNotConfiguredException {

		// The pruning below edits the object returned by this detached lookup; when nothing is
		// found, the method ends in TaskboardNotConfiguredException.
		TaskboardPreference preference = taskboardPreferenceRepository
				.findTaskboardPreferenceByProjectIdDetached(projectId);

		if (preference != null) {

			// clear effort fields and drop statuses that are no longer valid for the trackers
			List<TrackerData> trackerDetails = getTrackerDetailsForProject(new ProjectKey(projectId),
							checkPermission);
			// An effort field that fails validation for the task tracker is cleared to null rather
			// than raising an error, so the rest of the preference can still be read.
			boolean isTaskTrackerSizingPreferenceValid =  validator.isTrackerEffortValid(
					preference.getTaskTrackerId(),
					preference.getTaskEffortField(), trackerDetails);
			if (!isTaskTrackerSizingPreferenceValid) {
				preference.setTaskEffortField(null);
			}
			
			for (TaskboardBacklogPreference backlogPreference : preference
					.getTaskboardBacklogPreferences()) {
				// Each backlog row is checked against its own tracker; only its size field is
				// cleared, and the row stays.
				boolean isThisBacklogPreferenceValid = validator.isTrackerEffortValid(backlogPreference.getBacklogTrackerId(),
						backlogPreference.getBacklogSizeField(), trackerDetails);
				if (!isThisBacklogPreferenceValid) {
					backlogPreference.setBacklogSizeField(null);
				}
			}

			List<TaskboardStatusPreference> statusList = preference
					.getTaskboardStatusPreferences();

			// Removal goes through the iterator so the list can shrink while it is walked; for
			// example, stored statuses [A, B] with B no longer valid on the task tracker come back
			// as [A].
			Iterator<TaskboardStatusPreference> iterator = statusList
					.iterator();
			while (iterator.hasNext()) {
				TaskboardStatusPreference statusPreference = iterator.next();
				boolean isValid = validator.isTrackerStatusValid(preference.getTaskTrackerId(),
						statusPreference.getTaskStatus(), trackerDetails);
				if (!isValid) {
					iterator.remove();
				}
			}

			return preference;
		}
		throw new TaskboardNotConfiguredException();
	}

	@Override
	public void setTaskboardPreference(TaskboardPreference taskboardPreference)
			throws NoSuchObjectException {
		// No validation happens on this path; the object goes straight to the repository.
		taskboardPreferenceRepository.setTaskboardPreference(taskboardPreference);
	}

	@Override
	public void setTaskboardPreference(String projectId, String taskTrackerId,
			String taskEffortField, Map<String, String> latestBacklogTrackerDetail,
			List<String> taskboardStatuses) throws NoSuchObjectException,
			InvalidTrackerException, InvalidProjectException,
			InvalidTrackerEffortException, InvalidTrackerStatusException,
			InvalidTaskboardPreferenceException,
			TaskboardNotConfiguredException {

		// Validation runs against the new values before the stored preference is loaded, so bad
		// input fails before anything changes.
		List<TrackerData> trackerDetails = getTrackerDetailsForProject(new ProjectKey(projectId), true);
		validator.validateAll(trackerDetails, taskTrackerId,
				taskEffortField, latestBacklogTrackerDetail, taskboardStatuses);

		// The plain finder is used here, not the detached one, and no save call follows; every
		// change below is made directly on this entity and its child collections.
		TaskboardPreference originalTaskboardPreference =
				taskboardPreferenceRepository.findTaskboardPreferenceByProjectId(projectId);


		if (originalTaskboardPreference == null) {
			throw new NoSuchObjectException(projectId);
		}

		originalTaskboardPreference.setTaskTrackerId(taskTrackerId);
		originalTaskboardPreference.setTaskEffortField(taskEffortField);

		// A tracker in both the stored and the new settings keeps its row and takes the new size
		// field when it differs, or when the new one is empty and the old one is not; a tracker
		// missing from the new map loses its row. For example, stored {T1=F1, T2=F2} and new
		// {T1=F9, T3=F3} update T1 to F9, drop T2, and add T3 below.
		Set<JPATaskboardBacklogPreference> originalBacklogList = (Set<JPATaskboardBacklogPreference>) originalTaskboardPreference
				.getTaskboardBacklogPreferences();
		//resolve the Conflict between the new data and the original data

		Iterator<JPATaskboardBacklogPreference> iterator = originalBacklogList
				.iterator();
		while (iterator.hasNext()) {
			JPATaskboardBacklogPreference taskboardBacklogPreference = iterator
					.next();
			String backlogTrackerId = taskboardBacklogPreference.getBacklogTrackerId();
			String backlogEffort = taskboardBacklogPreference
					.getBacklogSizeField();
			if (latestBacklogTrackerDetail.containsKey(backlogTrackerId)) {
				boolean isEffortEmpty = StringUtil.isEmpty(latestBacklogTrackerDetail
						.get(backlogTrackerId));
				if (isEffortEmpty && !StringUtil.isEmpty(backlogEffort)) {
					taskboardBacklogPreference.setBacklogSizeField(latestBacklogTrackerDetail
							.get(backlogTrackerId));
				} else if(!isEffortEmpty && !latestBacklogTrackerDetail
							.get(backlogTrackerId).equals(backlogEffort)){
						//update the original
						taskboardBacklogPreference.setBacklogSizeField(latestBacklogTrackerDetail
								.get(backlogTrackerId));
					}
				// Removing matched keys changes the caller's map, so after this loop it holds only
				// trackers with no stored row, and the next loop adds those.
				latestBacklogTrackerDetail.remove(backlogTrackerId);
			} else {
				// The child is unlinked from its parent as well as removed from the set, so
				// neither side still refers to the other.
				taskboardBacklogPreference.setTaskboardPreference(null);
				iterator.remove();
			}
		}

		// all the left backlogs are new Backlogs
		Set<Map.Entry<String, String>> entries = latestBacklogTrackerDetail
				.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			JPATaskboardBacklogPreference taskboardBacklogPreferences = new JPATaskboardBacklogPreference();
			taskboardBacklogPreferences.setBacklogTrackerId(entry.getKey());
			taskboardBacklogPreferences.setBacklogSizeField(entry.getValue());
			taskboardBacklogPreferences.setTaskboardPreference((JPATaskboardPreference)originalTaskboardPreference);
			originalBacklogList.add(taskboardBacklogPreferences);
		}

		// Statuses are not merged: every stored row is unlinked and removed, and then the new list
		// is added in its given order, so the result matches taskboardStatuses.
		List<JPATaskboardStatusPreference> originalStatuses = originalTaskboardPreference.getTaskboardStatusPreferences();
		Iterator<JPATaskboardStatusPreference> iterator1 = originalStatuses.iterator();
		while(iterator1.hasNext())
		{
		    JPATaskboardStatusPreference taskboardStatusPreference = iterator1.next();
		    taskboardStatusPreference.getTaskStatus();
	    	taskboardStatusPreference.setTaskboardPreference(null);
	    	iterator1.remove();
	    }
		
		for (String addedStatus : taskboardStatuses) {
		     JPATaskboardStatusPreference taskboardStatusPreference = new JPATaskboardStatusPreference();
		     taskboardStatusPreference.setTaskStatus(addedStatus);
		     taskboardStatusPreference.setTaskboardPreference((JPATaskboardPreference)originalTaskboardPreference);
		     originalStatuses.add(taskboardStatusPreference);
		}
	}

	/**
	 * A permission denial is wrapped in SfSystemException, which must be unchecked because it is
	 * not declared here. An unknown project becomes InvalidProjectException, and the original
	 * cause is not kept.
	 */
	private List<TrackerData> getTrackerDetailsForProject(ProjectKey projectKey, boolean checkPermission) throws InvalidProjectException {

		List<TrackerData> trackerList = null;
		try {
			trackerList = trackerHelper.getTrackersForBoards(projectKey,
					authenticationService.getCurrentUser(), checkPermission);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new InvalidProjectException();
		}
		return trackerList;
	}

	@Override
	public void copyTaskBoardPreference(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey) throws InvalidProjectException,
			NoSuchObjectException, InvalidTrackerEffortException,
			InvalidTrackerException, InvalidTaskboardPreferenceException,
			TaskboardNotConfiguredException, InvalidTrackerStatusException {
		// The cache entry, keyed by the source GUID followed by the target GUID, maps each source
		// object id to the id of its counterpart in the target project; tracker ids below are
		// translated through it.
		Map guidMap = (Map) cacheService.getCachedObject("TemplatedObjectsCache", sourceProjectKey.getGuid()+targetProjectKey.getGuid());
		TaskboardPreference taskboardPreference = null;
		try {
			// The source is read without a permission check, with stale settings already pruned; a
			// source with no preference makes the copy return without doing anything.
			taskboardPreference = getTaskboardPreferenceByProjectId(sourceProjectKey.getGuid(), false);
		} catch (TaskboardNotConfiguredException e) {
			return;
		}
		String targetTaskTrackerId = ((String)guidMap.get(taskboardPreference.getTaskTrackerId()));
		String taskEffortField = null;
		if(!StringUtil.isEmpty(taskboardPreference.getTaskEffortField()))
		{
			// Fields are matched by name: the source field's name is looked up on the mapped
			// target tracker, and that field's id is used.
			FieldDO srcField = fieldHelperBean.getFieldData(new FieldKey(taskboardPreference.getTaskEffortField()));
			taskEffortField = fieldHelperBean.getField(new TrackerKey(targetTaskTrackerId), srcField.getName()).getId();
		}
		Map<String, String> backlogEfforts = new HashMap<String, String>();
		for (TaskboardBacklogPreference backlogPreference : taskboardPreference.getTaskboardBacklogPreferences()) {
			String key = ((String)guidMap.get(backlogPreference.getBacklogTrackerId()));
			String destFld = null;
			if(!StringUtil.isEmpty(backlogPreference.getBacklogSizeField()))
			{
				FieldDO srcFld = fieldHelperBean.getFieldData(new FieldKey(backlogPreference.getBacklogSizeField()));
				destFld = fieldHelperBean.getField(new TrackerKey(key), srcFld.getName()).getId();
			}
			// A source backlog with an empty size field is copied as null under the mapped tracker
			// id.
			backlogEfforts.put(key, destFld);
		}
		
		// Statuses are matched by display text: each source status id maps to its text, and the
		// target's text maps back to its id. So source id s1 with text Open becomes the target id
		// whose text is Open; a text absent from the target gives null.
		Field srcStatusField = fieldHelperBean.getField(new TrackerKey(taskboardPreference.getTaskTrackerId()), "status");
		List<FieldValue> srcFieldValues = fieldValueHelperBean.getFieldValues(srcStatusField);
		Map<String, String> srcStatusMap = new HashMap<String, String>();
		for(FieldValue fv:srcFieldValues)
			srcStatusMap.put(fv.getId(), fv.getValue());
		
		Field targetStatusField = fieldHelperBean.getField(new TrackerKey(((String)guidMap.get(taskboardPreference.getTaskTrackerId()))), "status");
		List<FieldValue> targetFieldValues = fieldValueHelperBean.getFieldValues(targetStatusField);
		Map<String, String> targetStatusMap = new HashMap<String, String>();
		for(FieldValue fv:targetFieldValues)
			targetStatusMap.put(fv.getValue(), fv.getId());
		
		List<String> statusList = new ArrayList<String>();
		for(TaskboardStatusPreference statusPreference:taskboardPreference.getTaskboardStatusPreferences())
			statusList.add(targetStatusMap.get(srcStatusMap.get(statusPreference.getTaskStatus())));

		// The copy goes through the validating create path with permission checks off, so the
		// translated values must pass validateAll for the target's trackers.
		createTaskboardPreference(targetProjectKey.getGuid(), targetTaskTrackerId,
				taskEffortField, backlogEfforts, statusList, false);
	}

	@Override
	public int getTaskBoardCount(String id) {
		return taskboardPreferenceRepository.getTaskBoardCount(id);
	}
}
