package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IProject;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleAutoGrant;
import com.galroto.ctf.rbac.model.RoleUser;
import com.galroto.ctf.rbac.repository.RoleAutoGrantRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.rbac.repository.RoleUserRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.services.access.rbac.CannotRequestRoleException;
import com.jalvinex.sf.server.services.access.rbac.DuplicateRoleRequestException;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class RoleHelperBean {
	@Inject
	RoleRepository roleRepository;

	@Inject
	RoleAutoGrantRepository roleAutoGrantRepo;

	@Inject
	RoleUserRepository roleUserRepository;

	@Inject
	RoleRequestHelperBean mRoleRequestHelperLocal;

	@EJB
	UserService userService;

	@EJB
	CoreService coreService;

	@EJB
	AuthenticationService authService;

	@EJB
	CacheService cacheService;

	@EJB
	AccessControlService accessControlService;

	@Resource
	private EJBContext context;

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
				addUser((RoleKey) roleDO.getId(), username, projectPath);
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
			Role role = (Role) roleRepository.find(roleId);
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
			Role role = (Role) roleRepository.find(roleId);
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
			Role role = (Role) roleRepository.find(roleId);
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
			role = (Role) roleRepository.find(roleKey.getGuid());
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

			Role role = (Role) roleRepository.find(roleId.getGuid());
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
					role = (Role) roleRepository.find(roleId.getGuid());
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
}
