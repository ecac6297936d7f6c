/*
 * Serves task and task-group operations as a singleton EJB with local and remote views, handing
 * most work to the injected helper beans, the static TaskListQuery and TaskGroupListQuery classes,
 * and platform services. Many public methods pass verifyALMUser first, either directly or through
 * getTaskHelper()/getTaskGroupHelper(), which hand back the shared helpers only after that license
 * check; the boolean overloads let some callers skip it. Calls that create, change, move or delete
 * tasks then have the group helper recompute status rollups for the groups involved. start() runs
 * once after injection and stop() undoes its listener registration.
 */
package com.galroto.ctf.task.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.task.ejb.impl.TaskAlertPreferenceHelperBean;
import com.galroto.ctf.task.ejb.impl.TaskGroupHelperBean;
import com.galroto.ctf.task.ejb.impl.TaskHelperBean;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.task.service.TaskServiceRemote;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.taskmgr.TaskEventListener;
import com.jalvinex.sf.server.apps.taskmgr.TaskGroupListQuery;
import com.jalvinex.sf.server.apps.taskmgr.TaskListQuery;
import com.jalvinex.sf.server.apps.taskmgr.TaskOverdueJob;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.relationships.TaskDependencyRelationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.InvalidDestinationPathException;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.relationship.Relatable;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.InvalidRollupPreferenceException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStartEndDateException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStatusException;
import com.jalvinex.sf.server.services.taskmgr.InvalidWeekendDateException;
import com.jalvinex.sf.server.services.taskmgr.TaskAlertPreferenceDO;
import com.jalvinex.sf.server.services.taskmgr.TaskCountSummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskCountSummaryRow;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDisplaySummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskDisplaySummaryRow;
import com.jalvinex.sf.server.services.taskmgr.TaskGraphList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupRow;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.services.taskmgr.TaskSummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskSummaryRow;
import com.jalvinex.sf.server.services.taskmgr.UserDisplaySummariesList;
import com.jalvinex.sf.server.services.taskmgr.UserDisplaySummariesRow;
import com.jalvinex.sf.server.services.taskmgr.UserSummariesList;
import com.jalvinex.sf.server.services.taskmgr.UserSummariesRow;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskGroupKey;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * This is the gateway from the client to the sub-modules.
 *
 */
@Profiled
@Singleton
@Local(TaskService.class)
@Remote(TaskServiceRemote.class)
@DependsOn( {
		"events-impl.jar#EventServiceImpl",
		"core.jar#CoreServiceImpl",
		"core.jar#MessagingServiceImpl",
		"core.jar#MonitoringServiceImpl",
		"core.jar#SchedulerServiceImpl" })
