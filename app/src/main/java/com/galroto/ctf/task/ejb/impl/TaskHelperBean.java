package com.galroto.ctf.task.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.task.model.Task;
import com.galroto.ctf.task.model.TaskAppFolder;
import com.galroto.ctf.task.repository.TaskAppFolderRepository;
import com.galroto.ctf.task.repository.TaskRepository;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectQuery;
import com.jalvinex.sf.server.apps.taskmgr.TaskListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.relationships.TaskAssignmentRelationship;
import com.jalvinex.sf.server.relationships.TaskDependencyRelationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.relationship.Relatable;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.InvalidRollupPreferenceException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStartEndDateException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStatusException;
import com.jalvinex.sf.server.services.taskmgr.InvalidWeekendDateException;
import com.jalvinex.sf.server.services.taskmgr.TaskAlertPreferenceDO;
import com.jalvinex.sf.server.services.taskmgr.TaskAppFolderDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDateShiftList;
import com.jalvinex.sf.server.services.taskmgr.TaskDateShiftRow;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.services.taskmgr.TaskRow;
import com.jalvinex.sf.server.services.taskmgr.TaskStatus;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TaskAppFolderKey;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserName;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Bean for various task manager operations.
 * 
 */
@Dependent
public class TaskHelperBean {

    @EJB
    private AuthenticationService authService;
    
    @EJB
    private CoreService coreService;

    @EJB
    private AccessControlService accessControlService;

    @EJB
    private TaskService taskService;

    @EJB
    private UserService userService;

    @EJB
    /** used to access users' roles within scope of project */
    RBACService rBACService;
    
    @Inject
    private TaskRepository taskRepository;
    
    @Inject
    private TaskAppFolderRepository taskAppFolderRepository;
    
    @EJB
    private RelationshipService relationshipService;
    
    @EJB
    private ChangeApprovalService changeApprovalService;
    
    @Inject
    private Logger smLogger;

    /** user summary list column names */
    private static final String[] USER_SUMMARY_COLUMN_NAMES = { "path", "title", "pendingChangeCount" };

