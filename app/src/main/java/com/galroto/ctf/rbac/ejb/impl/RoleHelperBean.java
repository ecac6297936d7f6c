package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.IProject;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.rbac.RoleOperationData;
import com.galroto.ctf.field.model.TransitionRole;
import com.galroto.ctf.field.repository.FieldRoleFilterRepository;
import com.galroto.ctf.field.repository.TransitionRoleRepository;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleAutoGrant;
import com.galroto.ctf.rbac.model.RoleGroup;
import com.galroto.ctf.rbac.model.RoleOperation;
import com.galroto.ctf.rbac.model.RolePath;
import com.galroto.ctf.rbac.model.RoleUser;
import com.galroto.ctf.rbac.repository.OperationClusterRepository;
import com.galroto.ctf.rbac.repository.RoleAutoGrantRepository;
import com.galroto.ctf.rbac.repository.RoleDefaultUserClassRepo;
import com.galroto.ctf.rbac.repository.RoleGroupRepository;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.galroto.ctf.rbac.repository.RolePathRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.rbac.repository.RoleUserRepository;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.OperationClusterUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.ProjectDescriptionPostProcessor;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RolePathListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.element.SQLConstant;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.OperationClusterFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RoleDefaultUserClassFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleOperationFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.services.access.rbac.CannotRequestRoleException;
import com.jalvinex.sf.server.services.access.rbac.DuplicateRoleRequestException;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.OperationClusterList;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupList;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupRow;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RolePathRow;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationClusterEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.RolePathEvent;
import com.jalvinex.sf.server.services.event.RoleUserClassMembershipEvent;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.CategorizationAppFolderKey;
import com.jalvinex.sf.server.types.DiscussionAppFolderKey;
import com.jalvinex.sf.server.types.DocumentAppFolderKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderKey;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.LinkedApplicationAppFolderKey;
import com.jalvinex.sf.server.types.NewsAppFolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageAppFolderKey;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReportingAppFolderKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.ScmAppFolderKey;
import com.jalvinex.sf.server.types.TaskAppFolderKey;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Builds role lists for a user or a project from role, group and project query fragments; each
 * call builds its own queries and keeps no state between calls.
 * <p>
 * The helper bean for role management
 * <p>
 * Helper for role data: group assignments, operation clusters, operations, repository paths and
 * the per-project default user class roles. It keeps no state besides the injected repositories
 * and services, so each call works only from its arguments and the stored data.
 */
@Dependent
public class RoleHelperBean {

	private static final String PROJECT_GROUP_ADMIN_ROLE_TITLE = "Project Group Founder - System";

	private static final String PROJECT_GROUP_ADMIN_ROLE_DESCRIPTION = "Project Group Founder/Administrator";

	private static final String PROJECT_GROUP_ADMIN_CLUSTER = "sitewide_project_group_admin";

	private static final String SOURCECODE_VIEW_ROLE_DESCRIPTION = "Read-only access to all source code repositories in all projects";

	@Inject
	TransitionRoleRepository tRoleRepo;

	/**
	 * Container-injected dependencies. The repository backs saveRole, the services resolve users,
	 * project keys and the current user.
	 * Injected role repository.
	 */
	@Inject
	RoleRepository roleRepository;

	/**
	 * Injected role group repository.
	 */
	@Inject
	RoleGroupRepository roleGroupRepository;

	/**
	 * Injected role path repository.
	 */
	@Inject
	RolePathRepository rolePathRepository;

	@Inject
	RoleAutoGrantRepository roleAutoGrantRepo;

	@Inject
	RoleUserRepository roleUserRepository;

	@Inject
	OperationClusterRepository operationClusterRepo;

	@Inject
	RoleDefaultUserClassRepo roleDefaultUserRepo;

	/**
	 * Injected role operation repository.
	 */
	@Inject
	RoleOperationRepository roleOperationRepo;

	@Inject
	FieldRoleFilterRepository fieldRoleFilterRepo;
	
	@Inject
	RoleRequestHelperBean mRoleRequestHelperLocal;
	
	@EJB
	UserService userService;

	@EJB
	TaskService taskService;

	/**
	 * Core service used to resolve project ids and paths.
	 */
	@EJB
	CoreService coreService;

	@EJB
	AuthenticationService authService;

	@EJB
	CacheService cacheService;

	/**
	 * Access control service used to flush the visible project buttons cache.
	 */
	@EJB
	AccessControlService accessControlService;

	@EJB
	GroupService groupService;

	@EJB
	PluggableService pluggableService;
	
	@EJB
	ApplicationRegistryService appRegistryService;

	@Inject
	private Logger smLogger;

	@javax.annotation.Resource
	private EJBContext context;

	/**
	 * Creates the project group admin global role and assigns its cluster,
	 * unless the role already exists.
	 */
	public void createDefaultProjectGroupAdminGlobalRole() {
		try {
			// The existence check makes this method idempotent, so calling it again does not
			// create a second role with the same title.
			boolean pgAdminRoleFound = doesProjectGroupAdminGlobalRoleExist();
			if (!pgAdminRoleFound) {
				RoleDO projectGroupAdminRole = createGlobalRole(
						PROJECT_GROUP_ADMIN_ROLE_TITLE,
						PROJECT_GROUP_ADMIN_ROLE_DESCRIPTION, false);
				// Unlike the SourceCode Viewer role, this role is saved with block-recurse set to
				// true.
				projectGroupAdminRole.setBlockRecurse(true);
				this.setBlockRecurse(projectGroupAdminRole.getId().getGuid(), true);
				// Status "S" keeps the role out of the project role queries below, which only
				// select status "A".
				projectGroupAdminRole.setStatus("S");
				saveRole(projectGroupAdminRole);
				// The cluster is added only after saveRole, using the key of the saved role, and
				// it covers every resource through the wildcard.
				addCluster(projectGroupAdminRole.key(), PROJECT_GROUP_ADMIN_CLUSTER,
						com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD);
			}
		} catch (ObjectAlreadyExistsException e) {
			// Checked role and cluster errors are rethrown wrapped in SfSystemException, so
			// callers of this method see one exception type.
			throw new SfSystemException(e);
		} catch (VersionMismatchException e) {
			throw new SfSystemException(e);
		} catch (RoleNotFoundException e) {
			throw new SfSystemException(e);
		} catch (NameAlreadyExistsException e) {
			throw new SfSystemException(e);
		} catch (InvalidResourceException e) {
			throw new SfSystemException(e);
		} catch (NoSuchOperationClusterException e) {
			throw new SfSystemException(e);
		} catch (RoleNotRequestableException e) {
			// ignored
		}
	}

