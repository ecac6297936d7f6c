/*
 * Defines the task manager. Tasks live in task-group folders and are addressed by FolderPath and
 * ItemPath or by TaskKey. The interface covers creating tasks and groups, edits that may wait for
 * change approval, moves, deletion and assignment. It also covers dependency links with date
 * shifting, status rollups, filtered lists and summaries, per-project preferences, and copying
 * task data from one project to another. Nearly every method takes UserSessionKey varargs. The
 * exceptions are status, stop, the copy and reconcile methods, the two prepareForDelete methods
 * and findByProject, which take none.
 */
package com.galroto.ctf.task.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.InvalidDestinationPathException;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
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
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDisplaySummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskGraphList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.UserDisplaySummariesList;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskGroupKey;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.Map;

/**
 * Local business interface of the TaskServiceImpl session bean.
 */
public interface TaskService {

    /**
     * Priority, estimated effort and required effort are plain ints, and the three dates are
     * separate Date arguments, so argument order matters and a swap still compiles. The declared
     * exceptions cover invalid start and end dates, invalid weekend dates and an invalid status
     * string.
     */
    TaskDO createTask(FolderPath taskFolderPath, String taskTitle, String taskDescription, int taskPriority,
            int taskEstimated, int taskRequired, Date taskEstimatedStart, Date startDate, Date endDate,
            String assignedUser, String taskStatus, boolean includeWeekends, UserSessionKey... sessionKey)
            throws InvalidStartEndDateException, InvalidWeekendDateException, InvalidStatusException;