    /**
     * Creates a task object.
     * 
     * @param taskFolderPath
     *            path of the folder for the task
     * @param taskTitle
     *            title
     * @param taskDescription
     *            description
     * @param taskPriority
     *            priority
     * @param taskEstHours
     *            estimated hours
     * @param taskReqHours
     *            required hours
     * @param taskEstimateStart
     *            estimate start date
     * @param taskStartDate
     *            start date
     * @param taskEndDate
     *            end date
     * @param assignedUser
     *            username of the assigned user
     * @param taskStatus
     *            status
     * @param includeWeekends
     *            are weekends included in the task date calculations
     * @return task data
     * @throws InvalidWeekendDateException
     *             if the start or end date lies on a weekend when the task does not include weekends
     * @throws InvalidStartEndDateException
     *             if the end date is before the start date
     * @throws InvalidStatusException 
     *             if the status is not a valid task status
     */
    public TaskDO createTask(FolderPath taskFolderPath, String taskTitle,
            String taskDescription, int taskPriority, int taskEstHours, int taskReqHours,
            Date taskEstimateStart, Date taskStartDate, Date taskEndDate, 
            String assignedUser,
            String taskStatus,
            boolean includeWeekends) 
                throws InvalidStartEndDateException, InvalidWeekendDateException, InvalidStatusException {
        IFolder folderHandle = coreService.getFolderHandle(taskFolderPath);
        // Handle null task status
        if (taskStatus == null) {
            // If status is not specified for new task, set the default
            taskStatus = "NotStarted";
        }
        // Check task status against list of valid statuses
        if (!TaskStatus.STATUS_SET.contains(taskStatus)) {
            throw new InvalidStatusException("Task status of \"" + taskStatus + "\" is invalid");
        }
        // Status, dates and priority are all checked before taskRepository.create, so a rejected
        // call creates nothing.
        verifyDates(taskStartDate, taskEndDate, includeWeekends);
        // Check priority values
        if ((taskPriority < 1) || (taskPriority > 5)) {
            // Priority is 1 to 5 inclusive.
            throw new IllegalArgumentException("Task priority value invalid. Must be between (1-5).");
        }
        // Create task
        Task task = taskRepository.create(
                folderHandle, taskTitle, taskDescription, 
                taskStatus, taskEstHours, taskReqHours, 
                taskEstimateStart, taskStartDate, taskEndDate, 
                taskPriority, null, null, null, includeWeekends);
        // Create item extension for the task
        coreService.createItemExtension( new TaskKey(task.getId()), folderHandle, taskTitle);
        
        // Update task assignment
        try {
            // A null or empty assignedUser assigns the nobody user, so every new task starts with
            // exactly one assignment relationship.
            updateAssignedUsers(getTaskKey(task.getId()), assignedUser);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // Read back through the item handle so the event and the return value include the item
        // fields and the assignment.
        TaskDO taskData = getTaskData(task);
        ItemEvent.notifyCreate(taskData);
        return taskData;
    }

    /**
     * Checks the task dates for validity.
     * 
     * @param taskStartDate
     *            start date
     * @param taskEndDate
     *            end date
     * @param includeWeekends
     *            are weekends included in the task date calculations
     * @throws InvalidWeekendDateException
     *             if the start or end date lies on a weekend when the task does not include weekends
     * @throws InvalidStartEndDateException
     *             if the end date is before the start date
     */
    private void verifyDates(Date taskStartDate, Date taskEndDate, boolean includeWeekends)
            throws InvalidWeekendDateException, InvalidStartEndDateException {
        // The order check applies only when both dates are set. Equal dates pass.
        if ((taskStartDate != null) && (taskEndDate != null) && (taskEndDate.getTime() < taskStartDate.getTime())) {
            throw new InvalidStartEndDateException();
        }
        boolean invalidStartDate = false;
        boolean invalidEndDate = false;
        if (!includeWeekends) { // Non-weekend work only. May only start or end on a weekday.
            Calendar cal;
            int dayOfWeek;
            if (taskStartDate != null) { // Check start date, not required.
                // Calendar.getInstance uses the JVM's default time zone, so the weekday is judged
                // in that zone.
                cal = Calendar.getInstance();
                cal.setTime(taskStartDate);
                dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                    invalidStartDate = true;
                }
            }
            if (taskEndDate != null) { // Check end date, not required.
                cal = Calendar.getInstance();
                cal.setTime(taskEndDate);
                dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                    invalidEndDate = true;
                }
            }
            // Both dates are checked before throwing so the exception can report which ones fall
            // on a weekend.
            if (invalidStartDate || invalidEndDate) {
                throw new InvalidWeekendDateException(invalidStartDate, invalidEndDate);
            }
        }
    }

    /**
     * Takes the passed-in date, and sets the time to 00:00:00 (midnight)
     * 
     * @param date
     *            date to be floored
     * 
     * @return date with time set to 00:00:00, or null if date is null.
     */
    private Date floorDate(Date date) {
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            date = cal.getTime();
        }
        return date;
    }

    /**
     * Returns the task object for this task path.
     * 
     * @param taskPath
     *            task path
     * @return task data
     */
    public TaskDO getTaskData(ItemPath taskPath) {
        IItem item = coreService.getItemHandle(taskPath);
        try {
	        TaskDO taskData = new TaskDO();
	        coreService.copyItemData(taskData, item);
	        Task task = taskRepository.find(taskData.getId().getGuid());
	        copyTaskData(taskData, task);
	        return taskData;
        }
        catch (NoResultException e) {
        	throw new SfSystemException(e);
        }
    }
    
    /**
     * Returns the task data, including all pending changes, for this task,
     * as when all those pending changes are approved.
     * 
     * @param taskPath path of the task.
     * @return TaskDO representing the pending task.
     */
    public TaskDO getPendingTaskData(ItemPath taskPath) {
        TaskDO taskData = getTaskData(taskPath);
        Map trxMap = changeApprovalService.getPendingChanges(taskData.getId());
        // With no pending transactions the stored data is returned unchanged.
        if (trxMap == null || trxMap.size() == 0) {
            return taskData;
        }
        // Each transaction's changes are laid over the stored data in map iteration order. When
        // two transactions change the same property, the one visited last wins.
        Iterator trxIter = trxMap.keySet().iterator();
        while (trxIter.hasNext()) {
            ChangeTransactionDO trxData = (ChangeTransactionDO)trxIter.next();
            Map changeMap = (Map)trxMap.get(trxData);
            if (changeMap != null && changeMap.size() != 0) {
                Iterator changeIter = changeMap.keySet().iterator();
                while (changeIter.hasNext()) {
                    // Property names not listed below are ignored. Each value is cast to the type
                    // of the matching setter, so a pending value of another type fails with
                    // ClassCastException.
                    String propertyName = (String)changeIter.next();
                    Object propertyValue = changeMap.get(propertyName);
                    if ("accomplishments".equals(propertyName)) {
                        taskData.setAccomplishments((String)propertyValue);
                    }
                    else if ("assignedUsers".equals(propertyName)) {
                        taskData.setAssignedTo((String)propertyValue);
                    }
                    else if ("description".equals(propertyName)) {
                        taskData.setDescription((String)propertyValue);                        
                    }
                    else if ("endDate".equals(propertyName)) {
                        taskData.setEndDate((Date)propertyValue);                        
                    }
                    else if ("estimatedHours".equals(propertyName)) {
                        taskData.setEstimatedHours((Integer)propertyValue);
                    }
                    else if ("estimationStart".equals(propertyName)) {
                        taskData.setEstimationStart((Date)propertyValue);                        
                    }
                    else if ("issues".equals(propertyName)) {
                        taskData.setIssues((String)propertyValue);
                    }
                    else if ("planned".equals(propertyName)) {
                        taskData.setPlanned((String)propertyValue);
                    }
                    else if ("priority".equals(propertyName)) {
                        taskData.setPriority((Integer)propertyValue);
                    }
                    else if ("requiredHours".equals(propertyName)) {
                        taskData.setRequiredHours((Integer)propertyValue);
                    }
                    else if ("startDate".equals(propertyName)) {
                        taskData.setStartDate((Date)propertyValue);                        
                    }
                    else if ("status".equals(propertyName)) {
                        taskData.setStatus((String)propertyValue);                        
                    }                    
                    else if ("title".equals(propertyName)) {
                        taskData.setTitle((String)propertyValue);                        
                    }
                    else if ("includeWeekends".equals(propertyName)) {
                        taskData.setIncludeWeekends((Boolean)propertyValue);
                    }
                }
            }
        }
        return taskData;
    }
    
    /**
     * Returns the task object for this task entity.
     * 
     * @param task entity for the task row.
     * @return task data
     */
    private TaskDO getTaskData(Task task) {
        try {
	        TaskDO taskData = new TaskDO();
            // The item fields are copied before the task fields, and the item is reached through a
            // key rebuilt from the entity id.
            IItem item = coreService.getItemHandle(getTaskKey(task.getId()));
	        coreService.copyItemData(taskData, item);
	        copyTaskData(taskData, task);
	        return taskData;
        }
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
    }

    /**
     * Returns the task object for this task key.
     * 
     * @param taskKey
     *            task key
     * @return task data
     */
    public TaskDO getTaskData(TaskKey taskKey) {
        try {
            // A missing task becomes an unchecked SfSystemException, not a checked error.
            Task task = taskRepository.find(taskKey.getGuid());
            return getTaskData(task);
        }
        catch (NoResultException e) {
        	throw new SfSystemException(e);
        }
    }

    /**
     * Deletes the task object for this task path.
     * 
     * @param taskPath
     *            task path
     */
    public void deleteTask(ItemPath taskPath) {
        ItemKey taskId = coreService.getItemKey(taskPath);
        try {
			// No delete event is sent here. prepareForDeleteTask sends it and must be called
			// first.
			coreService.deleteItem(taskId);
		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		
    }

    /**
     * Moves task to destination task group.
     * 
     * @param taskPath
     *            task path
     * @param destTgroupPath
     *            destination task group path
     * @param newAssignedUsername
     *            username to assign the task to, or null to keep the assignment
     */
    public void moveTask(ItemPath taskPath, FolderPath destTgroupPath, String newAssignedUsername)
            throws ObjectAlreadyExistsException, ChangeApprovalException, NoSuchObjectException {
        // if moving between projects, check to make sure task has no pending changes
        TaskDO taskData = getTaskData(taskPath);
        // A move between projects is refused while the task has any pending changes. Moves within
        // one project skip this check.
        if (!taskPath.getProjectPath().equals(destTgroupPath.getProjectPath())) {
            Map pendingChanges = changeApprovalService.getPendingChanges(taskData.getId());
            if (pendingChanges.size()>0) {
                throw new ChangeApprovalException("This operation cannot be completed due to pending changes");
            }
        }
        moveTaskInternal(taskPath, destTgroupPath);
        
        // Assign user specified
        String oldAssignedUsername = taskData.getAssignedTo();
        if (newAssignedUsername != null && !newAssignedUsername.equals(oldAssignedUsername)) {
            // Re-read by key because the path has changed, and to pick up the current version,
            // which setTaskDataInternal compares against.
            taskData = getTaskData(taskData.key());
            taskData.setAssignedTo(newAssignedUsername);
            String comment = "Change made while moving a task.";
            try {
                // Reassignment goes through change approval. For a user without ADMINISTER_CHANGE
                // it may be recorded as pending instead of applied.
                setTaskDataInternal(taskData, comment);
            } catch (UnknownPropertyException e) {
                throw new SfSystemException(e);
            } catch (PendingChangesConflictException e) {
                throw new SfSystemException(e);
            } catch (VersionMismatchException e) {
                throw new SfSystemException(e);
            } catch (InvalidWeekendDateException e) {
                throw new SfSystemException(e);
            } catch (InvalidStartEndDateException e) {
                throw new SfSystemException(e);
            } catch (FieldValueLengthException e) {
                throw new SfSystemException(e);
            } catch (InvalidStatusException e) {
                // Should never get here because status has not changed
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Deletes task dependency.
     * 
     * @param originTask
     *            origin relatable
     * @param destTask
     *            destination relatable
     */
    public void deleteTaskDependency(Relatable originTask, Relatable destTask)
            throws NoSuchObjectException, InvalidRelationshipException, NoSuchRelationshipException {
        relationshipService.deleteRelationship(originTask, destTask, TaskDependencyRelationship.getRelationship());
    }

    /**
     * Returns predecessor tasks list.
     * 
     * @param destTask
     *            destination task handle
     * @return list of predecessor tasks
     */
    public TaskList listPredecessorTasks(Relatable destTask) 
        throws NoSuchObjectException, RBACPermissionDeniedException {
        // This task plays the TARGET role in a dependency, so the related objects are its
        // predecessors. listSuccessorTasks asks for ORIGIN instead.
        TaskKey[] originTaskIds = (TaskKey[]) relationshipService.getRelatedObjects(destTask, RelationshipRole.TARGET,
                TaskDependencyRelationship.getRelationship(), new TaskKey[0]);
        String[] stringTaskIds = new String[originTaskIds.length];
        for (int i = 0; i < originTaskIds.length; i++) {
            TaskKey taskKey = originTaskIds[i];
            stringTaskIds[i] = taskKey.getGuid();
        }
        // Get the list using the task ids
        Filter filter = StringFilter.newInFilter(TaskListFilter.ID, stringTaskIds);
        try {
            
            return TaskListQuery.executeFilterListQuery(filter, new String[] {"id"}, true);
        }
		catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns a list of successor tasks.
     * 
     * @param originTask
     *            origin task handle
     * @return list of tasks
     */
    public TaskList listSuccessorTasks(Relatable originTask) 
        throws NoSuchObjectException, RBACPermissionDeniedException {
        return listSuccessorTasks(originTask, true);
    }

    /**
     * Returns a list of successor tasks that we can use to copy a project, without checking
     * the tasks for read permission.
     * 
     * @param originTask
     *            origin task handle
     * @return list of tasks
     */
    private TaskList listSuccessorTasksToCopy(Relatable originTask) 
        throws NoSuchObjectException, RBACPermissionDeniedException {
        return listSuccessorTasks(originTask, false);
    }

    /**
     * Returns a list of successor tasks.
     * 
     * @param originTask
     *            origin task handle
     * @param checkReadPermission
     *            only return tasks with read permission
     * @return list of tasks
     */
    private TaskList listSuccessorTasks(Relatable originTask, boolean checkReadPermission) 
        throws NoSuchObjectException, RBACPermissionDeniedException {
        TaskKey[] destTaskIds = (TaskKey[]) relationshipService.getRelatedObjects(originTask,
                RelationshipRole.ORIGIN, TaskDependencyRelationship.getRelationship(), new TaskKey[0]);
        String[] stringTaskIds = new String[destTaskIds.length];
        for (int i = 0; i < destTaskIds.length; i++) {
            TaskKey taskKey = destTaskIds[i];
            stringTaskIds[i] = taskKey.getGuid();
        }
        // Get the list using the task ids
        Filter filter = StringFilter.newInFilter(TaskListFilter.ID, stringTaskIds);
        try {
            if (checkReadPermission) {
                return TaskListQuery.executeFilterListQuery(filter, new String[] {"id"}, true);
            } else {
                return TaskListQuery.executeFilterListQueryToCopy(filter, new String[] {"id"});
            }
        }
		catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }        

    /**
     * Copies task data from task entity into task DO
     * 
     * @param taskData
     *            task DO
     * @param task
     *            task entity
     */
    private void copyTaskData(TaskDO taskData, Task task) {
    	try {
	        taskData.setAccomplishments(task.getAccomplished());
	        taskData.setDescription(task.getDescription());
	        taskData.setEndDate(task.getEndDate());
	        taskData.setEstimatedHours(task.getEstimatedHours());
	        taskData.setEstimationStart(task.getEstimationStart());
	        taskData.setIssues(task.getIssues());
	        taskData.setPlanned(task.getPlanned());
	        taskData.setPriority(task.getPriority());
	        taskData.setRequiredHours(task.getRequiredHours());
	        taskData.setStartDate(task.getStartDate());
	        taskData.setStatus(task.getStatus());
	        taskData.setIncludeWeekends(task.getIncludeWeekends());
	        
	        if ( smLogger.isDebugEnabled()) {
	        	smLogger.debug("Assignment retrieval in getTaskData");
	        }
	        
	    	//   Retrieve the related users and set the assigned to string
	    	List userList;
	        try {
	            // This uses taskData.key(), so copyItemData must have filled in the id before this
	            // runs.
	            userList = relationshipService.getRelatedUsers(taskData.key(), RelationshipRole.TARGET, TaskAssignmentRelationship.getRelationship());
	        } catch (InvalidRelationshipException e) {
	            throw new SfSystemException(e);
	        }
	        
	    	// Exactly one assignment relationship is expected. With none or several, assignedTo is
	    	// left null and each related user is logged.
	    	if (userList.size() == 1){
	    		taskData.setAssignedTo( (String) userList.get(0));
	    	}
	    	else{
	    		// Data integrity problem: exactly one user is expected
	    		smLogger.warn("Found "
	    			   + userList.size() + " assigned to users for task [" + taskData.getId().getGuid() + "].  Setting assigned to value to null");
	
	    		
	    		Iterator iterator = userList.iterator();
	    		while (iterator.hasNext()) {
					String userId  = (String) iterator.next();
					smLogger.warn("Assigned to: " + userId);
				}
	    		taskData.setAssignedTo(null);
	    	}
    	} catch(NoSuchObjectException e) {
    		throw new SfSystemException(e);
    	}
    }

    /**
     * Update task object.
     * 
     * @param taskData
     *            the new task data
     * @return whether status was changed.
     * @throws UnknownPropertyException
     * @throws ChangeApprovalException
     * @throws InvalidStartEndDateException
     *             if the end date is before the start date.
     * @throws InvalidWeekendDateException
     *             if the start or end date lies on a weekend when the task does not include weekends
     * @throws FieldValueLengthException
     *             if one of the field's data is not within the maximum field length
     * @throws InvalidStatusException 
     */
    public boolean setTaskDataInNewTransaction(TaskDO taskData, String comment) throws VersionMismatchException,
    UnknownPropertyException, ChangeApprovalException, PendingChangesConflictException, NoSuchObjectException, 
    InvalidStartEndDateException, InvalidWeekendDateException, FieldValueLengthException, InvalidStatusException {
        return setTaskDataInternal(taskData, comment);
    }

    /**
     * Update task object, recording pending changes when the current user cannot self-approve.
     * 
     * @param taskData
     *            the new task data
     * @return whether status was changed.
     * @throws VersionMismatchException
     *             if version number of existing data does not match version number of new data.
     * @throws UnknownPropertyException
     * @throws ChangeApprovalException
     * @throws PendingChangesConflictException
     * @throws NoSuchObjectException
     * @throws InvalidStartEndDateException
     *             if the end date is before the start date.
     * @throws InvalidWeekendDateException
     *             if the start or end date lies on a weekend when the task does not include weekends
     * @throws FieldValueLengthException
     *             if one of the field's data is not within the maximum field length
     * @throws InvalidStatusException 
     */
    public boolean setTaskDataInternal(TaskDO taskData, String comment) throws VersionMismatchException,
			UnknownPropertyException, ChangeApprovalException, PendingChangesConflictException, NoSuchObjectException, 
			InvalidWeekendDateException, InvalidStartEndDateException, FieldValueLengthException, InvalidStatusException {
    	// The stored task is read first. It is both the version reference and the "before" state
    	// handed to change approval.
    	TaskDO originalData = this.getTaskData(taskData.key());
    	// check if version number matches
        if (taskData.getVersion() != originalData.getVersion()) {
            // A TaskDO read before someone else's save carries an older version, so it is rejected
            // instead of overwriting that save.
            throw new VersionMismatchException(taskData.key().getGuid());
        }
        
        //  Ensure that both the start and end dates do not lie on a weekend when the task does not include weekends
        taskData.setStartDate(floorDate(taskData.getStartDate()));
        taskData.setEndDate(floorDate(taskData.getEndDate()));
        // Dates are validated before any approval step or write, so a weekend or reversed date
        // leaves nothing recorded.
        verifyDates(taskData.getStartDate(), taskData.getEndDate(), taskData.getIncludeWeekends());
        // Holders of ADMINISTER_CHANGE on this task write directly. Everyone else first has their
        // change recorded as pending.
        boolean canSelfApprove = 
                accessControlService.hasPermission(
                        taskData.getPath().getProjectPath(), 
                        TaskType.CATEGORY_EDIT.ADMINISTER_CHANGE, taskData.getId());
        if (!canSelfApprove) {
            ProjectPath projectPath = taskData.getPath().getProjectPath();
            // This replaces the assignment in the caller's taskData itself. The "nobody" value is
            // therefore also what setTaskDataNoApproval receives below.
            if (StringUtil.isEmpty(taskData.getAssignedTo())) {
                // set pending changes doesn't like null or blank entry for an assignment
                // meta-data requires a user relationship
                taskData.setAssignedTo("nobody");
            }
            changeApprovalService.setPendingChanges(projectPath.getPathString(), 
                    originalData, taskData);
        } else {
            // A self-approver may still collide with changes others have pending. The conflict
            // check runs only when some exist.
            if (changeApprovalService.isPendingApproval(taskData.getId())) {
                changeApprovalService.assertNoChangeConflict(
                        taskData.getPath().getProjectPathString(), 
                        originalData, taskData); 
            }
        }
        // Both branches end here, so the task row is written with whatever taskData holds after
        // the approval step.
        return setTaskDataNoApproval(taskData, comment, AuditChangeStatus.SET);
    }

    /**
     * Update task object when self-approving. Should not involve change approval service.
     * 
     * @param taskData
     *            the new task data
     * @param comment
     *            the comment for the change, which goes to the audit service.
     * @param changeStatus
     *            the change status.
     * @return whether status was changed.
     * @throws NoSuchObjectException
     * @throws VersionMismatchException
     * @throws FieldValueLengthException
     *             if one of the fields data is not within the max field length             
     * @throws InvalidStatusException 
     */
    public boolean setTaskDataNoApproval(TaskDO taskData, String comment, AuditChangeStatus changeStatus)
            throws NoSuchObjectException, VersionMismatchException, FieldValueLengthException, InvalidStatusException {
        
        // Check task status against list of valid statuses
        String taskStatus = taskData.getStatus();
        // Status is checked before anything is read or written, so an invalid status changes
        // nothing.
        if (!TaskStatus.STATUS_SET.contains(taskStatus)) {
            throw new InvalidStatusException("Task status of \"" + taskStatus + "\" is invalid");
        }
        
        try {
            ItemKey id = (ItemKey) taskData.getId();
            Task task = taskRepository.find(id.getGuid());
            // Captured before setItemData, so the update event and the status comparison see the
            // previous values.
            TaskDO originalDO = getTaskData(task);
            // Item-level fields are written here, before the priority check below. A priority
            // outside 1 to 5 therefore throws after this call has run.
            coreService.setItemData(taskData);
            // Check priority values
            if ((taskData.getPriority() < 1) || (taskData.getPriority() > 5)) {
                throw new IllegalArgumentException("Task priority value invalid. Must be between (1-5).");
            }
            task.setAccomplished(taskData.getAccomplishments());
            task.setDescription(taskData.getDescription());
            task.setEndDate(taskData.getEndDate());
            task.setEstimatedHours(taskData.getEstimatedHours());
            task.setEstimationStart(taskData.getEstimationStart());
            task.setIssues(taskData.getIssues());
            task.setPlanned(taskData.getPlanned());
            task.setPriority(taskData.getPriority()); 
            task.setRequiredHours(taskData.getRequiredHours());
            task.setStartDate(taskData.getStartDate());
            task.setStatus(taskData.getStatus());
            task.setIncludeWeekends(taskData.getIncludeWeekends());
            
            // The assignment is stored as a relationship, not a task column. A null or empty value
            // becomes the nobody user.
            updateAssignedUsers(taskData.key(), taskData.getAssignedTo());
            
            // Re-read after the writes so the update event carries the stored state.
            TaskDO updatedDO = getTaskData(task);   
            
            // The re-read assigned to value may differ from the one just written,
            // so force the expected value for the update event.
            if (!Objects.equals(updatedDO.getAssignedTo(), taskData.getAssignedTo())) {
                smLogger
                .warn("setTaskDataNoApproval: fixing dirty read by forcing updatedDO.setAssignedTo");
                if (StringUtil.isEmpty(taskData.getAssignedTo())) {
                    updatedDO.setAssignedTo("nobody");
                }
                else {
                    updatedDO.setAssignedTo(taskData.getAssignedTo());
                }
            }
            
            ItemEvent.notifyUpdate(originalDO, updatedDO, comment, changeStatus);
            
            // True only when the status differs from the value stored before this call.
            if (!originalDO.getStatus().equals(taskData.getStatus())) {
                return true;
            }
            else {
                return false;
            }
        } catch (NoResultException e) {
        	throw new SfSystemException(e);
        }

     }
    
    /**
     * Moves task to destination task group, without change approval.
     * 
     * @param taskPath
     *            task path
     * @param destTgroupPath
     *            destination task group path
     */
    public void moveTaskInternal(ItemPath taskPath, FolderPath destTgroupPath) {
        try {
            ItemKey taskId = coreService.getItemKey(taskPath);
            Task task = taskRepository.find(taskId.getGuid());
            TaskDO originalDO = getTaskData(task);
            // Moving into the folder the task is already in does nothing and sends no move event.
            if (!destTgroupPath.equals(originalDO.getPath().getFolderPath())) {
                try {
                    FolderKey destTgroupId = coreService.getFolderKey(destTgroupPath);
                    coreService.moveItem(taskId, destTgroupId);
                    // Re-read after the move so the event carries the new path, while originalDO
                    // still holds the old one.
                    TaskDO movedDO = getTaskData(task);
                    ItemEvent.notifyMove(originalDO, movedDO);
                }
                catch (ObjectAlreadyExistsException e) {
                    throw new SfSystemException(e);
                }
                catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
        }
        catch (NoResultException e) {
        	throw new SfSystemException(e);
        }
    }

    /**
     * Updates the Assigned to relationship for the given task.
     * 
     * Nobody is represented as a user relationship to the user username nobody.
     * Note, that we could be in one of three states
     * <nobody assigned><multiple assigned><user X assigned>
     * 
     * Since the only valid change of assignment is in terms of user X, we won't worry about 
     * the case of multiple users assigned as a previously held state.
     * 
     * This method LEAVES THE TASK WITH ONE user assigned.
     * 
     * @param taskKey
     * @param assignedUser
     * 
     * @throws NoSuchObjectException
     */
    private void updateAssignedUsers(TaskKey taskKey, String assignedUser) throws NoSuchObjectException {
        RelationshipRole role = RelationshipRole.TARGET;
        Relationship type = TaskAssignmentRelationship.getRelationship();
        
        // Works with at most one assigned user.
        
        //assume empty indicates nobody
        
        int assignedUserCount = ((assignedUser !=null) && (!"".equals(assignedUser))) ? 1 : 0; 
        
        try {
            //Check the relationship table
            //check for the cases
            // (a) assignedUser == X currently has user X assigned.  done
            // (b) assignedUser = X currently is assigned to user Y.  assert(assignedUserCount == 1) delete task_assign_user_relationship for Y insert for X
            // (c) assignedUser = null with nobody assigned.
            // (d) assignedUser = null with user X assigned.   assert(assignedUserCount == 0) delete task_assign_user_relationship, create nobody assign user
        	// (e) assignedUser = null with multi users assigned. assert(assignedUserCount == 0) delete task_assign_user_relationship, create nobody assign user
            // (f) assignedUser = X with multi users assigned. assert(assignedUserCount == 1) delete task_assign_user_relationship, create X assigned user
        	// (g) assignedUser = null with users assigned that includes nobody. ANY set up is acceptable
        	// (g1) assignedUser = X with users assigned that includes nobody. ANY set up is acceptable but reduce to X        
            
            List userList = relationshipService.getRelatedUsers(taskKey, RelationshipRole.TARGET, TaskAssignmentRelationship.getRelationship());
            // Looked up lazily and reused below, so the nobody user is fetched at most once per
            // call.
            String nobodyUserName = null;
            // Only a single existing relationship can already be the wanted state. With zero or
            // several relationships, everything is deleted and rebuilt so the task ends with
            // exactly one.
            if (userList.size()==1){
        	    //check for (a), (c)
        	    
        	    String currentlyAssignedUserName = (String)userList.get(0);
        	    if (assignedUserCount==0){
        		// case (c)
        		nobodyUserName = userService.getNobodyUserData().getUsername(); 
        		if (currentlyAssignedUserName.equals(nobodyUserName)){
        		    return;
        		}
        	    } else if (currentlyAssignedUserName.equals(assignedUser)){
        		// case (a)
        		return;
        	    }
        	}
                	   	    
        	//cases b, d-f, g-g1
    	    relationshipService.deleteAllRelationships(taskKey, role, type);
            //either create a relationship for X if assigned user != null else create for nobody
            
            for (int i = 0; i < assignedUserCount; ++i) {
        	try {
	        	// This loop runs once for a named user and not at all for nobody. The named user
	        	// is related by its user id, while nobody below is related by UserName.
	        	User userPOJO = userService.getUserPOJOUsingCache(assignedUser);
	        	//exception where user does not exist
	                relationshipService.createRelationship(new UserKey(userPOJO.getId()), taskKey, type, null);
	            } catch(InvalidUsernameException e){
	        	// By this point the task's previous assignment relationships have already been
	        	// deleted.
	        	throw new IllegalArgumentException("Invalid user name: "+assignedUser);
	            }
            }
            if (assignedUserCount==0){
        	//Create relationship for nobody.
        	if (null==nobodyUserName){
        	    nobodyUserName = userService.getNobodyUserData().getUsername();
        	}
        	relationshipService.createRelationship(new UserName(nobodyUserName), taskKey, type, null);
            }  
        } catch(InvalidRelationshipException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Assigns task to a specific user.
     * 
     * @param taskData
     *            task to be assigned
     * @param username
     *            user to which the task will be assigned
     */
    public void assignTask(TaskDO taskData, String username) 
        throws NoSuchObjectException, InvalidRelationshipException {
        updateAssignedUsers((TaskKey) taskData.getId(), username);
    }
    
    /**
     * Returns the users to which the specified task is assigned.
     * 
     * @param taskKey
     *            task whose assignments will be returned
     * @return list of usernames with assignment
     */
    public List getAssignedTo(TaskKey taskKey) throws NoSuchObjectException {
    	try {
    		return relationshipService.getRelatedUsers(taskKey, RelationshipRole.TARGET, TaskAssignmentRelationship.getRelationship());
    	} catch (InvalidRelationshipException e) {
    		throw new SfSystemException(e);
    	}
    }

    /**
     * Returns the tasks assigned to user
     * 
     * @param username
     * @return array of task Keys
     * @throws InvalidUsernameException
     */
    public TaskKey[] getTasksFor(String username) throws InvalidUsernameException {
        Relationship type = TaskAssignmentRelationship.getRelationship();
		try {
			return (TaskKey[]) relationshipService.getRelatedObjects(new UserName(username),
			        RelationshipRole.ORIGIN, type, new TaskKey[0]);
		}
		catch (NoSuchObjectException e) {
    		// An unknown user surfaces as InvalidUsernameException instead of the relationship
    		// layer's NoSuchObjectException.
    		throw new InvalidUsernameException(username);
		}
    }
    
    /**
     * Prepares a task for deletion by sending the delete notification.
     * 
     * @param task
     *            task to remove
     * @param isProjectDelete
     *            whether we are deleting this task because of a project deletion
     */
    public void prepareForDeleteTask(IItem task, boolean isProjectDelete) {
        // Must run while the task still exists, since it reads the full task data for the delete
        // event.
        ItemPath path = coreService.getItemPath(task);
        TaskDO taskDO = getTaskData(path);
        ItemEvent.notifyDelete(taskDO, isProjectDelete);
    }

    /**
     * Returns tasks assigned to user for a context (specific project).
     * 
     * @param username
     *            username
     * @param projectPath
     *            project path
     * @return tasks for user
     * @throws InvalidUsernameException
     *             if no user exists with the provided username.
     */
    private DataList getTasksFor(String username, Path projectPath) throws InvalidUsernameException {
        RelationshipRole role = RelationshipRole.ORIGIN;
        Relationship type = TaskAssignmentRelationship.getRelationship();
        try {
			return relationshipService.listRelationships(new UserName(username), role, type, projectPath);
		}
		catch (NoSuchObjectException e) {
    		throw new InvalidUsernameException(username);
		}
    }

    /**
     * Returns a list of project summaries related to this user. Includes project path, project title, and the number
     * of pending changes, for the projects in which the user may view tasks.
     * 
     * @return pending changes information.
     */
    public DataList getUserSummary() throws RBACPermissionDeniedException {
        UserDO userData = authService.getCurrentUserData(false);
        ProjectList userProjects;
		try {
			userProjects = coreService.getUserProjects(userData.getUsername());
		}
		catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		}
        String folderPrefix = TaskMgrApplication.getApplicationFolderName();
        DataList result = new GenericDataList();
        // Values are added in the order path, title, count to match USER_SUMMARY_COLUMN_NAMES.
        result.setColumnNames(USER_SUMMARY_COLUMN_NAMES);
        Iterator iterator = userProjects.iterator();
        while (iterator.hasNext()) {
            ProjectRow userProjectRow = (ProjectRow) iterator.next();
            GenericDataRow dataRow = new GenericDataRow();
            dataRow.add(userProjectRow.getProjectPathString());
            dataRow.add(userProjectRow.getTitle());
            ProjectPath projectPath = userProjectRow.getPath();
            try {
				int pendingChangesCount = changeApprovalService .getChangeTransactionCount(projectPath,
				        TaskType.CATEGORY_VIEW.VIEW, folderPrefix, "P", 2001);
				dataRow.add(Integer.toString(pendingChangesCount));
                // The row is added only after the count succeeds. Projects where the user may not
                // view tasks are left out entirely.
                result.add(dataRow);
            }
			catch (RBACPermissionDeniedException e) { // Projects without permission are skipped
            }
        }
        return result;
    }
    
	
    /**
     * Unassigns all tasks associated with a given username
     * 
     * @param username
     */
	public void unassignTasksFor(String username) throws InvalidUsernameException {
    	TaskKey[] taskKeys = getTasksFor(username);
    	
    	for ( int i=0; i < taskKeys.length; i++) {
    		TaskKey taskKey = taskKeys[i];
    		List userList;
            try {
                userList = getAssignedTo(taskKey);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
    		userList.remove(username);
    		
    		// Valid assigned to values are usernames
        	try {
				// Passing null resets the task to the nobody user. This drops every assignee of
				// the task, not just this user.
				updateAssignedUsers(taskKey, null);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} // Remove all other assigned to relationships
    	}
    }
	
	
    /**
     * Unassigns tasks associated with a given username and Project Path
     * 
     * @param username
     * @param projectPath
     */
	public void unassignTasksFor(String username, ProjectPath projectPath) throws InvalidUsernameException {
    	DataList taskRelationList = getTasksFor(username, projectPath);
    	
    	for (DataListIterator taskRelationIterator = taskRelationList.getListIterator(); taskRelationIterator.next();) {
    		// The relationship row's targetId column holds the task key.
    		TaskKey taskKey = (TaskKey) (Object) taskRelationIterator.getKey("targetId");
    		List userList;
            try {
                userList = getAssignedTo(taskKey);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
    		userList.remove(username);
    		
    		// Valid assigned to values are usernames
        	try {
				// Passing null resets the task to the nobody user. This drops every assignee of
				// the task, not just this user.
				updateAssignedUsers(taskKey, null);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} // Remove all other assigned to relationships
    	}
    }
	
	
    /**
     * Returns a list of project members and task assignees for the specified task group, with
     * optionally a filter applied.
     * 
     * @param taskGroupPath
     *            path to task group
     * @param filter
     *            filter to be applied (can be null)
     * @return a list of project members and task assignees for the specified task group, with
     *         optionally a filter applied
     */
    public ProjectMemberList getProjectMembersAndTaskAssignees(FolderPath taskGroupPath, Filter filter) {

        // Query that retrieves active project members for specified task group path
        Query queryProjectMembers = ProjectQuery.generateActiveProjectMembersQuery();
        // Query that retrieves task assignees for specified task group path
        Query queryArtifactAssignees = TaskHelperBean.generateTaskAssigneesQuery(taskGroupPath, false);
        // Bind parameter values
        Map projectMembersParamMap = new HashMap();
        // Only the members query takes a bind variable. The assignee query carries its path values
        // directly in its clauses.
        projectMembersParamMap.put("projectPath", taskGroupPath.getProjectPathString());
        queryProjectMembers.setBindVariableValues(projectMembersParamMap);
        // Combine queries
        QueryCombiner queryCombiner = new QueryCombiner();

        // The same filter goes on both queries so that both halves of the combined result are
        // restricted alike.
        if (filter != null) {
            try {
                // Add filter to query
                queryProjectMembers.addFilter(filter);
                queryArtifactAssignees.addFilter(filter);
            }
            catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            }
        }

        queryCombiner.addQuery(queryProjectMembers);
        queryCombiner.addQuery(queryArtifactAssignees);

        // Distinct keeps a user who is both a member and an assignee from appearing twice.
        queryCombiner.setDistinct(true);
        return (ProjectMemberList) queryCombiner.execute(new ProjectMemberList());
    }
    
    /**
     * Generates a query that obtains a list of task assignees for a task group.
     * 
     * @param folderPath
     *            path to folder to get task assignees for
     * @param recursive
     *            get task assignees for descendant folders, or just the folder
     * @return query for retrieving a list of task assignees for a task group
     */
    private static Query generateTaskAssigneesQuery(FolderPath folderPath, boolean recursive) {
        // Field Class for task app
        TaskFields taskFields = new TaskFields();
        // Access item info
        ItemFields itemFields = taskFields.extensionItem();
        // Access user info
        Relationship type = TaskAssignmentRelationship.getRelationship();
        UserFields userFields = taskFields.relationshipUser(type.getName());

        // Query to obtain the username
        
        Query query = ProjectMemberList.getBaseQuery(userFields);
        FieldElement projectPathField = query.addMember(itemFields.folder().project().path(), "projectPath");
        FieldElement folderPathField = query.addMember(itemFields.folder().path(), "folderPath");
        FieldElement itemDeletedField = query.addMember(itemFields.deleted(), "itemDeleted");

        // Add where elements
        query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, folderPath
                .getProjectPathString()));
        // Recursive mode combines a match on the folder's own path with one on a pattern made of
        // the folder path followed by ".%". Otherwise only the folder's own path is used.
        if (recursive) {
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(folderPathField, EqualityClause.LIKE, folderPath
                    .getFolderPathString()
                    + "." + "%"));
            orCombiner.add(new EqualityClause(folderPathField, EqualityClause.EQUALS, folderPath
                    .getFolderPathString()));
            query.addWhere(orCombiner);
        }
        else {
            query.addWhere(new EqualityClause(folderPathField, EqualityClause.EQUALS, folderPath
                    .getFolderPathString()));
        }

        // Deleted tasks contribute no assignees.
        query.addWhere(new EqualityClause(itemDeletedField, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(query.getFieldElement("username"), EqualityClause.NOT_EQUALS,
                "nobody"));

        return query;
    }
    
    private void addShiftDateResult(Map resultMap, String resultCategory, TaskDO taskData, Date oldStartDate, Date oldEndDate) {
        TaskDateShiftList shiftList = (TaskDateShiftList)resultMap.get(resultCategory);
        // Each category's list is created on first use, with the column names below.
        if (shiftList == null) {
            shiftList = new TaskDateShiftList();
            shiftList.setColumnNames(new String[] {
                    "id",
                    "projectPath",
                    "folderPath",
                    "name",
                    "title",
                    "createdByUsername",
                    "description",
                    "status",
                    "priority",
                    "estimatedHours",
                    "requiredHours", 
                    "newStartDate",
                    "newEndDate",
                    "originalStartDate",
                    "originalEndDate",
                    "assignedToUsername",
                    "accomplished",
                    "planned",
                    "issues"
                    });
            resultMap.put(resultCategory, shiftList);
        }
        TaskDateShiftRow row = new TaskDateShiftRow();
        row.setAccomplished(taskData.getAccomplishments());
        row.setAssignedToUsername(taskData.getAssignedTo());
        row.setCreatedByUsername(taskData.getCreatedBy());
        row.setDescription(taskData.getDescription());
        row.setEstimatedHours(new Integer(taskData.getEstimatedHours()));
        row.setFolderPath(taskData.getPath().getFolderPathString());
        row.setId(taskData.key());
        row.setIssues(taskData.getIssues());
        row.setName(taskData.getName());
        row.setNewEndDate(taskData.getEndDate());
        row.setNewStartDate(taskData.getStartDate());
        // The original dates come from the caller. The new dates come from taskData, which already
        // holds the shifted values.
        row.setOriginalEndDate(oldEndDate);
        row.setOriginalStartDate(oldStartDate);
        row.setPlanned(taskData.getPlanned());
        row.setPriority(new Integer(taskData.getPriority()));
        row.setProjectPath(taskData.getPath().getProjectPathString());
        row.setRequiredHours(new Integer(taskData.getRequiredHours()));
        row.setStatus(taskData.getStatus());
        row.setTitle(taskData.getTitle());
        row.setVersion(new Integer(taskData.getVersion()));
        row.setIncludeWeekends(taskData.getIncludeWeekends() ? Boolean.TRUE : Boolean.FALSE);
        shiftList.add(row);
    }
    
    private void mergeShiftDatesResults(Map sourceMap, Map targetMap) {
        Iterator iterator = sourceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry sourceEntry = (Map.Entry)iterator.next();
            List sourceResultList = (List)sourceEntry.getValue();
            List targetResultList = (List)targetMap.get(sourceEntry.getKey());
            if (targetResultList == null) {
                // An absent category takes the source list itself, not a copy.
                targetMap.put(sourceEntry.getKey(), sourceResultList);
            } else {
                targetResultList.addAll(sourceResultList);
            }
        }
    }
    
    /**
     * Shifts start and end dates of successor tasks by the given number of days, cascading to
     * their successors when an end date was shifted. The result will depend on whether the task
     * includes weekends.
     * @param preview whether to only compute the results without saving the changes.
     * @param taskKey Key of task for which successors are being adjusted.
     * @param dayChange number of days by which to shift the successor dates.
     * @param processedTaskKeys keys of tasks already processed.
     * @return results by category.
     * @throws NoSuchObjectException
     */
    public Map shiftDatesForSuccessors(boolean preview, TaskKey taskKey, int dayChange, Set processedTaskKeys)
    throws NoSuchObjectException {
        // Maps a result category such as "success" or "error.rbac" to a TaskDateShiftList. Results
        // from nested calls for cascaded successors are merged into this map.
        Map resultMap = new HashMap();
        TaskList successorTaskList;
        try {
            successorTaskList = listSuccessorTasks(taskKey);
        } catch (RBACPermissionDeniedException e1) {
            // Without permission to list successors there is nothing to shift, so an empty result
            // is returned instead of an error.
            return resultMap;
        }
        Calendar cal = Calendar.getInstance();
        Iterator iterator = successorTaskList.iterator();
        while (iterator.hasNext()) {
            TaskRow taskRow = (TaskRow)iterator.next();
            TaskKey successorKey = taskRow.getId();
            // To avoid loops in cascading date shift, 
            // we only look at successors we haven't looked at before,
            // or, put another way, once a task's start and end dates have been shifted,
            // the shift does not change again as a result of any other task in the loop. 
            if (processedTaskKeys.contains(successorKey)) {
                // Skip the task! For example, for a task that succeeds itself, 
                // we do not adjust its dates based on the shift in the predecessor's dates.
                continue;
            }
            // The key is recorded before any of the checks below. A task skipped for an error is
            // therefore not revisited later in the same cascade either.
            processedTaskKeys.add(successorKey);
            TaskDO successorData = getTaskData(successorKey);

            // Shift the task's start and end dates by the day change
            Date startDate = successorData.getStartDate(); // current date for start
            Date endDate = successorData.getEndDate(); // current date for end
            // The shift is applied to successorData up front. Every result row, including error
            // rows, carries the would-be new dates next to the original ones passed as startDate
            // and endDate.
            if (startDate != null) {
                cal.setTime(startDate);
                Date newStartDate = adjustDate(cal, dayChange, successorData.getIncludeWeekends());
                successorData.setStartDate(newStartDate);
            }
            boolean setEndDate = false;
            if (endDate != null) {
                cal.setTime(endDate);
                Date newEndDate = adjustDate(cal, dayChange, successorData.getIncludeWeekends());
                successorData.setEndDate(newEndDate);
                setEndDate = true; // => shifting the end date of this task may cascade to its successors
            }
            
            // A task without a start date is reported and not saved, even if its end date was
            // shifted above. It does not cascade.
            if (startDate == null) {
                addShiftDateResult(resultMap, "error.noStartDate", 
                        successorData, startDate, endDate);
                continue;
            }
            // Edit permission is checked per successor. Tasks the user cannot edit are reported
            // instead of failing the whole cascade.
            if (!accessControlService.hasPermission(
                    successorData.getPath().getProjectPath(),
                    TaskType.CATEGORY_EDIT.EDIT, 
                    successorKey)) {
                addShiftDateResult(resultMap, "error.rbac", 
                        successorData, startDate, endDate);
                continue;
            }
            try {
                // In preview nothing is written, and the checks below only predict whether the
                // save would become a pending change. A real save goes through
                // setTaskDataInternal, so it may be recorded as a pending change instead of
                // applied.
                if (!preview ) {
                    setTaskDataInternal(successorData, "Cascading date change");
                }
            }
            catch (VersionMismatchException e2) {
                // Version, approval and conflict failures on one successor are reported for that
                // task, and the cascade continues with the next one. Date, length and status
                // errors become system failures instead.
                addShiftDateResult(resultMap, "error.versionMismatch", 
                        successorData, startDate, endDate);
                continue;
            }
            catch (UnknownPropertyException e2) {
                addShiftDateResult(resultMap, "error.changeApproval", 
                        successorData, startDate, endDate);
                continue;
            }
            catch (ChangeApprovalException e2) {
                addShiftDateResult(resultMap, "error.changeApproval", 
                        successorData, startDate, endDate);
                continue;
            }
            catch (PendingChangesConflictException e2) {
                addShiftDateResult(resultMap, "error.changeApproval", 
                        successorData, startDate, endDate);
                continue;
            }
            catch (InvalidStartEndDateException e2) {
                throw new SfSystemException(e2);
            }
            catch (InvalidWeekendDateException e2) {
                throw new SfSystemException(e2);
            }
            catch (FieldValueLengthException e) {
                throw new SfSystemException(e);
            } 
            catch (InvalidStatusException e) {
                throw new SfSystemException(e);
            }
            
            // After a real save this tells whether the end date is now waiting for approval. In
            // preview it reflects only changes that were already pending before the shift.
            boolean isPending = changeApprovalService.isPendingApproval(successorKey, "endDate");
            if (preview) {
                if (startDate != null) {
                    isPending = isPending || changeApprovalService.isPendingApproval(successorKey, "startDate");
                }
                if (isPending) {
                    addShiftDateResult(resultMap, "error.changeApproval", 
                             successorData, startDate, endDate);
                    continue;
                }
                ProjectPath path = successorData.getPath().getProjectPath();
                // In preview, a user who cannot administer changes would have the end date held
                // for approval whenever endDate is one of the project's approval fields. That case
                // is predicted as pending too.
                if (!accessControlService.hasPermission(
                         path,
                         TaskType.CATEGORY_EDIT.ADMINISTER_CHANGE, 
                         successorKey)) {
                    // See if the end date requires approval
                    String[] fields = 
                        changeApprovalService.getApprovalFields(TaskType.getType(), 
                             path.getPathString());
                    for (int i=0; i<fields.length; i++) {
                        if ("endDate".equals(fields[i])) {
                            isPending = true;
                            break;
                        } 
                    }
                } 
             }
             // Pending tasks do not cascade, so their successors keep their dates here.
             if (isPending) {
                 addShiftDateResult(resultMap, "success.pendingChange", 
                         successorData, startDate, endDate);
                 continue;
             }
                addShiftDateResult(resultMap, "success", 
                    successorData, startDate, endDate);
                 // Only a shifted end date cascades. The recursion shares processedTaskKeys, so
                 // each task is shifted at most once per top-level call, even with dependency
                 // cycles.
                 if (setEndDate) {
                    mergeShiftDatesResults(
                            shiftDatesForSuccessors(preview, successorKey, dayChange, processedTaskKeys), 
                            resultMap);
                }
            }
        return resultMap;
    }


	/**
     * Adjusts a date by a specified number of days. If the task includes weekends, it adjusts the date regardless of
     * day of the week. If the task does not include weekends, it adjusts only by workdays and makes sure the adjusted
     * date does not land on a weekend.
     * 
     * @param cal
     *            Calendar containing the date
     * @param dayChange
     *            number of days by which to adjust
     * @param includeWeekends
     *            whether the task includes weekends
     * @return modified date
     */
    private Date adjustDate(Calendar cal, int dayChange, boolean includeWeekends) {
        if (includeWeekends) { // considers every day of the week
            // Plain calendar days, with weekends counted like any other day. The time of day is
            // kept.
            cal.add(Calendar.DATE, dayChange);
        }
        else { // adds number of days up to number of workdays, the number of weeks
            // Shift by whole weeks first, then by the leftover workdays. Java's % keeps the sign
            // of dayChange, so both parts move the same way: 7 gives 1 week and 2 extra days, and
            // -7 gives -1 week and -2 extra days.
            int extraDays = (dayChange % 5);
            int numberOfWeeks = (dayChange - extraDays) / 5;
            // Moving by whole weeks keeps the weekday, so five workdays count as one calendar week
            // here.
            cal.add(Calendar.WEEK_OF_YEAR, numberOfWeeks);
            // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so a weekday lies between MONDAY
            // (2) and FRIDAY (6). The sums below are compared against those bounds.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // INVARIANT: task does not include weekends so does not start or end on weekend.
            // Therefore adding/subtracting number of weeks will put it on the same day of the
            // week as before.
            if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) { // should never start on weekend
                throw new SfSystemException("adjustDate: attempting to adjust date " + cal.toString()
                        + " with five-day workweek when it already lies on a weekend");
            }
            // Crossing a weekend costs two extra calendar days. Example: Thursday (5) plus 2 gives
            // 7, which is past FRIDAY, so 4 days are added and the date lands on Monday. Together
            // with the week step, Thursday shifted by 7 workdays ends on the Monday after next.
            // Friday plus 0 gives 6 and stays put.
            if ((extraDays + dayOfWeek) > Calendar.FRIDAY) {
                // make sure it does not land on the weekend
                extraDays += 2;
            }
            else if ((extraDays + dayOfWeek) < Calendar.MONDAY) {
                // Going backwards past Monday skips the weekend the same way. Tuesday (3) minus 2
                // gives 1, so 4 days are subtracted and the date lands on a Friday. Together with
                // the week step, Tuesday shifted by -7 workdays ends on the Friday of the week
                // before last.
                extraDays -= 2;
            }
            cal.add(Calendar.DATE, extraDays);

        }
        // The passed Calendar is left holding the adjusted date. Callers reset it with setTime
        // before each use.
        return cal.getTime();
    }

    /**
     * Enables this application for this project.
     * 
     * @param projectId ID of project for which application was enabled.
     * @param rootFolderId ID of root folder of project.
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId) {
    	try {
	        String folderName = TaskMgrApplication.getApplicationFolderName();
	        // See if Task Mgmt container exists. If not, create.
            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                // The folder is created only when the project has none yet, so enabling again
                // neither duplicates it nor sends another create event.
                TaskAppFolder appFolderLocal = taskAppFolderRepository.create(rootFolderId);
                try {
					coreService.createFolderExtension(new TaskAppFolderKey(appFolderLocal.getId()), rootFolderId, 
					        TaskMgrApplication.getApplicationFolderName(),
					        "Tasks", "The top level application folder for Task Manager.", 
					        (FolderType) (Object) TaskAppFolderType.getType());
				}
				catch (ObjectAlreadyExistsException e) {
					throw new SfSystemException(e);
				}
				catch (InvalidNameException e) {
					throw new SfSystemException(e);
				}
                catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
                TaskAppFolderDO appFolderData = new TaskAppFolderDO();
                coreService.copyFolderData(appFolderData, coreService.getFolderHandle(new TaskAppFolderKey(appFolderLocal.getId())));
                appFolderData.setStatusRollup(appFolderLocal.getStatusRollup());
                FolderEvent.notifyCreate(appFolderData);
            }
            // Set change approval fields and ignore fields.
            ProjectPath projectPath = coreService.getProjectPath(projectId);
            // These run on every call. Re-enabling therefore resets the project's approval fields
            // to status and endDate and its ignore fields to the three listed below.
            changeApprovalService.setApprovalFields(TaskType.getType(), 
                     projectPath.getPathString(), 
                     new String[] { "status", "endDate"}); 
            changeApprovalService.setIgnoreFields(TaskType.getType(), 
                    projectPath.getPathString(), 
                    new String[] { "accomplishments",
                                   "planned",
                                   "issues" });
    	}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
        catch (ChangeApprovalException e) {
            throw new SfSystemException(e);
        }
    }
	
    /**
     * Copies application settings related to this application in a project to another project.
     * 
     * @param sourceProjectKey ID of source project.
     * @param targetProjectKey ID of target project.
     */
    public void copyApplicationSettings(ProjectKey sourceProjectKey, 
                ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
        ProjectPath targetProject = coreService.getProjectPath(targetProjectKey);
        
        // Copy change approval data
        try {
            // Only approval fields are copied here, not ignore fields.
            String[] approvalFields = changeApprovalService.getApprovalFields(
                    TaskType.getType(), sourceProject.getPathString()); 
            changeApprovalService.setApprovalFields(TaskType.getType(), 
                    targetProject.getPathString(), approvalFields);
        }
        catch (ChangeApprovalException e2) {
            throw new SfSystemException(e2);
        }
        // Copy status rollup preferences
        NamedValues rollupPreferences = taskService.getStatusRollupPreferences(sourceProject);
        try {
            taskService.setStatusRollupPreferences(targetProject, rollupPreferences);
        }
        catch (InvalidRollupPreferenceException e) {
            throw new SfSystemException(e);
        }
        
        // Copy default weekend inclusion value
        FolderKey sourceTaskAppFolderId = coreService.getFolderKey(TaskMgrApplication.getApplicationFolder(sourceProject));
        FolderKey targetTaskAppFolderId = coreService.getFolderKey(TaskMgrApplication.getApplicationFolder(targetProject));
        try {
            // The weekend default is a preference on the task application folder. Both folders are
            // therefore looked up through their project's application folder path.
            Object includeWeekendsPreferenceValue = coreService.getPreferenceValue(
                    TaskGroupType.getType(), null, 
                    sourceTaskAppFolderId, 
                    "includeWeekendsDefaultValue");
            coreService.setPreference(TaskGroupType.getType(), null,
                    targetTaskAppFolderId,
                    "includeWeekendsDefaultValue", 
                    includeWeekendsPreferenceValue);
        }
        catch (InvalidUsernameException e1) {
            throw new SfSystemException(e1);
        }
    }
 
    /**
     * Copies application items and associated metadata (represented in other beans) for a project to another project.
     * 
     * @param sourceProjectKey ID of source project.
     * @param targetProjectKey ID of target project.
     */
    public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) 
			throws RBACPermissionDeniedException, NoSuchObjectException {
        ProjectPath sourceProjectPath = coreService.getProjectPath(sourceProjectKey);
        ProjectPath targetProjectPath = coreService.getProjectPath(targetProjectKey);
        
        try {
			TaskList taskList = TaskListQuery.executeProjectTaskDetailListQueryToCopy(sourceProjectPath);
			
			Map taskIdMap = new HashMap(taskList.size());
			Map todoMap = new HashMap(taskList.size());
			
			ProjectDO sourceProject = coreService.getProjectData(sourceProjectKey);
			int dayOffset = (int) ((new Date().getTime() - sourceProject.getCreatedDate().getTime()) / 86400000L);
			
			Map taskMap = new HashMap();
			
			// First copy the tasks
			for (Iterator curIt = taskList.iterator(); curIt.hasNext();) {
				TaskRow taskRow = (TaskRow) curIt.next();
				// Recreate the folder path object here for the target project
				FolderPath folderPath = new FolderPath(targetProjectPath, taskRow.getFolderPath());
				boolean includeWeekends = taskRow.getIncludeWeekends();
				// Copies are created assigned to nobody, with the estimation start set to now. The
				// original start and end dates are kept, so createTask checks their weekend rule
				// and order again.
				TaskDO taskPrime = taskService.createTask(folderPath, taskRow.getTitle(), taskRow.getDescription(),
						taskRow.getPriority(), taskRow.getEstimatedHours(), taskRow.getRequiredHours(), new Date(), 
						taskRow.getStartDate(), taskRow.getEndDate(), "nobody", taskRow.getStatus(), includeWeekends);
				Task task = taskRepository.find(taskPrime.getId().getGuid());
				// createTask takes no accomplished, issues or planned values, so they are set on
				// the new entity afterwards.
				task.setAccomplished(taskRow.getAccomplished());
				task.setIssues(taskRow.getIssues());
				task.setPlanned(taskRow.getPlanned());
				taskPrime = getTaskData(task);
				
				// Copy all the dependencies
				populateSuccessorDependencies(taskRow.getId(), taskPrime.getId(), taskIdMap, todoMap);
				
				// Add to in object map
				taskMap.put(taskRow.getId().getGuid(), taskPrime.getId().getGuid());
			}
			// Add task to in-object map
			CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, taskMap);
		} catch (InvalidWeekendDateException e) {
			throw new SfSystemException(e); 
		} catch (InvalidStartEndDateException e) {
			throw new SfSystemException(e); 
		} catch (InvalidRelationshipException e) {
			throw new SfSystemException(e); 
		} catch (InvalidStatusException e) {
			throw new SfSystemException(e); 
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}
    }

    /**
     * Reconciles application data related to this application in a project to another project.
     * 
     * @param sourceProjectKey ID of source project.
     * @param targetProjectKey ID of target project.
     */
    public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) 
       throws NoSuchObjectException, RBACPermissionDeniedException {
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
        ProjectPath targetProject = coreService.getProjectPath(targetProjectKey);

        // Check alert preferences for role
        TaskAlertPreferenceDO alertPreferences = taskService.getAlertPreferences(sourceProject);
        if (alertPreferences!=null) {
            // Try to find same role in target
            alertPreferences.setId(null);
            alertPreferences.setProjectPath(targetProject);
            alertPreferences.setSendToUsers(false);
            alertPreferences.setUserIds(new UserKey[0]);
            try {
                if (alertPreferences.getRoleId()!=null) {
                    RoleKey sourceRoleKey = alertPreferences.getRoleId();
                    RoleDO sourceRoleData = rBACService.getRole(sourceRoleKey);
                    boolean foundRole = false;
                    RoleList targetProjectRoles = rBACService.listRolesByProject(targetProject, false);
                    for (Iterator it = targetProjectRoles.iterator(); it.hasNext(); ) {
                        RoleRow roleRow = (RoleRow)it.next();
                        // Roles are matched by title, and the first target role with the same
                        // title wins.
                        if (roleRow.getTitle().equals(sourceRoleData.getTitle())) {
                            foundRole = true;
                            alertPreferences.setRoleId(roleRow.getId());
                            break;
                        }
                    }
                    
                    if (!foundRole) { // No matching role: stop sending to a role
                        alertPreferences.setRoleId(null);
                        alertPreferences.setSendToRole(false);
                    }
                }
            }
            catch (RoleNotFoundException e) {
                throw new SfSystemException(e);
            }
            taskService.setAlertPreferences(alertPreferences);
        }
    }

    private void populateSuccessorDependencies(ObjectKey taskId, ObjectKey taskPrimeId, Map taskIdMap, Map todoMap) 
        throws InvalidRelationshipException, RBACPermissionDeniedException, NoSuchObjectException {
        // map the ID of the original to the copied ID
        taskIdMap.put(taskId, taskPrimeId);
    
        // list all successor tasks
        TaskList successors = listSuccessorTasksToCopy(taskId);
        for (Iterator taskIt = successors.iterator(); taskIt.hasNext();) {
            TaskRow sRow = (TaskRow) taskIt.next();
    
            // if successor task has already been created as a copy
            if (taskIdMap.containsKey(sRow.getId())) {
                // create this dependency
                taskService.createTaskDependency(taskPrimeId, (ObjectKey) taskIdMap.get(sRow.getId()));
    
            } else {
                // successor for future dependency creation
                List todoList;
    
                if (todoMap.containsKey(sRow.getId())) {
                    todoList = (List) todoMap.get(sRow.getId());
                } else {
                    todoList = new ArrayList();
                }
    
                todoList.add(taskPrimeId);
                todoMap.put(sRow.getId(), todoList);
            }
        }
    
        // if we have dependencies to create with the current as successor
        if (todoMap.containsKey(taskId)) {
            // Each parked id is a copied predecessor, so it takes the origin position and this
            // copy takes the target position.
            for (Iterator todoIt = ((List) todoMap.get(taskId)).iterator(); todoIt.hasNext();) {
                taskService.createTaskDependency((ObjectKey) todoIt.next(), taskPrimeId);
            }
        }
    }

    private TaskKey getTaskKey(String id) {
        return new TaskKey(id);
    }

}