	/**
	 * Create default SourceCode Viewer Site Role to the site
	 */
	public void createDefaultSourceCodeViewerSiteRole() {
		try {
			if (!doesSourceCodeViewerSiteRoleExist()) {
				RoleDO scViewRole = createSiteWideRole("SourceCode Viewer",
						SOURCECODE_VIEW_ROLE_DESCRIPTION);
				// Block-recurse is set through the role's GUID before the status change and save
				// that follow.
				this.setBlockRecurse(scViewRole.getId().getGuid(), false);
				scViewRole.setStatus("S");
				saveRole(scViewRole);
				String sourceCodeViewerCluster = "scm_view";
				// The "scm_view" cluster on the wildcard resource gives the role its access to
				// every source code repository.
				addCluster(scViewRole.key(), sourceCodeViewerCluster,
						com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD);
			}
		} catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		} catch (VersionMismatchException e) {
			throw new SfSystemException(e);
		} catch (RoleNotFoundException e) {
			throw new SfSystemException(e);
		} catch (NameAlreadyExistsException e) {
			throw new SfSystemException(e);
		} catch (InvalidResourceException e) {
			throw new SfSystemException(e);
		} catch (NoSuchOperationClusterException e) {
			throw new SfSystemException(e);
		} catch (RoleNotRequestableException e) {
			// ignored
		}
	}

	/**
	 * Does SourceCode Viewer Site Role Exist?
	 */
	private boolean doesSourceCodeViewerSiteRoleExist() {
		Role scViewRole = null;
		try {

			RoleList<RoleRow> siteRoles = listSystemRolesByType("Site");
			for (RoleRow role : siteRoles) {
				// Matching is by exact title. If several site roles share the title, the last
				// match in list order wins. A NoResultException from find ends the search and is
				// treated as "not found".
				if (role.getTitle().equals("SourceCode Viewer")) {
					scViewRole = roleRepository.find(role.getId()
							.getGuid());
				}
			}
		} catch (NoResultException e) {

		}
		return scViewRole != null;
	}

	/**
	 * Does the project group admin global role exists?
	 */
	private boolean doesProjectGroupAdminGlobalRoleExist() {
		return getProjectGroupAdminGlobalRole() != null;
	}

	/**
	 * Get ProjectGroupAdmin - Global Role
	 */
	public RoleDO getProjectGroupAdminGlobalRole() {
		Role pgAdminRole = null;
		try {

			RoleList<RoleRow> globalRoles = listSystemRolesByType("Global");
			for (RoleRow role : globalRoles) {
				// The same title rule applies here. The method returns null when no global role
				// has the title or its lookup fails.
				if (role.getTitle().equals(PROJECT_GROUP_ADMIN_ROLE_TITLE)) {
					pgAdminRole = roleRepository.find(role.getId()
							.getGuid());
				}
			}
		} catch (NoResultException e) {

		}
		RoleDO returnRoleDO = null;
		if (pgAdminRole != null) {
			returnRoleDO = convertRoleToDO(pgAdminRole);
		}
		return returnRoleDO;
	}

	/**
	 * Returns the role with the given key, unless it is deleted.
	 */
	public RoleDO getRole(RoleKey roleId) throws RoleNotFoundException {
		try {
			Role role = roleRepository.find(roleId.getGuid());
			// Soft-deleted roles are reported as not found instead of being returned.
			if (role.getDeleted()) {
				throw new RoleNotFoundException(roleId);
			}
			// Convert to POJO
			return convertRoleToDO(role);
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}
	}

	/**
	 * Returns the quick role of the given user in the given project.
	 */
	public RoleDO getQuickRole(String userName, ProjectPath project)
			throws InvalidUsernameException, RoleNotFoundException {
		try {
			// The user is looked up through the cache. A missing quick role surfaces as
			// RoleNotFoundException with no key, because the role id is unknown.
			User user = userService.getUserPOJOUsingCache(userName);
			Role role = roleRepository.findByQuickRoleUser(user.getId(),
					project.getProjectPathString());
			// A deleted quick role carries its own key in the exception, unlike the missing-role
			// case below.
			if (role.getDeleted()) {
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}
			// Convert to POJO
			return convertRoleToDO(role);
		} catch (NoResultException e) {
			throw new RoleNotFoundException();
		}
	}

	/**
	 * Lists the roles of the project, without inherited roles.
	 */
	public RoleList listRolesByProject(ProjectPath projectPath) {

		return this.listRolesByProject(projectPath, false);

	}

	/**
	 * Lists the roles of the project, optionally with the roles inherited
	 * from its ancestor projects.
	 */
	public RoleList listRolesByProject(ProjectPath projectPath,
			boolean includeInheritedRoles) {

		// The query only returns the project's own active, non-deleted, non-quick roles.
		Query rolesQuery = getQueryForUserRolesByProject(projectPath);
		// The query fills the RoleList that is passed in and returns it.
		RoleList roleList = (RoleList) rolesQuery.execute(new RoleList());

		if (includeInheritedRoles) {
			// The inherited roles are appended after the project's own roles and are not
			// de-duplicated against them.
			RoleList derivedRoleList = this.listInheritedUserRolesByProject(projectPath);
			// Append the inherited roles to the project's own roles
			roleList.addAll(derivedRoleList);
		}

		return roleList;
	}

	/**
	 * Get just the roles that are inherited from the parent project
	 * without repeating the whole data
	 */
	public RoleList listInheritedUserRolesByProject(ProjectPath projectPath) {

		Query rolesFromParentQuery = getQueryForInheritedUserRolesByProject(projectPath);

		// Restrict to roles whose project path lies under the projects branch
		StringFilter filterProjectRoles = StringFilter
				.newStartsWithFilter(ProjectListFilter.PROJECT_PATH_STRING,
						ProjectPath.PROJECTS_BRANCH.getPathString());
		try {
			// If the filter is rejected, the error is only logged and the query runs without it.
			// Roles outside the projects branch are then not excluded.
			rolesFromParentQuery.addFilter(filterProjectRoles);
		} catch (SearchQuerySyntaxException e) {
			smLogger.error(e.getMessage(), e);
		}

		return (RoleList) rolesFromParentQuery.execute(new RoleList());

	}

	/**
	 * Builds the query for the active, non-deleted, non-quick roles of the
	 * given project, ordered by title.
	 */
	private Query getQueryForUserRolesByProject(ProjectPath projectPath) {

		RoleFields role = new RoleFields();
		Query rolesQuery = RoleList.getBaseQuery(role);

		FieldElement quickRoleUserId = rolesQuery.addMember(role
				.quickRoleUser().id(), "quickRoleUserId");
		rolesQuery.addWhere(new EqualityClause(rolesQuery
				.getFieldElement("deleted"),
				EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		// Quick roles are excluded here: only roles with no quick-role user are listed.
		rolesQuery.addWhere(new NullClause(quickRoleUserId,
				NullClause.IS_NULL));
		rolesQuery.addWhere(new EqualityClause(rolesQuery
				.getFieldElement("projectPathString"),
				EqualityClause.EQUALS, projectPath
						.getProjectPathString()));
		// Only status "A" roles are listed, so the status "S" system roles created above never
		// appear in project role lists.
		rolesQuery
				.addWhere(new EqualityClause(rolesQuery.getFieldElement("status"),
						EqualityClause.EQUALS, "A"));
		rolesQuery.addOrderByColumn(rolesQuery.getFieldElement("title"));

		return rolesQuery;

	}

	/**
	 * Return just the roles that are inherited from the parent
	 * project
	 */
	private Query getQueryForInheritedUserRolesByProject(ProjectPath projectPath) {

		RoleFields role = new RoleFields();
		Query rolesFromParentQuery = RoleList.getBaseQuery(role);

		FieldElement quickRoleUserId = rolesFromParentQuery.addMember(role
				.quickRoleUser().id(), "quickRoleUserId");
		rolesFromParentQuery.addWhere(new EqualityClause(rolesFromParentQuery
				.getFieldElement("deleted"),
				EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		rolesFromParentQuery.addWhere(new NullClause(quickRoleUserId,
				NullClause.IS_NULL));
		rolesFromParentQuery.addWhere(new EqualityClause(rolesFromParentQuery
				.getFieldElement("status"),
				EqualityClause.EQUALS, "A"));

		// Restrict to project roles; the ancestor join below selects those
		// created in the parent and ancestor projects.
		rolesFromParentQuery.addWhere(new EqualityClause(rolesFromParentQuery
				.getFieldElement("type"), EqualityClause.EQUALS,
				"Project"));

		// Join role->project, project->ancestor and ancestor->role's
		// created-in project

		// First to get the Project thats passed as the argument
		ProjectFields projectFields = new ProjectFields();
		FieldElement projectIdField = rolesFromParentQuery.addMember(
				projectFields.id(), "role_project_id");
		FieldElement projectPathField = rolesFromParentQuery.addMember(
				projectFields.path(), "role_project_path");

		// Now using the project Ancestor field , that contains the parent and
		// the ancestors ,retrieve the roles under them
		AncestorProjectFields ancestorFields = new AncestorProjectFields();
		FieldElement roleCreatedInProjectId = rolesFromParentQuery
				.addMember(role.createdInProject().id(),
						"roleCreatedInProjectId");

		// Use the ancestor project and the parent project to join with the
		// roleCreated in Project Ids
		FieldElement ancestorProjectId = rolesFromParentQuery.addMember(
				ancestorFields.project().id(), "ancestor_project_id");
		FieldElement ancestorParentProjectId = rolesFromParentQuery.addMember(
				ancestorFields.ancestorProject().id(),
				"ancestor_parent_project_id");
		// This join chain picks roles created in any ancestor of the given project. The role's
		// created-in project must equal the ancestor row's ancestor project, and the ancestor
		// row's project must be the project whose path is given.
		rolesFromParentQuery.addWhere(new JoinClause(roleCreatedInProjectId,
				ancestorParentProjectId));
		rolesFromParentQuery.addWhere(new JoinClause(ancestorProjectId,
				projectIdField));
		rolesFromParentQuery.addWhere(new EqualityClause(projectPathField,
				EqualityClause.EQUALS, projectPath
						.getProjectPathString()));
		// The results are ordered by project title first, so roles from the same ancestor project
		// stay together and are then sorted by role title.
		rolesFromParentQuery.addOrderByColumn(rolesFromParentQuery
				.getFieldElement("projectTitle"));
		rolesFromParentQuery.addOrderByColumn(rolesFromParentQuery
				.getFieldElement("title"));

		return rolesFromParentQuery;
	}

	/*
	 * ========================================================================
	 * P U B L I C R O L E M E T H O D S
	 */

	/**
	 * Lists the roles the user inherits from the given projects, without a filter.
	 */
	public RoleList listRolesInheritedFromProject(List projectPaths,
			String userGuid) {
		// With a null filter, no filter is added to any query. The result is null only if a
		// SearchQuerySyntaxException is still thrown.
		RoleList roleList = null;
		try {
			roleList = listRolesInheritedFromProject(projectPaths, userGuid,
					null);
		} catch (SearchQuerySyntaxException e) {
			// will not happen
		}
		return roleList;
	}

	/**
	 * Lists the user, group, site and global roles the user inherits from the
	 * given projects, optionally filtered.
	 */
	public RoleList listRolesInheritedFromProject(List projectPaths,
			String userGuid, Filter filter) throws SearchQuerySyntaxException {

		// Eight queries are combined: user and group grants, project and global roles, each with
		// block-recurse true and false. Any change to one of the four builder calls has to be made
		// for both of its flag values.
		QueryCombiner queryCombiner = new QueryCombiner();
		Query blockedRecurseRolesQuery = getQueryForRolesinheritedFromProject(
				projectPaths, userGuid, true);
		Query unblockedRecurseRolesQuery = getQueryForRolesinheritedFromProject(
				projectPaths, userGuid, false);
		Query blockedRecurseGlobalRolesQuery = getQueryForGlobalRolesinheritedFromProject(
				projectPaths, userGuid, true);
		Query unblockedRecurseGlobalRolesQuery = getQueryForGlobalRolesinheritedFromProject(
				projectPaths, userGuid, false);

		Query groupRecurseRolesQuery = getQueryForGroupRolesInheritedFromProject(
				projectPaths, userGuid, true);
		Query unblockedGroupRecurseRolesQuery = getQueryForGroupRolesInheritedFromProject(
				projectPaths, userGuid, false);

		Query groupGlobalRecurseRolesQuery = getQueryForGroupGlobalRolesInheritedFromProject(
				projectPaths, userGuid, true);
		Query groupGlobalUnblockedRecurseRolesQuery = getQueryForGroupGlobalRolesInheritedFromProject(
				projectPaths, userGuid, false);

		// The same filter goes on all eight queries so that every part of the combined result is
		// narrowed alike. A null filter leaves them all unfiltered.
		if (filter != null) {
			blockedRecurseRolesQuery.addFilter(filter);
			groupRecurseRolesQuery.addFilter(filter);
			unblockedRecurseRolesQuery.addFilter(filter);
			unblockedGroupRecurseRolesQuery.addFilter(filter);
			blockedRecurseGlobalRolesQuery.addFilter(filter);
			unblockedRecurseGlobalRolesQuery.addFilter(filter);
			groupGlobalRecurseRolesQuery.addFilter(filter);
			groupGlobalUnblockedRecurseRolesQuery.addFilter(filter);
		}

		queryCombiner.addQuery(blockedRecurseRolesQuery);
		queryCombiner.addQuery(groupRecurseRolesQuery);
		queryCombiner.addQuery(unblockedRecurseRolesQuery);
		queryCombiner.addQuery(unblockedGroupRecurseRolesQuery);
		queryCombiner.addQuery(blockedRecurseGlobalRolesQuery);
		queryCombiner.addQuery(unblockedRecurseGlobalRolesQuery);
		queryCombiner.addQuery(groupGlobalRecurseRolesQuery);
		queryCombiner.addQuery(groupGlobalUnblockedRecurseRolesQuery);
		// The post-processor is attached to the combiner, so it sees the merged rows of all eight
		// queries.
		ProjectDescriptionPostProcessor processor = new ProjectDescriptionPostProcessor();
		queryCombiner.addPostProcessor(processor);

		return (RoleList) queryCombiner.execute(new RoleList());
	}

    /**
     * Builds the query for "Project" roles assigned directly to userGuid and inherited from the
     * projects whose paths are in projectPaths. Roles must have status "A", must not be deleted,
     * and must have no quick role user.
     */
    private Query getQueryForRolesinheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        RoleFields role = new RoleFields();
        Query rolesToChildrenQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails(role);
        // Several assignments or ancestor links can give the same role and project pair, and
        // distinct returns that pair once.
        rolesToChildrenQuery.setDistinct(true);

        FieldElement quickRoleUserId = rolesToChildrenQuery.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement roleUserId = rolesToChildrenQuery.addMember(role.roleUsers().user().id(), "roleUserId");
        FieldElement roleUserProjectId = rolesToChildrenQuery.addMember(role.roleUsers().project().id(), "roleUserProjectId");
        rolesToChildrenQuery.addWhere(new EqualityClause(roleUserId, EqualityClause.EQUALS, userGuid));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Roles that have a quick role user are left out.
        rolesToChildrenQuery.addWhere(new NullClause(quickRoleUserId, NullClause.IS_NULL));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("status"), EqualityClause.EQUALS, "A"));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery.getFieldElement("type"), EqualityClause.EQUALS, "Project"));
        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = rolesToChildrenQuery.addMember(projectFields.id(), "role_project_id");
        FieldElement projectPathField = rolesToChildrenQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement roleCreatedInProjectId = rolesToChildrenQuery.addMember(role.createdInProject().id(),
                "roleCreatedInProjectId");
        FieldElement ancestorProjectId = rolesToChildrenQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = rolesToChildrenQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = rolesToChildrenQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");
        // The selected project columns come from ancestorFields.project(), while the projects
        // named in projectPaths are matched on ancestorProject(). Each row therefore names the
        // related project, not the project the role came from.
        rolesToChildrenQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement2 = rolesToChildrenQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        rolesToChildrenQuery.addSelect(fieldElement2);
        FieldElement fieldElement3 = rolesToChildrenQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        rolesToChildrenQuery.addSelect(fieldElement3);
        rolesToChildrenQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        // A direct assignment counts when it was made either in the related project
        // (ancestorProjectId) or in the project named by projectPaths. The OR keeps both kinds in
        // one result.
        WhereElement roleAssignedInClause = new OrCombiner();
        ((OrCombiner) roleAssignedInClause).add(new JoinClause(roleUserProjectId, ancestorProjectId));
        ((OrCombiner) roleAssignedInClause).add(new JoinClause(roleUserProjectId, projectIdField));
        rolesToChildrenQuery.addWhere(roleAssignedInClause);
        // Only roles created in the project that projectPaths names are inherited. The next join
        // ties that project to role_project_path, which the IN clause then limits.
        rolesToChildrenQuery.addWhere(new JoinClause(roleCreatedInProjectId,
                ancestorParentProjectId));
        rolesToChildrenQuery.addWhere(new JoinClause
                (ancestorParentProjectId, projectIdField));
        rolesToChildrenQuery.addWhere(new InClause
                (projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(rolesToChildrenQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        // Ordering by role id first keeps all rows for one role together. Within a role, rows are
        // ordered by project title, then by role title.
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("id"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("projectTitle"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("title"));        

        return rolesToChildrenQuery;
    }

    /**
     * Same shape as the project-role query, but for roles of type "Global", which are matched
     * through where they were created and assigned rather than through the OR of assignment
     * projects.
     */
    private Query getQueryForGlobalRolesinheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        RoleFields role = new RoleFields();
        Query rolesToChildrenQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails(role);
        rolesToChildrenQuery.setDistinct(true);

        FieldElement quickRoleUserId = rolesToChildrenQuery.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement roleUserId = rolesToChildrenQuery.addMember(role.roleUsers().user().id(), "roleUserId");
        FieldElement roleUserProjectId = rolesToChildrenQuery.addMember(role.roleUsers().project().id(), "roleGroupProjectId");
        rolesToChildrenQuery.addWhere(new EqualityClause(roleUserId, EqualityClause.EQUALS, userGuid));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        rolesToChildrenQuery.addWhere(new NullClause(quickRoleUserId, NullClause.IS_NULL));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("status"), EqualityClause.EQUALS, "A"));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery.getFieldElement("type"), EqualityClause.EQUALS, "Global"));
        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = rolesToChildrenQuery.addMember(projectFields.id(), "role_project_id");
        FieldElement projectPathField = rolesToChildrenQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement ancestorProjectId = rolesToChildrenQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = rolesToChildrenQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = rolesToChildrenQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");
        FieldElement roleCreatedInProjectPath = rolesToChildrenQuery.addMember(role.createdInProject().path(),
                "roleCreatedInProjectPath");
        rolesToChildrenQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement2 = rolesToChildrenQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        rolesToChildrenQuery.addSelect(fieldElement2);
        FieldElement fieldElement3 = rolesToChildrenQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        rolesToChildrenQuery.addSelect(fieldElement3);
        rolesToChildrenQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        // A global role must be assigned in the ancestor project itself and must have been created
        // at the root project path.
        WhereElement roleAssignedInClause = new JoinClause(roleUserProjectId, ancestorParentProjectId);
        WhereElement globalRoleClause = new EqualityClause(roleCreatedInProjectPath, EqualityClause.EQUALS, ProjectPath.ROOT_PROJECT_PATH.getPathString());
        rolesToChildrenQuery.addWhere(roleAssignedInClause);
        rolesToChildrenQuery.addWhere(globalRoleClause);
           rolesToChildrenQuery.addWhere(new JoinClause(ancestorParentProjectId,
                projectIdField));
        rolesToChildrenQuery.addWhere(new InClause
                (projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(rolesToChildrenQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("id"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("projectTitle"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("title"));

        return rolesToChildrenQuery;
    }

    /**
     * Builds the query for roles a user holds through group membership and inherits from the
     * projects in projectPaths. Roles are matched by the project they were created in, with the
     * same status, deleted and quick-role-user filters as the direct queries.
     */
    private Query getQueryForGroupRolesInheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
        GroupFields groupFields = groupMembershipFields.group();
        RoleGroupFields roleGroupFields = new RoleGroupFields();
        RoleFields role = roleGroupFields.role();
        Query groupQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails
                (role);

        //      || Group Splitup where clause starts

        FieldElement gfIdEl = groupQuery.addMember(groupFields.id(), "groupId");
        FieldElement rggfIdEl = groupQuery.addMember(roleGroupFields.group().id(), "rgGroupId");
        groupQuery.addMember(roleGroupFields.project().id(), "roleGroupProjectId");
        FieldElement gUseridField = groupQuery.addMember(groupMembershipFields.member().id(),
                "username2");
        FieldElement gQuickRoleUserId = groupQuery.addMember(role.quickRoleUser().id(),
                "quickRoleUserId2");

        // A group membership matches either the given user or the user named "system", so roles
        // granted to groups of the system user count for every caller.
        WhereElement qryClause1 = new EqualityClause(gUseridField, EqualityClause.EQUALS, userGuid);
        String systemGroupId = null;
        // This lookup runs each time the query is built. A missing "system" user becomes
        // SfSystemException, which must be unchecked because the method declares no throws.
        try {
            systemGroupId = userService.getUserPOJOUsingCache("system").getId();
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        WhereElement qryClause2 = new EqualityClause(gUseridField, EqualityClause.EQUALS, systemGroupId);
        OrCombiner qryClauseOrCombiner = new OrCombiner();
        qryClauseOrCombiner.add(qryClause1);
        qryClauseOrCombiner.add(qryClause2);
        groupQuery.addWhere(qryClauseOrCombiner);
        // Links the membership's group to the group the role is granted to.
        groupQuery.addWhere(new EqualityClause(gfIdEl, EqualityClause.EQUALS, rggfIdEl));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("status"), EqualityClause.EQUALS, "A"));
        groupQuery.addWhere(new NullClause(gQuickRoleUserId, NullClause.IS_NULL));
        // || Group Splitup where clause ends


        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = groupQuery.addMember(projectFields.id(),
                "role_project_id");
        FieldElement projectPathField = groupQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();

        FieldElement roleCreatedInProjectId = groupQuery.addMember(role.createdInProject().id(),
                "roleCreatedInProjectId");
        FieldElement ancestorProjectId = groupQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = groupQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = groupQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");

        groupQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement = groupQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        groupQuery.addSelect(fieldElement);
        FieldElement fieldElement2 = groupQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        groupQuery.addSelect(fieldElement2);
        groupQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        WhereElement roleAssignedInClause = new JoinClause(roleCreatedInProjectId, ancestorParentProjectId);
        groupQuery.addWhere(roleAssignedInClause);
        groupQuery.addWhere(new JoinClause(ancestorParentProjectId,
                projectIdField));
        groupQuery.addWhere(new InClause(projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(groupQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("id"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("projectTitle"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("title"));
        return groupQuery;
    }

    /**
     * Group variant of the global-role query. It adds the "Global" type filter to the group
     * filters and joins on the role-group assignment project.
     */
    private Query getQueryForGroupGlobalRolesInheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
        GroupFields groupFields = groupMembershipFields.group();
        RoleGroupFields roleGroupFields = new RoleGroupFields();
        RoleFields role = roleGroupFields.role();
        Query groupQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails
                (role);

        //      || Group Splitup where clause starts

        FieldElement gfIdEl = groupQuery.addMember(groupFields.id(), "groupId");
        FieldElement rggfIdEl = groupQuery.addMember(roleGroupFields.group().id(), "rgGroupId");
        FieldElement roleGroupProjectId = groupQuery.addMember(roleGroupFields.project().id(), "roleGroupProjectId");
        FieldElement gUseridField = groupQuery.addMember(groupMembershipFields.member().id(),
                "username2");
        FieldElement gQuickRoleUserId = groupQuery.addMember(role.quickRoleUser().id(),
                "quickRoleUserId2");

        WhereElement qryClause1 = new EqualityClause(gUseridField, EqualityClause.EQUALS, userGuid);
        String systemGroupId = null;
        try {
            // Same lookup and failure handling as in the group project query.
            systemGroupId = userService.getUserPOJOUsingCache("system").getId();
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        WhereElement qryClause2 = new EqualityClause(gUseridField, EqualityClause.EQUALS, systemGroupId);
        OrCombiner qryClauseOrCombiner = new OrCombiner();
        qryClauseOrCombiner.add(qryClause1);
        qryClauseOrCombiner.add(qryClause2);
        groupQuery.addWhere(qryClauseOrCombiner);
        groupQuery.addWhere(new EqualityClause(gfIdEl, EqualityClause.EQUALS, rggfIdEl));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("status"), EqualityClause.EQUALS, "A"));
        groupQuery.addWhere(new NullClause(gQuickRoleUserId, NullClause.IS_NULL));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("type"), EqualityClause.EQUALS, "Global"));
        // || Group Splitup where clause ends


        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = groupQuery.addMember(projectFields.id(),
                "role_project_id");
        FieldElement projectPathField = groupQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement roleCreatedInProjectPath = groupQuery.addMember(role.createdInProject().path(),
                "roleCreatedInProjectId");
        FieldElement ancestorProjectId = groupQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = groupQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = groupQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");
        groupQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement = groupQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        groupQuery.addSelect(fieldElement);
        FieldElement fieldElement2 = groupQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        groupQuery.addSelect(fieldElement2);
        groupQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        // A global group role must have its role-group assignment in the ancestor project and must
        // have been created at the root project path.
        WhereElement roleAssignedInClause = new JoinClause(roleGroupProjectId, ancestorParentProjectId);
        WhereElement globalRoleClause = new EqualityClause(roleCreatedInProjectPath, EqualityClause.EQUALS, ProjectPath.ROOT_PROJECT_PATH.getPathString());
        groupQuery.addWhere(roleAssignedInClause);
        groupQuery.addWhere(globalRoleClause);
          groupQuery.addWhere(new JoinClause(ancestorParentProjectId,
                projectIdField));
        groupQuery.addWhere(new InClause
                (projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(groupQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("id"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("projectTitle"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("title"));

        return groupQuery;
    }

    // Blocked-recurse roles are only inherited through projects open to all, authenticated or unrestricted users
        private void addBlockRecurseConditions(Query query, RoleFields role, FieldElement
            projectAccessLevelField, boolean isRoleBlockedRecurse) {
        FieldElement roleBlockRecurseEl = query.addMember(role.blockRecurse(), "role_block_recurse");
        // The flag splits the results into two disjoint sets. With true, only blocked roles are
        // returned, and only where the related project's access level is one of the three default
        // user classes. With false, only non-blocked roles are returned, with no access-level
        // limit.
        if (isRoleBlockedRecurse) {
            ArrayList allowedUserClasses = new ArrayList(3);
            allowedUserClasses.add(RBACConstants.DEFAULT_USER_CLASS_ALL);
            allowedUserClasses.add(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED);
            allowedUserClasses.add(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
            query.addWhere(new InClause(projectAccessLevelField, allowedUserClasses));
            query.addWhere(new EqualityClause(roleBlockRecurseEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        } else {
            query.addWhere(new EqualityClause(roleBlockRecurseEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        }
    }

    /**
     * Builds the same base columns plus the selected role description.
     */
    private Query getRoleListBaseQueryWithoutProjectDetails(RoleFields fields) {
        Query query = getRoleListBaseQueryWithoutDescriptionAndProjectDetails(fields);
        FieldElement fieldElement5 = query.addMember(fields.description(), "description");
        query.addSelect(fieldElement5);
        return query;
    }
    
    /**
     * These are the base role columns shared by every builder. The aliases "id", "title",
     * "status", "deleted" and "type" are later looked up through getFieldElement, so renaming one
     * breaks the filters or ordering that use it.
     */
    private Query getRoleListBaseQueryWithoutDescriptionAndProjectDetails(RoleFields fields) {
        RoleFields role = fields;
        Query query = new Query();
        FieldElement fieldElement0 = query.addMember(role.id(), "id");
        query.addSelect(fieldElement0);
        FieldElement fieldElement4 = query.addMember(role.title(), "title");
        query.addSelect(fieldElement4);
        FieldElement fieldElement6 = query.addMember(role.status(), "status");
        query.addSelect(fieldElement6);
        // This is registered but not selected, so it serves only the deleted filters.
        query.addMember(role.deleted(), "deleted");
        FieldElement fieldElement8 = query.addMember(role.blockRecurse(), "blockRecurse");
        query.addSelect(fieldElement8);
        FieldElement fieldElement9 = query.addMember(role.type(), "type");
        query.addSelect(fieldElement9);
        FieldElement fieldElement10 = query.addMember(role.requestable(), "requestable");
        query.addSelect(fieldElement10);
        return query;
    }

    /**
     * Shorthand that leaves global roles out.
     */
    public RoleList listRolesByUser(String username, ProjectPath projectPath,
                                    boolean includeGroupRoles) {
        return listRolesByUser(username, projectPath, includeGroupRoles, false);
    }
      public RoleList listRolesByUser(String username, ProjectPath projectPath,
                                    boolean includeGroupRoles,boolean includeGlobalRole) {
        RoleList roleList = null;
        try {
            // Passes no filter (null) and false. If SearchQuerySyntaxException is raised anyway,
            // null is returned.
            roleList = listRolesByUser(username, projectPath, includeGroupRoles, null,
                    false,includeGlobalRole);
        } catch (SearchQuerySyntaxException e) {
            // No filter is passed, so this is not expected
        }
        return roleList;
    }

    /**
     * Returns null instead of propagating when SearchQuerySyntaxException is thrown; with no
     * filter, the delegate is called with a null filter.
     */
    public RoleList listSitewideRolesByUser(String username) {
        RoleList roleList = null;
        try {
            roleList = listSitewideRolesByUser(username, null);
        } catch (SearchQuerySyntaxException e) {
        }
        return roleList;
    }

    public RoleList listSitewideRolesByUser(String username, Filter filter)
            throws SearchQuerySyntaxException {
        RoleList roleList = null;
        // Site-wide roles are the user's direct roles on the root project path with role type
        // "Site"; group roles and the root-path alternative are both off here.
        roleList = listRolesByUser(username, ProjectPath.ROOT_PROJECT_PATH, false,
                filter, true, false);
        return roleList;
    }

    public RoleList listRolesByUser(String username, ProjectPath projectPath, boolean includeGroupRoles,
                                    Filter filter) throws SearchQuerySyntaxException {
        return listRolesByUser(username, projectPath, includeGroupRoles, filter, false, false);
    }
    
    /**
     * Direct roles come first; group roles are added only when includeGroupRoles is set. Roles
     * held with a non-null quick role user, deleted roles and roles whose status is not "A" are
     * always left out.
     */
    private RoleList listRolesByUser(String username, ProjectPath projectPath, boolean includeGroupRoles,
            Filter filter, boolean siteWideRoles, boolean includeGlobalRoles)
    throws SearchQuerySyntaxException {
    	
    	// direct roles of the user in the given project context
    	RoleUserFields roleUserFields = new RoleUserFields();
        RoleFields role = roleUserFields.role();
        Query query = RoleList.getBaseQuery(role);
        if (filter != null) {
        	query.addFilter(filter);
        }
        FieldElement quickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement projectPathEl = query.addMember(roleUserFields.project().path(), "projectPath");
        FieldElement userNameField = query.addMember(roleUserFields.user().username(), "username");
        if (siteWideRoles) {
        	FieldElement roleType = query.getFieldElement("type");
        	query.addWhere(new EqualityClause(roleType, EqualityClause.EQUALS, "Site"));
        }
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new NullClause(quickRoleUserId, NullClause.IS_NULL));
        // also take roles held in the root project
        if (includeGlobalRoles) {
        	OrCombiner projectPathCombiner = new OrCombiner();
        	WhereElement projectPathClause = 
        		new EqualityClause(projectPathEl, EqualityClause.EQUALS, projectPath.getProjectPathString());
        	WhereElement globalProjectPath = 
        		new EqualityClause(query.getFieldElement("projectPathString"), 
        				EqualityClause.EQUALS, ".");
        	projectPathCombiner.add(projectPathClause);
        	projectPathCombiner.add(globalProjectPath);
        	query.addWhere(projectPathCombiner);
        }else {
        query.addWhere(new EqualityClause(projectPathEl, EqualityClause.EQUALS,
                projectPath.getProjectPathString()));
        }
        query.addWhere(new EqualityClause(userNameField, EqualityClause.EQUALS,
                username));
        query.addWhere(new EqualityClause(query.getFieldElement("status"),
        		EqualityClause.EQUALS, "A"));
        // Ordering in SQL is only needed when no rows will be appended; with group roles the
        // merged list is sorted again in memory below.
        if (!includeGroupRoles) {
            query.addOrderByColumn(query.getFieldElement("title"));
        }
        RoleList roleList = (RoleList) query.execute(new RoleList());

        if (includeGroupRoles) {
            GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
            GroupFields groupFields = groupMembershipFields.group();
            RoleGroupFields roleGroupFields = new RoleGroupFields();
            RoleFields role2 = roleGroupFields.role();
            // Project id, title and path are selected explicitly here because this base query
            // carries no project details; the path column is also filtered on below.
            Query groupQuery = getRoleListBaseQueryWithoutProjectDetails(role2);
            FieldElement fieldElement1 = groupQuery.addMember(roleGroupFields.project().id(), "projectId");
            groupQuery.addSelect(fieldElement1);
            FieldElement fieldElement2 = groupQuery.addMember(roleGroupFields.project().title(), "projectTitle");
            groupQuery.addSelect(fieldElement2);
            FieldElement fieldElement3 = groupQuery.addMember(roleGroupFields.project().path(), "projectPathString");
            groupQuery.addSelect(fieldElement3);
            if (filter != null){
            	groupQuery.addFilter(filter);
            }
            // roles granted through groups of the user or the system group
            FieldElement gfIdEl = groupQuery.addMember(groupFields.id(), "groupId");
            FieldElement rggfIdEl = groupQuery.addMember(roleGroupFields.group().id(), "rgGroupId");
            FieldElement gUsernameField = groupQuery.addMember(groupMembershipFields.member().username(), "username2");
            FieldElement gQuickRoleUserId = groupQuery.addMember(role2.quickRoleUser().id(), "quickRoleUserId2");
            if (siteWideRoles) {
            	FieldElement roleType2 = groupQuery.addMember(role2.type(), "type");
            	groupQuery.addWhere(new EqualityClause(roleType2, EqualityClause.EQUALS, "Site"));
            }
            WhereElement groupMemberShipClause = new EqualityClause(gUsernameField, EqualityClause.EQUALS,
                    username);
            // Memberships whose member username is "system" also match, so roles granted to groups
            // that "system" belongs to apply to every user.
            WhereElement allUsersSystemGroupClause = new EqualityClause(gUsernameField,
                    EqualityClause.EQUALS, "system");
            OrCombiner groupUserCombiner = new OrCombiner();
            groupUserCombiner.add(groupMemberShipClause);
            groupUserCombiner.add(allUsersSystemGroupClause);

            groupQuery.addWhere(groupUserCombiner);
            // Ties the membership's group to the group the role was granted to; without it every
            // role-group row would pair with every membership.
            groupQuery.addWhere(new EqualityClause(gfIdEl, EqualityClause.EQUALS, rggfIdEl));
            groupQuery.addWhere(new EqualityClause(groupQuery.getFieldElement("deleted"), EqualityClause.EQUALS,
                    QueryConstants.BOOLEAN_FALSE));
            groupQuery.addWhere(new EqualityClause(groupQuery.getFieldElement("status"), EqualityClause.EQUALS, "A"));
            groupQuery.addWhere(new NullClause(gQuickRoleUserId, NullClause.IS_NULL));
            // Group roles are matched only on the exact given path. includeGlobalRoles has no
            // effect on this query.
            groupQuery.addWhere(new EqualityClause(groupQuery.getFieldElement("projectPathString"),
                    EqualityClause.EQUALS, projectPath.getProjectPathString()));

            // Skipped when there are no direct roles, so no NOT IN clause with an empty id list is
            // built. Otherwise a role held both directly and through a group is returned only
            // once, as the direct row.
            if (!roleList.isEmpty()) {
                // leave out roles the user already holds directly
                ArrayList roleIds = new ArrayList();
                Iterator i = roleList.iterator();
                while (i.hasNext()) {
                    RoleRow roleRow = (RoleRow) i.next();
                    roleIds.add(roleRow.getId().getGuid());
                }

                FieldElement roleId = groupQuery.getFieldElement("id");
                InClause rolesNotInDirectRolesList = new InClause(roleId, roleIds);
                rolesNotInDirectRolesList.setNot(true);
                groupQuery.addWhere(rolesNotInDirectRolesList);
            }

            RoleList groupRoleList = (RoleList) groupQuery.execute(new RoleList());
            // Group rows are appended after the direct rows, and the whole list is then re-sorted
            // by title.
            roleList.addAll(groupRoleList);
            DataListSorter dataListSorter = new DataListSorter();
            DataListComparator titleComparator = new ColumnComparator("title", true);
            dataListSorter.addComparator(titleComparator);
            dataListSorter.sort(roleList);
        }
        return roleList;
    }

    /**
     * Defaults to direct and site-wide roles plus group roles, without inherited roles.
     */
    public RoleList listRolesByUser(String username)
    {
        return listRolesByUser(username,false, true, true);
    }

    /**
     * Runs up to four sub-queries through one combiner. Inherited user roles need
     * includeInheritedRoles; inherited group roles need both includeDirectRoles and
     * includeInheritedRoles; group roles need includeDirectRoles. The user-role query runs if
     * either includeDirectRoles or includeSiteWideRoles is set. If all flags are false, the
     * combiner gets no query.
     */
    public RoleList listRolesByUser(String username, boolean includeInheritedRoles,
                                    boolean includeSiteWideRoles, boolean includeDirectRoles) {

        QueryCombiner combiner = new QueryCombiner();
        // Rows are not collapsed, so a role reached through several paths, for example directly
        // and through a group, can appear more than once.
        combiner.setDistinct(false);

        // direct user roles inherited from ancestor projects
        if (includeInheritedRoles) {
            addInheritedRoleQueryInCombiner(username, combiner);
        }

        // group roles inherited from ancestor projects
        if (includeDirectRoles && includeInheritedRoles) {
            GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
            GroupFields groupFields = groupMembershipFields.group();
            RoleGroupFields roleGroupFields = new RoleGroupFields();
            RoleFields role = roleGroupFields.role();
            Query query = RoleList.getBaseQuery(role);

            AncestorProjectFields ancestorFields = new AncestorProjectFields();
            FieldElement ancestorParentProjectId = query.addMember(ancestorFields.ancestorProject().id(), "parentProjectId");
            FieldElement ancestorParentProjectPath = query.addMember(ancestorFields.ancestorProject().path(), "parentProjectPath");
            FieldElement ancestorParentProjectDescription = query.addMember(ancestorFields
                    .ancestorProject().description(), "parentProjectDescription");
            FieldElement ancestorParentType = query.addMember(ancestorFields.parentTypeDescription(), "inheritanceType");

            FieldElement projectWithRole = query.addMember(roleGroupFields.project().id(), "project_with_role");
            FieldElement projectAccessLevel = query.addMember(roleGroupFields.project().accessLevel(),
                    "project_access_level");


            // The selects must keep the same order as in the other sub-queries (real project path,
            // id, title, description, then the four parent columns), because the combiner merges
            // them into one result shape.
            query.addSelect(query.addMember(ancestorFields.project().path(), "realProjectPath"));
            query.addSelect(query.addMember(ancestorFields.project().id(), "realProjectId"));
            query.addSelect(query.addMember(ancestorFields.project().title(), "realProjectTitle"));
            query.addSelect(query.addMember(ancestorFields.project().description(), "realProjectDescription"));
            query.addSelect(ancestorParentProjectId);
            query.addSelect(ancestorParentProjectPath);
            query.addSelect(ancestorParentProjectDescription);
            query.addSelect(ancestorParentType);




            // Joins each ancestor row to the project that holds the role, so the role is reported
            // against the descendant real project.
            query.addWhere(new EqualityClause(ancestorParentProjectId, EqualityClause.EQUALS,
                    projectWithRole));

            FieldElement gfIdEl = query.addMember(groupFields.id(), "groupId");
            FieldElement rggfIdEl = query.addMember(roleGroupFields.group().id(), "rgGroupId");
            FieldElement gUsernameField = query.addMember(groupMembershipFields.member().username(), "username2");
            FieldElement gQuickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId2");

            OrCombiner userOrSystem = new OrCombiner();
            userOrSystem.add(new EqualityClause(gUsernameField, EqualityClause.EQUALS, username));
            userOrSystem.add(new EqualityClause(gUsernameField, EqualityClause.EQUALS
                    , "system"));


            query.addWhere(userOrSystem);
            query.addWhere(new EqualityClause(gfIdEl, EqualityClause.EQUALS, rggfIdEl));
            query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                    QueryConstants.BOOLEAN_FALSE));
            query.addWhere(new EqualityClause(query.getFieldElement("status"), EqualityClause.EQUALS,
                    "A"));
            query.addWhere(new NullClause(gQuickRoleUserId, NullClause.IS_NULL));
            // only projects that are not private, or roles that do not block inheritance
            OrCombiner projectNotPrivateOrInheriableRole = new OrCombiner();
            projectNotPrivateOrInheriableRole.add(new EqualityClause(projectAccessLevel, EqualityClause.NOT_EQUALS,
                    new SQLConstant(RBACConstants.DEFAULT_USER_CLASS_MEMBER.toString())));
            projectNotPrivateOrInheriableRole.add(new EqualityClause(query.getFieldElement("blockRecurse"),
                    EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            query.addWhere(projectNotPrivateOrInheriableRole);

            combiner.addQuery(query);
        }

        //first do the direct role query and add
        if (includeDirectRoles || includeSiteWideRoles) {
            RoleUserFields roleUserFields = new RoleUserFields();
            RoleFields role = roleUserFields.role();
            Query query = RoleList.getBaseQuery(role);
            FieldElement quickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId");
            FieldElement userNameField = query.addMember(roleUserFields.user().username(), "username");
            // Direct roles have no parent project. These null columns fill the four parent slots
            // so the row shape matches the inherited queries; the declared types follow the
            // ancestor columns, with description as a clob.
            FieldElement nullParentProject = query.addNullMember("parentProjectId", "String");
            FieldElement nullParentPath = query.addNullMember("parentProjectPath", "String");
            FieldElement nullParentDescription = query.addNullMember("parentProjectDescription", "clob");
            FieldElement nullInheritanceType = query.addNullMember("inheritanceType", "String");

            FieldElement realProjectPath = query.addMember(roleUserFields.project().path(), "realProjectPath");
            query.addSelect(realProjectPath);
            query.addSelect(query.addMember(roleUserFields.project().id(), "realProjectId"));
            query.addSelect(query.addMember(roleUserFields.project().title(), "realProjectTitle"));
            query.addSelect(query.addMember(roleUserFields.project().description(), "realProjectDescription"));
            query.addSelect(nullParentProject);
            query.addSelect(nullParentPath);
            query.addSelect(nullParentDescription);
            query.addSelect(nullInheritanceType);

            // The direct-only and site-wide-only branches test the root path "." with opposite
            // operators. With both flags set, no path test is added, so roles on every project,
            // root included, are returned.
            if (includeDirectRoles && !includeSiteWideRoles) {
                query.addWhere(new EqualityClause(realProjectPath, EqualityClause.NOT_EQUALS,
                        "."));
            } else if (!includeDirectRoles && includeSiteWideRoles) {
                query.addWhere(new EqualityClause(realProjectPath, EqualityClause.EQUALS,
                        "."));
            }

            query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                    QueryConstants.BOOLEAN_FALSE));
            query.addWhere(new NullClause(quickRoleUserId, NullClause.IS_NULL));
            query.addWhere(new EqualityClause(userNameField, EqualityClause.EQUALS,
                    username));
            query.addWhere(new EqualityClause(query.getFieldElement("status"),
                    EqualityClause.EQUALS, "A"));

            combiner.addQuery(query);
        }

        //then the group roles
        if (includeDirectRoles) {
            GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
            GroupFields groupFields = groupMembershipFields.group();
            RoleGroupFields roleGroupFields = new RoleGroupFields();
            RoleFields role = roleGroupFields.role();
            Query query = RoleList.getBaseQuery(role);
            // Same null parent columns as the user-role query, for the same row shape in the
            // combiner.
            FieldElement nullParentProject = query.addNullMember("parentProjectId", "String");
            FieldElement nullParentPath = query.addNullMember("parentProjectPath", "String");
            FieldElement nullParentDescription = query.addNullMember("parentProjectDescription", "clob");
            FieldElement nullInheritanceType = query.addNullMember("inheritanceType", "String");

            query.addSelect(query.addMember(roleGroupFields.project().path(), "realProjectPath"));
            query.addSelect(query.addMember(roleGroupFields.project().id(), "realProjectId"));
            query.addSelect(query.addMember(roleGroupFields.project().title(), "realProjectTitle"));
            query.addSelect(query.addMember(roleGroupFields.project().description(), "realProjectDescription"));
            query.addSelect(nullParentProject);
            query.addSelect(nullParentPath);
            query.addSelect(nullParentDescription);
            query.addSelect(nullInheritanceType);


            FieldElement gfIdEl = query.addMember(groupFields.id(), "groupId");
            FieldElement rggfIdEl = query.addMember(roleGroupFields.group().id(), "rgGroupId");
            FieldElement gUsernameField = query.addMember(groupMembershipFields.member().username(), "username2");
            FieldElement gQuickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId2");

            OrCombiner userOrSystem = new OrCombiner();
            userOrSystem.add(new EqualityClause(gUsernameField, EqualityClause.EQUALS, username));
            userOrSystem.add(new EqualityClause(gUsernameField, EqualityClause.EQUALS
                    , "system"));


            // Unlike the inherited group query, this query has no project-path or access-level
            // restriction, so group roles on every project, root included, are returned.
            query.addWhere(userOrSystem);
            query.addWhere(new EqualityClause(gfIdEl, EqualityClause.EQUALS, rggfIdEl));
            query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                    QueryConstants.BOOLEAN_FALSE));
            query.addWhere(new EqualityClause(query.getFieldElement("status"), EqualityClause.EQUALS, "A"));
            query.addWhere(new NullClause(gQuickRoleUserId, NullClause.IS_NULL));
            combiner.addQuery(query);
        }

        return executeAndSort(combiner);
    }

    /**
     * Adds the user's own roles on ancestor projects, reported against each descendant project. A
     * role is kept if the holding project's access level differs from DEFAULT_USER_CLASS_MEMBER,
     * or if the role's blockRecurse is false.
     */
    private void addInheritedRoleQueryInCombiner(String username, QueryCombiner combiner) {
        RoleUserFields roleUserFields = new RoleUserFields();
        RoleFields role = roleUserFields.role();
        Query query = RoleList.getBaseQuery(role);
        FieldElement quickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement userNameField = query.addMember(roleUserFields.user().username(), "username");
        
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement ancestorParentProjectId = query.addMember(ancestorFields.ancestorProject().id(), "parentProjectId");
        FieldElement ancestorParentProjectPath = query.addMember(ancestorFields.ancestorProject().path(), "parentProjectPath");
        FieldElement ancestorParentProjectDescription = query.addMember(ancestorFields
                .ancestorProject().description(), "parentProjectDescription");
        FieldElement ancestorParentType = query.addMember(ancestorFields.parentTypeDescription(), "inheritanceType");

        FieldElement projectWithRole = query.addMember(roleUserFields.project().id(), "project_with_role");
        FieldElement projectAccessLevel = query.addMember(roleUserFields.project().accessLevel(),
                "project_access_level");


        query.addSelect(query.addMember(ancestorFields.project().path(), "realProjectPath"));
        query.addSelect(query.addMember(ancestorFields.project().id(), "realProjectId"));
        query.addSelect(query.addMember(ancestorFields.project().title(), "realProjectTitle"));
        query.addSelect(query.addMember(ancestorFields.project().description(), "realProjectDescription"));
        query.addSelect(ancestorParentProjectId);
        query.addSelect(ancestorParentProjectPath);
        query.addSelect(ancestorParentProjectDescription);
        query.addSelect(ancestorParentType);
        
        query.addWhere(new EqualityClause(ancestorParentProjectId, EqualityClause.EQUALS, 
        		projectWithRole));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new NullClause(quickRoleUserId, NullClause.IS_NULL));
        query.addWhere(new EqualityClause(userNameField, EqualityClause.EQUALS, username));
        query.addWhere(new EqualityClause(query.getFieldElement("status"),
                EqualityClause.EQUALS, "A"));
        // only projects that are not private, or roles that do not block inheritance
        OrCombiner projectNotPrivateOrInheriableRole = new OrCombiner();
        projectNotPrivateOrInheriableRole.add(new EqualityClause(projectAccessLevel, EqualityClause.NOT_EQUALS,
                new SQLConstant(RBACConstants.DEFAULT_USER_CLASS_MEMBER.toString())));
        projectNotPrivateOrInheriableRole.add(new EqualityClause(query.getFieldElement("blockRecurse"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(projectNotPrivateOrInheriableRole);
        combiner.addQuery(query);
    }

    /**
     * The combined rows come back in sub-query order. Sorting by title is the only ordering the
     * callers get.
     */
    private RoleList executeAndSort(QueryCombiner combiner) {
        RoleList roleList = (RoleList) combiner.execute(new RoleList());

        //finally, sort the data set
        Collections.sort(roleList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // String.compareTo makes the order case-sensitive. Collections.sort is stable, so
                // rows with equal titles keep their combiner order.
                return ((RoleRow) o1).getTitle().compareTo(((RoleRow) o2).getTitle());
            }
        });
        return roleList;
    }

    /* Requestable Roles */

    public RoleList listRequestableRolesByProject(ProjectPath projectPath) {
        // Merges three independent queries: requestable roles of the project itself, requestable
        // roles inherited from its parents, and requestable roles of type "Global". Nothing is
        // removed when the same role appears in more than one of them.
        Query requestableRolesQuery = getQueryForUserRolesByProject(projectPath);

        requestableRolesQuery.addWhere(new EqualityClause(
                requestableRolesQuery.getFieldElement("requestable"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));

        // select requestable roles available in current project
        RoleList rolesList = (RoleList) requestableRolesQuery.execute(new RoleList());

        //Getting list of roles from parent projects
        Query requestableRolesFromParentQuery = getQueryForInheritedUserRolesByProject(projectPath);

        requestableRolesFromParentQuery.addWhere(new EqualityClause(
                requestableRolesFromParentQuery.getFieldElement("requestable"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));

        // select requestable roles available in parent's projects
        RoleList inheritedRolesList = (RoleList) requestableRolesFromParentQuery.execute(new RoleList());

        //getting list of global roles
        Query requestableGlobalRolesQuery =  getQueryForRolesByType("Global");

        requestableGlobalRolesQuery.addWhere(new EqualityClause(
                requestableGlobalRolesQuery.getFieldElement("requestable"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));

        // Global roles are not tied to projectPath; the same rows are returned for every project.
        RoleList globalRolesList = (RoleList) requestableGlobalRolesQuery.execute(new RoleList());

        // Own roles first, then inherited, then global. The title sort below fixes the final
        // order.
        rolesList.addAll(inheritedRolesList);
        rolesList.addAll(globalRolesList);

        //finally, sort the data set
        DataListSorter dataListSorter = new DataListSorter();
        DataListComparator titleComparator = new ColumnComparator("title", true);
        dataListSorter.addComparator(titleComparator);
        dataListSorter.sort(rolesList);

        return rolesList;
    }

    /**
     * Gets the list of roles given a username and the specified project paths list
     *
     * @param username        The username for which to pull Roles
     * @param projectPathList The List of approved project paths for which to pull Roles
     * @return The List containing all the Roles applicable to the project paths specified
     * and the username
     */
    public RoleList getUserRoles(String username, List projectPathList) {

        // Returns the roles the username holds directly in the listed projects. A role must be
        // active (status "A"), not deleted, and have no quick-role user. Group-granted roles are
        // not included, since only role-user rows are queried. Every element of projectPathList
        // must be a String, because the single-project branch casts it.
        Query query = new Query();

        // member RoleUserFields(used to identify the role-user associations)
        RoleUserFields roleUserFields = new RoleUserFields();

        // member the data for RoleFields identified by RoleUserFields earlier
        RoleFields role = roleUserFields.role();

        // add the ID member to the query for display and store a reference to
        // the field element
        FieldElement roleId = query.addMember(role.id(), "id");

        // add the ID to the SELECT clause
        query.addSelect(roleId);

        // add the title member to the query for display and store a reference
        // to the field element
        FieldElement roleTitle = query.addMember(role.title(), "title");

        // add the title to the SELECT clause
        query.addSelect(roleTitle);

        // add the project path member and store a reference to the field element
        FieldElement projectPath = query.addMember(roleUserFields.project().path(),
                "projectPathString");

        // add the project path to the SELECT clause
        query.addSelect(projectPath);

        // add member for status and store a reference to the field element
        FieldElement roleStatus = query.addMember(role.status(), "status");

        // add member for deleted and store a reference to the field element
        FieldElement isDeleted = query.addMember(role.deleted(), "deleted");

        // add member for quick role and store a reference to the field element
        FieldElement quickRoleUserId = query.addMember(role.quickRoleUser().id(),
                "quickRoleUserId");

        // add member for the username and store a reference to the field element
        FieldElement userNameField = query.addMember(roleUserFields.user()
                .username(), "username");

        // create a clause that says return only rows where the deleted is false
        EqualityClause deletedFalseClause = new EqualityClause(isDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE);

        // add the deleted false clause to the WHERE part of the query
        query.addWhere(deletedFalseClause);

        // create a clause that says return only rows where the quickUserId is a NULL value
        NullClause quickUserClause = new NullClause(quickRoleUserId, NullClause.IS_NULL);

        // add the quick role user clause to the WHERE part of the query
        query.addWhere(quickUserClause);

        // create a clause that says return the rows where the username is the
        // given username
        EqualityClause usernameClause = new EqualityClause(userNameField, EqualityClause.EQUALS,
                username);

        // add the clause to the query
        query.addWhere(usernameClause);

        // create a clause that says return only rows where the status is active
        EqualityClause statusActiveClause = new EqualityClause(roleStatus, EqualityClause.EQUALS,
                "A");

        // add the status active clause to the WHERE part of the query
        query.addWhere(statusActiveClause);

        // if only one project is give, shortcut the query
        if (projectPathList.size() == 1) {
            // A single path uses plain equality instead of an IN list. Any other size, including
            // zero, goes through the IN clause.
            EqualityClause projectsClause = new EqualityClause(projectPath, EqualityClause.EQUALS,
                    (String) projectPathList.get(0));

            // add the clause to the query
            query.addWhere(projectsClause);


        } else {
            // add in all the valid project paths to the WHERE part of the query
            InClause projectsClause = new InClause(projectPath, projectPathList.toArray());

            // add the clause to the query
            query.addWhere(projectsClause);
        }

        // Make sure to order by projectPathString and then title
        query.addOrderByColumn(query.getFieldElement("projectPathString"));
        // Sorting by path first keeps each project's roles together, with titles ascending within
        // each project.
        query.addOrderByColumn(query.getFieldElement("title"));

        // execute the query returning the values in a RoleList
        return (RoleList) query.execute(new RoleList());
    }

    /**
     * Determines if the given user is in the given role as a user or as a
     * member of a group.
     *
     * @param userKey the user
     * @param roleKey the role
     * @return true if the user is in the role
     */
    public boolean isUserInRole(UserKey userKey, RoleKey roleKey) {

        // Membership is checked two ways and merged: a direct role-user row, or a role-group row
        // whose group has the user (or the system user) as a member. The role's deleted flag and
        // status are not checked here, so a row for an inactive or deleted role still counts.
        Query query = new Query();
        RoleUserFields roleUserFields = new RoleUserFields();

        // Query for
        //     SELECT user_id FROM ru
        //          WHERE
        //              roleId = ? and userId = ?;

        // retrieve the userId member for the map layer
        FieldElement userIdElement = query.addMember(roleUserFields.user().id(), "userId");

        // retrieve the roleId member for the map layer
        FieldElement roleIdElement = query.addMember(roleUserFields.role().id(), "roleId");

        // equalityClause for the userId passed in
        EqualityClause userIdEquals = new EqualityClause(userIdElement, EqualityClause.EQUALS, userKey.getGuid());

        // equalityClause for the roleId passed in
        EqualityClause roleIdEquals = new EqualityClause(roleIdElement, EqualityClause.EQUALS, roleKey.getGuid());

        query.addWhere(userIdEquals);
        query.addWhere(roleIdEquals);
        query.addSelect(userIdElement);


        // Query for
        //   SELECT user_id FROM rg, gm WHERE
        //       rg.group_id = gm.group_id and rg.role_id = ? and gm.user_id = ?;

        Query groupQuery = new Query();
        RoleGroupFields roleGroupFields = new RoleGroupFields();
        GroupMembershipFields userGroupMembershipFields = new GroupMembershipFields();

        // retreieve the userId from the group membership list so we can verify if the user passed in
        // is a member of the group.
        FieldElement userIdElementGroup = groupQuery.addMember(userGroupMembershipFields.member().id(), "userId");


        // retrieve the roleId element
        FieldElement roleIdElementGroup = groupQuery.addMember(roleGroupFields.role().id(), "roleId");

        // retrieve the groupID rows from the roleGroupFields
        FieldElement roleGroupGroupId = groupQuery.addMember(roleGroupFields.group().id(), "roleGroupGroupId");
        // retrieve the groupID rows from the userGroupMembershipFields
        FieldElement userGroupMembershipGroupId = groupQuery.addMember(userGroupMembershipFields.group().id(), "userGroupGroupId");

        // add a join so that the groupIDs of these two fields are the same
        JoinClause groupJoin = new JoinClause(roleGroupGroupId, userGroupMembershipGroupId);
        // Without this join every role-group row would pair with every membership row, and a user
        // in any group would match a role granted to some other group.
        groupQuery.addWhere(groupJoin);

        // verify that the userId passed in is a member is group
        WhereElement groupMemberShipClause = new EqualityClause(userIdElementGroup, EqualityClause.EQUALS, userKey.getGuid());

        // look up the id of the "system" user
        String systemGroupId;
        try {
            // The id of the user named "system" is looked up so that group memberships of that
            // user also match. Any group that has the system user as a member therefore grants its
            // roles to every user passed in here.
            systemGroupId = userService.getUserPOJOUsingCache("system", new UserSessionKey[0]).getId().toString();
        } catch (InvalidUsernameException e) {
            // A missing "system" user is raised as a system failure instead of being read as "not
            // in role", so the check never quietly answers false when that account is absent.
            throw new SfSystemException(e);
        }

        // also match group memberships of the "system" user
        WhereElement allUsersSystemGroupClause = new EqualityClause(userIdElementGroup, EqualityClause.EQUALS, systemGroupId);

        // OR the above two members
        OrCombiner groupUserCombiner = new OrCombiner();
        // Either membership matches: the given user's own, or the system user's. Because of the
        // second branch a returned row may carry the system user's id, which is why only the row
        // count is read below.
        groupUserCombiner.add(groupMemberShipClause);
        groupUserCombiner.add(allUsersSystemGroupClause);

        // add the combiner as a where clause
        groupQuery.addWhere(groupUserCombiner);

        // verify that the roleId passed in is the same as the role ID stored in the database.
        groupQuery.addWhere(new EqualityClause(roleIdElementGroup, EqualityClause.EQUALS, roleKey.getGuid()));

        // add the select to the final result.
        // we are selecting here userId so both queries return rows of the same data type.
        groupQuery.addSelect(userIdElementGroup);


        // combine the two queries here.
        QueryCombiner combinedQuery = new QueryCombiner();
        // Both queries select a single userId column so their rows can be combined. One row from
        // either query is enough.
        combinedQuery.addQuery(query);
        combinedQuery.addQuery(groupQuery);

        // execute the combined query here
        DataList list = combinedQuery.execute();
        // if there is a row present, then the user is in the role
        if (list.size() > 0) {
            // An empty result from both queries means there is no direct assignment and no group
            // path.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the list of active roles given a project path and a group ID. This method does not check
     * the children projects, only the roles associated to the group in the given project.
     *
     * @param groupId     The identifier of the group for which to pull Roles
     * @param projectPath The project path for which to pull Roles
     * @return The List containing all the Roles applicable to the group specified
     */
    public RoleList listRolesByGroup(GroupKey groupId, ProjectPath projectPath) {

        RoleGroupFields rgFields = new RoleGroupFields();

        RoleFields role = rgFields.role();

        Query query = RoleList.getBaseQuery(role);

        FieldElement groupInRoleId = query.addMember(rgFields.group().id(), "girId");

        FieldElement projectPathEl = query.addMember(rgFields.project().path(), "projectPath");

        // "deleted", "status" and "title" are fetched by name, so these lookups depend on
        // RoleList.getBaseQuery registering members under those names. The path match is exact,
        // with no parent or child projects.
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(projectPathEl, EqualityClause.EQUALS, projectPath.getProjectPathString()));

        query.addWhere(new EqualityClause(groupInRoleId, EqualityClause.EQUALS, groupId.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("status"), EqualityClause.EQUALS, "A"));

        query.addOrderByColumn(query.getFieldElement("title"));

        return (RoleList) query.execute(new RoleList());

    }

    /**
     * Gets the list of active roles of a specific type
     *
     * @param roleType Role Type
     * @return the list of roles with the specified type
     */
    public RoleList listRolesByType(String roleType) {

        // Only status "A" roles are listed. Roles with status "S" come from listSystemRolesByType.
        Query rolesQuery = getQueryForRolesByType(roleType);

        return (RoleList) rolesQuery.execute(new RoleList());
    }

    /**
     * Gets the list of system roles (status 'S') of a specific type.
     *
     * @param roleType Role Type
     * @return the list of system roles of type roleType
     */
    public RoleList listSystemRolesByType(String roleType) {

        Query rolesQuery = getQueryForSystemRolesByType(roleType);

        return (RoleList) rolesQuery.execute(new RoleList());
    }

    /**
     * Helper method for listRolesByType(roleType).
     * <p>
     * Translation of:
     * <p>
     * select r.*
     * from r_role r
     * where
     * r.deleted = false and
     * r.quick_role_user is null and
     * r.type = ? and
     * r.status = 'A'
     * order by r.title
     *
     * @param type role type
     * @return the query for the active roles of a particular type
     */
    private Query getQueryForRolesByType(String type) {

        // This query and getQueryForSystemRolesByType differ only in the status literal. Keep
        // their other filters in step when changing either. Quick roles, those with a quick-role
        // user set, are left out.
        RoleFields role = new RoleFields();

        Query rolesQuery = RoleList.getBaseQuery(role);

        // The quick-role user id is not one of the base members, so it is added here before the
        // null clause can refer to it.
        FieldElement quickRoleUserId = rolesQuery.addMember(role.quickRoleUser().id(), "quickRoleUserId");

        // and r.deleted = false
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // r.quick_role_user is null
        rolesQuery.addWhere(new NullClause(quickRoleUserId, NullClause.IS_NULL));

        // and r.type = type
        EqualityClause typeClause = new EqualityClause(rolesQuery.getFieldElement("type"), EqualityClause.EQUALS, type);
        rolesQuery.addWhere(typeClause);

        // and r.status = 'A'
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("status"), EqualityClause.EQUALS, "A"));

        rolesQuery.addOrderByColumn(rolesQuery.getFieldElement("title"));

        return rolesQuery;
    }

    /**
     * Helper method for listSystemRolesByType(roleType).
     * <p>
     * Translation of:
     * <p>
     * select r.*
     * from r_role r
     * where
     * r.deleted = false and
     * r.quick_role_user is null and
     * r.type = ? and
     * r.status = 'S'
     * order by r.title
     *
     * @param type role type
     * @return the query for the system roles of a particular type
     */
    private Query getQueryForSystemRolesByType(String type) {

        // Same filters as getQueryForRolesByType except that status must be "S".
        RoleFields role = new RoleFields();

        Query rolesQuery = RoleList.getBaseQuery(role);

        FieldElement quickRoleUserId = rolesQuery.addMember(role.quickRoleUser().id(), "quickRoleUserId");

        // and r.deleted = false
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // r.quick_role_user is null
        rolesQuery.addWhere(new NullClause(quickRoleUserId, NullClause.IS_NULL));

        // and r.type = type
        EqualityClause typeClause = new EqualityClause(rolesQuery.getFieldElement("type"), EqualityClause.EQUALS, type);
        rolesQuery.addWhere(typeClause);

        // and r.status = 'S'
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("status"), EqualityClause.EQUALS, "S"));

        rolesQuery.addOrderByColumn(rolesQuery.getFieldElement("title"));

        return rolesQuery;
    }

    /**
     * Gets the list of RoleUsers for a given project only. This does not recurse over the project
     * children, but only the current project.
     *
     * @param projectPath The path of the project to be worked upon
     * @return The List containing the RoleUser for the current project
     */
    public RoleUserList listUserRolesByProject(ProjectPath projectPath) {
        // The path is resolved to a key first because role-user rows are matched on project id,
        // not path. No session keys are passed. Deleted or inactive roles are not filtered out
        // here.
        ProjectKey projectKey = coreService.getProjectKey(projectPath,
                new UserSessionKey[]{});

        RoleUserFields roleUserFields = new RoleUserFields();

        Query query = RoleUserList.getBaseQuery(roleUserFields);

        RoleFields role = new RoleFields();

        FieldElement roleInUserId = query.addMember(roleUserFields.role().id(), "rigId");

        // This id comes from a separate RoleFields set and is tied to the role-user rows only by
        // the join below.
        FieldElement roleId = query.addMember(role.id(), "roleId");

        FieldElement projectId = query.addMember(roleUserFields.project().id(), "projectId");

        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));

        // Without this join every role would pair with every role-user row of the project.
        query.addWhere(new JoinClause(roleId, roleInUserId));

        return (RoleUserList) query.execute(new RoleUserList());

    }

    /**
     * Gets the list of RoleGroups for a given project only. This does not recurse over the project
     * children, but only the current project.
     *
     * @param projectPath The path of the project to be worked upon
     * @return The List containing the RoleGroup for the current project
     */
    public RoleGroupList listGroupRolesByProject(ProjectPath projectPath) {

        // Only group assignments of this exact project are returned, ordered by group full name.
        // The role's status is not filtered, so non-active roles appear.
        ProjectKey projectKey = coreService.getProjectKey(projectPath,
                new UserSessionKey[]{});

        RoleGroupFields rgFields = new RoleGroupFields();

        Query query = RoleGroupList.getBaseQuery(rgFields);

        GroupFields group = new GroupFields();
        RoleFields role = new RoleFields();

        FieldElement groupInRoleId = query.addMember(rgFields.group().id(), "girId");

        FieldElement groupId = query.addMember(group.id(), "groupId");

        FieldElement roleInGroupId = query.addMember(rgFields.role().id(), "rigId");

        FieldElement roleId = query.addMember(role.id(), "roleId");

        FieldElement projectId = query.addMember(rgFields.project().id(), "projectId");

        // Group and role rows come from field sets separate from the role-group rows. Both joins
        // are needed to tie each role-group row to its own group and role.
        query.addWhere(new JoinClause(groupId, groupInRoleId));

        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new JoinClause(roleId, roleInGroupId));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addOrderByColumn(query.getFieldElement("fullName"));

        return (RoleGroupList) query.execute(new RoleGroupList());

    }

    /**
     * Gets the list of rolegroups containing the provided group
     *
     * @param groupId The identifier of the group to be worked upon
     * @return The List containing the rolegroups containing the input group
     */
    private RoleGroupList listGroupRolesByGroup(GroupKey groupId) {

        // No project clause is added, so the group is matched across all projects. Results are
        // ordered by the "role" member.
        RoleGroupFields rgFields = new RoleGroupFields();

        Query query = RoleGroupList.getBaseQuery(rgFields);

        GroupFields group = new GroupFields();

        RoleFields role = new RoleFields();

        FieldElement groupInRoleId = query.addMember(rgFields.group().id(), "girId");

        FieldElement gId = query.addMember(group.id(), "groupId");

        FieldElement roleInGroupId = query.addMember(rgFields.role().id(), "rigId");

        FieldElement roleId = query.addMember(role.id(), "roleId");

        query.addWhere(new JoinClause(gId, groupInRoleId));

        // The group id is compared on the joined group id rather than on girId; the join makes the
        // two equal.
        query.addWhere(new EqualityClause(gId, EqualityClause.EQUALS, groupId.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new JoinClause(roleId, roleInGroupId));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addOrderByColumn(query.getFieldElement("role"));

        return (RoleGroupList) query.execute(new RoleGroupList());

    }

    /**
     * Gets the list of rolegroups for the provided role in the given project
     *
     * @param roleKey     The identifier of the role to be worked upon
     * @param projectPath The project path
     * @return The List containing the rolegroups for the input role in the project
     */
    private RoleGroupList listGroupRolesByRole(RoleKey roleKey, ProjectPath projectPath) {

        // Same joins and ordering as listGroupRolesByProject, narrowed to one role.
        ProjectKey projectKey = coreService.getProjectKey(projectPath,
                new UserSessionKey[]{});

        RoleGroupFields rgFields = new RoleGroupFields();

        Query query = RoleGroupList.getBaseQuery(rgFields);

        GroupFields group = new GroupFields();

        RoleFields role = new RoleFields();

        FieldElement groupInRoleId = query.addMember(rgFields.group().id(), "girId");

        FieldElement groupId = query.addMember(group.id(), "groupId");

        FieldElement roleInGroupId = query.addMember(rgFields.role().id(), "rigId");

        FieldElement roleId = query.addMember(role.id(), "roleId");

        FieldElement projectId = query.addMember(rgFields.project().id(), "projectId");

        query.addWhere(new JoinClause(groupId, groupInRoleId));

        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));

        // Comparing on the joined role id is the same as comparing rigId, because of the join
        // below.
        query.addWhere(new EqualityClause(roleId, EqualityClause.EQUALS, roleKey.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new JoinClause(roleId, roleInGroupId));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addOrderByColumn(query.getFieldElement("fullName"));

        return (RoleGroupList) query.execute(new RoleGroupList());

    }

    /**
     * Gets the list of active roles in the given project that have the given operation cluster
     * on the given resource
     *
     * @param projectPath      The project for which the roles are to be returned
     * @param operationCluster The operation cluster which is to be queried against
     * @param resource         The resource the operation cluster applies to
     * @return the list of roles matching the condition
     */
    public RoleList listRolesByCluster(ProjectPath projectPath, String operationCluster,
                                       com.jalvinex.sf.server.services.access.rbac.Resource resource) {

        // Lists active, non-deleted roles of exactly this project path. The cluster, resource name
        // and resource value must all match.
        RoleFields role = new RoleFields();

        Query query = RoleList.getBaseQuery(role);

        // add the operation cluster member
        FieldElement cluster = query.addMember(
                role.roleOperations().operationCluster().clusterName(), "cluster");

        // Name and value together identify the resource. Matching only the name would let a role
        // granted on another resource with the same name qualify.
        FieldElement resourceName = query.addMember(
                role.roleOperations().operationCluster().resourceName(), "resource_name");

        FieldElement resourceValue = query.addMember(
                role.roleOperations().operationCluster().resourceValue(), "resource_value");

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS,
                projectPath.getProjectPathString()));

        // create a clause that says return only rows where the cluster
        // matches the given operation cluster
        EqualityClause clusterClause = new EqualityClause(cluster, EqualityClause.EQUALS, operationCluster);

        // add the cluster clause to the WHERE part of the query
        query.addWhere(clusterClause);

        EqualityClause resourceNameClause = new EqualityClause(resourceName, EqualityClause.EQUALS, resource.getResourceName());
        query.addWhere(resourceNameClause);

        EqualityClause resourceValueClause = new EqualityClause(resourceValue, EqualityClause.EQUALS, resource.getResourceValue());
        query.addWhere(resourceValueClause);

        query.addWhere(new EqualityClause(query.getFieldElement("status"), EqualityClause.EQUALS, "A"));

        // order the results by title
        query.addOrderByColumn(query.getFieldElement("title"));

        return (RoleList) query.execute(new RoleList());
    }

    /**
     * Returns a list of projects that the user has a role where the role has the operation cluster assigned.
     *
     * @param operationClusterName the operation cluster name in question.
     * @param username             the username of the user.
     * @param projectKeys          the project ids to restrict the result to.
     * @return A list of projects where the specified user has a role which contains the specified operation cluster.
     */
    public List listProjectsByCluster(String operationClusterName, String username, List projectKeys) {
        // select distinct ru.projectId
        // from ru, ro
        // where ru.roleId = ro.operationClusterRoleId
        // and ru.username = ? and ru.role.deleted = false and ro.operationClusterName = ?
        // and ru.projectId in (?)

        Query query = new Query();
        // Only the user's direct role assignments are considered. Group-granted roles, and the
        // role's status, do not affect the result.
        RoleOperationFields roleOperationFields = new RoleOperationFields();
        RoleUserFields roleUserFields = new RoleUserFields();

        // get various fields from the role user and role operation fields sets
        FieldElement projectIdField = query.addMember(roleUserFields.project().id(), "projectId");
        FieldElement usernameField = query.addMember(roleUserFields.user().username(), "username");
        FieldElement roleIdField = query.addMember(roleUserFields.role().id(), "roleId");
        FieldElement deletedField = query.addMember(roleUserFields.role().deleted(), "deleted");
        FieldElement operationClusterNameField = query.addMember(roleOperationFields.operationCluster().clusterName(), "operationClusterName");
        // This role id is compared to roleIdField below. That equality acts as the join between
        // role-user and role-operation rows, so only roles that carry the cluster match.
        FieldElement operationClusterRoleIdFIeld = query.addMember(roleOperationFields.role().id(), "operationClusterRoleId");

        // verify that the role is not deleted
        query.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // verify that the operation cluster is the same as was passed in.
        query.addWhere(new EqualityClause(operationClusterNameField, EqualityClause.EQUALS, operationClusterName));
        // verify that the username passed in is the same one as in the user role field
        query.addWhere(new EqualityClause(usernameField, EqualityClause.EQUALS, username));
        // verify that the role id is the same as the role id in the role operations field
        query.addWhere(new EqualityClause(roleIdField, EqualityClause.EQUALS, operationClusterRoleIdFIeld));
        // verify that the project id is in the list of project ids passed in.
        query.addWhere(new InClause(projectIdField, projectKeys));
        // we ony want the project ids
        query.addSelect(projectIdField);

        // A user may hold several roles with the cluster in one project. Distinct keeps each
        // project id once.
        query.setDistinct(true);
        // return the list of project IDs.
        return query.selectSingle(null);

    }

    /**
     * Modifies the given role in the system
     *
     * @param roleDO The RoleDO object to be modified
     * @throws RoleNotFoundException
     * @throws VersionMismatchException
     * @throws NameAlreadyExistsException
     * @throws RoleNotRequestableException
     */
    public void saveRole(RoleDO roleDO)
            throws RoleNotFoundException, VersionMismatchException, NameAlreadyExistsException,
            RoleNotRequestableException {

        try {

            // Order matters: the stored role is converted to originalDO before any setter runs, so
            // the update event receives the state before and after the change. If find throws
            // NoResultException, it is mapped to RoleNotFoundException below.
            Role role = roleRepository.find(roleDO.getId().getGuid());

            RoleDO originalDO = convertRoleToDO(role);

            // For Global and Site roles, keep the original createdInProjectId if the provided Id is null
            if (roleDO.getCreatedInProjectId() == null) {
                // Only Global and Site roles take the stored project id when the caller leaves it
                // null. This happens before the title check, which receives roleDO. The setters
                // below never copy this id onto the entity.
                if (roleDO.getRoleType().equals("Global") || roleDO.getRoleType().equals("Site")) {
                    roleDO.setCreatedInProjectId(originalDO.getCreatedInProjectId());
                }
            }
            //If title already exists and is different from current title then throw an exception.
            if (titleNameAvailable(roleDO)) {
                // A true result from titleNameAvailable is treated as a clash. The title check
                // runs before the deleted check, so a deleted role with a clashing title reports
                // the name error and not RoleNotFoundException.
                throw new NameAlreadyExistsException(roleDO.getTitle()
                        + " matches existing RoleTitle");
            }
            //If role is already deleted then throw exception.
            if (role.getDeleted()) {
                throw new RoleNotFoundException(new RoleKey(role.getId()));
            }

            if (roleDO.getRequestable()) {
                // The requestable rules read the stored project and type from originalDO, not the
                // values being saved. A role whose type becomes "Site" in this same call is
                // therefore not refused by the Site rule.
                if (originalDO.getCreatedInProject().isProjectGroup()) {
                    throw new RoleNotRequestableException(
                            "A Project Group's role cannot be a requestable role.");
                } else if (originalDO.getRoleType().equals("Site")) {
                    throw new RoleNotRequestableException(
                            "A Site-wide role cannot be a requestable role.");
                }
            }

            UserDO user = authService.getCurrentUser();

            // Set the new role attributes
            role.setTitle(roleDO.getTitle());
            role.setStatus(roleDO.getStatus());
            role.setDescription(roleDO.getDescription());
            role.setType(roleDO.getRoleType());
            role.setRequestable(roleDO.getRequestable());

            // The version passed is the one the caller holds in roleDO, not the one just loaded.
            roleRepository.touch(user, roleDO.getVersion(), role);

            // Converted after touch so the event carries the values as saved.
            RoleDO updatedDO = convertRoleToDO(role);
            RoleEvent.notifyUpdate(originalDO, updatedDO);
        } catch (NoResultException e) {
            throw new RoleNotFoundException(roleDO.getId(), e);
        }
    }

    /**
     * Creates a new role when given 4 parameters
     *
     * @param title        The tile of the new role
     * @param projectPath  The owning project for the role
     * @param description  The description of the new role
     * @param requestable  Whether or not the role is requestable
     * @return The new RoleDO object
     * @throws com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException
     */
    public RoleDO createRole(String title, ProjectPath projectPath, String description,
                             boolean requestable) throws ObjectAlreadyExistsException {

        // the projects branch and the root path are logged as invalid here, but the role is still created
        if (projectPath.equals(ProjectPath.PROJECTS_BRANCH)
                || projectPath.equals(ProjectPath.ROOT_PROJECT_PATH)) {
            try {
                // Throwing and catching at once hands the logger a stack trace of the caller that
                // asked for a role on the projects branch or the root path. Creation still goes
                // ahead either way.
                throw new Exception("Invalid Project Path.");
            } catch (Exception e) {
                smLogger.error(e.getMessage(), e);
            }
        }
        // false is passed here where createSiteWideRole passes true.
        return createRole(title, projectPath, description, false, requestable);
    }

    /**
     * Creates a new site-wide role when given the title and description
     *
     * @param title        The title of the new site-wide role
     * @param description  The description of the new site-wide role
     * @return The new RoleDO object
     */
    public RoleDO createSiteWideRole(String title, String description)
            throws ObjectAlreadyExistsException {

        RoleDO roleData = null;
        try {
            // The role is created at the root path, then typed "Site" and saved in a second step.
            // Requestable stays false, so neither requestable rule in saveRole can reject it.
            roleData = createRole(title, ProjectPath.ROOT_PROJECT_PATH, description, true, false);
            roleData.setRoleType("Site");
            saveRole(roleData);
            // Reloaded after saving so the returned object reflects the stored role, not the local
            // copy that was changed.
            roleData = getRole(roleData.key());
        } catch (RoleNotFoundException e) {
            throw new SfSystemException(e);
        } catch (VersionMismatchException e) {
            throw new SfSystemException(e);
        } catch (NameAlreadyExistsException e) {
        } catch (RoleNotRequestableException e) {
        }

        return roleData;
    }

	public RoleDO createGlobalRole(String title, String description, boolean requestable) throws ObjectAlreadyExistsException {
		RoleDO roleData = null;

		try {
			// Create the global role in the system project
			roleData = createRole(title, ProjectPath.ROOT_PROJECT_PATH, description, false, requestable);

			// Update the role category.
			roleData.setRoleType("Global");
			// The role type is set after createRole has already granted the project view
			// operation. The global role therefore ends up with both the project and the project
			// group view operations.
			saveRole(roleData);

			// Grant the project group view operation.
			grantProjectGroupViewOperation(roleData);

			// The role is read again so the caller gets the stored state after the save and the
			// added grant.
			roleData = getRole(roleData.key());
			return roleData;
		} catch (RoleNotFoundException e) {
			throw new SfSystemException(e);
		} catch (VersionMismatchException e) {
			throw new SfSystemException(e);
		} catch (NameAlreadyExistsException e) {
			// A name clash here is not an error. Whatever roleData holds at that point is
			// returned.
			return roleData;
		} catch (RoleNotRequestableException e) {
			throw new SfSystemException(e);
		}
	}

	private RoleDO createRole(String title, ProjectPath projectPath, String description, boolean isDefault, boolean requestable)
			throws ObjectAlreadyExistsException {

		String status = "A";
		String type = "Project";
		try {
			// A title must be non-empty and at most 100 characters. Checking it first means
			// nothing is looked up or created for a bad title.
			if (StringUtil.isEmpty(title) || title.length() > 100) {
				throw new SfSystemException("Invalid role title");
			}

			ProjectKey projectId = coreService.getProjectKey(projectPath);

			Project project = (Project) coreService.getProjectHandle(projectId);

			UserDO createdBy = authService.getCreatedByUser();

			RoleDO roleDO;

			try {
				// Make sure the role title is unique
				roleRepository.findByTitle(project.getId(), title);
				throw new ObjectAlreadyExistsException(title);
			} catch (NoResultException e) {
				// Create new role
				Role role = roleRepository.create(title, createdBy, project, description, status, type, requestable);
				roleDO = convertRoleToDO(role);

				// Default roles get no view operation here; roles created under the
				// project groups branch also get the project group view operation.
				if (!isDefault) {
					grantProjectViewOperation(roleDO);
					// Roles created anywhere under the project groups branch also get the project
					// group view operation, on top of the project view operation granted above.
					if (projectPath.getPathString().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())) {
						grantProjectGroupViewOperation(roleDO);
					}
				}

				RoleEvent.notifyCreate(roleDO);
			}

			return roleDO;
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	private void grantProjectViewOperation(RoleDO roleDO) {
		try {
			addOperation(roleDO, ProjectType.CATEGORY_VIEW.VIEW,
					com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD);
		} catch (RoleNotFoundException e) {
			throw new SfSystemException(e);
		} catch (InvalidResourceException e) {
			throw new SfSystemException(e);
		} catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		}
	}

	private void grantProjectGroupViewOperation(RoleDO roleDO) {
		try {
			addOperation(roleDO, ProjectGroupType.CATEGORY_VIEW.VIEW,
					com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD);
		} catch (RoleNotFoundException e) {
			throw new SfSystemException(e);
		} catch (InvalidResourceException e) {
			throw new SfSystemException(e);
		} catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		}
	}

	public RoleDO createQuickRole(String title, ProjectPath projectPath, String description, String username)
			throws InvalidUsernameException {
		try {
			ProjectKey projectId = coreService.getProjectKey(projectPath);

			Project project = (Project) coreService.getProjectHandle(projectId);

			UserDO createdBy = authService.getCreatedByUser();

			UserDO user = userService.getUserData(username, false, false);

			// Create new role
			Role role = roleRepository.createQuickRole(title, createdBy, project, description, "A", user, "Project", false);

			RoleDO roleDO = convertRoleToDO(role);

			grantProjectViewOperation(roleDO);

			RoleEvent.notifyCreate(roleDO);

			try {
				// The role is created and its create event is sent before the creating user is
				// added. A failure in addUser is rethrown as SfSystemException.
				addUser(roleDO.getId(), username, projectPath);
			} catch (RoleNotFoundException e) {
				throw new SfSystemException(e);
			} catch (ObjectAlreadyExistsException e) {
				throw new SfSystemException(e);
			}

			return roleDO;
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	public void setBlockRecurse(String roleId, boolean blockRecurse) throws RoleNotFoundException {
		try {
			Role role = roleRepository.find(roleId);
			if (role.getDeleted()) {
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}
			// Caches are cleared only when the flag actually changes. Setting the current value
			// again is a no-op.
			if (role.getBlockRecurse() != blockRecurse) {
				role.setBlockRecurse(blockRecurse);
				// Recursion changes what users with roles in parent projects inherit,
				// so the resource cache is invalidated for all users ("") as well as
				// for the role's project.
				RbacPermissionQuery.invalidateResourceCacheForUser("");
				RbacPermissionQuery.invalidateResourceCacheForPath(coreService.getProjectPath(getCreatedInProjectLocal(role)));
				cacheService.removeCachedObject("ProjectToolbarCache", new ProjectKey(getCreatedInProjectLocal(role).getId()));
				UserDisplayPermissionCache.clear();
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(new RoleKey(roleId), e);
		}
	}

	public void makeRoleAutoGranted(String roleId, ProjectKey projectKey, boolean autoGrant) throws RoleNotFoundException,
			RoleNotRequestableException {
		try {
			Role role = roleRepository.find(roleId);
			if (role.getDeleted()) {
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}
			RoleDO roleDO = convertRoleToDO(role);
			// Only active ("A") roles can be auto-granted. Any other status is reported as a
			// missing role.
			if (!roleDO.getStatus().equals("A")) {
				throw new RoleNotFoundException(new RoleKey(roleId));
			}

			try {
				// There are four cases. A record exists and autoGrant is false, so it is removed.
				// A record exists and autoGrant is true, so nothing changes. There is no record
				// and autoGrant is true, so one is created after the requestable check. There is
				// no record and autoGrant is false, so nothing changes.
				RoleAutoGrant roleAutoGrant = roleAutoGrantRepo.findByRoleProject(roleId, projectKey.getGuid());
				if (!autoGrant) {
					roleAutoGrantRepo.remove(roleAutoGrant);
				}
			} catch (NoResultException ex) {
				if (autoGrant) {

					if (!isRoleRequestableInProject(roleDO, projectKey)) {
						throw new RoleNotRequestableException(new RoleKey(role.getId()));
					}

					IProject project = coreService.getProjectHandle(projectKey);
					roleAutoGrantRepo.create(role, (Project) project);
				}
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(new RoleKey(roleId), e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	private boolean isRoleRequestableInProject(RoleDO roleDO, ProjectKey projectKey) throws NoSuchObjectException {
		boolean isRequestable = true;
		// A role is not requestable if its requestable flag is off or its type is "Site". Beyond
		// that, a global role is requestable anywhere except the root project. Any other role is
		// requestable only in projects that are a sub project or child project of the project it
		// was created in.
		if (!(roleDO.getRequestable() && !"Site".equals(roleDO.getRoleType()))) {
			isRequestable = false;
		} else {
			ProjectPath projectPath = coreService.getProjectPath(projectKey);
			if ("Global".equals(roleDO.getRoleType()) && ProjectPath.ROOT_PROJECT_PATH.equals(projectPath)) {
				isRequestable = false;
			} else if (!"Global".equals(roleDO.getRoleType())
					&& !(coreService.isSubProject(roleDO.getCreatedInProjectId(), projectKey) || coreService.isChildProject(roleDO
							.getCreatedInProjectId(), projectKey))) {
				isRequestable = false;
			}
		}
		return isRequestable;
	}

	public boolean isRoleAutoGranted(String roleId, ProjectKey projectKey) throws RoleNotFoundException {
		try {
			Role role = roleRepository.find(roleId);
			if (role.getDeleted()) {
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}

			try {
				// Auto-grant is only the presence of a record for this role and project. A missing
				// record means false, but a deleted role still throws.
				roleAutoGrantRepo.findByRoleProject(roleId, projectKey.getGuid());
				return true;
			} catch (NoResultException ex) {
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(new RoleKey(roleId), e);
		}
		return false;
	}

	public void requestRole(RoleKey roleKey, ProjectPath scopeProject) throws InvalidUsernameException, ObjectAlreadyExistsException,
			RoleNotFoundException, RoleNotRequestableException, CannotRequestRoleException, DuplicateRoleRequestException,
			NoSuchObjectException, RBACPermissionDeniedException {

		Role role;
		try {
			role = roleRepository.find(roleKey.getGuid());
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleKey, e);
		}
		// Requesting needs an active ("A") role, while addUser also accepts "S".
		if (role.getDeleted() || !role.getStatus().equals("A")) {
			throw new RoleNotFoundException(new RoleKey(role.getId()));
		}

		// Project groups are rejected before the requestable rules are checked, so a requestable
		// role is still refused here.
		if (scopeProject.isProjectGroup()) {
			throw new RoleNotRequestableException("The role " + new RoleKey(role.getId())
					+ " is not requestable on a Project Group, even if it is a requestable role.");
		}

		RoleDO roleDO = convertRoleToDO(role);
		ProjectKey projectKey = coreService.getProjectKey(scopeProject);
		// make sure we can request the role for the given scopeProject
		if (!isRoleRequestableInProject(roleDO, projectKey)) {
			throw new RoleNotRequestableException(new RoleKey(role.getId()));
		}
		UserDO user = authService.getCurrentUser();
		String userName = user.getUsername();

		// A user who already holds the role in this scope gets ObjectAlreadyExistsException. This
		// is checked before the membership, admin and pending request checks.
		try {
			roleUserRepository.findByName(userName, roleKey.getGuid(), scopeProject.getProjectPathString());
			throw new ObjectAlreadyExistsException(userName);
		} catch (NoResultException e) {
			// Good: Not a duplicate
		}

		if (!coreService.isProjectMember(projectKey, userName)) {
			// the user is not a member of this project
			throw new CannotRequestRoleException(new RoleKey(role.getId()), userName);
		}

		if (isProjectAdmin(scopeProject, userName)) {
			// the user is a project admin (which means he has all roles
			// already)
			throw new CannotRequestRoleException(new RoleKey(role.getId()), userName);
		}

		if (mRoleRequestHelperLocal.doesRoleRequestExists(roleKey.getGuid(), user.getId().getGuid(), projectKey.getGuid())) {
			throw new DuplicateRoleRequestException(new RoleKey(role.getId()), userName, scopeProject);
		}

		// An auto-granted role is assigned at once, without creating a request. Otherwise a
		// request is left for approval.
		if (isRoleAutoGranted(roleKey.getGuid(), projectKey)) {
			addUser(roleKey, userName, scopeProject);
		} else {
			mRoleRequestHelperLocal.createRoleRequest(roleKey, projectKey);
		}
	}

	private boolean isProjectAdmin(ProjectPath project, String userName) throws InvalidUsernameException {
		return accessControlService.hasGeneralPermission(userName, project, ProjectType.CATEGORY_ADMIN.ADMIN);
	}

	public void addUser(RoleKey roleId, String userName, ProjectPath scopeProject) throws RoleNotFoundException,
			InvalidUsernameException, ObjectAlreadyExistsException {
		ProjectKey scopeProjectId = coreService.getProjectKey(scopeProject);

		try {

			Role role = roleRepository.find(roleId.getGuid());
			if (role.getDeleted()) {
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}

			RoleDO roleData = convertRoleToDO(role);

			// A global role cannot be assigned at the root path or at the projects, project groups
			// or templates branch paths. It can only be assigned in a concrete project.
			if ("Global".equals(roleData.getRoleType())
					&& (scopeProject.equals(ProjectPath.ROOT_PROJECT_PATH) || scopeProject.equals(ProjectPath.PROJECTS_BRANCH)
							|| scopeProject.equals(ProjectPath.PROJECT_GROUPS_BRANCH) || scopeProject
							.equals(ProjectPath.TEMPLATES_BRANCH))) {
				throw new InvalidPathException(scopeProject);
			}

			// A role created in a project group is assignable only in that same project group.
			if (roleData.getCreatedInProject().isProjectGroup() && !scopeProject.equals(roleData.getCreatedInProject())) {
				throw new InvalidPathException(scopeProject);
			}

			String roleStatus = roleData.getStatus();
			if (!roleStatus.equals("A") && !roleStatus.equals("S")) {
				throw new RoleNotFoundException(roleId);
			}

			// Make sure the user is a project member
			try {
				// This runs before the scope and duplicate checks that follow.
				coreService.addProjectMember(scopeProjectId, userName);
			} catch (RBACPermissionDeniedException e) {
				throw new SfSystemException(e);
			}

			UserDO user = userService.getUserData(userName, false, false);

			// Unless the role is global, the scope must be a sub project or child project of the
			// project the role was created in.
			if (!(coreService.isSubProject(new ProjectKey(getCreatedInProjectLocal(role).getId()), scopeProjectId) || "Global"
					.equals(roleData.getRoleType()) || coreService.isChildProject(new ProjectKey(getCreatedInProjectLocal(role)
					.getId()), scopeProjectId))) {
				throw new InvalidPathException(scopeProject);
			}

			try {
				roleUserRepository.findByName(userName, roleId.getGuid(), scopeProject.getProjectPathString());
				throw new ObjectAlreadyExistsException(userName);
			} catch (NoResultException e) {
				// Good: Not a duplicate
			}

			IProject project = coreService.getProjectHandle(scopeProjectId);
			roleUserRepository.create(role, user, (Project) project);

			RoleMembershipEvent.notifyAddMembers(roleData, scopeProjectId, scopeProject, new String[] { userName });
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * userRoles maps each username to a String[] of role ids. Every failure path that marks the
	 * transaction rollback-only undoes all assignments made so far in the call. An empty map does
	 * nothing.
	 */
	public void addUserRoles(Map userRoles, ProjectPath scopeProject) throws RoleNotFoundException, InvalidUsernameException,
			ObjectAlreadyExistsException {
		ProjectKey scopeProjectId = coreService.getProjectKey(scopeProject);

		// These are declared outside the loop so the catch blocks can name the user and role being
		// processed when a lookup fails.
		String userName = null;
		RoleKey roleId = null;
		try {
			Set userNames = userRoles.keySet();
			Iterator itr = userNames.iterator();
			while (itr.hasNext()) {
				userName = (String) itr.next();
				UserDO user = userService.getUserData(userName, false, false);
				// An inactive user rolls the transaction back
				if (!user.getStatus().equals(UserStatus.ACTIVE)) {
					context.setRollbackOnly();
					throw new InvalidUsernameException(userName);
				}

				// Make sure the user is a project member
				try {
					coreService.addProjectMember(scopeProjectId, userName);
				} catch (RBACPermissionDeniedException e) {
					throw new SfSystemException(e);
				}

				String[] roles = (String[]) userRoles.get(userName);
				Role role;
				for (int i = 0; i < roles.length; i++) {
					roleId = new RoleKey(roles[i]);
					role = roleRepository.find(roleId.getGuid());
					if (role.getDeleted()) {
						context.setRollbackOnly();
						throw new RoleNotFoundException(roleId);
					}

					RoleDO roleData = convertRoleToDO(role);
					if (roleData.getCreatedInProject().isProjectGroup() && !scopeProject.equals(roleData.getCreatedInProject())) {
						throw new InvalidPathException(scopeProject);
					}
					// Unlike addUser, this batch path accepts only active ("A") roles.
					if (!roleData.getStatus().equals("A")) {
						context.setRollbackOnly();
						throw new RoleNotFoundException(roleId);
					}

					if (!(coreService.isSubProject(new ProjectKey(getCreatedInProjectLocal(role).getId()), scopeProjectId)
							|| "Global".equals(roleData.getRoleType()) || coreService.isChildProject(new ProjectKey(
							getCreatedInProjectLocal(role).getId()), scopeProjectId))) {
						context.setRollbackOnly();
						throw new InvalidPathException(scopeProject);
					}

					try {
						// A user who already holds the role in this scope fails the whole batch
						// rather than being skipped.
						roleUserRepository.findByName(userName, roleId.getGuid(), scopeProject.getProjectPathString());
						context.setRollbackOnly();
						throw new ObjectAlreadyExistsException(userName);
					} catch (NoResultException e) {
						// Good: Not a duplicate
					}

					IProject project = coreService.getProjectHandle(scopeProjectId);
					roleUserRepository.create(role, user, (Project) project);

					RoleMembershipEvent.notifyAddMembers(roleData, scopeProjectId, scopeProject, new String[] { userName });
				}
			}
		} catch (NoResultException e) {
			context.setRollbackOnly();
			throw new RoleNotFoundException(roleId, e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	public void removeUser(RoleKey roleId, String userName, ProjectPath scopeProject) throws RoleNotFoundException,
			NoSuchObjectException {
		try {
			// A missing assignment surfaces as NoSuchObjectException naming the user, not as
			// RoleNotFoundException.
			RoleUser roleUser = roleUserRepository.findByName(userName, roleId.getGuid(), scopeProject.getProjectPathString());
			roleUserRepository.remove(roleUser);

			// The role is read after the assignment is removed, only to build the membership
			// event.
			RoleDO roleData = getRole(roleId);
			ProjectKey projectId = coreService.getProjectKey(scopeProject);
			RoleMembershipEvent.notifyRemoveMembers(roleData, projectId, scopeProject, new String[] { userName });
		} catch (NoResultException e) {
			throw new NoSuchObjectException(userName, e);
		}
	}

	/**
	 * userRoles maps each username to a String[] of role ids. Any assignment not found rolls back
	 * every removal already made in this call.
	 */
	public void removeUserRoles(Map userRoles, ProjectPath scopeProject) throws RoleNotFoundException, NoSuchObjectException {
		String userName = null;
		RoleKey roleId = null;
		ProjectKey projectId = null;
		projectId = coreService.getProjectKey(scopeProject);
		try {

			Set userNames = userRoles.keySet();
			Iterator itr = userNames.iterator();
			while (itr.hasNext()) {
				userName = (String) itr.next();
				String[] roles = (String[]) userRoles.get(userName);

				for (int i = 0; i < roles.length; i++) {
					roleId = new RoleKey(roles[i]);
					RoleUser roleUser = roleUserRepository.findByName(userName, roleId.getGuid(), scopeProject.getProjectPathString());
					roleUserRepository.remove(roleUser);

					RoleDO roleData = getRole(roleId);
					RoleMembershipEvent.notifyRemoveMembers(roleData, projectId, scopeProject, new String[] { userName });
				}
			}
		} catch (NoResultException e) {
			context.setRollbackOnly();
			throw new NoSuchObjectException(userName, e);
		}
	}

	 /**
	  * Links a group to a role within a scope project. The role must exist, not be deleted and
	  * have status "A", and the scope project must fall under the role's creation project unless
	  * the role is Global.
	  */
	 public void addGroup(RoleKey roleId, GroupKey groupId, ProjectPath scopeProject) throws RoleNotFoundException, ObjectAlreadyExistsException {
		ProjectKey scopeProjectId = coreService.getProjectKey(scopeProject);
		try {
			Role role = roleRepository.find(roleId.getGuid());
			if (role.getDeleted()) {
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}
			RoleDO roleData = convertRoleToDO(role);
			if( !roleData.getStatus().equals("A")) {
				throw new RoleNotFoundException(roleId);
			}
			Group group = groupService.getGroupHandle(new GroupKey(groupId));
			// The scope is accepted if it is a sub-project or child project of the project the
			// role was created in. Global roles are accepted in any scope.
			if(coreService.isSubProject(new ProjectKey(getCreatedInProjectLocal(role).getId()), scopeProjectId) || "Global".equals(roleData.getRoleType()) || coreService.isChildProject(new ProjectKey(getCreatedInProjectLocal(role).getId()), scopeProjectId)) {
				// A role created in a project group can be tied to groups only in that same
				// project group, not in any project below it.
				if (roleData.getCreatedInProject().isProjectGroup()) {
					if (!scopeProject.equals(roleData.getCreatedInProject())) {
						// can't associate this group with the same Role
						// in another project
						throw new InvalidPathException(scopeProject);
					}
				}
				try {
					// A successful lookup means the link already exists, so it is reported as a
					// duplicate. NoResultException is the normal path that leads to creation.
					roleGroupRepository.findByGroupId(groupId.getGuid(), roleId.getGuid(), scopeProjectId.getGuid());
					throw new ObjectAlreadyExistsException(groupId.getGuid());
				} catch (NoResultException e) {
					IProject project = coreService.getProjectHandle(scopeProjectId);
					roleGroupRepository.create(role, group, (Project) project);
					String groupFullName = groupService.getGroupData(new GroupKey(groupId)).getFullName();
                    // The event is raised only after the link row is created, so listeners never
                    // see a link that failed to persist.
                    RoleGroupEvent.notifyAddGroups(roleData, new String[]{groupFullName});
				}
			}else {
				throw new InvalidPathException(scopeProject);
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}

	}
	 
	 public void removeGroup(RoleKey roleId, GroupKey groupId, ProjectPath scopeProject) throws RoleNotFoundException, NoSuchObjectException {

		try {
			ProjectKey projectId = coreService.getProjectKey(scopeProject);
			RoleGroup roleGroup = roleGroupRepository.findByGroupId(groupId.getGuid(),
					roleId.getGuid(), projectId.getGuid());
			// The group name is read before the link is removed, because the event below needs it
			// and the link is gone afterwards.
			String groupFullName = getGroupLocal(roleGroup).getFullName();
			roleGroupRepository.remove(roleGroup);
            RoleDO roleData = getRole(roleId);
            RoleGroupEvent.notifyRemoveGroups(roleData, new String [] {groupFullName});
        } catch (NoResultException e) {
			// The message joins the three keys with "_", giving for example "grp1_role2_alpha" for
			// group grp1, role guid role2 and project alpha.
			throw new NoSuchObjectException(groupId + "_" + roleId.getGuid() + "_" + scopeProject.getProjectName(), e);
		}
	 
	 }
	 
	 /**
	  * Mirrors addGroup for default user classes, but the role status must be "U" rather than "A".
	  * Only sub-projects of the creation project qualify, with no Global exception.
	  */
	 private void addDefaultUserClass(RoleKey roleId, Integer defaultUserClassId, ProjectPath scopeProject) throws RoleNotFoundException, ObjectAlreadyExistsException {

		 ProjectKey scopeProjectId = coreService.getProjectKey(scopeProject);
		try {
			Role role = roleRepository.find(roleId.getGuid());
			if(role.getDeleted()) 
			{
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}
			RoleDO roleData = convertRoleToDO(role);
			if( !roleData.getStatus().equals("U")) {
				throw new RoleNotFoundException(roleId);
			}

			if(coreService.isSubProject(roleData.getCreatedInProjectId(), scopeProjectId)) {
				try {
					roleDefaultUserRepo.findByName(defaultUserClassId, roleId.getGuid(), scopeProjectId.getGuid());
					throw new ObjectAlreadyExistsException(defaultUserClassId.toString());
				} catch (NoResultException e) {
					IProject project = coreService.getProjectHandle(scopeProjectId);
					roleDefaultUserRepo.create(role, defaultUserClassId, (Project) project);
					RoleUserClassMembershipEvent.notifyAddMembers(roleData, scopeProject, new Integer[] {defaultUserClassId});
				}
			}else {
				throw new InvalidPathException(scopeProject);
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		}
	 
	 /**
	  * Creates the shared "no_cluster" row only if it is missing, so repeated calls are harmless.
	  * It has no role and a wildcard resource, and it groups operations granted outside any
	  * cluster.
	  */
	 public void addDefaultCluster()
	 {
		Collection<OperationCluster> operationClusters = operationClusterRepo.findDefaultByName("no_cluster");
		if (operationClusters.isEmpty())
		    operationClusterRepo.create("no_cluster", null,  com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceName(), com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceValue());
	}

	/**
	 * Only the target role is checked for deletion, because the source role is only read. Clusters
	 * are copied first and loose operations second.
	 */
	public void copyRoleContents(RoleKey sourceRoleId, RoleKey targetRoleId) throws RoleNotFoundException {
        Role targetRole;
	    RoleDO targetRoleDO;
		try {
			targetRole = roleRepository.find(targetRoleId.getGuid());
			if(targetRole.getDeleted()) {
				throw new RoleNotFoundException(targetRoleId);
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(targetRoleId, e);
		}
		targetRoleDO = convertRoleToDO(targetRole);
        copyClusters(sourceRoleId, targetRoleDO, targetRole);
        copyOperations(sourceRoleId, targetRoleDO, targetRole);
    }

    /**
     * Each source operation is re-added to the target under "no_cluster" in template mode.
     * Duplicates and resources the target rejects are skipped, so one bad entry does not stop the
     * copy.
     */
    private void copyOperations(RoleKey sourceRoleId, RoleDO targetRoleDO, Role targetRole) throws RoleNotFoundException {
        Map operations = listOperations(sourceRoleId, false);
        for (Iterator j = operations.entrySet().iterator(); j.hasNext();) {
            Map.Entry entry = (Map.Entry) j.next();
            Operation operation = (Operation) entry.getKey();
            Set resources = (Set) entry.getValue();
            for (Iterator k = resources.iterator(); k.hasNext();) {
                com.jalvinex.sf.server.services.access.rbac.Resource resource = (com.jalvinex.sf.server.services.access.rbac.Resource) k
                        .next();
                try {
                	addOperation(targetRoleDO, targetRole, operation, resource, getNoClusterOperation(), true);
                } catch (ObjectAlreadyExistsException e) {
                    // ignore
                } catch (InvalidResourceException e) {
                    // ignore
                }
            }
        }
    }

    private void copyClusters(RoleKey sourceRoleId, RoleDO targetRoleDO, Role targetRole)
            throws RoleNotFoundException {
        String sourceProjectId = getRole(sourceRoleId).getCreatedInProjectId().getGuid();
        String targetProjectId = targetRoleDO.getCreatedInProjectId().getGuid();
        Map clusters = listClusters(sourceRoleId, false, false);
        // The cache key is the source project guid followed directly by the target guid. For
        // example, "proj1001" and "proj1002" give "proj1001proj1002". With no cache entry, folder
        // resources are copied unchanged.
        Map pageCache = (HashMap) cacheService.getCachedObject("TemplatedPageCache", sourceProjectId
                + targetProjectId);
        // This maps a source pluggable link id to the target project's link id for the same plug.
        // It lets each source link be resolved once per copy.
        Map<String, String> oldNewIntegratedIdMap = new HashMap<String, String>();
        for (Iterator j = clusters.entrySet().iterator(); j.hasNext();) {
            Map.Entry entry = (Map.Entry) j.next();
            String cluster = (String) entry.getKey();
            Set resources = (Set) entry.getValue();
            for (Iterator k = resources.iterator(); k.hasNext();) {
                com.jalvinex.sf.server.services.access.rbac.Resource resource = (com.jalvinex.sf.server.services.access.rbac.Resource) k
                        .next();
                // If this is copying operations from a template role, and its folder-based
                // cluster for page_view or html_edit, replace the source folder with the
                // corresponding folder name in this project.
                if ((cluster.equals("page_view") || cluster.equals("html_edit"))
                        && resource.getResourceName().equals("folder")) {
                    if (pageCache != null) {
                        resource = new com.jalvinex.sf.server.services.access.rbac.Resource(resource
                                .getResourceName(),(String) pageCache.get(resource
                                .getResourceValue()));
                    }
                }
                try {
                    // for pluggable link_to operation clusters
                    if (cluster.startsWith("pluggable_")) {
                        // do we already have previous matching new value from per integrated app id
                        if (oldNewIntegratedIdMap.containsKey(resource.getResourceValue())) {
                            // A resource remapped here is always renamed to "folder", whatever its
                            // original resource name was.
                            resource = new com.jalvinex.sf.server.services.access.rbac.Resource("folder", oldNewIntegratedIdMap.get(resource.getResourceValue()));
                        } else {
                            // lookup plugId for the linkId
                            try {
                                String plugId =  pluggableService.getPlugIdByLinkId(resource.getResourceValue());
                                // lookup linkId and store mapping for same plugId for this project
                                String targetIntAppId = pluggableService.getLinkIdByProjectAndPlugId(targetProjectId, plugId);
                                oldNewIntegratedIdMap.put(resource.getResourceValue(), targetIntAppId);
                                resource = new com.jalvinex.sf.server.services.access.rbac.Resource("folder", targetIntAppId);
                            } catch (NoSuchObjectException e) {
                                // keep the original resource
                            }
                        }
                    }
                    // Template mode skips the per-operation duplicate lookup. The cluster-level
                    // duplicate check still applies.
                    addCluster(targetRoleDO, targetRole, cluster, resource, true);
                } catch (ObjectAlreadyExistsException e) {
                    // ignore
                } catch (InvalidResourceException e) {
                    // ignore
                } catch (NoSuchOperationClusterException e) {
                    // An unknown cluster name aborts the whole copy, unlike duplicates and invalid
                    // resources, which are skipped.
                    throw new SfSystemException(e);
                }
            }
        }
    }
	 
	 public void addCluster(final RoleKey roleId, final String clusterName, final com.jalvinex.sf.server.services.access.rbac.Resource resource) throws InvalidResourceException, RoleNotFoundException, ObjectAlreadyExistsException, NoSuchOperationClusterException {
        Role role;
		try {
			role = roleRepository.find(roleId.getGuid());
	        if(role.getDeleted()) {
	        	throw new RoleNotFoundException(roleId);
	        }
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}
        addCluster(convertRoleToDO(role), role, clusterName, resource, false);
	}
	 
	 /**
	  * Creates the cluster row, then one role-operation row for each operation it implies. The
	  * cluster is passed to each operation row so they stay grouped.
	  */
	 private void addCluster(final RoleDO roleDO, final Role role, final String clusterName, final com.jalvinex.sf.server.services.access.rbac.Resource resource, final boolean creationFromTemplate) throws InvalidResourceException, RoleNotFoundException, ObjectAlreadyExistsException, NoSuchOperationClusterException {

		 try {
			// A match means the same cluster and resource already exist on this role.
			operationClusterRepo.findByCluster(role, clusterName, resource.getResourceName(), resource.getResourceValue());
             throw new ObjectAlreadyExistsException(clusterName);
		} catch (NoResultException e) {

			// make sure resource is OK to associate with the project that
			// owns the role
			ProjectPath projectPath = roleDO.getCreatedInProject();
			// Folder existence is checked only for concrete folder-type values, and always against
			// the role's creation project. Wildcards and other resource names pass without a
			// check.
			if (!com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceValue().equals(resource.getResourceValue())) {
				if(com.jalvinex.sf.server.services.access.rbac.Resource.FOLDER_RESOURCE_NAMES.contains(resource.getResourceName())) {
					if (!coreService.doesFolderExist(new FolderPath(projectPath, resource.getResourceValue()))) {
						throw new InvalidResourceException(resource);
					}
				} 
			}
			OperationCluster operationCluster = operationClusterRepo.create(clusterName, role, resource.getResourceName(), resource.getResourceValue());
			Operation[] operations = OperationClusterUtil.getClusterOperations(clusterName);
			if (clusterName.startsWith("pluggable_")) {
				// For pluggable clusters only the first operation of the cluster is granted.
				addOperation(roleDO, role, operations[0], resource, operationCluster, creationFromTemplate);
				// for site roles, add the view permission unless the pluggable is an admin tool
				try{
					String linkId = resource.getResourceValue();
					// This lookup confirms the link id resolves to a plug. If it does not,
					// NoSuchObjectException silently skips the Site view grant below.
					pluggableService.getPlugIdByLinkId(linkId);
					if(roleDO.getRoleType().equals("Site") && !"true".equalsIgnoreCase(pluggableService.getPluggablePermission(clusterName.substring("pluggable_".length())).getIsAdminTool()))	{
						// Site roles also get VIEW on "*"/"*", unless the pluggable is marked as
						// an admin tool.
						addOperation(roleDO, role, ProjectType.CATEGORY_VIEW.VIEW, new com.jalvinex.sf.server.services.access.rbac.Resource("*", "*"),operationCluster, creationFromTemplate);
					}
				}catch (NoSuchObjectException e1) {}
			} else {
				for (int i = 0; i < operations.length; i++) {
					Operation operation = operations[i];
					Map resourceMap = appRegistryService.getAvailableResourcePaths(operation);
					// Operations that do not accept this resource name are granted on the wildcard
					// instead, so every operation in the cluster is still recorded.
					if (resourceMap.containsKey(resource.getResourceName())) {
						addOperation(roleDO, role, operation, resource, operationCluster, creationFromTemplate);
					} else {
						addOperation(roleDO, role, operation, com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD, operationCluster, creationFromTemplate);
					}
				}
				
				// Site roles get VIEW on the same resource, except for site administration
				// clusters and the clusters that hold it (project_admin, sitewide_project_admin).
				if(roleDO.getRoleType().equals("Site") && !OperationClusterUtil.isSiteAdministrationCluster(clusterName) && !Arrays.asList(operations).contains(ProjectType.CATEGORY_VIEW.VIEW)) {
					addOperation(roleDO, role, ProjectType.CATEGORY_VIEW.VIEW, resource, operationCluster, creationFromTemplate);
				}
			}
			// One cluster event is raised after all of the cluster's operations, in addition to
			// each operation's own event.
			RoleOperationClusterEvent.notifyAddCluster(roleDO, clusterName, resource);
		}
	}

	public void addOperation(final RoleKey roleId, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {
		addOperation(roleId, operation, resource, getNoClusterOperation());
	}

	private void addOperation(final RoleDO roleDO, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {
		addOperation(roleDO, null, operation, resource, getNoClusterOperation(), false);
	}
	
	/**
	 * Returns the last "no_cluster" row found. Returns null if none exists, which
	 * addDefaultCluster prevents.
	 */
	private OperationCluster getNoClusterOperation() {
		OperationCluster operationCluster = null;

		try {
			Collection<OperationCluster> operationClusters = operationClusterRepo.findDefaultByName("no_cluster");

			if (operationClusters != null) {
				Iterator<OperationCluster> i = operationClusters.iterator();

				while (i.hasNext()) {
					operationCluster = i.next();
				}
			}
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}

		return operationCluster;
	}

	private void addOperation(final RoleKey roleId, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource, final OperationCluster operationCluster) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {
		addOperation(getRole(roleId), null, operation, resource, operationCluster, false);
	}
	
	/**
	 * Central insert for role operations. A null role is loaded from roleDO's key. In template
	 * mode the duplicate lookup is skipped, so a repeated operation is inserted again instead of
	 * raising ObjectAlreadyExistsException.
	 */
	private void addOperation(final RoleDO roleDO, Role role, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource, final OperationCluster operationCluster, final boolean creationFromTemplate) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {

		RoleKey roleId = roleDO.key();
		// Wildcard resources and pluggable link operations skip resource validation entirely.
		if (!com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.equals(resource)
				&& !operation.getObjectType().equals(PluggableLinkType.getObjectType())) {
			Map resourceMap = appRegistryService.getAvailableResourcePaths(operation);
			// The resource name must be one the application registry lists for this operation.
			if (!resourceMap.containsKey(resource.getResourceName())) {
				throw new InvalidResourceException(resource);
			} else {
				// make sure project folder resources are OK to associate with
				// the project that owns the role
				ProjectPath projectPath = roleDO.getCreatedInProject();
				if (!com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceValue().equals(resource.getResourceValue())) {
					if(com.jalvinex.sf.server.services.access.rbac.Resource.FOLDER_RESOURCE_NAMES.contains(resource.getResourceName())) {
						if (!coreService.doesFolderExist(new FolderPath(projectPath, resource.getResourceValue()))) {
							throw new InvalidResourceException(resource);
						}
					}
				}
			}
		}

		try {
			if(role == null){
				role = roleRepository.find(roleId.getGuid());
	            if(role.getDeleted()) {
	            	throw new RoleNotFoundException(new RoleKey(role.getId()));
	            }
			}
			if (!creationFromTemplate) {
				try {
					// A match on every field, including the cluster, counts as a duplicate. The
					// same operation under a different cluster is a separate row.
					roleOperationRepo.findByName(
							operation.getName(), 
							operation.getCategoryName(),
							operation.getObjectType().getTypeString(), 
							resource.getResourceName(), 
							resource.getResourceValue(), 
							role.getId(), 
							operationCluster);
					throw new ObjectAlreadyExistsException(operation.toString());
				} catch (NoResultException e) {
					roleOperationRepo.create(
							role, 
							operation.getName(), 
							operation.getCategoryName(), 
							operation.getObjectType(), 
							resource.getResourceName(), 
							resource.getResourceValue(), 
							operationCluster);
				}
			} else {
				roleOperationRepo.create(
						role, 
						operation.getName(), 
						operation.getCategoryName(), 
						operation.getObjectType(), 
						resource.getResourceName(), 
						resource.getResourceValue(), 
						operationCluster);
			}
			RoleOperationEvent.notifyAddOperation(roleDO, operation, resource.getResourceName(), resource.getResourceValue());
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}

	}

    /**
     * Removes a named operation cluster and all its operations from a role.
     */
    public void removeCluster(RoleKey roleId, String clusterName,
            com.jalvinex.sf.server.services.access.rbac.Resource resource)
            throws RoleNotFoundException, NoSuchOperationClusterException, NoSuchObjectException
    {
        // "no_cluster" is the name of the default cluster that removeOperation looks up, so it can
        // never be removed as a named cluster; this check runs before any role or cluster lookup.
        if (clusterName.equals("no_cluster"))
        {
            throw new NoSuchOperationClusterException();
        }

        Role role;
        try
        {
            // Looking up the role first makes an unknown role fail with RoleNotFoundException
            // rather than being reported as a missing cluster.
            role = roleRepository.find(roleId.getGuid());
        }
        catch (NoResultException e)
        {
            throw new RoleNotFoundException(roleId, e);
        }
        // Built once before the loop and reused for every event fired below.
        final RoleDO roleDO = getRole(roleId);
        // Find the cluster
        try
        {
            OperationCluster operationCluster = operationClusterRepo.findByCluster(role, clusterName, resource
                    .getResourceName(), resource.getResourceValue());

            // Remove the operations in that cluster
            final Collection<RoleOperation> roleOperations = operationCluster.getRoleOperation();

            // Each operation is removed and announced on its own before the cluster itself goes,
            // so listeners get one removal event per operation followed by one for the cluster.
            for (RoleOperation roleOperation : roleOperations)
            {
                // The Operation is rebuilt from the row before the row is removed, so the event
                // still carries its type, category and name.
                Operation operation = new Operation(roleOperation.getObjectType(), roleOperation.getOperationCategory(),
                        roleOperation.getOperationName(), null, null);
                roleOperationRepo.remove(roleOperation);

                RoleOperationEvent.notifyRemoveOperation(roleDO, operation, resource.getResourceName(), resource
                        .getResourceValue());
            }

            // Then remove the cluster
            operationClusterRepo.remove(operationCluster);

            RoleOperationClusterEvent.notifyRemoveCluster(roleDO, clusterName, resource);
        }
        catch (NoResultException e)
        {
            // Any NoResultException in this block, including from the cluster lookup, is reported
            // as a missing object naming the cluster and resource.
            throw new NoSuchObjectException("cluster: " + clusterName + " resource: " + resource.getResourceName(), e);
        }
    }

    /**
     * This method removes an operation from a role.
     *
     * @throws RoleNotFoundException If the given id does not correspond
     *             to an existing role
     * @throws NoSuchObjectException If operation could not be removed.
     */
    public void removeOperation(RoleKey roleId, Operation operation,
            com.jalvinex.sf.server.services.access.rbac.Resource resource) throws RoleNotFoundException,
            NoSuchObjectException
    {
        try
        {
            // Resolving the role first makes an unknown role fail with RoleNotFoundException
            // before any operation lookup.
            RoleDO role = getRole(roleId);
            // Find the default cluster; the last one found is used
            Collection<OperationCluster> operationClusters = operationClusterRepo.findDefaultByName("no_cluster");
            OperationCluster operationCluster = null;

            // If the repository returns null or an empty collection, operationCluster stays null
            // and the lookup below runs with a null cluster.
            if (operationClusters != null)
            {
                Iterator<OperationCluster> i = operationClusters.iterator();
                while (i.hasNext())
                {
                    operationCluster = i.next();
                }
            }

            // The operation row is matched on name, category, type string, resource name and
            // value, role guid and cluster together; any NoResultException in this block is
            // reported under the operation name.
            RoleOperation roleOperation = roleOperationRepo.findByName(operation.getName(), operation
                        .getCategoryName(), operation.getObjectType().getTypeString(), resource.getResourceName(),
                        resource.getResourceValue(), roleId.getGuid(), operationCluster);

            roleOperationRepo.remove(roleOperation);

            RoleOperationEvent.notifyRemoveOperation(role, operation, resource.getResourceName(), resource
                    .getResourceValue());
        }
        catch (NoResultException e)
        {
            throw new NoSuchObjectException(operation.getName(), e);
        }
    }

    /**
     * Grants an operation to the user's quick role, creating the quick role if needed.
     *
     * @throws ObjectAlreadyExistsException
     * @throws InvalidUsernameException
     */
    public void grantAccess(final Operation operation,
            final com.jalvinex.sf.server.services.access.rbac.Resource resource, final String username,
            final ProjectPath projectPath) throws ObjectAlreadyExistsException, InvalidUsernameException, InvalidResourceException
    {
        // Get the quick role and create if not already created
        RoleDO roleDO;
        try
        {
            roleDO = getQuickRole(username, projectPath);
        }
        catch (RoleNotFoundException e1)
        {
            // The quick role is named after the user, e.g. "user1" gives "quickrole-user1" with
            // description "Quickrole for user1".
            String quickroleName = "quickrole-" + username;
            roleDO = createQuickRole(quickroleName, projectPath, "Quickrole for " + username, username);
        }
        // Now grant this operation to the quickrole
        try
        {
            addOperation(roleDO, operation, resource);
        }
        catch (RoleNotFoundException e)
        {
            // The role was just found or created, so losing it here is treated as a system failure
            // instead of a checked error for the caller.
            throw new SfSystemException(e);
        }
    }

    /**
     * Copies a Role entity into a RoleDO, turning creator and last modifier ids into usernames; an
     * id that resolves to no user leaves that field unset, and NoSuchObjectException becomes an
     * unchecked SfSystemException.
     */
    private RoleDO convertRoleToDO(Role role)
    {
        RoleDO roleDO = new RoleDO();
        roleDO.setTitle(role.getTitle());
        roleDO.setDescription(role.getDescription());
        roleDO.setStatus(role.getStatus());
        roleDO.setCreatedInProjectId(new ProjectKey(getCreatedInProjectLocal(role).getId()));
        roleDO.setCreatedInProject(coreService.getProjectPath(getCreatedInProjectLocal(role)));
        roleDO.setBlockRecurse(role.getBlockRecurse());
        roleDO.setRoleType(role.getType());
        roleDO.setRequestable(role.getRequestable());
        // Copy MetaData to RoleDO
        CoreUtil.copyMetaDataFromCTFObject(roleDO, role);

        roleDO.setId(new RoleKey(role.getId()));

        // Get the quick role user if any for this role
        UserDO quickRoleUser = getQuickRoleUserLocal(role);
        // Only roles with a quick role user get one set; otherwise the field is left as is.
        if (quickRoleUser != null)
        {
            roleDO.setQuickRoleUser(quickRoleUser.getUsername());
        }

        // The createdBy and lastModifiedBy values are user ids,
        // hence need to convert the same to usernames.
        String createdByUserId = role.getCreatedBy();
        try
        {
	        User createdByUser = userService.getUserPOJOFromIdUsingCache(createdByUserId, new UserSessionKey[0]);
	        if (createdByUser != null)
	        {
	            roleDO.setCreatedBy(createdByUser.getUsername());
	        }
        }
        catch (NoSuchObjectException e)
        {
        	throw new SfSystemException(e);
        }
        String lastModifiedByUserId = role.getLastModifiedBy();
        try
        {
        	User lastModifiedByUser = userService.getUserPOJOFromIdUsingCache(lastModifiedByUserId, new UserSessionKey[0]);
	        if (lastModifiedByUser != null)
	        {
	            roleDO.setLastModifiedBy(lastModifiedByUser.getUsername());
	        }
        }
        catch (NoSuchObjectException e)
        {
        	throw new SfSystemException(e);
        }
        return roleDO;
    }

    /**
     * @throws SearchQuerySyntaxException
     */
    public RoleGroupList getGroups(RoleKey roleId, ProjectPath scopePath, Filter filter, ArrayList parentProjects)
            throws SearchQuerySyntaxException
    {
        RoleGroupFields roleGroup = new RoleGroupFields();

        Query query = RoleGroupList.getBaseQuery(roleGroup);
        // Every result is limited to the given role and to rows not flagged deleted.
        query.addWhere(new EqualityClause(query.getFieldElement("role"), EqualityClause.EQUALS, roleId.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        if (scopePath != null)
        {
            // A non-empty parentProjects list replaces the hierarchy of scopePath entirely, and
            // scopePath then only decides whether any scope restriction applies. A null scopePath
            // returns the role's groups in every scope.
            if (parentProjects != null && !parentProjects.isEmpty())
            {
                // setup an AND to a series of OR clauses to restrict the
                // groups by the given set of parent projects
                WhereElement[] whereArray2 = new WhereElement[parentProjects.size()];
                int j = 0;
                for (Iterator i = parentProjects.iterator(); i.hasNext();)
                {
                    ProjectPath parentProject = (ProjectPath) i.next();
                    whereArray2[j] = new EqualityClause(query.getFieldElement("scope"), EqualityClause.EQUALS, parentProject
                            .getProjectPathString());
                    j++;
                }
                query.addWhere(new OrCombiner(whereArray2));
            }
            else
            {
                List scopeList = scopePath.returnProjectHierarchyList();
                // do as a series of OR clauses for each possible ancestor
                // project in the project hierarchy
                WhereElement[] whereArray = new WhereElement[scopeList.size()];

                int j = 0;
                for (Iterator i = scopeList.iterator(); i.hasNext();)
                {
                    ProjectPath parentProject = (ProjectPath) i.next();
                    whereArray[j] = new EqualityClause(query.getFieldElement("scope"), EqualityClause.EQUALS, parentProject
                            .getProjectPathString());
                    j++;
                }
                query.addWhere(new OrCombiner(whereArray));
            }
        }
        query.addFilter(filter);
        return (RoleGroupList) query.execute(new RoleGroupList());
    }

    /**
     * Convenience form with no scope, filter or parent list; the checked syntax exception is
     * rethrown unchecked.
     */
    public RoleGroupList getGroups(RoleKey roleId)
    {
        try
        {
            return this.getGroups(roleId, null, null, null);
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * @throws SearchQuerySyntaxException
     */
    public RoleUserList getUsers(RoleKey roleId, ProjectPath scopePath, Filter filter, ArrayList parentProjects)
            throws SearchQuerySyntaxException
    {
        RoleUserFields roleUser = new RoleUserFields();
        Query query = RoleUserList.getBaseQuery(roleUser);
        // Every result is limited to the given role.
        query.addWhere(new EqualityClause(query.getFieldElement("role"), EqualityClause.EQUALS, roleId.getGuid()));
        if (scopePath != null)
        {
            // Same scope rules as getGroups: parentProjects overrides the hierarchy of scopePath,
            // and a null scopePath returns users in every scope.
            if (parentProjects != null && !parentProjects.isEmpty())
            {
                // setup an AND to a series of OR clauses to restrict the
                // users by the given set of parent projects
                WhereElement[] whereArray2 = new WhereElement[parentProjects.size()];
                int j = 0;
                for (Iterator i = parentProjects.iterator(); i.hasNext();)
                {
                    ProjectPath parentProject = (ProjectPath) i.next();
                    whereArray2[j] = new EqualityClause(query.getFieldElement("scope"), EqualityClause.EQUALS, parentProject
                            .getProjectPathString());
                    j++;
                }
                query.addWhere(new OrCombiner(whereArray2));
            }
            else
            {
                List scopeList = scopePath.returnProjectHierarchyList();
                // do as a series of OR clauses for each possible ancestor
                // project in the project hierarchy
                WhereElement[] whereArray = new WhereElement[scopeList.size()];

                int j = 0;
                for (Iterator i = scopeList.iterator(); i.hasNext();)
                {
                    ProjectPath parentProject = (ProjectPath) i.next();
                    whereArray[j] = new EqualityClause(query.getFieldElement("scope"), EqualityClause.EQUALS, parentProject
                            .getProjectPathString());
                    j++;
                }
                query.addWhere(new OrCombiner(whereArray));
            }
        }
        query.addFilter(filter);
        return (RoleUserList) query.execute(new RoleUserList());
    }

    /**
     * Method to query DB for project ids for a global role
     */
    public List<String> getProjectIds (String globalRoleId) {
    	return roleRepository.findProjectIdsByGlobalRole(globalRoleId);
    }
    
    /**
     * Method to query DB for usernames of the role and project id passed
     */
    public List<String> getUsernames (String roleId, String projectId) {
    	return roleRepository.findUsernamesByRoleAndProject(roleId, projectId);
    }
    
    /**
     * @throws SearchQuerySyntaxException
     */
    public GroupMemberList getRoleGroupUsers(RoleKey roleId, ProjectPath scopePath, Filter filter)
            throws SearchQuerySyntaxException
    {
        // Joins groupmembership with role_group on the group id
        GroupMembershipFields groupMember = new GroupMembershipFields();
        Query groupMemberQuery = UserList.getBaseQuery(groupMember.member());
        FieldElement gmGroupId = groupMemberQuery.addMember(groupMember.group().id(), "groupmembership.group_id");

        RoleGroupFields roleGroup = new RoleGroupFields();
        FieldElement rgRoleId = groupMemberQuery.addMember(roleGroup.role().id(), "role_group.role_id");
        FieldElement rgGroupId = groupMemberQuery.addMember(roleGroup.group().id(), "role_group.group_id");

        // Joins role_group to groupmembership on group id so every member of a group assigned to
        // the role is returned.
        groupMemberQuery.addWhere(new JoinClause(rgGroupId, gmGroupId));
        groupMemberQuery.addWhere(new EqualityClause(rgRoleId, EqualityClause.EQUALS, roleId.getGuid()));

        // With a null scopePath the members of the role's groups in every scope are returned.
        if (scopePath != null)
        {
            List scopeList = scopePath.returnProjectHierarchyList();
            // do as a series of OR clauses for each possible ancestor
            // project in the project hierarchy
            WhereElement[] whereArray = new WhereElement[scopeList.size()];

            int j = 0;
            for (Iterator i = scopeList.iterator(); i.hasNext();)
            {
                ProjectPath parentProject = (ProjectPath) i.next();
                FieldElement projectScope = groupMemberQuery.addMember(roleGroup.project().path(), "scope");

                whereArray[j] = new EqualityClause(projectScope, EqualityClause.EQUALS, parentProject
                        .getProjectPathString());
                j++;
            }
            groupMemberQuery.addWhere(new OrCombiner(whereArray));
        }
        groupMemberQuery.addFilter(filter);
        return (GroupMemberList) groupMemberQuery.execute(new GroupMemberList());
    }

    /**
     * Convenience form with no scope, filter or parent list; the checked syntax exception is
     * rethrown unchecked.
     */
    public RoleUserList getUsers(RoleKey roleId)
    {
        try
        {
            return this.getUsers(roleId, null, null, null);
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Convenience form with no scope or filter; the checked syntax exception is rethrown
     * unchecked.
     */
    public GroupMemberList getRoleGroupUsers(RoleKey roleId)
    {
        try
        {
            return this.getRoleGroupUsers(roleId, null, null);
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Gets all the default user classes for the role and for the given
     * scope.
     *
     * @param roleId The id of the role
     * @param scopePath The scope path
     */
    public DataList getDefaultUserClasses(RoleKey roleId, ProjectPath scopePath)
    {
        RoleDefaultUserClassFields userClass = new RoleDefaultUserClassFields();
        Query query = new Query();
        FieldElement defaultUserClassField = query.addMember(userClass.defaultUserClassId(), "defaultUserClassId");
        FieldElement scopeField = query.addMember(userClass.project().path(), "scope");
        FieldElement roleField = query.addMember(userClass.role().id(), "role");

        query.addWhere(new EqualityClause(roleField, EqualityClause.EQUALS, roleId.getGuid()));

        // scopePath is required here; unlike getGroups there is no null check, so a null scope
        // fails before the query is built.
        List scopeList = scopePath.returnProjectHierarchyList();
        // do as a series of OR clauses for each possible ancestor project in
        // the project hierarchy
        WhereElement[] whereArray = new WhereElement[scopeList.size()];

        int j = 0;
        for (Iterator i = scopeList.iterator(); i.hasNext();)
        {
            ProjectPath parentProject = (ProjectPath) i.next();
            whereArray[j] = new EqualityClause(scopeField, EqualityClause.EQUALS, parentProject.getProjectPathString());
            j++;
        }
        query.addWhere(new OrCombiner(whereArray));
        // Only the default user class id and scope are returned; the role column is used just for
        // filtering.
        query.addSelect(defaultUserClassField);
        query.addSelect(scopeField);
        return query.execute();
    }

    public void deleteRole(RoleKey roleId) throws RoleNotFoundException
    {
        try
        {
            Role role = roleRepository.find(roleId.getGuid());
            // A role that is already soft-deleted is reported as not found, so deleting twice
            // fails instead of firing a second delete event.
            if (role.getDeleted())
            {
                throw new RoleNotFoundException(new RoleKey(role.getId()));
            }
            // The event is fired before the repository delete, so listeners still see the role as
            // it was.
            RoleDO roleDO = getRole(roleId);
            // Notify listeners of the deletion
            RoleEvent.notifyDelete(roleDO);


            // Roles with status "U" skip the transition and field role filter cleanup below; only
            // the task alert preference step runs for them.
            if (role.getStatus().equals("U"))
            {
                // Roles with status 'U' are deleted without an acting user
                roleRepository.delete(null, role);
            }
            else
            {
                // The current user is recorded as the one deleting the role.
                UserDO user = authService.getCurrentUser();
                roleRepository.delete(user, role);

                // Remove this role if it is attached as an owner role to any
                // transitions; site roles are skipped
                if (!"Site".equals(role.getType()))
                {
                    Collection<TransitionRole> transitionRoles = tRoleRepo
                            .findByRoleId(roleId.getGuid());
                    for (TransitionRole transitionRole : transitionRoles)
                    {
                        Collection<TransitionRole> transitionRoles1 = tRoleRepo.findByTransitionId(transitionRole.getTransition());
                        // When this role is the only one on a transition, the entry is repointed
                        // to "*1" instead of being removed, so the transition never loses its last
                        // role row; with two or more roles the entry is removed.
                        if (transitionRoles1.size() == 1)
                        {
                            // The only role of a transition is replaced instead of removed
                            transitionRole.setRoleId("*1");
                            continue;
                        }
                        tRoleRepo.remove(transitionRole);
                    }
                }
                // remove the Role from all fieldRoleFilters where it's present
                fieldRoleFilterRepo.deleteFieldRolesByRoleId(role.getId());
            }

            // This runs for both status branches: if the creating project's task alert preference
            // targets this role, alerts to the role are switched off; a project without a
            // preference is not an error.
            try
            {
                String projectId = role.getCreatedInProject();
                TaskAlertPreference taskAlertPreference = taskService.findByProject(projectId);
                if (role.getId().equals(taskAlertPreference.getRoleId()))
                {
                    taskAlertPreference.setRoleId(null);
                    taskAlertPreference.setSendToRole(false);
                }
            }
            catch (NoSuchObjectException e)
            {
                // no such task alert preference exists, ignoring this
            }
        }
        catch (NoResultException e)
        {
            // Only a missing role row maps to RoleNotFoundException here; the one thrown for a
            // deleted role passes through unchanged.
            throw new RoleNotFoundException(roleId, e);
        }
    }

    /**
     * Remove a user from all roles in all of the user's projects.
     */
    public void removeUserFromAllRoles(String username) throws InvalidUsernameException
    {
        // Visits every project the user belongs to and removes the user from the roles reachable
        // from each one.
        ProjectList projectList = coreService.getUserProjects(username, new UserSessionKey [0]);
        Iterator iterator = projectList.iterator();
        while (iterator.hasNext())
        {
            ProjectRow projectRow = (ProjectRow) iterator.next();
            removeUserFromAllRoles(username, projectRow.getPath());
        }
    }

    /**
     * Remove a user from all roles that are accessible from the scope
     * project.
     */
    public void removeUserFromAllRoles(String username, ProjectPath scopeProject)
    {
        try
        {
            RoleList userRoles = listRolesByUser(username, scopeProject, false);
            for (Iterator i = userRoles.iterator(); i.hasNext();)
            {
                RoleRow role = (RoleRow) i.next();
                removeUser(role.getId(), username, scopeProject);
            }
            // The trailing "." means only paths below the project groups branch match, not the
            // branch itself; the admin check is made only for project groups.
            if (scopeProject.getProjectPathString().startsWith(
                    ProjectPath.PROJECT_GROUPS_BRANCH.getProjectPathString() + "."))
            {
                //if the given user is an admin for the project group, remove the user
                ProjectKey projectGroupKey = coreService.getProjectKey(scopeProject, new UserSessionKey [0]);
                if (accessControlService.isUserProjectGroupAdmin(username, projectGroupKey, new UserSessionKey [0]))
                {
                    accessControlService.removeProjectGroupAdmin(username, scopeProject, new UserSessionKey [0]);
                }
            }
        }
        catch (RoleNotFoundException e)
        {
            // The checked lookup failures are rethrown as SfSystemException, so this method
            // declares no checked exceptions.
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
		catch (InvalidUsernameException e)
		{
			throw new SfSystemException(e);
		}
    }

    /**
     * Remove a group from all roles it is assigned to.
     */
    public void removeGroupFromAllRoles(GroupKey groupId)
    {
        try
        {
            RoleGroupList roleGroups = listGroupRolesByGroup(groupId);
            for (Iterator i = roleGroups.iterator(); i.hasNext();)
            {
                RoleGroupRow roleGroup = (RoleGroupRow) i.next();
                // Each row is removed at the scope where the group was assigned, not at one common
                // scope.
                removeGroup(roleGroup.getRole(), groupId, new ProjectPath(roleGroup.getScope()));
            }
        }
        catch (RoleNotFoundException e)
        {
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Remove all groups in a role that are accessible from the scope
     * project.
     */
    public void removeAllGroups(RoleKey roleId, ProjectPath scopeProject)
    {
        try
        {
            RoleGroupList roleGroups = listGroupRolesByRole(roleId, scopeProject);
            for (Iterator i = roleGroups.iterator(); i.hasNext();)
            {
                RoleGroupRow roleGroup = (RoleGroupRow) i.next();
                // Unlike removeGroupFromAllRoles, every row is removed at the caller's scope
                // project, using the row id as the group id.
                removeGroup(roleId, roleGroup.getId(), scopeProject);
            }
        }
        catch (RoleNotFoundException e)
        {
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Delete all the group assignments associated with a role.
     *
     * @param roleId Specifies the role to delete the group assignments.
     */
    public void removeAllGroups(RoleKey roleId) {

        try {

            // The role guid is the only filter, so every group assignment of the role is removed,
            // whatever group it names.
            Collection roleGroupList = this.roleGroupRepository.findRoleGroups(roleId.getGuid());

            Iterator i = roleGroupList.iterator();
            while (i.hasNext()) {

                RoleGroup roleGroup = (RoleGroup) i.next();

                this.roleGroupRepository.remove(roleGroup);
            }

        } catch (NoResultException e) {

            // The role guid goes into the system exception so the failing role can be identified.
            throw new SfSystemException(roleId.getGuid(), e);
        }
    }

    /**
     * List which resources are associated to a cluster assigned to a role.
     *
     * @param roleId Specifies the role to return the clusters for.
     * @param ignoreFolders When true, only clusters on the "*" resource
     * are listed.
     * @param excludeALMClusters When true, exclude any clusters set up for tracker,
     * document, task and planningfolder artifacts.
     * @return Returns a TreeMap of <String,TreeSet> where the key is
     * the cluster name and the value is the TreeSet of resources associated
     * to that cluster.
     */
    public Map listClusters(RoleKey roleId, boolean ignoreFolders, boolean excludeALMClusters) {

        Query query = new Query();

        OperationClusterFields fields = new OperationClusterFields();

        FieldElement roleIdField = query.addMember(fields.role().id(), "role_id");
        FieldElement clusterField = query.addMember(fields.clusterName(), "cluster_name");
        FieldElement resourceIdField = query.addMember(fields.resourceName(), "resource_id");
        FieldElement resourceValueField = query.addMember(fields.resourceValue(), "resource_value");

        // The cluster column is compared against the "no_cluster" marker, so operation rows stored
        // without a real cluster are kept apart from named clusters.
        query.addWhere(new EqualityClause(roleIdField, EqualityClause.EQUALS, roleId.getGuid()));
        query.addWhere(new EqualityClause(clusterField, EqualityClause.NOT_EQUALS, "no_cluster"));

        if (ignoreFolders) {

            // Only rows on the "*" resource pass, so folder-specific clusters drop out of the
            // result.
            query.addWhere(new EqualityClause(resourceIdField, EqualityClause.EQUALS, "*"));
        }

        if (excludeALMClusters) {

            // There is one clause per artifact type. Each pattern is the lowercased application
            // name followed by %, so as a LIKE pattern it covers every cluster name with that
            // prefix, not one exact name.
            query.addWhere(new EqualityClause(clusterField, EqualityClause.NOT_LIKE,
                    TrackerType.getType().getApplicationName().toLowerCase() + "%"));
            query.addWhere(new EqualityClause(clusterField, EqualityClause.NOT_LIKE,
                    DocumentType.getType().getApplicationName().toLowerCase() + "%"));
            query.addWhere(new EqualityClause(clusterField, EqualityClause.NOT_LIKE,
                    TaskType.getType().getApplicationName().toLowerCase() + "%"));
            query.addWhere(new EqualityClause(clusterField, EqualityClause.NOT_LIKE,
                    PlanningFolderType.getType().getApplicationName().toLowerCase() + "%"));
        }

        query.addSelect(clusterField);
        query.addSelect(resourceIdField);
        query.addSelect(resourceValueField);

        // TreeMap keeps the clusters sorted by name. The TreeSet values need Resource to be
        // Comparable, and resources that compare equal collapse into one entry.
        TreeMap map = new TreeMap();
        DataList list = query.execute();

        Iterator i = list.iterator();
        while (i.hasNext()) {

            GenericDataRow row = (GenericDataRow) i.next();

            // Row indexes follow the addSelect order above: cluster, resource id, resource value.
            String cluster = (String) row.get(0);
            String resourceId = (String) row.get(1);
            String resourceValue = (String) row.get(2);

            Resource resource = new Resource(resourceId, resourceValue);

            if (map.containsKey(cluster)) {

                /*
                 * If the same cluster has already been seen, then only add
                 * the new resource to the resource set.
                 */
                TreeSet resourceList = (TreeSet) map.get(cluster);
                resourceList.add(resource);

            } else {

                // Create new resource/cluster associations
                TreeSet resourceList = new TreeSet();
                resourceList.add(resource);

                map.put(cluster, resourceList);
            }
        }

        return map;
    }
	
    /**
     * This method lists the clusters of the active project roles created in the given projectId.
     * @param projectId
     * @return List
     */	
    public List listClusterForDefaultAccessPermissions(String projectId){
    	    	
    	// Builds one row per cluster assignment of the undeleted project roles with status "U"
    	// created in the given project.
    	Query query = new Query();
    	OperationClusterFields operationClusterFields = new OperationClusterFields();
    	RoleFields roleFields = new RoleFields();
  		
     	FieldElement operationClusterRoleIdField = query.addMember(operationClusterFields.role().id(), "operation_Cluster_role_id");
     	
    	FieldElement clusterField = query.addMember(operationClusterFields.clusterName(), "clusterName");
    	FieldElement resourceValueField = query.addMember(operationClusterFields.resourceValue(), "resourceValue");
    	FieldElement roleIdField = query.addMember(roleFields.id(), "roleId");
    	FieldElement roleTitleField = query.addMember(roleFields.title(), "roleTitle"); 
    	FieldElement projectIdField = query.addMember(roleFields.createdInProject().id(), "roleProjectId"); 
        FieldElement roleDeletedField = query.addMember(roleFields.deleted(), "deleted");
        
        FieldElement roleTypeField = query.addMember(roleFields.type(), "roleType");
        FieldElement roleStatusField = query.addMember(roleFields.status(), "roleStatus");
        
        // This joins each cluster row to its owning role; without it the query would pair every
        // cluster with every role.
        query.addWhere(new EqualityClause(operationClusterRoleIdField, EqualityClause.EQUALS,roleIdField));       
        query.addWhere(new EqualityClause(clusterField, EqualityClause.NOT_EQUALS, "no_cluster"));
    	query.addWhere(new EqualityClause(projectIdField, EqualityClause.EQUALS,  projectId));
    	query.addWhere(new EqualityClause(roleDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    	query.addWhere(new EqualityClause(roleTypeField, EqualityClause.EQUALS, "Project"));
    	query.addWhere(new EqualityClause(roleStatusField, EqualityClause.EQUALS, "U"));
    	
        query.addSelect(clusterField);
        query.addSelect(resourceValueField);
        query.addSelect(roleIdField);
        query.addSelect(roleTitleField);
        
        // The selected columns are cluster name, resource value, role id and role title, in that
        // order.
        return  (OperationClusterList) query.execute(new OperationClusterList());
    }

    /**
     * Returns the list of all operations assigned to the specified role.
     *
     * @param roleId Specifies the role id.
     * @param includeCluster If true, include those operations that are
     * also assigned to a cluster.
     * @return Returns a Map of operations associated with the role. The key
     * contains value objects of type Operation and the value contains a set
     * of value objects of type Resource.
     */
    public Map listOperations(RoleKey roleId, boolean includeCluster) {

        List<RoleOperationData> roleOperationList;

        // Without includeCluster only rows stored under the "no_cluster" marker are read, so
        // operations that come from a cluster are left out.
        if (!includeCluster) {
            
        	roleOperationList = this.roleOperationRepo.findOperations(roleId.getGuid(), "no_cluster");

        } else {

            roleOperationList = this.roleOperationRepo.findAllOperations(roleId.getGuid());
        }

        HashMap map = new HashMap();

        for (RoleOperationData row : roleOperationList) {

            String operationName = row.getOperationName();
            String operationCategory = row.getOperationCategory();
            String objectTypeString = row.getObjectTypeId();

            String resourceId = row.getResourceName();
            String resourceValue = row.getResourceValue();

            ObjectType objectType = ObjectType.findObjectType(objectTypeString);

            // The map groups by Operation equality. Every key built here passes null for the last
            // two constructor arguments, so rows differing only in type, category and name stay
            // separate.
            Operation operation = new Operation(objectType, operationCategory, operationName, null, null);

            Resource resource = new Resource(resourceId, resourceValue);

            // The same operation on several resources yields one key whose set holds every
            // resource. Duplicate resources collapse as HashSet entries.
            if (map.containsKey(operation)) {

                // Operation and resource map has already been seen
                HashSet resourceList = (HashSet) map.get(operation);
                resourceList.add(resource);

            } else {

                // Create new role operation resource association
                HashSet resourceList = new HashSet();
                resourceList.add(resource);

                map.put(operation, resourceList);
            }
        }
        return map;
    }

    /**
     * Returns the list of eventq operation names assigned to the specified role.
     *
     * @param roleId Specifies the role id to list eventqueue operations
     * for.
     * @return Returns a List of operation names.
     */
    public List<String> listEventqOperations(String roleId)  {

        return this.roleOperationRepo.findEventqOperationsByRole(roleId);
    }

    /**
     * List all paths for the given role and repository.
     *
     * @param roleKey Specifies the role to list the paths for.
     * @param repositoryKey Specifies the repository to list the paths for.
     * @param activeOnly When true will only list active paths.
     * @param excludeRootPaths When true will not show a setting of root.
     * @return Returns a list of paths.
     * @throws NoSuchObjectException
     */
    public RolePathList listRolePaths(RoleKey roleKey, RepositoryKey repositoryKey, boolean activeOnly,
            boolean excludeRootPaths) throws NoSuchObjectException {

        return RolePathListQuery.executeForRepo(roleKey, repositoryKey.getGuid(), activeOnly, excludeRootPaths);
    }

    /**
     * Unlike listRolePaths, this is not limited to one repository and returns only root path
     * settings of the role.
     */
    public RolePathList listRootRolePaths(RoleKey roleKey) {
        return RolePathListQuery.executeRootOnly(roleKey);
    }

    /**
     * Replace the assigned paths of the given role in the given repository.
     *
     * @param roleKey Specifies the role to which the new paths are associated.
     * @param repsotiroyKey Specifies the repo to which the new paths are associated.
     * @param newRolePaths Specifies the RolePathRow objects that should now reside in the resource
     * list for this repo.
     */
    public void setRolePaths(RoleKey roleKey, RepositoryKey repsotiroyKey, RolePathList newRolePaths) {

        try {

            /*
             * Build map for the changes so we can do rapid changes without
             * lots of nested loops.
             */
            Map<String, RolePathRow> newRolePathMap = new HashMap<String, RolePathRow>();

            // A null list leaves the map empty, so every existing path of the role in this
            // repository is deleted below.
            if (newRolePaths != null) {

                for (Object obj : newRolePaths) {
                    RolePathRow settingRow = (RolePathRow) obj;
                    String path = settingRow.getValue();
                    // Rows with an empty value are skipped and never become paths.
                    if (!StringUtil.isEmpty(path)) {
                        // Keys are normalised to a leading slash so they compare against stored
                        // values, for example "trunk" and "/trunk" both map to "/trunk". If two
                        // rows normalise to the same path, the later row wins.
                        if (!path.startsWith("/")) {
                            path = "/" + path;
                        }

                        newRolePathMap.put(path, settingRow);
                    }
                }
            }

            boolean isModified = false;
            /*
             * Now apply the changes to the existing role paths of this
             * role in this repository.
             */
            Collection existingRolePaths = this.rolePathRepository.findByRoleAndRepository(roleKey.getGuid(), repsotiroyKey.getGuid());

            for (Object obj : existingRolePaths) {

                RolePath rolePathLocal = (RolePath) obj;

                String pathValue = rolePathLocal.getValue();

                // Matching is by exact path string after the normalisation above.
                if (newRolePathMap.containsKey(pathValue)) {

                    /*
                     * The existing RolePath object exists in the new list of paths.
                     * Remove it from the map.
                     */
                    RolePathRow row = newRolePathMap.remove(pathValue);

                    // An existing path is kept and only its type is changed when it differs, so
                    // its row stays in place.
                    if (!rolePathLocal.getType().equals(row.getType())) {
                        rolePathLocal.setType(row.getType());
                        isModified = true;
                    }

                } else {

                    /*
                     * This existing role path is no longer in the list of paths,
                     * so delete it.
                     */
                    this.rolePathRepository.remove(rolePathLocal);
                    isModified = true;
                }
            }

            /*
             * Now loop through the remaining entries of newRolePathMap and
             * add new role paths.
             */
            for (Map.Entry<String, RolePathRow> entry : newRolePathMap.entrySet()) {
                RolePathRow pathRow = entry.getValue();

                String path = entry.getKey();

                // New paths with a type outside ROLE_PATH_SUPPORTED_TYPES are dropped without
                // error and do not count as a change.
                if (RBACConstants.ROLE_PATH_SUPPORTED_TYPES.contains(pathRow.getType())) {

                    this.rolePathRepository.create(roleKey.getGuid(), repsotiroyKey, pathRow.getType(), path);

                    isModified = true;
                }
            }

            // The update event fires only when a path was removed, retyped or created.
            // Resubmitting the same list sends no event.
            if (isModified) {
                /*
                 * If this was modified, then send an update notification
                 * for the role paths.
                 */
                RolePathEvent.notifyUpdateOperation(roleKey, repsotiroyKey);
            }

        } catch (NoResultException e) {

            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the default user class role for a project.
     * @param projectPath The path of the project in which the
     * default user class role needs to be returned.
     */
    public RoleDO getUserClassRole(ProjectPath projectPath, Integer defaultUserClass) {

        try {

            // Both project lookups run without a user session, so no per-user check applies here.
            ProjectKey projectId = coreService.getProjectKey(projectPath, new UserSessionKey[0]);

            Project project = (Project) coreService.getProjectHandle(projectId);

            // A missing default user class role surfaces as NoResultException and is rethrown as a
            // system error. Callers iterating all classes therefore need a role for each one.
            Role role = this.roleRepository.findByDefaultUserClass(project.getId(), defaultUserClass);

            return convertRoleToDO(role);

        } catch (NoResultException e) {
            throw new SfSystemException(e);

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * This method creates the default user class role.
     */
    public RoleDO createUserClassRole(ProjectPath projectPath,Integer defaultUserClass) throws ObjectAlreadyExistsException {
    	
    	try {
    		
    		// The title embeds the class id, for example "Default User Class Role For 3".
    		RoleDO roleData = createRole( "Default User Class Role For "+defaultUserClass, projectPath, "Default User Class Role", true, false) ;   		

    		// Status "U" is set before saving. The default access level queries only count roles
    		// with status "U", so the new role is visible to them.
    		roleData.setStatus("U");
	    	saveRole(roleData);
	    	
	    	addDefaultUserClass(roleData.key(), defaultUserClass,projectPath);	    	
	    	
	    	// The role is read back after the class is attached so the returned object reflects
	    	// the stored state.
	    	roleData = getRole(roleData.key());
	    	
	    	return roleData; 

    	}catch (RoleNotFoundException e) {
    		
    		throw new com.galroto.ctf.base.SfSystemException(e);

    	} catch (VersionMismatchException e) {
    		
    		throw new com.galroto.ctf.base.SfSystemException(e);    
		
    	} catch (NameAlreadyExistsException e) {  		
    				
		} catch (RoleNotRequestableException e) {

		}
    	return null;
    }

    /**
     * This method finds the default access level of the operation in the given project
     * @param projectId Specifies the project for which default user class needs to be returned.
     * @param operation Specifies the operation for which default user class needs to be returned.
     * @param resource Specifies the resource of the operation for which default user class needs
     * to be returned.
     */
    public Integer getDefaultAccessLevel(ProjectKey projectId, Operation operation, Resource resource) {

        Query query = new Query();

        RoleFields role = new RoleFields();

        FieldElement defaultUserClassId = query.addMember(role.roleDefaultUserClasses().defaultUserClassId(), "default_user_class_id");
        // MIN picks the lowest default user class id among the roles that hold the operation. For
        // example, roles of classes 2 and 4 both granting it give 2.
        FieldElement minDefaultUserClassId = query.addOperator(Aggregators.MIN,defaultUserClassId, "min_class_id");
        FieldElement projectIdField    = query.addMember(role.createdInProject().id(), "project_id");
        FieldElement status         = query.addMember(role.status(), "status");
        FieldElement deleted               = query.addMember(role.deleted(), "deleted");
        FieldElement objectType    = query.addMember(role.roleOperations().objectTypeId(),"object_type");
        FieldElement operationCategory        = query.addMember(role.roleOperations().operationCategory(), "category");
        FieldElement operationName        = query.addMember(role.roleOperations().operationName(), "operation_name");
        FieldElement resourceName = query.addMember(role.roleOperations().resourceName(), "resource_name");
        FieldElement resourceValue = query.addMember(role.roleOperations().resourceValue(), "resource_value");

        query.addSelect(minDefaultUserClassId);

        // Only undeleted roles with status "U" created in this project count, and the operation
        // must match on type, category, name and exact resource.
        query.addWhere(new EqualityClause(projectIdField, EqualityClause.EQUALS, projectId.getGuid()));

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "U"));

        query.addWhere(new EqualityClause(objectType, EqualityClause.EQUALS, operation.getObjectType().getTypeString()));
        query.addWhere(new EqualityClause(operationCategory, EqualityClause.EQUALS,operation.getCategoryName()));
        query.addWhere(new EqualityClause(operationName, EqualityClause.EQUALS, operation.getName()));

        query.addWhere(new EqualityClause(resourceName, EqualityClause.EQUALS, resource.getResourceName()));
        query.addWhere(new EqualityClause(resourceValue, EqualityClause.EQUALS, resource.getResourceValue()));

        List result = query.selectSingle(null);

        // The aggregate yields a single row, so more than one is treated as a system error.
        if(result.size() > 1){
            throw new com.galroto.ctf.base.SfSystemException();
        }

        Integer minLevel = (Integer)result.get(0);

        // With no matching role MIN yields null, which maps to DEFAULT_USER_CLASS_NONE.
        if(minLevel==null){
            minLevel = RBACConstants.DEFAULT_USER_CLASS_NONE;
        }

        return minLevel;
    }

    /**
     * This method finds the default access level of the Cluster in the given project
     * @param projectId Specifies the project for which default user class needs to be returned.
     * @param cluster Specifies the cluster for which default user class needs to be returned.
     * @param resource Specifies the resource of the cluster for which default user class needs
     * to be returned.
     */
    public Integer getDefaultAccessLevel(ProjectKey projectId, String cluster, Resource resource) {

        // This is the cluster counterpart of the operation lookup: the lowest default user class
        // id among active project roles holding this cluster on this exact resource.
        Query query = new Query();

        RoleFields role = new RoleFields();

        FieldElement defaultUserClassId = query.addMember(role.roleDefaultUserClasses().defaultUserClassId(), "default_user_class_id");
        FieldElement minDefaultUserClassId = query.addOperator(Aggregators.MIN,defaultUserClassId, "min_class_id");
        FieldElement projectIdField    = query.addMember(role.createdInProject().id(), "project_id");
        FieldElement status         = query.addMember(role.status(), "status");
        FieldElement deleted               = query.addMember(role.deleted(), "deleted");
        FieldElement resourceName = query.addMember(role.operationClusters().resourceName(), "resource_name");
        FieldElement resourceValue = query.addMember(role.operationClusters().resourceValue(), "resource_value");
        FieldElement clusterName        = query.addMember(role.operationClusters().clusterName(), "cluster_name");

        query.addSelect(minDefaultUserClassId);

        query.addWhere(new EqualityClause(projectIdField, EqualityClause.EQUALS, projectId.getGuid()));

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "U"));

        query.addWhere(new EqualityClause(resourceName, EqualityClause.EQUALS, resource.getResourceName()));
        query.addWhere(new EqualityClause(resourceValue, EqualityClause.EQUALS, resource.getResourceValue()));

        query.addWhere(new EqualityClause(clusterName, EqualityClause.EQUALS, cluster));

        List result = query.selectSingle(null);

        if(result.size() > 1){
            throw new com.galroto.ctf.base.SfSystemException();
        }

        Integer minLevel = (Integer)result.get(0);

        if(minLevel==null){
            minLevel = RBACConstants.DEFAULT_USER_CLASS_NONE;
        }

        return minLevel;
    }
	
    /**
     * This method returns all the default user levels 
     * @return List containing all the default user levels
     */
	public List getAllDefaultUserClasses(){
		
 		// A new list is built per call, so callers may change it. The giveXToDefaultUserClass
 		// methods visit the classes in this order.
 		List list = new ArrayList();
	    list.add(RBACConstants.DEFAULT_USER_CLASS_ALL);
	    list.add(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED);
	    list.add(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
	    list.add(RBACConstants.DEFAULT_USER_CLASS_MEMBER);
	    
	    return list;
	}

    /**
     * This method gives the cluster to default user class and remove the cluster from the
     * non effective classes. This is a wrapper on top of addCluster and removeCluster.
     * @param projectKey Specifies the project for which cluster is added to default user class and removed from rejected default user classes.
     * @param cluster Specifies the cluster needs to be added.
     * @param resource Specifies the resource of the cluster to be added to default user classes.
     * @param defaultUserClassId specifies the default user class to which cluster needs to be added.
     */
	public void giveClusterToDefaultUserClass(ProjectKey projectKey, 
											String cluster,
											Resource resource,
											Integer defaultUserClassId) throws NoSuchObjectException, NoSuchOperationClusterException{										

		ProjectPath projectPath = coreService.getProjectPath(projectKey, new UserSessionKey[0]);

		List userClassList = getAllDefaultUserClasses();

		for (int i = 0; i < userClassList.size(); i++) {
				
			Integer currentDefaultUserClassId = (Integer)userClassList.get(i);
				
			RoleDO role = getUserClassRole(projectPath,currentDefaultUserClassId);

			// A class gets the cluster when the target is not NONE and its id is at least the
			// target id. Every other class loses it, for example target 2 keeps it on ids 2 and up
			// and removes it below. With NONE it is removed from every class.
			if (!defaultUserClassId.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)
				&& currentDefaultUserClassId.intValue() >= defaultUserClassId.intValue()) {
							
				try {
					addCluster(role.key(), cluster, resource);		
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				} catch (ObjectAlreadyExistsException e) {
					// Already assigned, nothing to do
				} catch (InvalidResourceException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				}
	           	
			}else{
				try {
					removeCluster(role.key(), cluster, resource);			
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);						
				}catch (NoSuchObjectException e){
				  // Nothing to remove so nothing to do
				}
			}
		}
	}
	
    /**
     * This method gives the operation to default user class and remove the operation from the
     * non effective classes. This is a wrapper on top of addOperation and removeOperation.
     * @param projectKey Specifies the project for which operation is added to default user class and removed from rejected default user classes.
     * @param operation Specifies the operation needs to be added.
     * @param resource Specifies the resource of the operation needs to be added.
     * @param defaultUserClassId specifies the default user class to which operation needs to be added.
     */
	public void giveOperationToDefaultUserClass(ProjectKey projectKey, 
												Operation operation,
												Resource resource,
												Integer defaultUserClassId) throws NoSuchObjectException{
						
		ProjectPath projectPath = coreService.getProjectPath(projectKey, new UserSessionKey[0]);
		
		/*
		 * Under the project groups branch the operation is always
		 * the project group view operation.
		 */
   		if (projectPath.getPathString().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getProjectPathString())) {
   			// Under the project groups branch the given operation is replaced before any role is
   			// touched, so add and remove act on the view operation.
   			operation = ProjectGroupType.CATEGORY_VIEW.VIEW;
   		}
		
		List userClassList = getAllDefaultUserClasses();
				
		for (int i = 0; i < userClassList.size(); i++) {
			
			Integer currentDefaultUserClassId = (Integer)userClassList.get(i);
			
			RoleDO role = getUserClassRole(projectPath,currentDefaultUserClassId);

			// The same threshold rule applies as for clusters: ids at or above the target get the
			// operation, all others and every class for NONE lose it.
			if (!defaultUserClassId.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)
				&& currentDefaultUserClassId.intValue() >= defaultUserClassId.intValue()) {
						
				try {
					addOperation(role, operation, resource);		
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				} catch (ObjectAlreadyExistsException e) {
					// Already assigned, nothing to do
				} catch (InvalidResourceException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				}
          	
			}else{
				try {
					removeOperation(role.key(), operation, resource);			
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);						
				}catch (NoSuchObjectException e){
				  // Nothing to remove so nothing to do
				}
			}
		}
		// Caches are flushed only after every class has been updated, so they are not rebuilt from
		// a half-applied state.
		RbacPermissionQuery.invalidateResourceCacheForPath(projectPath);
		accessControlService.flushVisibleProjectButtonsCache(projectKey, new UserSessionKey[0]);		
	}

    /**
     * Remove all operations and operation clusters associated with a Role.
     * @param roleId
     * @throws RoleNotFoundException 
     */
    public void clearPermissionsFromRole(RoleKey roleId) throws RoleNotFoundException {
        try {
            // Clusters are removed before single operations, with each cluster name or operation
            // removed once per resource it holds. A missing cluster or object becomes
            // SfSystemException, while RoleNotFoundException reaches the caller unchanged.
            Map clusters = listClusters(roleId, false, false);
            for(Iterator i = clusters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                String cluster = (String)entry.getKey();
                Set resources = (Set)entry.getValue();
                for(Iterator j = resources.iterator(); j.hasNext(); ) {
                    Resource resource = (Resource)j.next();
                    removeCluster(roleId, cluster, resource);
                }
            }

            Map operations = listOperations(roleId, false);
            for(Iterator i = operations.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                Operation operation = (Operation)entry.getKey();
                Set resources = (Set)entry.getValue();
                for(Iterator j = resources.iterator(); j.hasNext(); ) {
                    Resource resource = (Resource)j.next();
                    removeOperation(roleId, operation, resource);
                }
            }
        } catch (NoSuchOperationClusterException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Removes the clusters that roles hold on the named folder through a
     * folder, package, forum or task group resource, within the folder's project.
     *
     * @param folderPath FolderPath identifying the folder
     */
    public void removeClustersWithFolderResource(FolderPath folderPath) 
    {
        // Rows must match this full folder path as the resource value and the folder's project
        // path. Any of the four resource names qualifies.
        String resourceValue = folderPath.getFolderPathString();

        Query query = new Query();
        
        OperationClusterFields clusters = new OperationClusterFields();
        
        FieldElement roleField = query.addMember(clusters.role().id(), "roleId");
        FieldElement projectField = query.addMember(clusters.role().createdInProject().path(), "projectPath");
        FieldElement clusterNameField = query.addMember(clusters.clusterName(), "clusterName");
        FieldElement resourceNameField = query.addMember(clusters.resourceName(), "resourceName");
        FieldElement resourceValueField = query.addMember(clusters.resourceValue(), "resourceValue");
        
        OrCombiner resourceOr = new OrCombiner(new WhereElement[] {
                new EqualityClause(resourceNameField, EqualityClause.EQUALS, "folder"),
                new EqualityClause(resourceNameField, EqualityClause.EQUALS, "package"),
                new EqualityClause(resourceNameField, EqualityClause.EQUALS, "forum"),
                new EqualityClause(resourceNameField, EqualityClause.EQUALS, "taskGroup") });
        query.addWhere(resourceOr);
        query.addWhere(new EqualityClause(resourceValueField, EqualityClause.EQUALS, resourceValue));
        query.addWhere(new EqualityClause(projectField, EqualityClause.EQUALS, folderPath.getProjectPathString()));

        // The resource value is not selected because every row shares the value already held in
        // resourceValue, which is reused when each Resource is built.
        query.addSelect(roleField);
        query.addSelect(clusterNameField);
        query.addSelect(resourceNameField);
        
        List list = query.selectMultiple(null);

        for(Iterator i = list.iterator(); i.hasNext(); ) {
            Object[] objects = (Object[])i.next();
            RoleKey roleId = (RoleKey)objects[0];
            String clusterName = (String)objects[1];
            String resourceName = (String)objects[2];

            Resource resource = new Resource(resourceName, resourceValue);

            // The first failed removal is wrapped in SfSystemException and ends the loop, so the
            // rows after it are not processed.
            try {
                removeCluster(roleId, clusterName, resource);
            } catch(RoleNotFoundException e) {
                throw new SfSystemException(e);
            } catch(NoSuchOperationClusterException e) {
                throw new SfSystemException(e);
            } catch(NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
    }

	public void removeRolePaths(RepositoryKey repositoryKey) {
		try{
			// NoResultException is treated as an empty match. Each matching path is removed one at
			// a time.
			Collection<RolePath> rolePathLocals = rolePathRepository.findByRepositoryId(repositoryKey.getGuid());
			for(RolePath rolePathLocal : rolePathLocals){
			  rolePathRepository.remove(rolePathLocal);
			}
		}
		 catch (NoResultException e) {
			  // nothing to remove
		 }
	  }

	public void removeRolePaths(RoleKey roleKey) {
		try{
			// NoResultException is treated as an empty match, as in the repository-key overload.
			Collection<RolePath> rolePathLocals = rolePathRepository.findByRole(roleKey.getGuid());
			for(RolePath rolePathLocal : rolePathLocals){
			  rolePathRepository.remove(rolePathLocal);}
			}
		 catch (NoResultException e) {
			  // nothing to remove
		 }
	  }

    /**
     * List all the users who are apparently allowed to perform an operation on a
     * user data object.
     *
     * @param objectId The unique ID of the user data object
     * @param operation The operation to be checked
     */
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId,
                                        FolderPath folderPath,
                                        Operation operation)
        throws NoSuchObjectException {
        // This overload uses roleType 0 and passes a null raw filter.
        return listUsersWithAccess(projectId, objectId, folderPath, operation,
                                   0, null);
    }

    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId,
                                        FolderPath folderPath,
                                        Operation operation,
                                        int roleType, Filter rawfilter)
        throws NoSuchObjectException {
        // This overload applies no active-only restriction.
        return listUsersWithAccess( projectId, objectId, folderPath, operation, roleType, rawfilter, false);
    }

	public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId,
			                                        FolderPath folderPath,
			                                        Operation operation,
			                                        int roleType, Filter rawfilter,
			                                        boolean showActiveUsersOnly)
			        throws NoSuchObjectException {
		// Both startingAt and maxResults are passed as -1 to the full overload.
		return listUsersWithAccess(projectId, objectId, folderPath, operation, roleType, rawfilter, showActiveUsersOnly, -1, -1);
	}

    /**
     * List all the users who are allowed to perform an operation on a
     * user data object.
     *
     * @param projectId the unique ID of the project.
     * @param objectId the unique ID of the user data object or null.
     * @param folderPath path of the folder holding the object, or null.
     * @param operation the operation to be checked.
     * @param roleType 0: all group members, 1: also all site admins,
     *                 2: also member site admins, 3: assigned group members only
     *
     * @param showActiveUsersOnly when true, will list only active users
     *
     * @throws NoSuchObjectException the project specified, possibly the parent, or possibly the user data object does not exist.
     */
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, 
                                        FolderPath folderPath,
                                        Operation operation, 
                                        int roleType, Filter rawfilter,
                                        boolean showActiveUsersOnly,
                                        int startingAt, int maxResults)
        throws NoSuchObjectException {
        // The effective default access level picks the branch below. Any value outside the five
        // handled classes ends in SfSystemException.
        Integer defaultAccessLevel = getObjectVisibility(projectId, folderPath, operation);
        try{

          Filter filter;
          // Active-only takes precedence over the operation check. With no operation and no
          // active-only request, rawfilter is used alone, so the status filter on removed users is
          // not added.
          if  (showActiveUsersOnly){

             Filter sFilter = StringFilter.newEqualsFilter(UserListFilter.STATUS, UserStatus.ACTIVE.toString());
             filter = new FilterAndCombiner( new Filter[] {rawfilter, sFilter} );
          } else if (operation != null){
            Filter sFilter = StringFilter.newNotEqualsFilter(UserListFilter.STATUS, UserStatus.REMOVED.toString());
            filter = new FilterAndCombiner( new Filter[] {rawfilter, sFilter} );
          } else {
              filter = rawfilter;
          }
        UserList users;

        if (defaultAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)) {
            // The only groups whose members might have permission to the object are the ones to which
            // specifically assigned roles grant the operation listed in operation.
            if( isAppFolderKey(objectId) ) {            
			   // Application folder keys are listed through the general-permission query on
			   // folderPath. Every other object key goes through the per-object query below.
			   users = accessControlService.listUsersWithGeneralPermissionNoDefaultAccess(operation, folderPath, filter, false, true, startingAt, maxResults);
	           if (roleType == 1) {
	                // Catch all super users, but include user's status filter
	                UserList superUsers = listSiteAdmins(operation != null, filter, maxResults + 1);
	                // The merge keeps every row of the first list and adds only rows whose
	                // username is not already present.
	                users = mergeUserList(users, superUsers);
			   }
           }
           else {
			boolean projectMemberSuperusers = false;
			boolean allSuperusers = false;
			boolean projectMemberAssignable = false;
			boolean projectMemberAll = false;
			// Case 1 sets allSuperusers and falls through to case 0 to also set projectMemberAll.
			// Case 2 adds project-member superusers, and case 3 asks only for assignable members.
			// Any other roleType leaves all four flags false.
			switch (roleType) {
				case 1:
					allSuperusers = true;
                // fall through
				case 0:
					projectMemberAll = true;
					break;
				case 2:
					projectMemberSuperusers = true;
					projectMemberAll = true;
					break;
				case 3:
					projectMemberAssignable = true;
					projectMemberAll = false;
					break;
			}
			// List members of role roleType granted on objectId.
			users = accessControlService.listUsersWithPermissionOnObject(objectId, operation, filter, projectMemberSuperusers,
			                            allSuperusers, true, projectMemberAssignable, projectMemberAll, false,
			                            startingAt, maxResults);
			}


        } else if (defaultAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER)) {
            // Only the members of the project should have any chance to perform the operation
            users = (UserList) coreService.getActiveProjectMembers(projectId, filter, startingAt, maxResults);
            // Site admins are added only for roleType 1. Other role types leave the project member
            // list as it is.
            if (roleType == 1) {
                // Catch all super users
                UserList superUsers = listSiteAdmins(operation != null, filter, maxResults + 1);
                users = mergeUserList(users, superUsers);
            }
        } else if (defaultAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED)) {
            // Only non-restricted users are taken site-wide here. Restricted accounts can enter
            // only through the project member list merged below.
            Filter fl = BooleanFilter.newEqualsFilter(UserListFilter.IS_RESTRICTED_USER, Boolean.FALSE);
            Filter newFilter = new FilterAndCombiner( new Filter[] {fl, filter} );
            users = userService.listUsers(newFilter, maxResults+1, false, new UserSessionKey[]{});
            if (roleType == 1) {
                // Catch all super users
                UserList superUsers = listSiteAdmins(operation != null, filter, maxResults + 1);
                users = mergeUserList(users, superUsers);
            }
            // Catch members of the project that have restricted accounts
            UserList projectUsers = (UserList) coreService.getActiveProjectMembers(projectId, filter, startingAt, maxResults);
            // The site-wide list is passed first, so a project member already in it keeps that row
            // and the duplicate is dropped.
            users = mergeUserList(users, projectUsers);
        } else if (defaultAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED)) {
            // Neither this branch nor the next passes startingAt; only the size limit maxResults +
            // 1 is applied.
            users = userService.listUsers(filter, maxResults + 1, false, new UserSessionKey[]{});
        } else if (defaultAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_ALL)) {
            users = userService.listUsers(filter, maxResults+1, false, new UserSessionKey[]{});
        } else {
            throw new SfSystemException("Unexpected default user class: " + defaultAccessLevel);
        }

        return users;
        } catch(SearchQuerySyntaxException e){
        	throw new SfSystemException(e);
        }
    }

    /**
     * Callers pass operation != null as excludeRemovedUsers. Whenever an operation is given,
     * removed super users are therefore dropped even if filter would keep them.
     */
    private UserList listSiteAdmins(boolean excludeRemovedUsers, Filter filter, int maxResults) throws SearchQuerySyntaxException {

    	Filter sFilter = BooleanFilter.newEqualsFilter(UserListFilter.IS_SUPER_USER, Boolean.TRUE);
    	if (excludeRemovedUsers) {
    		Filter sFfilter = StringFilter.newNotEqualsFilter(UserListFilter.STATUS, UserStatus.REMOVED.toString());
    		sFilter  = new FilterAndCombiner( new Filter[] {sFilter, sFfilter, filter} );

    	} else {
    		sFilter  = new FilterAndCombiner( new Filter[] {sFilter,  filter} );
    	}
    	return userService.listUsers(sFilter, maxResults, false, new UserSessionKey[]{});

    }

    /**
     * List visibility level of an operation in a project, optionally on a folder.
     *
     * @param projectId
     * @param folderPath
     * @param operation
     */
    public Integer getObjectVisibility(ProjectKey projectId,
            FolderPath folderPath, Operation operation) {

        // Starting at NONE lets the project level alone decide when there is no folder or no
        // folder-type resource.
        Integer defaultUserClass = RBACConstants.DEFAULT_USER_CLASS_NONE;

        if (folderPath != null) {

            // Access levels are looked up on the prefix returned by getFolderPrefixPath(2), not on
            // the full path that was passed in.
            folderPath = folderPath.getFolderPrefixPath(2);

            // Pick out the folder default access from the list of resources.

            HashMap resourceMap =
                    appRegistryService.getAvailableResourceTypes(operation);

            for (Iterator i = resourceMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String name = (String) entry.getKey();
                String objectType = (String) entry.getValue();

                // If several resource names map to sfmain.Folder, the last one met in the HashMap
                // iteration decides, and that order is not fixed.
                if ("sfmain.Folder".equals(objectType)) {

                    Resource folderResource = new Resource(name, folderPath
                            .getFolderPathString());
                    defaultUserClass = getDefaultAccessLevel(projectId,
                            operation, folderResource);
                }
            }
        }

        // The project-wide level is read on the wildcard resource.
        Integer projectDefaultUserClass = getDefaultAccessLevel(projectId,
                operation, Resource.WILDCARD);

        // The lower of the folder and project levels applies, ignoring NONE
        if (defaultUserClass.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)) {
            // Here the folder gave NONE, so the project level is used as is, even if it is NONE
            // too.
            defaultUserClass = projectDefaultUserClass;
        } else if (!projectDefaultUserClass
                .equals(RBACConstants.DEFAULT_USER_CLASS_NONE)
                && (projectDefaultUserClass.intValue() < defaultUserClass
                        .intValue())) {
            // When both levels are set, the lower intValue wins. For example, a folder level of 3
            // and a project level of 2 give 2. A project level of NONE never overrides a folder
            // level.
            defaultUserClass = projectDefaultUserClass;
        }
        return defaultUserClass;
    }

    private UserList mergeUserList(UserList users, UserList additionalUsers) {
        UserList mergedUsers = new UserList();
        // The username is the identity key for removing duplicates, and the set is sized to the
        // first list.
        Set<String> checked = new HashSet<String>(users.size());
        Iterator it = users.iterator();
        while (it.hasNext()) {
            UserRow row = (UserRow) it.next();
            checked.add(row.getUsername());
            mergedUsers.add(row);
        }
        it = additionalUsers.iterator();
        while (it.hasNext()) {
            UserRow row = (UserRow) it.next();
            if (checked.contains(row.getUsername()))
                continue;
            mergedUsers.add(row);
        }
        return mergedUsers;
    }

    /**
     * Checks whether another undeleted role in the role's project already
     * has the role's title.
     *
     * @param role role data object to be checked
     */

    private boolean titleNameAvailable(RoleDO role) {

        Query query = new Query();
        RoleFields dbRole = new RoleFields();
        FieldElement roleTitle = query.addMember(dbRole.title(), "title");
        // The clause with 1 on the role id keeps the role itself out of the match, so only other
        // roles can clash.
        FieldElement roleId = query.addMember(dbRole.id(), "roleId");
        FieldElement projectId = query.addMember(dbRole.createdInProject()
                .id(), "projectId");
        FieldElement deleted = query.addMember(dbRole.deleted(), "isdeleted");

        query.addWhere(new EqualityClause(roleTitle, EqualityClause.EQUALS,
                role.getTitle()));
        
        // Deleted roles are excluded, so their titles do not count as taken.
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        
        query.addWhere(new EqualityClause(roleId, EqualityClause.NOT_EQUALS,
                role.getId().getGuid()));
        
        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS,role
               .getCreatedInProjectId().getGuid()));
      
        query.addSelect(roleTitle);

        List result = query.selectSingle(null);

        // True means another undeleted role in the same project already uses this title.
        if(result.size() >0 ) {
            return true;
        } else {
            return false;
        }

    }
    
    private boolean isAppFolderKey(ObjectKey objectId){
	    boolean isAppFolderKey = false;
	    
	    // A null objectId fails every instanceof test and yields false.
	    if(objectId instanceof DiscussionAppFolderKey || objectId instanceof TrackerAppFolderKey ||
	    	objectId instanceof TaskAppFolderKey || objectId instanceof DocumentAppFolderKey || 
	    	objectId instanceof ScmAppFolderKey || objectId instanceof FrsAppFolderKey || 
	    	objectId instanceof PlanningAppFolderKey || objectId instanceof NewsAppFolderKey || 
	    	objectId instanceof PageAppFolderKey || objectId instanceof WikiAppFolderKey || 
	    	objectId instanceof LinkedApplicationAppFolderKey || objectId instanceof ReportingAppFolderKey || 
	    	objectId instanceof CategorizationAppFolderKey){
	    	isAppFolderKey = true;
	    }
	    
	    return isAppFolderKey;
    }

	public Role findById(String roleId) throws NoSuchObjectException {
		try {
			// NoResultException is turned into NoSuchObjectException carrying the requested id.
			return roleRepository.find(roleId);
		} catch (NoResultException e) {
			throw new NoSuchObjectException(roleId);
		}
	}

	public Role findByTitle(String project_id, String title) throws NoSuchObjectException {
	    try {
			// Any exception from the lookup, whatever its cause, is reported as
			// NoSuchObjectException carrying the title.
			return roleRepository.findByTitle(project_id, title);
		} catch (Exception e) {
			throw new NoSuchObjectException(title);
		}
	}
    
    /**
     * Get the quickRoleUser. It calls the UserService and retrieves the User Data Object
     *
     * @param inRole - The Role whose quickRoleUser needs to be retrieved
     * @return UserDO - Returned User Data Object
     */
    private UserDO getQuickRoleUserLocal(Role inRole) {
        // When the role holds no quick-role user value, null is returned without a lookup. A
        // stored key whose user cannot be found becomes SfSystemException.
        if (!StringUtil.isEmpty(inRole.getQuickRoleUser())) {
            try {
                return userService.getUserDataByUserKey(
                       new UserKey(inRole.getQuickRoleUser()), false, false, new UserSessionKey[]{});
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
        return null;
    }
    
    /**
     * Get the createdInProject. It calls the CoreService and retrieves the Project
     *
     * @param inRole - The Role whose relation to Project needs to be retrieved
     * @return Project - Returned Project
     */
    public Project getCreatedInProjectLocal(Role inRole) {
        // When the role holds no project value, null is returned without a lookup. A stored key
        // whose project cannot be found becomes SfSystemException.
        if (!StringUtil.isEmpty(inRole.getCreatedInProject())) {
            try {
                return coreService.getProjectLocal(
                	   new ProjectKey(inRole.getCreatedInProject()));
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
        return null;
    }    

	/**
	 * Get the group. This calls the GroupService and retrieves the Group
	 *
	 * @param inAssignedTo - The RoleGroup whose group needs to be retrieved
	 * @return Group - Returned Group
	 */
	public Group getGroupLocal(RoleGroup inAssignedTo) {
	    // When the assignment holds no group value, null is returned without a lookup. A stored
	    // key whose group cannot be found becomes SfSystemException.
	    if (!StringUtil.isEmpty(inAssignedTo.getGroup())) {
	        try {
	            return groupService.getGroupHandle( new GroupKey(inAssignedTo.getGroup()), new UserSessionKey[]{} );
	        } catch (NoSuchObjectException e) {
	            throw new SfSystemException(e);
	        }
	    }
	    return null;
	}

	public boolean isUserInRoles(String userId, List<String> roleIds) {
		boolean result;
		
		result = roleUserRepository.isUserInRoles(userId, roleIds);
		
		return result;
	}
}
