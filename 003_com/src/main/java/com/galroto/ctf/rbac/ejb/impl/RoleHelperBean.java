package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.repository.FieldRoleFilterRepository;
import com.galroto.ctf.field.repository.TransitionRoleRepository;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.repository.OperationClusterRepository;
import com.galroto.ctf.rbac.repository.RoleAutoGrantRepository;
import com.galroto.ctf.rbac.repository.RoleDefaultUserClassRepo;
import com.galroto.ctf.rbac.repository.RoleGroupRepository;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.galroto.ctf.rbac.repository.RolePathRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.rbac.repository.RoleUserRepository;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.ProjectDescriptionPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class RoleHelperBean {

	private static final String PROJECT_GROUP_ADMIN_ROLE_TITLE = "Project Group Founder - System";

	private static final String PROJECT_GROUP_ADMIN_ROLE_DESCRIPTION = "Project Group Founder/Administrator";

	private static final String PROJECT_GROUP_ADMIN_CLUSTER = "sitewide_project_group_admin";

	private static final String SOURCECODE_VIEW_ROLE_DESCRIPTION = "Read-only access to all source code repositories in all projects";

	@Inject
	TransitionRoleRepository tRoleRepo;

	@Inject
	RoleRepository roleRepository;

	@Inject
	RoleGroupRepository roleGroupRepository;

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

	@EJB
	CoreService coreService;

	@EJB
	AuthenticationService authService;

	@EJB
	CacheService cacheService;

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

	@Resource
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
					scViewRole = (Role) roleRepository.find(role.getId()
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
					pgAdminRole = (Role) roleRepository.find(role.getId()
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
			Role role = (Role) roleRepository.find(roleId.getGuid());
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
				0,
				QueryConstants.BOOLEAN_FALSE));
		// Quick roles are excluded here: only roles with no quick-role user are listed.
		rolesQuery.addWhere(new NullClause(quickRoleUserId,
				0));
		rolesQuery.addWhere(new EqualityClause(rolesQuery
				.getFieldElement("projectPathString"),
				0, projectPath
						.getProjectPathString()));
		// Only status "A" roles are listed, so the status "S" system roles created above never
		// appear in project role lists.
		rolesQuery
				.addWhere(new EqualityClause(rolesQuery.getFieldElement("status"),
						0, "A"));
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
				0,
				QueryConstants.BOOLEAN_FALSE));
		rolesFromParentQuery.addWhere(new NullClause(quickRoleUserId,
				0));
		rolesFromParentQuery.addWhere(new EqualityClause(rolesFromParentQuery
				.getFieldElement("status"),
				0, "A"));

		// Restrict to project roles; the ancestor join below selects those
		// created in the parent and ancestor projects.
		rolesFromParentQuery.addWhere(new EqualityClause(rolesFromParentQuery
				.getFieldElement("type"), 0,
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
				0, projectPath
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

}