@Interceptors(value = { SessionInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TaskServiceImpl implements TaskService{

	// Used only by deleteTaskGroup, to pass the caller's current session key to the group helper's
	// delete.
	@EJB private AuthenticationService 				authenticationService;
	@EJB private CoreService 						coreService;
	@EJB private MessagingService						messagingService;
	@EJB private MonitoringService					monitoringService;
	@EJB private EventService 						eventService;
	@EJB private AccessControlService 				accessControlService;
	@EJB private ChangeApprovalService 				changeApprovalService;
	@EJB private CommentService 					commentService;
	// A second AuthenticationService reference; listMyAssignedTasks and listMyCreatedTasks read
	// the current username through this one rather than through authenticationService.
	@EJB private AuthenticationService 				authService;
	@EJB private SchedulerService 					schedulerService;
	// Backs the dependency checks and creation; createTaskDependency validates against it before
	// it inserts a link.
	@EJB private RelationshipService                relationshipService;
	
	// Injected logger, written to only at the start and end of start(), and only when debug is
	// enabled.
	@Inject private Logger smLogger;
	// Assigned once in start() and registered with the event service; stop() passes this same
	// instance to removeEventListener, so it must not be replaced between the two calls.
	private TaskEventListener 						mTaskEventListener;
	// These four names identify the overdue-task job and its trigger to the scheduler in start();
	// the job/group and trigger/group pairs are passed together.
	private static final String OVERDUE_TASK_TRIGGER_NAME = "overdueTaskTrigger";
    private static final String OVERDUE_TASK_JOB_NAME = "overdueTaskJob";
    private static final String TASK_TRIGGER_GROUP = "taskTriggerGroup";
    private static final String TASK_JOB_GROUP = "taskJobGroup";
    
    // Backs the alert-preference methods and findByProject; those calls use this field directly
    // and run no license check.
    @Inject private TaskAlertPreferenceHelperBean 	taskAlertPreferenceHelper;
	// Shared group helper; reach it through getTaskGroupHelper() so the license check runs, except
	// in the copy and prepare-for-delete methods, which use the field directly.
	@Inject private TaskGroupHelperBean 			taskGroupHelper;
	// Shared task helper; getTaskHelper(true) checks the license before returning it, while
	// getTaskHelper(false) and the copy, reconcile and prepare methods use it unchecked.
	@Inject private TaskHelperBean 					taskHelper;
	
	/**
     * {@inheritDoc}
     */
	@Override
	public TaskDO createTask(FolderPath taskFolderPath, String taskTitle, String taskDescription, int taskPriority, int taskEstimated,
			int taskRequired, Date taskEstimatedStart, Date startDate, Date endDate, String assignedUser, String taskStatus, boolean includeWeekends, UserSessionKey... sessionKey) throws InvalidStartEndDateException,
			InvalidWeekendDateException, InvalidStatusException {
		
		// create the task
		TaskDO taskData = getTaskHelper(false).createTask(taskFolderPath, taskTitle, taskDescription, taskPriority, taskEstimated, taskRequired, taskEstimatedStart, startDate, endDate, assignedUser, taskStatus, includeWeekends);
		
		// recompute the status rollups of the task group
		getTaskGroupHelper(false).setStatusRollups(taskFolderPath, true, false);
		
		// Neither step above checks the ALM license, since both helpers are fetched with false.
		// The rollup runs on the folder the task was created in, so that group's status reflects
		// the new task.
		return taskData;
	}

	/**
     * {@inheritDoc}
     */
	public TaskGroupDO createTaskGroup(FolderPath parentFolderPath, String groupName, String groupTitle, String groupDesc, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException {
		
		// task groups are not supported in project groups
		if (parentFolderPath.getProjectPath().isProjectGroup() == true) {
			// Thrown before any helper or license call, so a project group path fails here
			// whatever the caller's license.
			throw new SfSystemException("Create Task Group not supported for project group.");	
		}
		
		// The no-argument getter checks the ALM license before the helper creates the group.
		return getTaskGroupHelper().createTaskGroup(parentFolderPath, groupName, groupTitle, groupDesc);
	}

	/**
     * {@inheritDoc}
     */
	public void setTaskData(TaskDO taskData, String comment, UserSessionKey... sessionKey) throws VersionMismatchException,
			PendingChangesConflictException, UnknownPropertyException, ChangeApprovalException, NoSuchObjectException, InvalidWeekendDateException, InvalidStartEndDateException, FieldValueLengthException, InvalidStatusException {

		// check if current user has license for ALM
		verifyALMUser();
		
		// The helper saves the task in its own transaction and returns whether a rollup is needed;
		// false means the group's status is left as it was.
		boolean doRollup = getTaskHelper().setTaskDataInNewTransaction(taskData, comment);
		
		// The rollup targets the folder of the task's current path, which is the group that holds
		// the task.
		if (doRollup) {
			// recompute the status rollups of the task's task group
			getTaskGroupHelper().setStatusRollups(taskData.getPath().getFolderPath(), true, false);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	public void setTaskGroupData(TaskGroupDO taskGroupData, UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException {
		
		// Check for restricted privilege
		verifyALMUser();
		
		// The no-argument getter runs the license check again before the group data is written.
		getTaskGroupHelper().setTaskGroupData(taskGroupData);
	}
	
	/**
     * {@inheritDoc}
     */
	public void setTaskGroupDisplayOrder(
			FolderPath parentFolderPath, TaskGroupKey[] taskGroupKeys, UserSessionKey... sessionKey) {
		
		// check for restricted privilege
		verifyALMUser();
		
		try {
			// check for restricted privilege
			verifyALMUser();
			// The parent path is resolved to a folder key first; the key array gives the new order
			// of the child groups.
			coreService.updateFolderDisplayPosition(coreService.getFolderKey(parentFolderPath), taskGroupKeys);
		} catch (NoSuchObjectException e) {
			// A missing folder is rethrown unchecked, since this method declares no checked
			// exceptions.
			throw new SfSystemException(e);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	public boolean isTaskPendingApproval(TaskDO taskData, UserSessionKey... sessionKey) throws ChangeApprovalException {
		
		// check for restricted privilege
		verifyALMUser();
		
		// Asks only whether the task's id has a change waiting for approval; the task is not
		// reloaded first.
		return changeApprovalService.isPendingApproval(taskData.getId());
	}

	/**
     * {@inheritDoc}
     */
	public void approvePendingChanges(ChangeTransactionKey trxId, String comment, UserSessionKey... sessionKey)
			throws ChangeApprovalException, VersionMismatchException {

		// check for restricted privilege
		verifyALMUser();
		
		// The transaction's target is cast to TaskKey, so a transaction whose target is not a task
		// fails here with a ClassCastException.
		TaskKey taskKey = (TaskKey) changeApprovalService.getTargetId(trxId);

		try {
			// Goes through the public getTaskData, which checks the license again and loads the
			// current stored task for the change service.
			TaskDO taskData = getTaskData(taskKey);

			// The change service approves first; the task is then saved without the approval step
			// and audited as APPROVED, so the saved change does not itself wait for approval
			// again.
			changeApprovalService.approvePendingChanges(trxId, taskData);
			getTaskHelper().setTaskDataNoApproval(taskData, comment, AuditChangeStatus.APPROVED);
		} catch (NoSuchObjectException e) {
			// These checked save failures are rethrown unchecked because the method declares only
			// ChangeApprovalException and VersionMismatchException.
			throw new SfSystemException(e);
		} catch (FieldValueLengthException e) {
			throw new SfSystemException(e);
		} catch (InvalidStatusException e) {
			throw new SfSystemException(e);
		}
	}

	/**
     * {@inheritDoc}
     */
	public void rejectPendingChanges(ChangeTransactionKey trxId, String comment, UserSessionKey... sessionKey)
			throws ChangeApprovalException {

		// check for restricted privilege
		verifyALMUser();
		
		// Same target lookup and TaskKey cast as approvePendingChanges.
		TaskKey taskKey = (TaskKey) changeApprovalService.getTargetId(trxId);

		// Loads the task through the license-checked getTaskData overload.
		TaskDO taskData = getTaskData(taskKey);

		// The reviewer's comment is stored on the task before the rejection, so it exists even if
		// the rejection call then throws.
		commentService.createComment(taskData.getId(), comment);
		// The loaded task is passed along so the change service can act on the rejected
		// transaction for that task.
		changeApprovalService.rejectPendingChanges(trxId, taskData);
	}

	/**
     * {@inheritDoc}
     */
	public TaskDO getTaskData(TaskKey taskKey, UserSessionKey... sessionKey) {
		// With a boolean second argument this call binds to the overload below rather than to this
		// varargs method, so the license is always checked on this path.
		return getTaskData(taskKey, true);
	}
	// Lets internal callers set checkForALM to false and read a task without the license check.
	public TaskDO getTaskData(TaskKey taskKey, boolean checkForALM, UserSessionKey... sessionKey) {
		return getTaskHelper(checkForALM).getTaskData(taskKey);
	}

	/**
     * {@inheritDoc}
     */
	public TaskDO getTaskData(ItemPath taskPath, UserSessionKey... sessionKey) {
		// The no-argument getter checks the license before the lookup by item path.
		return getTaskHelper().getTaskData(taskPath);
	}

	/**
     * {@inheritDoc}
     */
	public TaskDO getPendingTaskData(ItemPath taskPath, UserSessionKey... sessionKey) {
		// Returns the helper's view of the task with its pending changes, after the license check.
		return getTaskHelper().getPendingTaskData(taskPath);
	}

	/**
     * {@inheritDoc}
     */
	public String getStatusRollup(ProjectPath projectPath, UserSessionKey... sessionKey) {
		// Delegates to the group helper for the project-level rollup value after the license
		// check.
		return getTaskGroupHelper().getStatusRollup(projectPath);
	}

	/**
     * {@inheritDoc}
     */
	public TaskGroupDO getTaskGroupData(FolderPath taskGroupPath, UserSessionKey... sessionKey) {
		// License-checked read of one group's data by its folder path.
		return getTaskGroupHelper().getTaskGroupData(taskGroupPath);
	}

	/**
     * {@inheritDoc}
     */
	public void deleteTask(ItemPath taskPath, UserSessionKey... sessionKey) {
		// The rollup below is computed from the path passed in, so it runs on the group the task
		// was deleted from.
		getTaskHelper().deleteTask(taskPath);
		
		// perform status rollup on the parent task group
		getTaskGroupHelper().setStatusRollups(taskPath.getFolderPath(), true, false);
	}

	/**
     * {@inheritDoc}
     */
	public void moveTask(
			ItemPath taskPath,
			FolderPath destinationTaskGroupPath,
			String newAssignedUsername, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, ChangeApprovalException, NoSuchObjectException {
		// The helper moves the task and may change its assignee; it runs after the license check.
		getTaskHelper().moveTask(taskPath, destinationTaskGroupPath, newAssignedUsername);
		
		// perform status rollup on the source and destination task groups
		getTaskGroupHelper().setStatusRollups(taskPath.getFolderPath(), true, false);
		// The source is read from taskPath, which still names the old folder, so both the group
		// losing the task and the group gaining it get fresh rollups.
		getTaskGroupHelper().setStatusRollups(destinationTaskGroupPath, true, false);
	}

	@Override
	public void moveTaskInternal(ItemPath taskPath,	FolderPath destinationTaskGroupPath, UserSessionKey... sessionKey) {
		// Unlike moveTask, this variant takes no new assignee and triggers no rollup on either
		// group.
		getTaskHelper().moveTaskInternal(taskPath, destinationTaskGroupPath);
	}
	
	/**
     * {@inheritDoc}
     */
	public void deleteTaskGroup(FolderPath taskGroupPath, UserSessionKey... sessionKey) {
		// Captured here and passed in, since the helper's non-transactional delete is given the
		// caller's session explicitly.
		SessionKey currentSessionKey = authenticationService.getCurrentSessionKey();
		// The no-argument getter has already checked the license by the time the delete starts.
		getTaskGroupHelper().ntxDeleteTaskGroup(taskGroupPath, currentSessionKey);
		// Recomputes rollups for the whole project rather than one group, through the public
		// method, which skips the license check and audits the change.
		refreshStatusRollupValues(taskGroupPath.getProjectPath());
	}
	
	/**
     * {@inheritDoc}
     */
	public void moveTaskGroup(FolderPath taskGroupPath, FolderPath destinationTaskGroupPath, UserSessionKey... sessionKey) throws InvalidDestinationPathException {
		// No rollup follows a group move; only the license is checked.
		getTaskGroupHelper().moveTaskGroup(taskGroupPath, destinationTaskGroupPath);
	}

	/**
     * {@inheritDoc}
     */
	public void assignTask(TaskDO taskData, String username, UserSessionKey... sessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		
		// License-checked delegation; the helper sets the task's assignee.
		getTaskHelper().assignTask(taskData, username);
	}

	/**
     * {@inheritDoc}
     */
	public TaskKey[] getTasksFor(String username, UserSessionKey... sessionKey) throws InvalidUsernameException {
		
		// Returns the keys of tasks the helper finds for the given username, after the license
		// check.
		return getTaskHelper().getTasksFor(username);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey) {
		// Runs without the license check, since getTaskHelper is called with false.
		getTaskHelper(false).enableApplication(projectId, rootFolderId);
	}

	///////////////////////////////////////////////////////////////////////////
	// Task Group Queries
	///////////////////////////////////////////////////////////////////////////

	/**
     * {@inheritDoc}
     */
	public TaskGroupList listAllTaskGroups(ProjectPath projectPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		try {
			// Passing null as the filter makes this the unfiltered form of the three-argument
			// overload's non-recursive query.
			return TaskGroupListQuery.executeAllTaskGroupsQuery(projectPath, null);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		}
	}

	public TaskGroupList listTaskGroups(FolderPath folderPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Lists the groups directly under the given folder; getTaskSummaryList uses it for the
		// top-level groups.
		return TaskGroupListQuery.executeTaskGroupQuery(folderPath);
	}

	/**
     * {@inheritDoc}
     */
	public TaskGroupList listAllTaskGroups(ProjectPath projectPath, Filter filters, boolean recursive, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// Check license for ALM
		verifyALMUser();
		
		// false queries only the project's groups through executeAllTaskGroupsQuery; true uses
		// executeAllChildTaskGroupsQuery, the same query extended to child groups.
		if (recursive == false) {
			return TaskGroupListQuery.executeAllTaskGroupsQuery(projectPath, filters);
		} else {
			return TaskGroupListQuery.executeAllChildTaskGroupsQuery(projectPath, filters);
		}
	}

	/**
     * {@inheritDoc}
     */
	public TaskDisplaySummaryList getTaskSummaryList(ProjectPath projectPath, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Each row carries a folder path, a status and a task count, and one folder may appear
		// once for each status.
		TaskSummaryList list = TaskGroupListQuery.executeTaskSummaryListQuery(projectPath);
		// Rows are rolled up to the group directly below this root folder.
		FolderPath rootFolder = TaskMgrApplication.getApplicationFolder(projectPath);

		// Set up empty maps for each status
		HashMap alertMap = new HashMap();				// key: FolderPath, value: integer
		HashMap completeMap = new HashMap();			// key: FolderPath, value: integer
		HashMap okMap = new HashMap();					// key: FolderPath, value: integer
		HashMap notStartedMap = new HashMap();			// key: FolderPath, value: integer
		HashMap warningMap = new HashMap();				// key: FolderPath, value: integer
		// A TreeMap keyed by the five status names used by the lookups below; each value maps a
		// top-level group's FolderPath to its Integer count.
		Map bigMap = new TreeMap();
		bigMap.put("Alert", alertMap);
		bigMap.put("Warning", warningMap);
		bigMap.put("OK", okMap);
		bigMap.put("NotStarted", notStartedMap);
		bigMap.put("Complete", completeMap);
		
		// Every summary row is credited to its top-level ancestor group before any display row is
		// built.
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			TaskSummaryRow row = (TaskSummaryRow) iterator.next();
			FolderPath folderPath = row.getFolderPath();
			Integer count = row.getCount();
			String status = row.getStatus();
			
			// Counts for nested groups are added into their top-level group's entry for the same
			// status.
			populateMap(status, bigMap, folderPath, count, rootFolder);
		}
		
		// Build the display list from bigMap
		TaskDisplaySummaryList taskDisplayList = new TaskDisplaySummaryList();
		// Names the columns of the returned list; the row setters below fill them in this order,
		// with total last.
		taskDisplayList.setColumnNames(new String[] {"title", "folderPath", "displayPosition", "alert", "warning", "ok", "notStarted", "completed", "total"});
		
		// Only groups directly under the application folder get a display row, and listTaskGroups
		// runs the license check a second time.
		TaskGroupList taskGroupList = listTaskGroups(TaskMgrApplication.getApplicationFolder(projectPath));
		for (Iterator iterator = taskGroupList.iterator(); iterator.hasNext(); ) {
			TaskGroupRow taskGroupRow = (TaskGroupRow) iterator.next();
			FolderPath folderPath = taskGroupRow.getPath();
			TaskDisplaySummaryRow row = new TaskDisplaySummaryRow();
			row.setTitle(taskGroupRow.getTitle());
			row.setStatusRollup(taskGroupRow.getStatusRollup());
			row.setFolderPath(folderPath);
			row.setDisplayPosition(taskGroupRow.getDisplayPosition());
			// The total sums only the five known statuses; any other status stays in its own map
			// and is never read here.
			int total = 0;
			
			// A group with no tasks in a status has no entry, so the lookup returns null and the
			// else branch stores zero.
			Integer alert = (Integer) ((Map) bigMap.get("Alert")).get(folderPath);
			if (alert != null) {
				row.setAlert(alert);
				total = total + alert.intValue();
			} else {
				// Zero is stored so every column is filled even for empty groups.
				row.setAlert(new Integer(0));
			}
			
			Integer warning = (Integer) ((Map) bigMap.get("Warning")).get(folderPath);
			if (warning != null) {
				row.setWarning(warning);
				total = total + warning.intValue();
			} else {
				row.setWarning(new Integer(0));
			}
			
			Integer ok = (Integer) ((Map) bigMap.get("OK")).get(folderPath);
			if (ok != null) {
				row.setOk(ok);
				total = total + ok.intValue();
			} else {
				row.setOk(new Integer(0));
			}
			
			Integer notStarted = (Integer) ((Map) bigMap.get("NotStarted")).get(folderPath);
			if (notStarted != null) {
				row.setNotStarted(notStarted);
				total = total + notStarted.intValue();
			} else {
				row.setNotStarted(new Integer(0));
			}
			
			Integer completed = (Integer) ((Map) bigMap.get("Complete")).get(folderPath);
			if (completed != null) {
				row.setCompleted(completed);
				total = total + completed.intValue();
			} else {
				row.setCompleted(new Integer(0));
			}

			// For example Alert 2, Warning missing, OK 5, NotStarted 1 and Complete 4 give a
			// Warning of 0 and a total of 12.
			row.setTotal(new Integer(total));
			taskDisplayList.add(row);
		}
		
		return taskDisplayList;
	}

	// Walks up from path until it reaches the folder whose parent is rootFolder, then adds count
	// to that folder's entry in the status map. Example: a row with 3 Alert tasks in a folder two
	// levels below top-level group G, and a row with 4 Alert tasks directly in G, both end in G's
	// Alert entry, which then holds 7.
	private void populateMap(String status, Map map, FolderPath path, Integer count, FolderPath rootFolder) {
		// Rows for the root folder itself have no top-level group and are dropped.
		if (path.equals(rootFolder)) return;
		
		// Stop recursion
		if (path.getParentFolderPath().equals(rootFolder)) {
			// Base case hit
			if (map.containsKey(status)) {
				// An existing entry is replaced by the sum, since Integer values are immutable.
				Map statusMap = (Map) map.get(status);
				if (statusMap.containsKey(path)) {
					Integer oldCount = (Integer) statusMap.get(path);
					Integer newCount = new Integer(count.intValue() + oldCount.intValue());
					statusMap.put(path, newCount);
				} else {
					statusMap.put(path, count);
				}
			} else {
				// A status outside the five preset keys gets a new map here; getTaskSummaryList
				// never reads that map.
				HashMap statusMap = new HashMap();
				statusMap.put(path, count);
				map.put(status, statusMap);
			}
		} else {
			// Must recurse up to new parent to reach base case
			populateMap(status, map, path.getParentFolderPath(), count, rootFolder);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	public TaskCountSummaryList getTaskCountSummaryList(FolderPath folderPath, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Holds at most one row per status, giving that status's task count under the folder.
		TaskCountSummaryList list = TaskGroupListQuery.executeTaskCountSummaryListQuery(folderPath);
		// One slot per status in the fixed display order; empty slots are filled with zero rows
		// below.
		TaskCountSummaryRow[] orderedRows = new TaskCountSummaryRow[5];
		
		// Flexibly insert TaskCountSummaryRow objects so that they are always returned in the order
		// Alert, Warning, OK, NotStarted, Complete
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			TaskCountSummaryRow row = (TaskCountSummaryRow) iterator.next();
			String status = row.getStatus();
			// If the query returned two rows with the same status, the later row replaces the
			// earlier one in its slot.
			if (status.equals("Alert")) {
				orderedRows[0] = row;
			} else if (status.equals("Warning")) {
				orderedRows[1] = row;
			} else if (status.equals("OK")) {
				orderedRows[2] = row;
			} else if (status.equals("NotStarted")) {
				orderedRows[3] = row;
			} else if (status.equals("Complete")) {
				orderedRows[4] = row;
			} else {
				// Any status outside the five known names stops the whole call with an unchecked
				// exception.
				throw new SfSystemException("Task status is \"" + status + "\", which is not a legal value.");
			}
		}
		
		// Place rows in return list and add rows for missing statuses
		TaskCountSummaryList newList = new TaskCountSummaryList();
		newList.setColumnNames(new String[] {"status", "count"});
		// Example: a query with only OK 3 and Complete 1 yields Alert 0, Warning 0, OK 3,
		// NotStarted 0, Complete 1, so five rows always come back.
		for (int i = 0; i < orderedRows.length; i++) {
			TaskCountSummaryRow orderedRow  = orderedRows[i];
			// Status names for the zero rows match the strings tested above, so callers see the
			// same names whether a count is real or zero.
			if (orderedRow == null) {
				// add row for missing status
				switch (i) {
					case 0:
						orderedRow = new TaskCountSummaryRow();
						orderedRow.setStatus("Alert");
						orderedRow.setCount(new Integer(0));
						break;
					case 1:
						orderedRow = new TaskCountSummaryRow();
						orderedRow.setStatus("Warning");
						orderedRow.setCount(new Integer(0));
						break;
					case 2:
						orderedRow = new TaskCountSummaryRow();
						orderedRow.setStatus("OK");
						orderedRow.setCount(new Integer(0));
						break;
					case 3:
						orderedRow = new TaskCountSummaryRow();
						orderedRow.setStatus("NotStarted");
						orderedRow.setCount(new Integer(0));
						break;
					case 4:
						orderedRow = new TaskCountSummaryRow();
						orderedRow.setStatus("Complete");
						orderedRow.setCount(new Integer(0));
						break;
					default:
						// Unreachable while the array has five slots; if the array grows, a
						// matching case must be added here.
						throw new SfSystemException();
				}
			}
			// Rows are added in slot order, which gives the fixed display order.
			newList.add(orderedRow);
		}
		
		return newList;
	}

	///////////////////////////////////////////////////////////////////////////
	// Task Queries
	///////////////////////////////////////////////////////////////////////////
	/**
     * {@inheritDoc}
     */
	public TaskList getTaskList(
			FolderPath folderPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Unfiltered listing of the tasks in one folder after the license check.
		return TaskListQuery.executeBasicListQuery(folderPath);
	}

	/**
     * {@inheritDoc}
     */
	public TaskList getTaskList(Filter filter, String[] sortColumns, boolean allTaskRows, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// Check license for ALM
		verifyALMUser();
		// allTaskRows is passed straight through to the query, which decides how many rows to
		// return.
		return TaskListQuery.executeFilterListQuery(filter, sortColumns, allTaskRows);
	}	

	/**
     * {@inheritDoc}
     */
	public int getTotalTaskCount(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		// Counts the tasks matched by the same filter, without building a task list.
		return TaskListQuery.getTotalTaskCount(filter);
		
	}
	
	/**
     * {@inheritDoc}
     */
	public TaskGraphList getTaskListSummary(Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// Check license for ALM
		verifyALMUser();		
		// Returns graph-oriented summary data for the filtered tasks rather than the task rows.
		return TaskListQuery.executeFilterListQueryForSummary(filter);
	}

	/**
     * {@inheritDoc}
     */
	public TaskList listTasks(
			FolderPath folderPath,
			Filter filters, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();

		// Delegates to the Boolean overload's query with recursion fixed to false, so only the
		// named folder is searched.
		return TaskListQuery.executeFilterListQuery(folderPath, filters, Boolean.FALSE);
	}

	public TaskList listTasks(FolderPath folderPath, Filter filters, Boolean recursive, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();

		// A Boolean rather than boolean, so callers can pass the same wrapper they use elsewhere;
		// it goes to the query unchanged.
		return TaskListQuery.executeFilterListQuery(folderPath, filters, recursive);
	}
	
	/**
     * {@inheritDoc}
     */
	public TaskList listTasks(
			ProjectPath projectPath,
			Filter filters, boolean recursive, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Add RBAC properties to filters
		if ((filters instanceof FilterCombiner) && !((FilterCombiner) filters).hasRBACParameters()) {
			// Only a combiner without its own RBAC parameters gets the project added, so a
			// caller's settings are kept; a plain Filter is passed on as is.
			ProjectPath[] projectPaths = new ProjectPath[1];
			projectPaths[0] = projectPath;
			((FilterCombiner) filters).setRBACParameters(projectPaths);
		}
		
		// The filters may now carry the project path, which the combiner call above may have set
		// on the caller's object.
		return TaskListQuery.executeFilterListQuery(projectPath, filters, recursive);
	}

	/**
     * {@inheritDoc}
     */
	public TaskList listMyAssignedTasks(ProjectPath projectPath, Filter filters,
			int numRows, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// Check license for ALM
		verifyALMUser();
		
		// The username comes from the session's current user, so each caller sees only their own
		// assignments.
		String username = authService.getCurrentUserData(false).getUsername();
		Filter assignedToCurrentUserFilter = StringFilter.newEqualsFilter(TaskListFilter.ASSIGNED_TO_USERNAME, username);
		Filter nonCompletedFilter = StringFilter.newNotEqualsFilter(TaskListFilter.STATUS, "Complete");
		// Held as Object so the same variable can hold either the caller's filter or a new AND
		// combiner.
		Object savedFilters = filters;
		if (savedFilters != null) {
			// A caller's FilterAndCombiner is used itself, so the two filters below are added to
			// that same object.
			if (!(savedFilters instanceof FilterAndCombiner)) {
				// wrap a single filter in an AND combiner
				savedFilters = new FilterAndCombiner();
				((FilterAndCombiner) savedFilters).add(filters);
			} 
		} else {
			// With no caller filters the result is filtered only by assignee and status.
			savedFilters = new FilterAndCombiner();
		}
		((FilterAndCombiner) savedFilters).add(assignedToCurrentUserFilter);
		((FilterAndCombiner) savedFilters).add(nonCompletedFilter);
		// numRows is passed through to limit the summary query.
		return TaskListQuery.executeSummaryQuery(projectPath, (Filter) savedFilters, numRows);
	}
	
	/**
     * {@inheritDoc}
     */
	public TaskList listMyCreatedTasks(ProjectPath projectPath, Filter filters,
			int numRows, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// check if the user has license for alm
		verifyALMUser();
		
		// Same flow as listMyAssignedTasks, but matching the creator's username instead of the
		// assignee.
		String username = authService.getCurrentUserData(false).getUsername();
		Filter createdByCurrentUserFilter = StringFilter.newEqualsFilter(TaskListFilter.CREATED_BY_USERNAME, username);
		Filter nonCompletedFilter = StringFilter.newNotEqualsFilter(TaskListFilter.STATUS, "Complete");
		Object savedFilters = filters;
		if (savedFilters != null) {
			if (!(savedFilters instanceof FilterAndCombiner)) {
				// wrap a single filter in an AND combiner
				savedFilters = new FilterAndCombiner();
				((FilterAndCombiner) savedFilters).add(filters);
			} 
		} else {
			// With no caller filters only the creator and status filters apply.
			savedFilters = new FilterAndCombiner();
		}
		((FilterAndCombiner) savedFilters).add(createdByCurrentUserFilter);
		((FilterAndCombiner) savedFilters).add(nonCompletedFilter);
		// Returns the non-complete tasks created by the current user, limited by numRows.
		return TaskListQuery.executeSummaryQuery(projectPath, (Filter) savedFilters, numRows);
	}

	/**
     * {@inheritDoc}
     */
	public TaskList getUserTaskStatusList(
			String username, Filter filters, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Returns status rows for one user's tasks after the license check.
		return TaskListQuery.executeUserTaskStatusListQuery(username, filters);
	}

	/**
     * {@inheritDoc}
     */
	public TaskList getUserTaskDetailList(
			String username,
			Filter filters, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Returns detail rows for one user's tasks after the license check.
		return TaskListQuery.executeUserTaskDetailListQuery(username, filters);
	}
	
	public DataList getUserSummary(UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// The license check happens inside getTaskHelper().
		return getTaskHelper().getUserSummary();
	}
	
	public TaskList getProjectTaskDetailList(ProjectPath projectPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// Runs without any license check, unlike the other task list queries.
		return TaskListQuery.executeProjectTaskDetailListQuery(projectPath);
	}
	
	public DataList getTaskCountByUser(ProjectPath projectPath, int dateRange, UserSessionKey... sessionKey){
		
		// Check license for ALM
		verifyALMUser();
		
		// The key is looked up and then discarded; any exception from the lookup stops the call
		// before the query runs.
		coreService.getProjectKey(projectPath);
		// dateRange is passed through unchanged to the count query.
		return TaskListQuery.executeTaskCountsByUserQuery(projectPath, dateRange);
	}
	

	///////////////////////////////////////////////////////////////////////////
	// User Assignment
	///////////////////////////////////////////////////////////////////////////
	/**
     * {@inheritDoc}
     */
	public void unassignTasksFor(String username, UserSessionKey... sessionKey) throws InvalidUsernameException {
		// Skips the license check; the helper clears the user's task assignments.
		getTaskHelper(false).unassignTasksFor(username);
	}
	
	/**
     * {@inheritDoc}
     */
	public void unassignTasksFor(String username, ProjectPath projectPath,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// Skips the license check; this overload limits the unassignment to one project.
		getTaskHelper(false).unassignTasksFor(username, projectPath);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Date Queries
	///////////////////////////////////////////////////////////////////////////
	/**
     * {@inheritDoc}
     */
	public Date getEarliestStartDate(FolderPath taskGroup, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Create a new Query Object for the item type Task
		Query query = new Query();
        // Provides the field paths the query below selects and filters on.
        TaskFields taskFields = new TaskFields();
        
        // Add all the required fields for the Query
        FieldElement projectPath = query.addMember(taskFields.extensionItem().folder().project().path(), "projectPath");
        // Compared below against the group path and its descendants.
        FieldElement folderPath = query.addMember(taskFields.extensionItem().folder().path(), "folderPath");
        FieldElement startDate = query.addMember(taskFields.startDate(), "startDate");
        // MIN over the selected start dates makes the query return one aggregate row.
        FieldElement minStartDate = query.addOperator(Aggregators.MIN, startDate, "minStartDate");
        // Lets the query exclude deleted tasks.
        FieldElement deleted = query.addMember(taskFields.extensionItem().deleted(), "deleted");
        
        // Limits the search to the group's own project.
        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS, taskGroup.getProjectPath().getProjectPathString()));
        // match the task group itself or any task group below it
        OrCombiner orCombiner = new OrCombiner(new WhereElement[]{
        		new EqualityClause(folderPath, EqualityClause.EQUALS, taskGroup.getFolderPathString()),
        		new EqualityClause(folderPath, EqualityClause.LIKE, taskGroup.getFolderPathString() + "." + "%")
        });
        // The equality arm matches the group itself and the LIKE arm its descendants; the
        // separator before % means a group x.g1 matches x.g1.sub but not a sibling x.g10.
        query.addWhere(orCombiner);
        // Deleted tasks are left out, so their dates do not shift the minimum.
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Only the aggregate is selected, so the result has a single column.
        query.addSelect(minStartDate);
        
        // Ask for permission
        accessControlService.addPermissionCheckToQuery(query, taskFields, projectPath, taskGroup.getProjectPath(), TaskType.CATEGORY_VIEW.VIEW);
        
		// Execute the query and return the results
        DataList list = query.execute();
        // The aggregate query returns one row, so the iterator is advanced once before the date is
        // read.
        DataListIterator iter = list.getListIterator();
        iter.next();
        // Read by the alias given when the MIN operator was added.
        return iter.getDate("minStartDate");
	}
	
	/**
     * {@inheritDoc}
     */
	public Date getLastEndDate(FolderPath taskGroup, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Create a new Query Object for the item type Task
		Query query = new Query();
        // Mirrors getEarliestStartDate, with MAX over end dates in place of MIN over start dates.
        TaskFields taskFields = new TaskFields();

        // Add all the required fields for the Query
        FieldElement projectPath = query.addMember(taskFields.extensionItem().folder().project().path(), "projectPath");
        FieldElement folderPath = query.addMember(taskFields.extensionItem().folder().path(), "folderPath");
        FieldElement endDate = query.addMember(taskFields.endDate(), "endDate");
        // MAX gives the latest end date among the matched tasks.
        FieldElement maxEndDate = query.addOperator(Aggregators.MAX, endDate, "maxEndDate");
        FieldElement deleted = query.addMember(taskFields.extensionItem().deleted(), "deleted");
        
        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS, taskGroup.getProjectPath().getProjectPathString()));
        // match the task group itself or any task group below it
        OrCombiner orCombiner = new OrCombiner(new WhereElement[]{
        		new EqualityClause(folderPath, EqualityClause.EQUALS, taskGroup.getFolderPathString()),
        		new EqualityClause(folderPath, EqualityClause.LIKE, taskGroup.getFolderPathString() + "." + "%")
        });
        // Same group-or-descendants match as getEarliestStartDate.
        query.addWhere(orCombiner);
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Selects only the aggregate column.
        query.addSelect(maxEndDate);
        
        // Ask for permission
        accessControlService.addPermissionCheckToQuery(query, taskFields, projectPath, taskGroup.getProjectPath(), TaskType.CATEGORY_VIEW.VIEW);
        
		// Execute the query and return the results
        DataList list = query.execute();
        // Reads the single aggregate row.
        DataListIterator iter = list.getListIterator();
        iter.next();
        // Read by the alias given when the MAX operator was added.
        return iter.getDate("maxEndDate");
	}

	/**
     * {@inheritDoc}
     */
	public UserDisplaySummariesList listUserSummaries(ProjectPath projectPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		
		// Check license for ALM
		verifyALMUser();
		
		// Returns one row per user and status, with that row's count and estimated and required
		// hours.
		UserSummariesList userSummariesList = TaskGroupListQuery.executeUserSummariesListQuery(projectPath);
		
		// Keyed by username so the several status rows of one user merge into a single display
		// row.
		Map<String, UserDisplaySummariesRow> userSummariesMap = new HashMap<String, UserDisplaySummariesRow>();
		populateUserSummariesMap(userSummariesList, userSummariesMap);
		
		UserDisplaySummariesList list = new UserDisplaySummariesList();
		// Column names in the order the display rows are filled.
		list.setColumnNames(new String[] {"username", "fullName", "alert", "warning", "ok", "notStarted", "completed", "estimatedHours", "requiredHours", "totalIncomplete", "total"});
		// Iterates a HashMap's keys, so the order of users in the list is not defined.
		Set ketSet = userSummariesMap.keySet();
		for (Iterator iterator = ketSet.iterator(); iterator.hasNext(); ) {
			String username = (String) iterator.next();
			// One merged row per distinct username.
			list.add(userSummariesMap.get(username));
		}
		
		return list;
	}
	
	public ProjectMemberList getProjectMembersAndTaskAssignees(FolderPath taskGroupPath, Filter filter, UserSessionKey... sessionKey) {
		
		// License-checked; the helper combines project members and task assignees for the group,
		// narrowed by filter.
		return getTaskHelper().getProjectMembersAndTaskAssignees(taskGroupPath, filter);
	}

	// Merges rows into one display row per user. Example: rows Alert 2 (5 estimated, 3 required
	// hours) and Complete 4 (8, 6) give alert 2, completed 4, totalIncomplete 2, total 6,
	// estimated 13 and required 9.
	private void populateUserSummariesMap(UserSummariesList list, Map<String, UserDisplaySummariesRow> userSummariesMap) {
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			UserSummariesRow row = (UserSummariesRow) iterator.next();
			String username = row.getUsername();
			Integer count = row.getCount();
			String status = row.getStatus();
			
			UserDisplaySummariesRow userRow;
			// A user's first row creates the display row, and later rows for that user update the
			// same object.
			if (userSummariesMap.containsKey(username)) {	
				// row has already been created - just add this status count and total to the existing row
				userRow = userSummariesMap.get(username);
			} else {
				// create an empty row in the map to store this and subsequent status counts for the user
				userRow = new UserDisplaySummariesRow();
				// Full name comes from the first row seen for the user.
				userRow.setUsername(username);
				userRow.setFullName(row.getFullName());
				// Every counter starts at zero so the additions below never see null.
				userRow.setAlert(new Integer(0));
				userRow.setWarning(new Integer(0));
				userRow.setOk(new Integer(0));
				userRow.setNotStarted(new Integer(0));
				userRow.setCompleted(new Integer(0));
				userRow.setTotal(new Integer(0));
				userRow.setTotalIncomplete(new Integer(0));
				userRow.setEstimatedHours(new Integer(0));
				userRow.setRequiredHours(new Integer(0));
				userSummariesMap.put(username, userRow);
			}
			
			// Add the counts for this status
			if (status.equals("Alert")) {
				// Each status field is set to the count of the last row seen with that status,
				// while the totals below add every row's count.
				userRow.setAlert(count);
				userRow.setTotalIncomplete(new Integer(userRow.getTotalIncomplete().intValue() + count.intValue()));
			} else if (status.equals("Warning")) {
				userRow.setWarning(count);
				userRow.setTotalIncomplete(new Integer(userRow.getTotalIncomplete().intValue() + count.intValue()));
			} else if (status.equals("OK")) {
				userRow.setOk(count);
				userRow.setTotalIncomplete(new Integer(userRow.getTotalIncomplete().intValue() + count.intValue()));
			} else if (status.equals("NotStarted")) {
				userRow.setNotStarted(count);
				userRow.setTotalIncomplete(new Integer(userRow.getTotalIncomplete().intValue() + count.intValue()));
			} else if (status.equals("Complete")) {
				// Complete counts go to the overall total but not to totalIncomplete.
				userRow.setCompleted(count);
			}
			
			// Add the count to the overall total
			userRow.setTotal(new Integer(userRow.getTotal().intValue() + count.intValue()));
			
			// Add the hours required and estimated for all tasks for this user
			userRow.setEstimatedHours(new Integer(userRow.getEstimatedHours().intValue() + row.getEstimatedHours().intValue()));
			// Hours from every row are summed, completed tasks included.
			userRow.setRequiredHours(new Integer(userRow.getRequiredHours().intValue() + row.getRequiredHours().intValue()));
		}
	}

	/**
     * {@inheritDoc}
     */
	public NamedValues getStatusRollupPreferences(ProjectPath projectPath, UserSessionKey... sessionKey)
	{
		// The preference is stored against the project's task application folder.
		FolderKey taskAppFolderId = coreService.getFolderKey(TaskMgrApplication.getApplicationFolder(projectPath));
		try {
			// No username is passed, so the folder-level value is returned as NamedValues; the
			// status keys are the five checked in setStatusRollupPreferences.
			return (NamedValues) coreService.getPreferenceValue(TaskGroupType.getType(), null, taskAppFolderId, "task_status_rollup");
		} catch (InvalidUsernameException e) {
			// Passing no username should not raise this, so it is rethrown unchecked.
			throw new SfSystemException(e);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	public void setStatusRollupPreferences(ProjectPath projectPath, NamedValues statusPreferences, UserSessionKey... sessionKey)
	throws InvalidRollupPreferenceException
	{
		// The five keys a rollup preference must have.
		Set preferenceSet = new HashSet();
		preferenceSet.add("task_rollup_alert");
		preferenceSet.add("task_rollup_warning");
		preferenceSet.add("task_rollup_ok");
		preferenceSet.add("task_rollup_complete");
		preferenceSet.add("task_rollup_not_started");
		
		// The key set must match exactly; one key missing or one extra key throws before anything
		// is stored.
		if (!preferenceSet.equals(statusPreferences.keySet()))
			throw new InvalidRollupPreferenceException();
		
		// Stored at the application folder, so a later get for this project returns these values.
		try {
			coreService.setPreference(TaskGroupType.getType(), 
					null,
					coreService.getFolderKey(TaskMgrApplication.getApplicationFolder(projectPath)), 
					"task_status_rollup", 
					statusPreferences);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		}
		
		// Existing group rollups are recomputed with the new thresholds right after the save.
		refreshStatusRollupValues(projectPath);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public TaskAlertPreferenceDO getAlertPreferences(ProjectPath projectPath, UserSessionKey... sessionKey) {
	
		// No license check here; the helper looks up the project's alert settings.
		return taskAlertPreferenceHelper.getPreferenceValue(projectPath);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void setAlertPreferences(TaskAlertPreferenceDO taskAlertPreferences, UserSessionKey... sessionKey) {
		// The project is taken from the DO itself, and no license is checked.
		taskAlertPreferenceHelper.setPreferenceValue(taskAlertPreferences);
	}

	/**
     * {@inheritDoc}
     */
	public boolean getIncludeWeekendsByDefault(ProjectPath projectPath, UserSessionKey... sessionKey)
	{
		// Check license for ALM
		verifyALMUser();
		
		// The weekend default is stored on the project's application folder.
		FolderKey taskAppFolderId = coreService.getFolderKey(TaskMgrApplication.getApplicationFolder(projectPath));
		
		try {
			// start() stores a system-wide FALSE under this name; booleanValue() below needs a
			// non-null result.
			Boolean includeWeekendsByDefault = (Boolean)coreService.getPreferenceValue(TaskAppFolderType.getType(), null, taskAppFolderId, "includeWeekendsDefaultValue");
			return includeWeekendsByDefault.booleanValue();
		}
		catch(InvalidUsernameException e) { // We did not use username, so this should not happen
			throw new SfSystemException(e);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	public void setIncludeWeekendsByDefault(ProjectPath projectPath, boolean includeWeekendsByDefault, UserSessionKey... sessionKey)
	{
		// Check license for ALM
		verifyALMUser();
		
		FolderKey taskAppFolderId = coreService.getFolderKey(TaskMgrApplication.getApplicationFolder(projectPath));
		
		try {
			// The primitive is stored as a Boolean, matching the cast in
			// getIncludeWeekendsByDefault.
			coreService.setPreference(TaskAppFolderType.getType(), null, taskAppFolderId, "includeWeekendsDefaultValue", includeWeekendsByDefault ? Boolean.TRUE : Boolean.FALSE);
		}
		catch(InvalidUsernameException e) { // We did not use username, so this should not happen
			throw new SfSystemException(e);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	public void refreshStatusRollupValues(ProjectPath projectPath, UserSessionKey... sessionKey) {
		
		// The public form skips the license check and passes false, whereas the NoAuditing form
		// below passes true and checks the license.
		getTaskGroupHelper(false).refreshStatusRollupValues(projectPath, false);
	}
	public void refreshStatusRollupValuesNoAuditing(ProjectPath projectPath,
			UserSessionKey... sessionKey) {
		
		// The no-argument getter runs the license check before the recompute.
		getTaskGroupHelper().refreshStatusRollupValues(projectPath, true);
		
	}

	///////////////////////////////////////////////////////////////////////////
	// Private Method(s)
	///////////////////////////////////////////////////////////////////////////
	
	private TaskHelperBean getTaskHelper() {
		
		// The default is true, so plain helper calls always check the license.
		return getTaskHelper(true);
	}
	
	// Used with false only on paths that must work without an ALM license, such as creation, setup
	// and unassignment.
	private TaskHelperBean getTaskHelper(boolean checkForALM) {
	
		if (checkForALM == true) {
			verifyALMUser();
		}
		// The same injected instance is returned each time; the flag only decides whether the
		// check runs first.
		return taskHelper;
	}
	
	private TaskGroupHelperBean getTaskGroupHelper() {
		
		return getTaskGroupHelper(true);
	}
	
	// Same gate as getTaskHelper(boolean), for the group helper.
	private TaskGroupHelperBean getTaskGroupHelper(boolean checkForALM) {
		
		if (checkForALM) {
			verifyALMUser();
		}
		return taskGroupHelper;
	}
	
	// Runs once after injection, in this order: open a system-user transaction context if none
	// exists, register the event listener, schedule the overdue job, store the system default
	// preferences, link the monitoring template, then clear the context if this method opened it.
	@PostConstruct
	private void start() throws SfSystemException {
		
        if ( smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Task Service...");
        }
		
		// Set the transaction context if it is not already set.
        boolean isNewSessionContext = TransactionUtil.createSystemUserTransaction();

		// Register event listener
        mTaskEventListener = new TaskEventListener();
		// The listener supplies its own event filter, so it receives only the events it selects.
		eventService.registerEventListener(mTaskEventListener, mTaskEventListener.getEventFilter());

		// Set up the default status rollup preference values for task groups
		NamedValues rollupPreferences = new NamedValues();
		// The default rollup values as strings, stored under the five keys that
		// setStatusRollupPreferences requires.
		rollupPreferences.put("task_rollup_alert", "10");
		rollupPreferences.put("task_rollup_warning", "10");
		rollupPreferences.put("task_rollup_ok", "10");
		rollupPreferences.put("task_rollup_complete", "80");
		rollupPreferences.put("task_rollup_not_started", "80");

		// Registers TaskOverdueJob under the fixed job and trigger names with the given schedule
		// string.
		schedulerService.scheduleJob(OVERDUE_TASK_JOB_NAME, TASK_JOB_GROUP, TaskOverdueJob.class, OVERDUE_TASK_TRIGGER_NAME, TASK_TRIGGER_GROUP, "0 0 0 * * ?");
		
		// Set the system defaults
		try {
			// A null folder key stores these as system-wide defaults instead of per-project
			// values.
			coreService.setPreference(TaskGroupType.getType(), null, null, "task_status_rollup", rollupPreferences);
			coreService.setPreference(TaskAppFolderType.getType(), null, null, "includeWeekendsDefaultValue", Boolean.FALSE);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		}
		// Use a try/catch block in case the default template is disabled
		try {
			// Declared outside the inner try so the two link calls below can use it.
			MessagingTemplateDO template;
			try {
				// Setup the 'move' and 'update' default bindings.
				template = messagingService.getMessagingTemplateData("task_monitoring_template");
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}
			// Binds the template to move and update events on the task object type, named from
			// TaskType.
			monitoringService.createMonitoringTemplateLink((MessagingTemplateKey) template.getId(), "move",
					"object.item." + TaskType.getType().getObjectTypeName());
			monitoringService.createMonitoringTemplateLink((MessagingTemplateKey) template.getId(), "update",
					"object.item." + TaskType.getType().getObjectTypeName());
		}
		catch(TemplateDisabledException e) {
			// Do nothing
		}
		
		// Only a context this method created is cleared; one that already existed is left in
		// place.
		if ( isNewSessionContext ) {
			TransactionUtil.clearTransactionContext();
		}
		
        if ( smLogger.isDebugEnabled()) {
            smLogger.debug("Started Task Service.");
        }
	}
	
	// Fixed text; it does not check any service state.
	public String status() {
		return "Service running.";
	}
	
	// Must receive the same listener that start() registered for the removal to match.
	public void stop() throws SfApplicationException {
		
		// Unregister listener
		eventService.removeEventListener(mTaskEventListener);
	}

	///////////////////////////////////////////////////////////////////////////
	// Change Approval Queries
	///////////////////////////////////////////////////////////////////////////
	/**
     * {@inheritDoc}
     */
	public int getChangeApprovalItemCount(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// check for restricted privilege
		verifyALMUser();
		
		// The application folder name is passed as a prefix that limits the count to task
		// transactions.
		String folderPrefix = TaskMgrApplication.getApplicationFolderName();
		// The filter parameter is not passed on; the count uses the fixed arguments shown.
		return changeApprovalService.getChangeTransactionCount(projectPath, TaskType.CATEGORY_EDIT.ADMINISTER_CHANGE, folderPrefix, "P", 2001);
	}
	
	/**
     * {@inheritDoc}
     */
	public ChangeApprovalItemList getChangeApprovalItemList(FolderPath folderPath, Filter filter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// check for restricted privilege
		verifyALMUser();
		
		// Lists change transactions under the folder that the administer-change permission covers,
		// narrowed by filter.
		return changeApprovalService.getChangeTransactionList(folderPath, TaskType.CATEGORY_EDIT.ADMINISTER_CHANGE, filter);
	}
	
	/**
     * {@inheritDoc}
     */
	public boolean hasTasksWithPendingChanges(FolderPath folderPath, UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		
		// check for restricted privilege
		verifyALMUser();
		
		// Uses the folder's own path string as the prefix and view permission, and reduces the
		// count to a yes/no answer.
		return (changeApprovalService.getChangeTransactionCount(folderPath.getProjectPath(), TaskType.CATEGORY_VIEW.VIEW, folderPath.getFolderPathString(), "P", 2000) > 0);
	}

	/**
     * {@inheritDoc}
     */
	public ChangeApprovalItemList getChangeApprovalItemList(ProjectPath projectPath, Filter filter, int numRows, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		
		// check for restricted privilege
		verifyALMUser();
		
		// numRows caps how many change transactions are returned for the project.
		return changeApprovalService.getChangeTransactionList(projectPath, TaskType.CATEGORY_EDIT.ADMINISTER_CHANGE, filter, 2001, numRows);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Task Dependency
	///////////////////////////////////////////////////////////////////////////
	@Override
	public RelationshipDO createTaskDependency(Relatable originTask, Relatable targetTask, UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidRelationshipException {
		
		// check if a dependency is being added to self
		if (originTask.equals(targetTask))
			throw new InvalidRelationshipException("Cannot relate an object to itself", TaskDependencyRelationship.getRelationship());
		// check for loop formation if relationship is generated
		if (checkTransitiveDependency(targetTask, originTask))
			throw new InvalidRelationshipException("Relationship would introduce loop", TaskDependencyRelationship.getRelationship());
		
		// check if a direct relationship already exists between the two nodes
		if (checkDirectDependency(originTask, targetTask))
			throw new InvalidRelationshipException("Relationship already exists", TaskDependencyRelationship.getRelationship());
		
		// Reached only after three checks: a task may not depend on itself, targetTask must not
		// already lead to originTask through existing links (else the new link closes a loop), and
		// no direct link may already exist. Example: with B→C and C→A present, adding A→B fails
		// the loop check.
		return relationshipService.createRelationship(originTask, targetTask, TaskDependencyRelationship.getRelationship(), "Task dependency");
	}
	
	/**
     * {@inheritDoc}
     */
	public void deleteTaskDependency(Relatable originTask, Relatable targetTask, UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidRelationshipException, NoSuchRelationshipException {
		
		// License-checked; the helper removes the dependency link between the two tasks.
		getTaskHelper().deleteTaskDependency(originTask, targetTask);
	}
	
	/**
     * {@inheritDoc}
     */
	public TaskList  listPredecessorTasks(Relatable task, UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException{
		
		// Returns the tasks this task depends on, after the license check.
		return getTaskHelper().listPredecessorTasks(task);
	}
	
	/**
     * {@inheritDoc}
     */
	public TaskList  listSuccessorTasks(Relatable task, UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException{
		
		// Returns the tasks that depend on this task, after the license check.
		return getTaskHelper().listSuccessorTasks(task);
	}
	
	/**
     * {@inheritDoc}
     */
	public boolean checkDirectDependency(Relatable task1, Relatable task2, UserSessionKey... sessionKey) throws NoSuchObjectException {
		// No license check; createTaskDependency calls this to reject duplicate links.
		return relationshipService.checkDirectLink(task1, task2, TaskDependencyRelationship.getRelationship());
	}

	/**
     * {@inheritDoc}
     */
	public boolean checkTransitiveDependency(Relatable task1, Relatable task2, UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Follows links through intermediate tasks; createTaskDependency calls it with the
		// arguments swapped to find loops.
		return relationshipService.checkTransitiveLink(task1, task2, TaskDependencyRelationship.getRelationship());
	}
	
	/**
     * {@inheritDoc}
     */
	public Map previewShiftDatesForSuccesors(TaskKey taskKey,
			int dayChange, UserSessionKey... sessionKey) throws NoSuchObjectException {
		
		// true marks a preview run; a new empty set per call keeps the helper's work from carrying
		// over between calls.
		return getTaskHelper().shiftDatesForSuccessors(true, taskKey, dayChange, new HashSet());
	}
	
	/**
     * {@inheritDoc}
     */
	public Map executeShiftDatesForSuccesors(TaskKey taskKey,
			int dayChange, UserSessionKey... sessionKey) throws NoSuchObjectException {
		
		// Same walk as the preview but with false, and it returns the helper's map of the shifted
		// tasks.
		return getTaskHelper().shiftDatesForSuccessors(false, taskKey, dayChange, new HashSet());
	}
	
	/**
     * {@inheritDoc}
     */
	public String calculateStatusRollups(boolean checkForALM, FolderPath folderPath, UserSessionKey... sessionKey) {
		
		// The flag decides whether the license check runs before the rollup is computed.
		return getTaskGroupHelper(checkForALM).calculateStatusRollups(folderPath);
	}
	
	/**
     * {@inheritDoc}
     */
	public String calculateStatusRollups(FolderPath folderPath, UserSessionKey... sessionKey) {
		
		// Passes true, so callers without a flag always get the license check.
		return calculateStatusRollups(true, folderPath);
	}
	
	// The shared license gate; it throws unchecked, so methods need not declare it and callers see
	// it as a system failure.
	private void verifyALMUser() {
		
		if (accessControlService.hasRequiredLicense(LicenseType.ALM) == false) {
			throw new SfSystemException("User does not have permission to perform this action"); // if the user does not have ALM license, do not allow the user to access any of the TASK methods

		}
	}

	@Override
	public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
		
		// Uses the field directly, so copying a project's groups needs no ALM license.
		taskGroupHelper.copyApplicationFolders(sourceProjectKey, targetProjectKey);
	}
	
	@Override
	public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
		
		// Direct field use; no license check runs when settings are copied.
		taskHelper.copyApplicationSettings(sourceProjectKey, targetProjectKey);		
	}

	@Override
	public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
		
		// Direct field use; task items are copied without a license check.
		taskHelper.copyApplicationItems(sourceProjectKey, targetProjectKey);		
	}

	@Override
	public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
			throws NoSuchObjectException, RBACPermissionDeniedException {
		
		// Direct field use; no license check runs before source and target data are reconciled.
		taskHelper.reconcileApplicationData(sourceProjectKey, targetProjectKey);		
	}

	@Override
	public void prepareForDeleteTaskGroup(IFolder folder, boolean projectDeleteContext) {
		// projectDeleteContext is passed through so the helper can tell a whole-project delete
		// from a single group delete.
		taskGroupHelper.prepareForDeleteTaskGroup(folder, projectDeleteContext);
	}

	@Override
	public void prepareForDeleteTask(IItem item, boolean projectDeleteContext) {
		// The same delete-context flag is passed through for a single task.
		taskHelper.prepareForDeleteTask(item, projectDeleteContext);
	}

	public TaskAlertPreference findByProject(String projectId) throws NoSuchObjectException
    {
		// Looks up the alert preference by project id string, and propagates NoSuchObjectException
		// from the helper.
		return taskAlertPreferenceHelper.getTaskAlertPreference(projectId);
	}
}