    TaskGroupDO createTaskGroup(FolderPath parentFolderPath, String groupName, String groupTitle, String groupDesc,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException;

    /**
     * Saves an edited TaskDO with a comment. Beside VersionMismatchException it declares
     * ChangeApprovalException and PendingChangesConflictException, which ties it to
     * isTaskPendingApproval, approvePendingChanges, rejectPendingChanges and getPendingTaskData.
     */
    void setTaskData(TaskDO taskData, String comment, UserSessionKey... sessionKey) throws VersionMismatchException,
            PendingChangesConflictException, UnknownPropertyException, ChangeApprovalException, NoSuchObjectException,
            InvalidWeekendDateException, InvalidStartEndDateException, FieldValueLengthException, InvalidStatusException;

    void setTaskGroupData(TaskGroupDO taskGroupData, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException;

    /**
     * The display order is carried by the order of the TaskGroupKey array under parentFolderPath.
     */
    void setTaskGroupDisplayOrder(FolderPath parentFolderPath, TaskGroupKey[] taskGroupKeys,
            UserSessionKey... sessionKey);

    boolean isTaskPendingApproval(TaskDO taskData, UserSessionKey... sessionKey) throws ChangeApprovalException;

    /**
     * Pending changes are addressed by ChangeTransactionKey rather than by task. Approving
     * declares VersionMismatchException, while rejectPendingChanges declares only
     * ChangeApprovalException.
     */
    void approvePendingChanges(ChangeTransactionKey trxId, String comment, UserSessionKey... sessionKey)
            throws ChangeApprovalException, VersionMismatchException;

    void rejectPendingChanges(ChangeTransactionKey trxId, String comment, UserSessionKey... sessionKey)
            throws ChangeApprovalException;

    TaskDO getTaskData(TaskKey taskKey, UserSessionKey... sessionKey);

    /**
     * Only the TaskKey form of getTaskData takes the checkForALM flag, and calculateStatusRollups
     * offers the same flag for a folder.
     */
    TaskDO getTaskData(TaskKey taskKey, boolean checkForALM, UserSessionKey... sessionKey);

    TaskDO getTaskData(ItemPath taskPath, UserSessionKey... sessionKey);

    /**
     * Takes only an ItemPath; no TaskKey form of this read exists.
     */
    TaskDO getPendingTaskData(ItemPath taskPath, UserSessionKey... sessionKey);

    String getStatusRollup(ProjectPath projectPath, UserSessionKey... sessionKey);

    TaskGroupDO getTaskGroupData(FolderPath taskGroupPath, UserSessionKey... sessionKey);

    void deleteTask(ItemPath taskPath, UserSessionKey... sessionKey);

    /**
     * Can also reassign the task through newAssignedUsername, and it declares exceptions for an
     * existing name, change approval and a missing object.
     */
    void moveTask(ItemPath taskPath, FolderPath destinationTaskGroupPath, String newAssignedUsername,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, ChangeApprovalException,
            NoSuchObjectException;

    /**
     * Takes no new assignee and declares no checked exception, so its callers get no compile-time
     * signal for the cases that moveTask declares.
     */
    void moveTaskInternal(ItemPath taskPath, FolderPath destinationTaskGroupPath, UserSessionKey... sessionKey);

    void deleteTaskGroup(FolderPath taskGroupPath, UserSessionKey... sessionKey);

    void moveTaskGroup(FolderPath taskGroupPath, FolderPath destinationTaskGroupPath, UserSessionKey... sessionKey)
            throws InvalidDestinationPathException;

    void assignTask(TaskDO taskData, String username, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidRelationshipException;

    /**
     * Returns keys only; each task's data then comes from getTaskData(TaskKey).
     */
    TaskKey[] getTasksFor(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    void enableApplication(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey);

    TaskGroupList listAllTaskGroups(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    TaskGroupList listTaskGroups(FolderPath folderPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    /**
     * Adds a Filter and a recursive flag to the path-only listAllTaskGroups, and with them
     * SearchQuerySyntaxException.
     */
    TaskGroupList listAllTaskGroups(ProjectPath projectPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    TaskDisplaySummaryList getTaskSummaryList(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    TaskCountSummaryList getTaskCountSummaryList(FolderPath folderPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    TaskList getTaskList(FolderPath folderPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    TaskList getTaskList(Filter filter, String[] sortColumns, boolean allTaskRows, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    /**
     * Takes the same Filter as getTaskList, so a caller can get the total for a filtered list
     * alongside the rows.
     */
    int getTotalTaskCount(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException;

    TaskGraphList getTaskListSummary(Filter filter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException;

    TaskList listTasks(FolderPath folderPath, Filter filters, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Here recursive is a boxed Boolean, unlike the primitive in the ProjectPath form. A literal
     * null in that position does not compile, because it fits both this overload and the one
     * above, where it would be the UserSessionKey array. Pass Boolean.FALSE or cast instead.
     */
    TaskList listTasks(FolderPath folderPath, Filter filters, Boolean recursive, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    TaskList listTasks(ProjectPath projectPath, Filter filters, boolean recursive, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Of the list methods, only this one, listMyCreatedTasks and the ProjectPath form of
     * getChangeApprovalItemList take a numRows argument.
     */
    TaskList listMyAssignedTasks(ProjectPath projectPath, Filter filters, int numRows, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    TaskList listMyCreatedTasks(ProjectPath projectPath, Filter filters, int numRows, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    TaskList getUserTaskStatusList(String username, Filter filters, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    TaskList getUserTaskDetailList(String username, Filter filters, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    DataList getUserSummary(UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    TaskList getProjectTaskDetailList(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    DataList getTaskCountByUser(ProjectPath projectPath, int dateRange, UserSessionKey... sessionKey);

    void unassignTasksFor(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * The first unassignTasksFor form has no project argument; this one adds a ProjectPath that
     * narrows it to that project.
     */
    void unassignTasksFor(String username, ProjectPath projectPath, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    Date getEarliestStartDate(FolderPath taskGroup, UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    Date getLastEndDate(FolderPath taskGroup, UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    UserDisplaySummariesList listUserSummaries(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    ProjectMemberList getProjectMembersAndTaskAssignees(FolderPath taskGroupPath, Filter filter,
            UserSessionKey... sessionKey);

    NamedValues getStatusRollupPreferences(ProjectPath projectPath, UserSessionKey... sessionKey);

    /**
     * Preferences travel as NamedValues, the same type getStatusRollupPreferences returns, so a
     * read-modify-write needs no conversion. A rejected entry surfaces as
     * InvalidRollupPreferenceException.
     */
    void setStatusRollupPreferences(ProjectPath projectPath, NamedValues statusPreferences,
            UserSessionKey... sessionKey) throws InvalidRollupPreferenceException;

    /**
     * Alert preferences come in two shapes. TaskAlertPreferenceDO goes through this getter and
     * setAlertPreferences, keyed by ProjectPath. The TaskAlertPreference model comes through
     * findByProject, keyed by a String project id.
     */
    TaskAlertPreferenceDO getAlertPreferences(ProjectPath projectPath, UserSessionKey... sessionKey);

    void setAlertPreferences(TaskAlertPreferenceDO taskAlertPreferences, UserSessionKey... sessionKey);

    /**
     * The project default is separate from the includeWeekends argument of createTask, which
     * callers pass on each create, for example from this getter.
     */
    boolean getIncludeWeekendsByDefault(ProjectPath projectPath, UserSessionKey... sessionKey);

    void setIncludeWeekendsByDefault(ProjectPath projectPath, boolean includeWeekendsByDefault,
            UserSessionKey... sessionKey);

    void refreshStatusRollupValues(ProjectPath projectPath, UserSessionKey... sessionKey);

    void refreshStatusRollupValuesNoAuditing(ProjectPath projectPath, UserSessionKey... sessionKey);

    String status();

    void stop() throws SfApplicationException;

    int getChangeApprovalItemCount(ProjectPath projectPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    ChangeApprovalItemList getChangeApprovalItemList(FolderPath folderPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    boolean hasTasksWithPendingChanges(FolderPath folderPath, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    ChangeApprovalItemList getChangeApprovalItemList(ProjectPath projectPath, Filter filter, int numRows,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    /**
     * Dependencies link two Relatable tasks, an origin and a target. createTaskDependency returns
     * the RelationshipDO, and deleteTaskDependency also declares NoSuchRelationshipException.
     */
    RelationshipDO createTaskDependency(Relatable originTask, Relatable targetTask, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRelationshipException;

    void deleteTaskDependency(Relatable originTask, Relatable targetTask, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRelationshipException, NoSuchRelationshipException;

    TaskList listPredecessorTasks(Relatable task, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException;

    TaskList listSuccessorTasks(Relatable task, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException;

    boolean checkDirectDependency(Relatable task1, Relatable task2, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    boolean checkTransitiveDependency(Relatable task1, Relatable task2, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * previewShiftDatesForSuccesors and executeShiftDatesForSuccesors share one signature and both
     * return a raw Map. A caller can therefore show the preview and then run the execute call with
     * the same taskKey and dayChange. dayChange is an int count of days, for example 3.
     */
    Map previewShiftDatesForSuccesors(TaskKey taskKey, int dayChange, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    Map executeShiftDatesForSuccesors(TaskKey taskKey, int dayChange, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns a String for a folder, as getStatusRollup does for a whole project.
     */
    String calculateStatusRollups(boolean checkForALM, FolderPath folderPath, UserSessionKey... sessionKey);

    String calculateStatusRollups(FolderPath folderPath, UserSessionKey... sessionKey);

    /**
     * All the copy methods and reconcileApplicationData take a source and a target ProjectKey,
     * take no session key, and declare the same two exceptions.
     */
    void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Both prepareForDelete methods take the domain IFolder or IItem rather than a path, plus a
     * boolean projectDeleteContext flag.
     */
    void prepareForDeleteTaskGroup(IFolder folder, boolean projectDeleteContext);

    void prepareForDeleteTask(IItem item, boolean projectDeleteContext);

    /**
     * Declares NoSuchObjectException, while getAlertPreferences declares no checked exception.
     */
    TaskAlertPreference findByProject(String projectId) throws NoSuchObjectException;
}
