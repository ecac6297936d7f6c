/*
 * Builds and runs read-only queries over task groups and tasks, each method building its own Query
 * and field objects, so the static methods share no state. Most methods either start from
 * TaskGroupList's base query or register explicit members on an empty Query. They then add where
 * clauses that drop deleted rows and restrict results to a project or folder, add ordering or
 * grouping, and attach an access-control view check. Finally they execute the query into a typed
 * result list. The view check is skipped only when executeAllTaskGroupsQueryToCopy passes false,
 * and user filters, where accepted, are appended after it.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.fields.taskmgr.TaskGroupFields;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.relationships.TaskAssignmentRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskCountSummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskSummaryList;
import com.jalvinex.sf.server.services.taskmgr.UserSummariesList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskType;

/**
 * Used to prepare Task Group queries.
 */

public class TaskGroupListQuery {
	/**
	 * Lists a project's non-deleted task groups with the view permission check applied, by
	 * delegating with addPermissionCheck set to true.
	 */
	public static TaskGroupList executeAllTaskGroupsQuery(ProjectPath projectPath, Filter filters)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		return executeAllTaskGroupsQuery(projectPath, filters, true);
	}

	/**
	 * Identical listing to executeAllTaskGroupsQuery except that false is passed, so no
	 * access-control clause is attached to the query.
	 */
	public static TaskGroupList executeAllTaskGroupsQueryToCopy(ProjectPath projectPath, Filter filters)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		return executeAllTaskGroupsQuery(projectPath, filters, false);
	}

	/**
	 * Rows are restricted to exactly projectPath by the equality clause, while the projectPaths
	 * array resolved from the filters is handed only to the permission check.
	 */
	private static TaskGroupList executeAllTaskGroupsQuery(ProjectPath projectPath, Filter filters,
			boolean addPermissionCheck) throws RBACPermissionDeniedException, SearchQuerySyntaxException {

		ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);

		// construct TaskGroupFields object to get the path
		TaskGroupFields groupFields = new TaskGroupFields();
		Query query = TaskGroupList.getBaseQuery(groupFields);

		// These names refer to members registered by TaskGroupList.getBaseQuery, so renaming a
		// member there means renaming the lookup here.
		FieldElement deleted = query.getFieldElement("deleted");
		FieldElement projectPathField = query.getFieldElement("projectPathString");
		FieldElement displayPosition = query.getFieldElement("displayPosition");
		FieldElement creationDate = query.getFieldElement("dateCreated");

		// Construct a where clause for deleted TaskGroup
		query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// for the query to not return results from others projects.
		query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, projectPath.getProjectPathString()));

		// Display position is the primary sort key, and creation date only decides order between
		// groups that share the same display position.
		query.addOrderByColumn(displayPosition);
		query.addOrderByColumn(creationDate);

		// When the flag is false the query runs with only the deleted and project clauses plus any
		// user filter.
		if (addPermissionCheck) {
			AccessControlService access = ServiceUtil.getAccessControlService();
			access.addPermissionCheckToQuery(query, groupFields, projectPathField, projectPaths,
					TaskGroupType.CATEGORY_VIEW.VIEW);
		}

		// Add filter given by user
		if (filters != null) {
			query.addFilter(filters);
		}

		// The query fills the supplied empty TaskGroupList, and the result is cast back to that
		// type.
		return (TaskGroupList) query.execute(new TaskGroupList());
	}

	/**
	 * Returns the non-deleted task groups whose parent folder is the given folder, checked against
	 * view permission on the folder's single project; it takes no user filter.
	 */
	public static TaskGroupList executeTaskGroupQuery(FolderPath folderPath) throws RBACPermissionDeniedException {
		// construct TaskGroupFields object to get the path
		TaskGroupFields groupFields = new TaskGroupFields();
		Query query = TaskGroupList.getBaseQuery(groupFields);

		FieldElement parentFolder = query.getFieldElement("parentFolderPathString");
		FieldElement projectPathField = query.getFieldElement("projectPathString");
		FieldElement displayPosition = query.getFieldElement("displayPosition");
		FieldElement creationDate = query.getFieldElement("dateCreated");
		FieldElement deleted = query.getFieldElement("deleted");

		// Construct a where clause for deleted TaskGroup
		query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// for the query to not return results from others projects.
		query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, folderPath.getProjectPathString()));
		// An exact match on the parent folder path returns only direct children, not groups nested
		// deeper below the folder.
		query.addWhere(new EqualityClause(parentFolder, EqualityClause.EQUALS, folderPath.getFolderPathString()));

		query.addOrderByColumn(displayPosition);
		query.addOrderByColumn(creationDate);

		AccessControlService access = ServiceUtil.getAccessControlService();
		access.addPermissionCheckToQuery(query, groupFields, projectPathField, folderPath.getProjectPath(),
				TaskGroupType.CATEGORY_VIEW.VIEW);
		return (TaskGroupList) query.execute(new TaskGroupList());
	}

	/**
	 * Returns a list of all TaskGroups for a project along its task counts.
	 * 
	 * @param projectPath
	 *            project's path
	 * @return aggregated list from all TaskGroups for a project along its task counts.
	 * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
	 *             Operation not permitted
	 */

	public static TaskSummaryList executeTaskSummaryListQuery(ProjectPath projectPath)
			throws RBACPermissionDeniedException {
		// Builds the query from an empty Query, registering every column explicitly, so each
		// result row is one task status within one task group, with its task count.
		Query query = new Query();

		TaskFields taskFields = new TaskFields();
		TaskGroupFields taskGroupFields = new TaskGroupFields();

		// addMember registers a field path under the given alias and returns the element used in
		// later where, select and group-by calls.
		FieldElement projectPathField = query.addMember(taskFields.extensionItem().folder().project().path(),
				"projectPath");

		FieldElement folderPathString = query.addMember(taskFields.extensionItem().folder().path(), "name");
		FieldElement taskGroupId = query.addMember(taskGroupFields.id(), "task_group_id");
		FieldElement folderId = query.addMember(taskFields.extensionItem().folder().id(), "task_folder_id");
		FieldElement displayPosition = query.addMember(taskGroupFields.extensionFolder().displayPosition(),
				"displayPosition");
		FieldElement groupCreationDate = query.addMember(taskGroupFields.extensionFolder().dateCreated(),
				"dateCreated");
		FieldElement status = query.addMember(taskFields.status(), "status");
		// COUNT over the status column yields the number of tasks per group-by combination.
		FieldElement count = query.addOperator(Aggregators.COUNT, status, "count");

		FieldElement deletedItem = query.addMember(taskFields.extensionItem().deleted(), "deletedItem");
		FieldElement deletedFolder = query.addMember(taskFields.extensionItem().folder().deleted(), "deletedFolder");
		// This clause joins the two field sets: a task is paired only with the task group whose id
		// equals the id of the task's own folder, otherwise every task would combine with every
		// group.
		query.addWhere(new EqualityClause(taskGroupId, EqualityClause.EQUALS, folderId));
		query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, projectPath.getProjectPathString()));

		query.addWhere(new EqualityClause(deletedFolder, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(deletedItem, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// displayPosition is grouped and ordered on but not selected, so it shapes the row order
		// without appearing in the output.
		query.addSelect(folderPathString);
		query.addSelect(status);
		query.addSelect(count);
		query.addSelect(projectPathField);
		query.addSelect(groupCreationDate);

		// Grouping on status and folder path gives one row per status per group; a group with
		// three open and two closed tasks yields two rows, with counts 3 and 2.
		query.addGroupByColumn(status);
		query.addGroupByColumn(folderPathString);
		query.addGroupByColumn(displayPosition);
		query.addGroupByColumn(groupCreationDate);
		query.addGroupByColumn(projectPathField);

		query.addOrderByColumn(displayPosition);
		query.addOrderByColumn(groupCreationDate);

		AccessControlService access = ServiceUtil.getAccessControlService();
		// The check uses the task fields and the task view category rather than the task group
		// view category, since the counted rows are tasks.
		access.addPermissionCheckToQuery(query, taskFields, projectPathField, projectPath, TaskType.CATEGORY_VIEW.VIEW);

		return (TaskSummaryList) query.execute(new TaskSummaryList());
	}

	/**
	 * Returns a list of task count for a given folder path and its children.
	 * 
	 * @param folderPath
	 *            folder's path
	 * @return list of task counts by status for the folder and its children.
	 * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
	 *             Operation not permitted
	 */

	public static TaskCountSummaryList executeTaskCountSummaryListQuery(FolderPath folderPath)
			throws RBACPermissionDeniedException {
		// Counts tasks by status across the folder and all folders beneath it, collapsing them
		// into one row per status.
		Query query = new Query();

		TaskFields taskFields = new TaskFields();
		FieldElement projectPathField = query.addMember(taskFields.extensionItem().folder().project().path(),
				"projectPath");
		FieldElement name = query.addMember(taskFields.extensionItem().folder().path(), "name");
		FieldElement status = query.addMember(taskFields.status(), "status");
		FieldElement count = query.addOperator(Aggregators.COUNT, status, "count");

		FieldElement deletedItem = query.addMember(taskFields.extensionItem().deleted(), "deletedItem");
		FieldElement deletedFolder = query.addMember(taskFields.extensionItem().folder().deleted(), "deletedFolder");

		query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, folderPath.getProjectPathString()));
		// the folder itself, or any folder below it (LIKE match)
		OrCombiner orCombiner = new OrCombiner(new WhereElement[] {
				new EqualityClause(name, EqualityClause.EQUALS, folderPath.getFolderPathString()),
				new EqualityClause(name, EqualityClause.LIKE,
						folderPath.getFolderPathString() + '.' + "%") });
		// The OR accepts the folder path itself or any path starting with it plus a dot; for "a.b"
		// it matches "a.b" and "a.b.c" but not "a.bc", which the dot in the LIKE pattern excludes.
		query.addWhere(orCombiner);

		query.addWhere(new EqualityClause(deletedFolder, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(deletedItem, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// Only status and count are selected and only status is grouped on, so tasks from every
		// matched folder merge into a single count per status.
		query.addSelect(status);
		query.addSelect(count);

		query.addGroupByColumn(status);

		AccessControlService access = ServiceUtil.getAccessControlService();
		access.addPermissionCheckToQuery(query, taskFields, projectPathField, folderPath.getProjectPath(),
				TaskType.CATEGORY_VIEW.VIEW);

		return (TaskCountSummaryList) query.execute(new TaskCountSummaryList());
	}

	/**
	 * Returns a list of task distribution grouped by status and user.
	 * 
	 * @param projectPath
	 *            project's path
	 * @return list of all task status for a user.
	 * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
	 *             Operation not permitted
	 */

	public static UserSummariesList executeUserSummariesListQuery(ProjectPath projectPath)
			throws RBACPermissionDeniedException {
		// Produces one row per status and assigned user within a project, with task counts and
		// summed estimated and required hours.
		Query query = new Query();

		TaskFields taskFields = new TaskFields();
		FieldElement projectPathField = query.addMember(taskFields.extensionItem().folder().project().path(),
				"projectPath");
		FieldElement status = query.addMember(taskFields.status(), "status");
		FieldElement count = query.addOperator(Aggregators.COUNT, status, "count");

		// go through the task assignment relationship to the assigned user

		Relationship assignmentRelationship = TaskAssignmentRelationship.getRelationship();
		// Username and full name are both reached through the same task assignment relationship,
		// so they describe the same assigned user.
		FieldElement username = query.addMember(taskFields.relationshipUser(assignmentRelationship.getName())
				.username(), "username");
		FieldElement fullname = query.addMember(taskFields.relationshipUser(assignmentRelationship.getName())
				.fullName(), "fullName");

		FieldElement estimatedHours = query.addMember(taskFields.estimatedHours(), "singleEstimated");
		FieldElement requiredHours = query.addMember(taskFields.requiredHours(), "singleRequired");

		// The raw hour columns are aliased singleEstimated and singleRequired so that the summed
		// values can take the names estimatedHours and requiredHours.
		FieldElement estimatedCount = query.addOperator(Aggregators.SUM, estimatedHours, "estimatedHours");
		FieldElement requiredCount = query.addOperator(Aggregators.SUM, requiredHours, "requiredHours");

		FieldElement deletedItem = query.addMember(taskFields.extensionItem().deleted(), "deletedItem");

		query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, projectPath.getProjectPathString()));
		query.addWhere(new EqualityClause(deletedItem, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		query.addSelect(status);
		query.addSelect(count);
		query.addSelect(username);
		query.addSelect(fullname);
		query.addSelect(estimatedCount);
		query.addSelect(requiredCount);

		// With status, username and full name as grouping keys, a user with four open tasks
		// estimated at two hours each yields one row with count 4 and estimatedHours 8.
		query.addGroupByColumn(status);
		query.addGroupByColumn(username);
		query.addGroupByColumn(fullname);

		AccessControlService access = ServiceUtil.getAccessControlService();
		access.addPermissionCheckToQuery(query, taskFields, projectPathField, projectPath, TaskType.CATEGORY_VIEW.VIEW);

		return (UserSummariesList) query.execute(new UserSummariesList());
	}

	// Query to get all the task groups of a project and its subprojects
	public static TaskGroupList executeAllChildTaskGroupsQuery(ProjectPath projectPath, Filter filters)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		// construct TaskGroupFields object to get the path
		TaskGroupFields groupFields = new TaskGroupFields();
		// Same base query, deleted filter, ordering and filter handling as the all-groups listing,
		// but the project restriction is built differently.
		Query query = TaskGroupList.getBaseQuery(groupFields);

		FieldElement projectPathField = query.getFieldElement("projectPathString");
		FieldElement deleted = query.getFieldElement("deleted");
		FieldElement displayPosition = query.getFieldElement("displayPosition");
		FieldElement creationDate = query.getFieldElement("dateCreated");

		// Construct a where clause for deleted TaskGroup
		query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// No exact equality on projectPathString is added here; the project restriction comes only
		// from addProjectOrSubprojectCondition on that member.
		query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(),
				true, true);
		query.addOrderByColumn(displayPosition);
		query.addOrderByColumn(creationDate);

		AccessControlService access = ServiceUtil.getAccessControlService();
		// The selected project paths are resolved just before the permission check, which is their
		// only use in this method.
		ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);
		access.addPermissionCheckToQuery(query, groupFields, projectPathField, projectPaths,
				TaskGroupType.CATEGORY_VIEW.VIEW);

		if (filters != null) {
			query.addFilter(filters);
		}

		return (TaskGroupList) query.execute(new TaskGroupList());
	}

}
