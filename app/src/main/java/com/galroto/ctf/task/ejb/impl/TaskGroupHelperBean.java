package com.galroto.ctf.task.ejb.impl;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.task.model.TaskAppFolder;
import com.galroto.ctf.task.model.TaskGroup;
import com.galroto.ctf.task.repository.TaskAppFolderRepository;
import com.galroto.ctf.task.repository.TaskGroupRepository;
import com.galroto.ctf.task.repository.TaskRepository;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.taskmgr.TaskGroupListQuery;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TransactionUtil;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.fields.taskmgr.TaskGroupFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidDestinationPathException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TaskGroupKey;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskMgrApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Keeps each task group folder and its TaskGroup row in step, and maintains the status rollups
 * stored on TaskGroup and TaskAppFolder rows.
 */
@Dependent
public class TaskGroupHelperBean {

    @EJB
    private CoreService coreService;

    @EJB
    private TaskService taskService;

    @Inject
    private TaskRepository taskRepository;

    @Inject
    private TaskGroupRepository taskGroupRepository;

    @Inject
    private TaskAppFolderRepository taskAppFolderRepository;

    @EJB
    private AuditingService auditingService;

    /**
     * Creates a TaskGroup folder, and its corresponding TaskGroup database row.
     * @param parentFolderPath the path of the parent folder
     * @param groupName the name of the group folder
     * @param groupTitle the title of the group
     * @param groupDesc the description of the group
     * @return The created TaskGroupDO
     */
    public TaskGroupDO createTaskGroup(final FolderPath parentFolderPath,
            final String groupName, final String groupTitle, final String groupDesc)
            throws ObjectAlreadyExistsException, InvalidNameException {

        // Initial values for the new TaskGroup row.
        final String status = null;
        final boolean overdueTasks = false;

        // Refuse to create a group whose folder already exists.
        if (groupName != null) {
            // The existence check only runs when a name is given. With a null name the row and
            // folder creation are attempted anyway.
            FolderPath folderPath = new FolderPath(parentFolderPath, groupName);
            if (coreService.doesFolderExist(folderPath)) {
                throw new ObjectAlreadyExistsException(groupName);
            }
        }

        // The TaskGroup row is created first because its id becomes the key of the folder
        // extension created below.
        final TaskGroup taskGroup = taskGroupRepository.create(
                parentFolderPath,
                groupName,
                status,
                overdueTasks,
                groupTitle,
                groupDesc);
        final FolderKey parentFolderId = coreService.getFolderKey(parentFolderPath);

        // Create the folder for the TaskGroup extension row.
        try {
            coreService.createFolderExtension(new TaskGroupKey(taskGroup.getId()), parentFolderId,
                    groupName, groupTitle, groupDesc, TaskGroupType.getType());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // getTaskGroupData builds a new TaskGroupDO on each call, so the object returned to the
        // caller is separate from the one passed to the create listeners.
        final TaskGroupDO taskGroupData =  getTaskGroupData(taskGroup);
        FolderEvent.notifyCreate(taskGroupData);
        return getTaskGroupData(taskGroup);
    }

    /**
     * Has to be called non-transactionally.  Deletes the task group folder in a new transaction
     * running in the context of the given user session.
     * @param folderPath the path of the folder to delete
     * @param userSessionKey the user session key who's requesting the delete
     */
    public void ntxDeleteTaskGroup(final FolderPath folderPath, final SessionKey userSessionKey) {
        try {
            new TransactionUtil().setContextInNewTransaction(userSessionKey);
            FolderKey folderId = coreService.getFolderKey(folderPath);
            try {
                coreService.deleteFolder(folderId);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        } finally {
            // The new transaction context is cleared in finally, so it is also cleared when the
            // key lookup or the delete throws.
            new TransactionUtil().clearNewTransaction();
        }
    }

    public TaskGroup getTaskGroup(final FolderPath folderPath) {
        try {
            final FolderKey folderId = coreService.getFolderKey(folderPath);
            final FolderDO folderData = coreService.getFolderData(folderId);
            // The folder's guid doubles as the TaskGroup row id, which is why the row is looked up
            // by it.
            return taskGroupRepository.find(folderData.getId().getGuid());
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    public TaskGroupDO getTaskGroupData(final FolderPath folderPath) {
        return getTaskGroupData(getTaskGroup(folderPath));
    }

    public void moveTaskGroup(final FolderPath source, final FolderPath targetFolder)
        throws InvalidDestinationPathException {
        // Both keys are resolved before any path check, so an unknown source or target fails here
        // first.
        final FolderKey folderId = coreService.getFolderKey(source);
        final FolderKey destinationId = coreService.getFolderKey(targetFolder);
        if (!source.getProjectPath().equals(targetFolder.getProjectPath())) {
            throw new InvalidDestinationPathException(targetFolder);
        }
        final String taskAppFolderPathString = TaskMgrApplication.getApplicationFolderPathAsString();
        // The source must lie strictly below the application folder, with a "." separator, so the
        // application folder itself can never be moved.
        if (!source.getFolderPathString().startsWith(taskAppFolderPathString + ".")) {
            throw new InvalidPathException(source);
        }
        // Unlike the source, the target may be the application folder itself.
        if (!targetFolder.getFolderPathString().startsWith(taskAppFolderPathString)) {
            throw new InvalidDestinationPathException(targetFolder);
        }
        // A group cannot be moved into itself or one of its descendants
        if (targetFolder.getFolderPathString().equals(source.getFolderPathString())
                || targetFolder.getFolderPathString().startsWith(source.getFolderPathString() + ".")) {
            throw new InvalidDestinationPathException(targetFolder);
        }
        // Source and target must share the same top-level group directly under the application
        // folder. With application folder A, A.g1.g2 can move under A.g1 but not under A.g2.
        if (!getBaseFolderPath(source).equals(getBaseFolderPath(targetFolder))) {
            throw new InvalidDestinationPathException(targetFolder);
        }
        try {
            coreService.moveFolderWithSubstitution(folderId, destinationId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // Both the old parent and the new parent are recalculated up to the application folder,
        // and both changes are audited.
        setStatusRollups(source.getParentFolderPath(), true, false);
        setStatusRollups(targetFolder, true, false);
    }

    /**
     * Returns the base folder path as given by specific folderPath.
     * @param folderPath FolderPath to obtain path from
     * @return base folder path
     */
    private FolderPath getBaseFolderPath(final FolderPath folderPath) {
        final String taskAppFolderPathString = TaskMgrApplication.getApplicationFolderPathAsString();
        FolderPath returnPath = folderPath;
        if (returnPath.getFolderPathString().equals(taskAppFolderPathString)) {
            return returnPath;
        }
        while (!(returnPath.getParentFolderPath().getFolderPathString()).equals(taskAppFolderPathString)) {
            returnPath = returnPath.getParentFolderPath();
        }
        return returnPath;
    }

    /**
     * Retrieves the status rollup value from the TaskAppFolder which corresponds to the current project.
     * @param projectPath current project name
     * @return status rollup from the task application folder row
     */
    public String getStatusRollup(final ProjectPath projectPath) {
        FolderPath appFolderPath = TaskMgrApplication.getApplicationFolder(projectPath);
        FolderKey folderId = coreService.getFolderKey(coreService.getFolderHandle(appFolderPath));
        try {

            TaskAppFolder taskAppFolder = taskAppFolderRepository.find(folderId.getGuid());
            return taskAppFolder.getStatusRollup();
        } catch (final NoResultException ex) {
            // A missing application folder row is reported without a cause attached.
            throw new SfSystemException();
        }
    }

    /**
     * Updates the folder metadata and the TaskGroup database record with the following information from the
     * given TaskGroupDO: status and overdueTasks.
     * @param taskGroupDO The TaskGroupDO to use for the update
     * @throws VersionMismatchException if the folder has a version
     * mismatch (is already being edited).
     */
    public void setTaskGroupData(final TaskGroupDO taskGroupDO)
        throws VersionMismatchException, NoSuchObjectException {

        TaskGroup taskGroup = null;
        try {
            taskGroup = taskGroupRepository.find(taskGroupDO.getId().getGuid());
            // The original state is captured before anything changes, so the update event carries
            // a true before-and-after pair.
            TaskGroupDO originalDO = getTaskGroupData(taskGroup);

            // The folder metadata is written first. A VersionMismatchException from it leaves
            // status and overdueTasks unchanged.
            coreService.setFolderMetaData(taskGroupDO);

            // Only status and overdueTasks are taken from the given DO. The stored statusRollup is
            // left alone here.
            taskGroup.setStatus(taskGroupDO.getStatus());

            taskGroup.setOverdueTasks(taskGroupDO.getOverdueTasks());

            TaskGroupDO newData = getTaskGroupData(taskGroup);
            FolderEvent.notifyUpdate(originalDO, newData);

        } catch (NoResultException e) {
            throw new NoSuchObjectException(taskGroupDO.getId().getGuid(), e);
        }
    }

    /**
     * Calculates and sets the statusRollup value on the folderPath's Folder's TaskAppFolder or TaskGroup
     * database object, depending on whether the folder is the application folder itself or not.
     * If the recurse parameter is true, the same is done for all ancestors of the folder up to the
     * application folder.
     * @param folderPath Path to the folder on which we will be calculating the status rollups.
     * @param recurse optional flag indicating if the status rollups of the ancestors of the folder need to be
     * recursively calculated
     * @param noAuditing flag indicating if the audit entry for a changed rollup should be skipped
     */
    public void setStatusRollups(final FolderPath folderPath, boolean recurse, final boolean noAuditing) {
        // Flush the task repository so the status rollup calculation sees up to date changes
        taskRepository.flush();

        // The rollup is recomputed from the tasks of the whole subtree at every level, so a
        // recursive call repeats the query once per ancestor. The repository is also flushed again
        // on each call.
        String statusRollup = calculateStatusRollups(folderPath);
        FolderKey folderKey = coreService.getFolderKey(folderPath);
        String oldTaskRollup;

        // Check to see if we are at the application folder
        if (folderPath.equals(TaskMgrApplication.getApplicationFolder(folderPath.getProjectPath()))) {
            TaskAppFolder taskAppFolder;
            try {
                taskAppFolder = taskAppFolderRepository.find(folderKey.getGuid());
            } catch (final NoResultException ex) {
                throw new SfSystemException(ex);
            }
            oldTaskRollup = taskAppFolder.getStatusRollup();
            taskAppFolder.setStatusRollup(statusRollup);
            // Nothing above the application folder carries a rollup, so recursion always stops
            // here, even when the caller asked for it.
            recurse = false;
        } else {
            // Now save the value in the database
            TaskGroup taskGroup;
            try {
                taskGroup = taskGroupRepository.find(folderKey.getGuid());
            } catch (final NoResultException ex) {
                throw new SfSystemException(ex);
            }
            oldTaskRollup = taskGroup.getStatusRollup();
            taskGroup.setStatusRollup(statusRollup);
        }

        // Create an entry in the auditing log if any changes occurred and we haven't set a flag to skip this extra
        // auditing
        if (!noAuditing && (oldTaskRollup == null || !oldTaskRollup.equals(statusRollup))) {
            AuditChange change =
                    new AuditChange("statusRollup", AuditingPropertyType.STRING, oldTaskRollup, statusRollup);
            Collection<AuditChange> list = new ArrayList<AuditChange>();
            list.add(change);
            auditingService.createAuditEntry(folderKey, "update", list, "Status Rollup Update",
                    AuditChangeStatus.SET);
        }

        // If the recurse flag is set go up the hierarchy and set the status on all parents
        if (recurse) {
            setStatusRollups(folderPath.getParentFolderPath(), recurse, noAuditing);
        }
    }

    /**
     * Calculates the statusRollup value from the non-deleted Tasks in the folder and all of its descendant
     * folders. The algorithm generates counts of the number of Tasks of each status. The rollup is chosen by
     * checking each count's percentage against a preference value for that particular status. Once we find a
     * count that passes the preference the rollup is considered to have that value and the algorithm ends.
     * @param folderPath Folder on which we will be calculating the status rollups.
     * @return Calculated statusRollup value.
     */
    public String calculateStatusRollups(final FolderPath folderPath) {
        // Get the preferences for calculation of status rollup
        NamedValues preferences = taskService.getStatusRollupPreferences(folderPath.getProjectPath());

        TaskFields taskFields = new TaskFields();
        Query folderTreeQuery = new Query();
        FieldElement idField = folderTreeQuery.addMember(taskFields.id(), "id");
        FieldElement countField = folderTreeQuery.addOperator(Aggregators.COUNT, idField, "taskCount");
        FieldElement statusField = folderTreeQuery.addMember(taskFields.status(), "status");
        FieldElement folderField = folderTreeQuery.addMember(taskFields.extensionItem().folder().path(),
                "folder_path");
        FieldElement projectField
                = folderTreeQuery.addMember(taskFields.extensionItem().folder().project().path(), "projectPath");
        FieldElement deletedField = folderTreeQuery.addMember(taskFields.extensionItem().deleted(), "deleted");
        folderTreeQuery.addSelect(countField);
        folderTreeQuery.addSelect(statusField);
        // We're collecting counts by the status of the individual tasks that have this folder path.
        folderTreeQuery.addWhere(new EqualityClause(projectField, EqualityClause.EQUALS,
                folderPath.getProjectPathString()));
        folderTreeQuery.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        QueryUtils.makeFolderChildHierarchy(folderTreeQuery, folderField);

        // Bind the folder parameters to actual values.
        Map<String, Object> bindMap = new HashMap<String, Object>();
        bindMap.put("folderPartialMatch", QueryUtils.getChildFolderPartialMatch(folderPath.getFolderPathString()));
        bindMap.put("folderPath", folderPath.getFolderPathString());

        // outputResults[i][0] contains the count of records and
        // outputResults[i][1] contains the status
        List<Object[]> outputResults = folderTreeQuery.selectMultiple(bindMap);

        // Parse through the result set that contains counts for all task types.
        int alertCount = 0;
        int warningCount = 0;
        int okCount = 0;
        int notStartedCount = 0;
        int completeCount = 0;
        // Any status name other than the five below aborts the whole calculation with
        // SfSystemException rather than being ignored.
        for (int i = 0; i < outputResults.size(); i++) {
            Object[] row = outputResults.get(i);
            // The casts assume the count column comes back as Integer and the status column as a
            // non-null String.
            int taskCount = (Integer) row[0];
            String statusName = (String) row[1];
            if (statusName.equals("Alert")) {
                alertCount = taskCount;
            } else if (statusName.equals("Complete")) {
                completeCount = taskCount;
            } else if (statusName.equals("OK")) {
                okCount = taskCount;
            } else if (statusName.equals("NotStarted")) {
                notStartedCount = taskCount;
            } else if (statusName.equals("Warning")) {
                warningCount = taskCount;
            } else {
                throw new SfSystemException();
            }

        }
        // Counts come from a grouped query, so each status is expected at most once and is
        // assigned rather than summed. Because the total is clamped to 1, an empty folder gives
        // every percentage 0. A status whose preference is 0 or below then wins for an empty
        // folder: with task_rollup_alert at 0, a folder with no tasks rolls up to Alert.
        int totalCount = alertCount + warningCount + okCount + notStartedCount + completeCount;
        // Make sure the total count of tasks is not 0, in which case just make the total count 1
        totalCount = Math.max(totalCount, 1);
        // The checks run in a fixed order, Alert, Warning, Complete, OK, and fall back to
        // NotStarted, so a higher status wins whenever its own threshold is met. The percentages
        // use integer division and truncate: 1 Alert task out of 3 gives 100 * 1 / 3 = 33. Each
        // preference value must parse as an integer, or Integer.parseInt throws
        // NumberFormatException.
        String statusRollup;
        // Check each status percentage against the appropriate preference
        if (100 * alertCount / totalCount >= Integer.parseInt(preferences.get(
                "task_rollup_alert"))) {
            statusRollup = "Alert";
        } else if (100 * warningCount / totalCount >=
                Integer.parseInt(preferences.get("task_rollup_warning"))) {
            statusRollup = "Warning";
        } else if (100 * completeCount / totalCount >=
                Integer.parseInt(preferences.get("task_rollup_complete"))) {
            statusRollup = "Complete";
        } else if (100 * okCount / totalCount >= Integer.parseInt(preferences.get(
                "task_rollup_ok"))) {
            statusRollup = "OK";
        } else {
            statusRollup = "NotStarted";
        }
        return statusRollup;
    }

    /**
     * Pass through method for refreshing the status rollup attributes for all folders in a given project that
     * are considered apart of the application folder hierarchy.
     * @param projectPath project in which all appropriate folders it's status rollup attributes need to be refreshed
     * @param noAuditing flag indicating if we want to skip auditing the change during this refresh
     */
    public void refreshStatusRollupValues(final ProjectPath projectPath, final boolean noAuditing) {
        // Query for all the folders within the current project
        FolderFields folderFields = new FolderFields();
        Query folderQuery = new Query();
        FieldElement pathField = folderQuery.addMember(folderFields.path(), "folderPath");
        FieldElement projectField = folderQuery.addMember(folderFields.project().path(), "projectPath");
        FieldElement deletedField = folderQuery.addMember(folderFields.deleted(), "folderDeleted");
        FieldElement projectDeletedField = folderQuery.addMember(folderFields.project().deleted(), "projectDeleted");
        folderQuery.addSelect(pathField);
        folderQuery.addWhere(new EqualityClause(projectField, EqualityClause.EQUALS,
                projectPath.getProjectPathString()));
        folderQuery.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        folderQuery.addWhere(new EqualityClause(projectDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Include only the application folder and its subfolders
        WhereElement whereClause;
        WhereElement childFolders =
                new EqualityClause(pathField, EqualityClause.LIKE,
                TaskMgrApplication.getApplicationFolderName() + "." + "%");
        WhereElement taskGroupFolder =
                new EqualityClause(pathField, EqualityClause.EQUALS, TaskMgrApplication.getApplicationFolderName());
        WhereElement[] children = {childFolders, taskGroupFolder};
        whereClause = new OrCombiner(children);
        folderQuery.addWhere(whereClause);

        // Execute the query
        List<String> folderList = folderQuery.selectSingle(null);

        // Refresh each folder's rollup status
        for (int i = 0; i < folderList.size(); i++) {
            String folderPathString = folderList.get(i);
            FolderPath folderPath = new FolderPath(projectPath, folderPathString);
            // The flag is false because every folder in the hierarchy is already in the list. The
            // list order does not matter, since each rollup is computed from the tasks themselves,
            // not from the children's stored rollups.
            setStatusRollups(folderPath, false, noAuditing);
        }
    }

    /**
     * Copies over the task group folders from one project to another. The copies are done in order of
     * parent folder path and then display position.
     * @param sourceProjectKey source project key
     * @param destProjectKey destination project key
     * @throws RBACPermissionDeniedException if access to the source project is denied
     * @throws NoSuchObjectException if the source or destination project does not exist
     */
    public void copyApplicationFolders(final ProjectKey sourceProjectKey, final ProjectKey destProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
        ProjectPath destProject = coreService.getProjectPath(destProjectKey);

        // Get a list of the task group folders in the source project, for copying to the dest. project
        TaskGroupList taskGroupList;
        try {
            taskGroupList = TaskGroupListQuery.executeAllTaskGroupsQueryToCopy(sourceProject, null);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }

        // Sort the TaskGroups so that we can create them in parent-then-child order
        DataListSorter sorter = new DataListSorter();
        DataListComparator comparator;
        // Ascending string order puts a parent path before any path it prefixes, so each parent
        // group is created before its children. Display position then keeps siblings in their
        // source order.
        comparator = new ColumnComparator("parentFolderPathString", DataListSortOrder.ASCENDING);
        sorter.addComparator(comparator);
        comparator = new ColumnComparator("displayPosition", DataListSortOrder.ASCENDING);
        sorter.addComparator(comparator);
        sorter.sort(taskGroupList);

        // Create each TaskGroup folder and make a record of the old and new TaskGroup ID.
        Map<String, String> taskGroupMap = new HashMap<String, String>();
        for (Iterator it = taskGroupList.iterator(); it.hasNext(); ) {
            TaskGroupRow taskGroupRow = (TaskGroupRow) it.next();
            try {
                // Create the new TaskGroup
                FolderPath parentPath = new FolderPath(destProject,
                        taskGroupRow.getParentFolderPath().getFolderPathString());
                TaskGroupDO newTaskGroup = createTaskGroup(parentPath, taskGroupRow.getPath().getFolderName(),
                        taskGroupRow.getTitle(), taskGroupRow.getDescription());
                // The map goes from source guid to new guid and is handed to the project copy
                // afterwards. A group that fails to copy stops the loop, so it never appears in
                // the map.
                taskGroupMap.put(taskGroupRow.getId().getGuid(), newTaskGroup.getId().getGuid());
            } catch (ObjectAlreadyExistsException e) {
                throw new SfSystemException(e);
            } catch (InvalidNameException e) {
                throw new SfSystemException(e);
            }
        }

        // Add the old->new TaskGroup ids to the project copy objects map
        CoreUtil.addInObjectsMap(sourceProjectKey, destProjectKey, taskGroupMap);
    }

    public void prepareForDeleteTaskGroup(final IFolder folder, final boolean isProjectDelete) {

        FolderPath p = coreService.getFolderPath(folder);
        // The data is read and the delete event fired while the group row and its folder still
        // exist.
        TaskGroupDO d = getTaskGroupData(p);
        FolderEvent.notifyDelete(d, isProjectDelete);
    }

    /**
     * Builds a TaskGroupDO from the folder data and the TaskGroup row.
     * @param taskGroup the TaskGroup row
     * @return the TaskGroupDO
     */
    private TaskGroupDO getTaskGroupData(final TaskGroup taskGroup) {
        TaskGroupDO taskGroupDO = new TaskGroupDO();
        try {
            // Folder data is copied first, and then the three TaskGroup columns are layered on
            // top.
            coreService.copyFolderData(taskGroupDO,
                    coreService.getFolderHandle(new TaskGroupKey(taskGroup.getId())));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        taskGroupDO.setStatus(taskGroup.getStatus());
        taskGroupDO.setOverdueTasks(taskGroup.getOverdueTasks());
        taskGroupDO.setStatusRollup(taskGroup.getStatusRollup());
        return taskGroupDO;
    }

    /**
     * Obtain the maximum display position of all children of a folder, and add
     * one to it.
     * @param parentFolderPath the path of the folder
     */
    private int getNextDisplayPosition(final FolderPath parentFolderPath) {
        TaskGroupFields groupFields = new TaskGroupFields();
        Query query = new Query();
        FieldElement displayPosEl =
                query.addMember(groupFields.extensionFolder().displayPosition(), "displayPos");
        FieldElement maxEl = query.addOperator(Aggregators.MAX, displayPosEl, "maxDisplayPos");
        FieldElement projectPathEl =
                query.addMember(groupFields.extensionFolder().parentFolder().project().path(),
                "projectPath");
        FieldElement parentPathEl = query.addMember(groupFields.extensionFolder().parentFolder().path(), "folderPath");
        FieldElement countEl = query.addOperator(Aggregators.COUNT, parentPathEl, "childFolderCount");

        query.addWhere(new EqualityClause(projectPathEl, EqualityClause.EQUALS, parentFolderPath
                .getProjectPathString()));
        query.addWhere(new EqualityClause(parentPathEl, EqualityClause.EQUALS, parentFolderPath.getFolderPathString()));

        query.addSelect(maxEl);
        query.addSelect(countEl);

        List results = query.selectMultiple(null);

        // An empty result or a null maximum, meaning no child groups, gives position 0.
        if (results == null || results.size() == 0 || results.get(0) == null) {
            return 0;
        }

        Object[] columnValues = (Object[]) results.get(0);
        if (columnValues[0] == null || columnValues[1] == null) {
            return 0;
        }

        // The next position is max + 1, but never less than the child count. Positions 0, 1, 5
        // give 6, and three children all at 0 give 3.
        int nextDisplayPosition = ((Integer) columnValues[0]) + 1;
        int childCount = (Integer) columnValues[1];
        return Math.max(nextDisplayPosition, childCount);
    }
}
