/*
 * Stores, reads and deletes named string values attached to any platform object inside an
 * integration data namespace. Each public call first checks permission, choosing the rule by the
 * runtime type of the object key, and super users skip that check. Writes and deletes use
 * checkObjectLevelPermission, and reads use checkObjectLevelPermissionForView. The namespace is
 * then resolved from its key, and values are found by namespace, object GUID and value name. Most
 * permission helpers turn a key into a project path through CoreService and PathHelper and then
 * ask AccessControlService to check an operation there; roles, teams and news posts use their own
 * project lookups.
 */
package com.galroto.ctf.integrationdata.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integrationdata.model.IntegrationDataNamespace;
import com.galroto.ctf.integrationdata.model.IntegrationDataValue;
import com.galroto.ctf.integrationdata.repository.IntegrationDataNamespaceRepository;
import com.galroto.ctf.integrationdata.repository.IntegrationDataValueRepository;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectQuery;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.DatamartAppFolderKey;
import com.jalvinex.sf.server.types.DocumentAppFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.FrsAppFolderKey;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.IntegrationKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.NewsPostKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.PageAppFolderKey;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectGroupKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.RootFolderKey;
import com.jalvinex.sf.server.types.ScmAppFolderKey;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.SysToolsKey;
import com.jalvinex.sf.server.types.TaskGroupKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope gives each injection point its own instance; the bean holds only injected
 * repositories and services and reads the current user from AuthenticationService on every call.
 */
@Dependent
public class IntegrationDataValueHelperBean {

	@Inject
	IntegrationDataNamespaceRepository integrationDataNamespaceRepository;
	
	@Inject
	IntegrationDataValueRepository integrationDataValueRepository;	
	
	/**
	 * coreService supplies object paths and folder data, rBACService loads roles,
	 * accessControlService performs the permission checks and authService provides the current
	 * user.
	 */
	@EJB
    CoreService coreService;
	
	@EJB
    RBACService rBACService;	
    
    @EJB
    AccessControlService accessControlService;
    
    @EJB
    AuthenticationService authService;    
	
    /**
     * Permission is checked before the namespace is resolved, so a caller without rights is
     * refused even if the namespace key is unknown; an unknown key then surfaces from the
     * namespace lookup as NoSuchObjectException.
     */
    public void setData(IntegrationDataNamespaceKey namespaceKey,
            ObjectKey objectId, String name, String value) throws NoSuchObjectException, RBACPermissionDeniedException  {    
    	checkObjectLevelPermission(objectId);
    	IntegrationDataNamespace namespace = getNamespace(namespaceKey);
    	addOrUpdateValue(namespace, objectId, name, value);
    }

    /**
     * Works as an upsert: if findByName locates a value for this namespace, object GUID and name,
     * its text is replaced through setValue; only a NoSuchObjectException from the lookup leads to
     * a new row through create.
     */
    private void addOrUpdateValue(IntegrationDataNamespace namespace, ObjectKey objectId, String name,
			String value) {
		try {
			IntegrationDataValue idv = integrationDataValueRepository.findByName(namespace, objectId.getGuid(), name);
			idv.setValue(value);
		} catch (NoSuchObjectException e) {
			try {
				integrationDataValueRepository.create(namespace, objectId, name, value);
			} catch (RuntimeException e1) {
				// If a row with the same namespace, object and name appears between findByName and
				// create, create can fail. When the cause's text contains "unique constraint" the
				// failure is rewrapped as SfSystemException; any other RuntimeException, including
				// one with no cause, is rethrown unchanged.
				if (e1.getCause() != null && (e1.getCause().toString()).contains("unique constraint")) {
					throw new SfSystemException("unique constraint violated", e1);
				}
				throw e1;
			}
			
		}
	}

	/**
	 * Checks permission and resolves the namespace once, then upserts each entry in the map's
	 * iteration order. An empty map writes nothing but still runs both checks, and a failure
	 * partway leaves earlier entries already passed to the repository.
	 */
	public void setData(IntegrationDataNamespaceKey namespaceKey,
            ObjectKey objectId, NamedValues data) throws NoSuchObjectException, RBACPermissionDeniedException {
    	checkObjectLevelPermission(objectId);
    	IntegrationDataNamespace namespace = getNamespace(namespaceKey);
    	for (Iterator i = data.keySet().iterator(); i.hasNext();) {
			// Keys are cast to String, and each value is read back from the map by that key.
			String name = (String)i.next();
			String value = data.get(name);
	    	addOrUpdateValue(namespace, objectId, name, value);
		}
    }


	/**
	 * Every name must exist: removeValue turns a missing value into SfSystemException, which stops
	 * the loop after the earlier names are already removed. An empty array runs only the
	 * permission and namespace checks.
	 */
	public void removeData(IntegrationDataNamespaceKey namespaceKey,
            ObjectKey objectId, String[] names) throws NoSuchObjectException, RBACPermissionDeniedException {
    	checkObjectLevelPermission(objectId);
    	IntegrationDataNamespace namespace = getNamespace(namespaceKey);
    	for (int i=0; i<names.length; i++) {
			String name = names[i];
			removeValue(namespace, objectId, name);
		}
    }

	public String getData(IntegrationDataNamespaceKey namespaceKey,
            ObjectKey objectId, String name) throws NoSuchObjectException, RBACPermissionDeniedException {
		// The super-user bypass is done here because checkObjectLevelPermissionForView has no such
		// check of its own, unlike the write path, whose check handles it internally.
		User currentUser = authService.getCurrentUserPOJO();
		if (!currentUser.isSuperUser()) {
			checkObjectLevelPermissionForView(objectId);
		}
    	IntegrationDataNamespace namespace = getNamespace(namespaceKey);
    	// A missing value propagates from findByName as NoSuchObjectException rather than
    	// returning null.
    	IntegrationDataValue value = integrationDataValueRepository.findByName(namespace, objectId.getGuid(), name);
    	return value.getValue();
    }

	/**
	 * Returns all of the object's values in the namespace as a NamedValues map keyed by value
	 * name.
	 */
	public NamedValues getData(IntegrationDataNamespaceKey namespaceKey,
            ObjectKey objectId) throws NoSuchObjectException, RBACPermissionDeniedException {
		User currentUser = authService.getCurrentUserPOJO();
		if (!currentUser.isSuperUser()) {
			checkObjectLevelPermissionForView(objectId);
		}
    	IntegrationDataNamespace namespace = getNamespace(namespaceKey);
    	Collection values = integrationDataValueRepository.findByObject(namespace, objectId.getGuid());
    	// A null collection is reported as NoSuchObjectException, while an empty collection skips
    	// the loop and returns an empty NamedValues.
    	if (values == null) {
    		throw new NoSuchObjectException("No data found for object " + objectId.getGuid());
    	}
    	NamedValues namedValues = new NamedValues();
    	for (Iterator i = values.iterator(); i.hasNext();) {
			IntegrationDataValue value = (IntegrationDataValue)i.next();
			// If two values shared a name, put would keep the one iterated last.
			namedValues.put(value.getName(), value.getValue());
		}
    	return namedValues;
    }


	/**
	 * A missing value is wrapped in an unchecked SfSystemException instead of being rethrown as
	 * the checked NoSuchObjectException, so removeData does not declare it for that case.
	 */
	private void removeValue(IntegrationDataNamespace namespace, ObjectKey objectId, String name) {
		try {
			IntegrationDataValue value = integrationDataValueRepository.findByName(namespace, objectId.getGuid(), name);
			integrationDataValueRepository.remove(value);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Namespaces are found by the GUID held in the key, not by name.
	 */
	private IntegrationDataNamespace getNamespace(IntegrationDataNamespaceKey namespaceKey) throws NoSuchObjectException {
		return integrationDataNamespaceRepository.findById(namespaceKey.getGuid());
	}
	
	  /**
	   * Picks the operation to check from the key's runtime type, and the first matching
	   * instanceof wins. The more specific folder keys are therefore tested inside the FolderKey
	   * branch before the general cases. Super users skip every check.
	   */
	  private void checkObjectLevelPermission(ObjectKey objectId) throws NoSuchObjectException, RBACPermissionDeniedException {
		  User currentUser = authService.getCurrentUserPOJO();
		  if (!currentUser.isSuperUser()) {
	        // Items and users need edit.edit. For a UserKey, the string overload of
	        // checkPermission ignores the operation and applies its own rule: the caller must be
	        // the user, a super user or a general user editor.
	        if (objectId instanceof ItemKey || objectId instanceof UserKey) {
	        	checkPermission(objectId, "edit.edit");
	      } else if (objectId instanceof FolderKey) {
	        // Planning folders are checked for admin.admin on their parent folder, not on the
	        // folder itself.
	        if (objectId instanceof PlanningFolderKey) {
	        	checkParentFolderPermission(objectId, "admin.admin");
	        } else if (objectId instanceof FrsAppFolderKey) {
	        	// FRS, SCM, wiki and page app folders each need the create operation of their own
	        	// kind, for example creating a package for an FRS app folder.
	        	checkPermission(objectId, FrsAppFolderType.CATEGORY_CREATE.CREATE_PACKAGE);
	        } else if (objectId instanceof ScmAppFolderKey) {
	        	checkPermission(objectId, ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
	        } else if (objectId instanceof WikiAppFolderKey) {
	        	checkPermission(objectId, WikiAppFolderType.CATEGORY_CREATE.CREATE_WIKI_PAGE);
	        } else if (objectId instanceof PageAppFolderKey) {
	        	checkPermission(objectId, PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE);
	        } else if (objectId instanceof RepositoryKey
	            || objectId instanceof PackageKey
	            || objectId instanceof ReleaseKey
	            || objectId instanceof ForumKey
	            || objectId instanceof TopicKey
	            || objectId instanceof DocumentFolderKey
	            || objectId instanceof TrackerKey
	            || objectId instanceof TaskGroupKey
	            || objectId instanceof CategoryKey) {
	            	// These container keys are reached only when they are also FolderKey
	            	// instances, and they need edit.edit.
	            	checkPermission(objectId, "edit.edit");
	          } else {
	            	// Root, datamart and document app folders need project admin, page keys need
	            	// edit.editPage, and any other folder type falls back to admin.admin.
	            	if(objectId instanceof RootFolderKey ||
	            		objectId instanceof DatamartAppFolderKey ||
	            		objectId instanceof DocumentAppFolderKey) {
	            		checkPermission(objectId, ProjectType.CATEGORY_ADMIN.ADMIN);
	            	} else if (objectId instanceof PageKey) {
	            			checkPermission(objectId, "edit.editPage");
	                	} else{
	                	checkPermission(objectId, "admin.admin");
	            		}
	          		}
	        } else if (objectId instanceof ProjectKey) {
	                // Projects and the system tools key both need the project-level admin
	                // operation.
	                checkPermission(objectId, ProjectType.CATEGORY_ADMIN.ADMIN);
	        	} else if (objectId instanceof SysToolsKey) {
	            checkPermission(objectId, ProjectType.CATEGORY_ADMIN.ADMIN);
	        		} else if (objectId instanceof RoleKey) {
	      		    // Roles are checked in the project where the role was created, not through the
	      		    // key's object path.
	      		    checkRolePermission(objectId, RoleType.CATEGORY_EDIT.EDIT);
	        		} else if (objectId instanceof ProjectGroupKey) {
	            // Project groups need admin.admin, and integrations need the SCM edit operation of
	            // the integration type.
	            checkPermission(objectId, "admin.admin");
	        		} else if (objectId instanceof IntegrationKey) {
	            checkPermission(objectId, IntegrationType.CATEGORY_EDIT.EDIT_SCM);
	        		} else if (objectId instanceof TeamKey) {
	            // Teams use the owner-or-project-admin rule instead of an operation lookup.
	            checkTeamEditPermission(objectId);
	        	} else{
	            	// Any key type not matched above defaults to edit.edit.
	            	checkPermission(objectId, "edit.edit");
	    		}
		  	}
	    }

	    /**
	     * Check that current user has permission to edit objectId's parent folder
	     *
	     * @param objectId    the object id
	     * @param operationName the operation object, as a string constant (e.g. "view.view")
	     */
	    private void checkParentFolderPermission(ObjectKey objectId,
	                                             String operationName)
	            throws NoSuchObjectException, RBACPermissionDeniedException {
	        // The cast holds because the only caller passes PlanningFolderKey values from inside
	        // the FolderKey branch. The operation is resolved against the parent's type and
	        // checked on the parent's project path, so rights on the folder itself are not
	        // consulted.
	        FolderDO folderDO = coreService.getFolderData((FolderKey) objectId);
	        ObjectKey parentObjectId = folderDO.getParentFolderId();

	        // use current context to get the project path
	        Path path = coreService.getObjectPath(parentObjectId);
	        
	        // check for permission
	        Operation adminOperation;
	        try {
	            // An operation name that the parent's type does not define becomes an
	            // SfSystemException, not a permission denial.
	            adminOperation = parentObjectId.getObjectType().findOperationByName(operationName);
	        } catch (NoSuchOperationException e) {
	            throw new SfSystemException("No such operation for this given object type");
	        }
	        accessControlService.checkPermission(PathHelper.getProjectPath(path),
	                adminOperation, parentObjectId);
	    }

	    /**
	     * Check that current user has permission to do operation on objectId in current project.
	     * For users, only a super user, the user itself or a user with general user edit
	     * permission may edit.
	     *
	     * @param objectId      the object id
	     * @param operationName the operation object, as a string constant (e.g. "view.view")
	     */
	    private void checkPermission(ObjectKey objectId, String operationName)
	            throws NoSuchObjectException, RBACPermissionDeniedException {

	        // A UserKey is checked without any project path. It is allowed for a super user, for
	        // the user whose id equals the key's GUID, or for anyone with user edit permission on
	        // the root project path; operationName plays no part here.
	        if (objectId instanceof UserKey) {
	            User currentUser = authService.getCurrentUserPOJO();
	            if (!currentUser.isSuperUser() && !currentUser.getId().equals(objectId.getGuid())
	                    && !accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH,
	                            UserType.CATEGORY_EDIT.EDIT)) {
	                throw new RBACPermissionDeniedException("Users can't edit data without having edit permission.");
	            }
	        } else {
	            // use current context to get the project path
	            Path path = coreService.getObjectPath(objectId);

	            // check for permission
	            Operation operation;
	            try {
	                // A name such as "edit.edit" is resolved to an Operation of the key's own
	                // object type, and a type that does not define it yields SfSystemException.
	                operation = objectId.getObjectType().findOperationByName(operationName);
	            } catch (NoSuchOperationException e) {
	                throw new SfSystemException("No such operation for this given object type");
	            }
	            accessControlService.checkPermission(PathHelper.getProjectPath(path),
	                    operation, objectId);
	        }
	    }

	    /**
	     * Check that current user has permission to do operation on objectId in current project.
	     *
	     * @param objectId      the object id
	     * @param operationName the operation object
	     */
	    private void checkPermission(ObjectKey objectId,
	                                 Operation operationName)
	            throws NoSuchObjectException, RBACPermissionDeniedException {

	        // use current context to get the project path
	        Path path = coreService.getObjectPath(objectId);

	        // check for permission
	        accessControlService.checkPermission(PathHelper.getProjectPath(path),
	                operationName, objectId);
	    }

	    /**
	     * Check role level permissions
	     * @param objectKey   Role type objectKey
	     * @param operationName   operation to be performed
	     * @throws RBACPermissionDeniedException
	     * @throws NoSuchObjectException
	     */
	    private void checkRolePermission(final ObjectKey objectKey,
	                                     final Operation operationName)
	            throws RBACPermissionDeniedException, NoSuchObjectException {
	        // The generic key is rewrapped as a RoleKey for the RBAC lookup, and a missing role is
	        // reported as NoSuchObjectException with the RoleNotFoundException as its cause.
	        final RoleKey roleId = new RoleKey(objectKey);
	        RoleDO roleDO = null;
	        try {
	            roleDO = rBACService.getRole(roleId);
	        } catch (final RoleNotFoundException e) {
	            throw new NoSuchObjectException("Invalid Role id", e);
	        }
	        // The check runs in the role's creating project, with the role itself as the target.
	        final ProjectPath projectPath = roleDO.getCreatedInProject();
	        accessControlService.checkPermission(projectPath, operationName, roleId);
	    }

	    /**
	     * Has no super-user bypass of its own, so both getData methods skip calling it for super
	     * users.
	     */
	    private void checkObjectLevelPermissionForView(
	            ObjectKey objectKey)
	            throws NoSuchObjectException, RBACPermissionDeniedException {

	        // Planning folders need tracker-folder view, news posts need project view, planning
	        // app folders need planning admin, root folders need project admin, teams need project
	        // membership and roles need role view. Everything else goes through "view.view", where
	        // a UserKey follows the same self-or-editor rule as editing.
	        if (objectKey instanceof PlanningFolderKey) {
	        	checkPermission(objectKey, TrackerAppFolderType.CATEGORY_VIEW.VIEW);
	        } else if (objectKey instanceof NewsPostKey) {
	        	checkNewsPermission(objectKey, ProjectType.CATEGORY_VIEW.VIEW);
	        } else if (objectKey instanceof PlanningAppFolderKey) {
	        	checkPermission(objectKey, PlanningAppFolderType.CATEGORY_ADMIN.ADMIN);
	        } else if (objectKey instanceof RootFolderKey) {
	        	checkPermission(objectKey, ProjectType.CATEGORY_ADMIN.ADMIN);
	        } else if (objectKey instanceof TeamKey) {
	        	checkTeamViewPermission(objectKey);
	        } else if (objectKey instanceof RoleKey) {
	        	checkRolePermission(objectKey, RoleType.CATEGORY_VIEW.VIEW);
	        } else {
	        	checkPermission(objectKey, "view.view");
	        }
	    }

	    /**
	     * Team edit permission.
	     * Team edit is allowed only if logged in user is team owner or project admin
	     *
	     * @param objectKey
	     * @throws NoSuchObjectException
	     * @throws RBACPermissionDeniedException
	     */
	    private void checkTeamEditPermission(final ObjectKey objectKey)
	            throws NoSuchObjectException, RBACPermissionDeniedException {
	        Team teamData;
	        // The team service and user service are obtained by static lookup rather than
	        // injection, once per call.
	        final TeamService teamService = ServiceUtil.getTeamService();
	        final User currentUser = authService.getCurrentUserPOJO();
	        final com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil
	                .getInstance().getNewUserService();

	        try {
	            // A PermissionDeniedException while loading the team is reported as
	            // NoSuchObjectException carrying the team's GUID.
	            teamData = teamService.getTeamData(objectKey.getGuid());
	        } catch (final PermissionDeniedException e1) {
	            throw new NoSuchObjectException(objectKey.getGuid());
	        }

	        // To check permissions in the context of project, here project object
	        // for a given team
	        final ProjectKey projectKey = new ProjectKey(teamData.getProjectId());
	        // The team's project, built from its project id, is the context for the admin check,
	        // and its project path serves as both the location and the target.
	        final Path path = coreService.getObjectPath(projectKey);
	        final ProjectPath currentProjectPath = PathHelper.getProjectPath(path);

	        final boolean isAdmin = accessControlService.hasPermission(currentProjectPath,
	                ProjectType.CATEGORY_ADMIN.ADMIN, currentProjectPath);

	        // Without project admin, the caller must be the team owner. The owner's user id is the
	        // user type prefix followed by the surrogate id, for example prefix plus "42". That
	        // id's username is looked up and compared with the current username, and a surrogate
	        // id of 0 means no owner and is denied.
	        if (!isAdmin) {
	            // check if current user is team owner
	            final String teamOwnerId = UserType.getType().getPrefix()
	                    + String.valueOf(teamData.getTeamOwnerSurrogateId());
	            // if either team owner id is not set or if current user is not team owner
	            if (teamData.getTeamOwnerSurrogateId() == 0
	                    || !currentUser.getUsername().equals(
	                            userService.getUsername(teamOwnerId))) {
	                // Refusal here is an unchecked SfSystemException, not
	                // RBACPermissionDeniedException, so callers see it as a system failure.
	                throw new SfSystemException(
	                        "Permission denied : Current user "
	                                + "is not team owner or project admin to edit team data ");
	            }
	        }
	    }

	    /**
	     * Team view permission.
	     * Team view is allowed only if logged in user is member of the project to which team belongs to.
	     *
	     * @param objectKey
	     * @throws NoSuchObjectException
	     * @throws RBACPermissionDeniedException
	     */
	    private void checkTeamViewPermission(ObjectKey objectKey)
	            throws NoSuchObjectException, RBACPermissionDeniedException {
	        final User currentUser = authService.getCurrentUserPOJO();

	        Team teamData;
	        final TeamService teamService = ServiceUtil.getTeamService();

	        try {
	            // As in the edit check, a PermissionDeniedException while loading the team is
	            // reported as NoSuchObjectException with the team's GUID.
	            teamData = teamService.getTeamData(objectKey.getGuid());
	        } catch (final PermissionDeniedException e1) {
	            throw new NoSuchObjectException(objectKey.getGuid());
	        }

	        // To check permissions in the context of project, here project object
	        // for a given team
	        final ProjectKey projectKey = new ProjectKey(teamData.getProjectId());
	        final Path path = coreService.getObjectPath(projectKey);
	        final ProjectPath currentProjectPath = PathHelper.getProjectPath(path);

	        // Project admins pass straight away; anyone else must be found among the project's
	        // members.
	        final boolean isAdmin = accessControlService.hasPermission(currentProjectPath,
	                ProjectType.CATEGORY_ADMIN.ADMIN, currentProjectPath);
	        if (!isAdmin) {
	            ProjectMemberList projectMemberList = null;
	            // The filter matches members by exact username, so any row in the result means the
	            // current user belongs to the project.
	            final Filter projectMemberFilter = StringFilter
	                    .newEqualsFilter(UserListFilter.USERNAME,
	                            currentUser.getUsername());
	            try {
	                projectMemberList = ProjectQuery.executeProjectMembersQuery(
	                        currentProjectPath, projectMemberFilter, true);
	            } catch (final SearchQuerySyntaxException e) {
	                // ignored
	            }
	            // An empty member list refuses access with SfSystemException.
	            if (projectMemberList.size() == 0) {
	                throw new SfSystemException(
	                        "Permission denied : Current user is not member of the project");
	            }
	        }
	    }

	    /**
	     * Check that current user has permission to do operation on newsPost in current project.
	     *
	     * @param objectId      the object id
	     * @param operationName the operation object
	     */
	    private void checkNewsPermission(ObjectKey objectId,
	                                     Operation operationName)
	            throws NoSuchObjectException, RBACPermissionDeniedException {

	        // use current context to get the project path
	        Path path = coreService.getObjectPath(objectId);

	        // check for permission
	        ProjectPath projectPath = PathHelper.getProjectPath(path);
	        // The project path itself is the permission target, not the news post, so
	        // project-level view rights decide access to the post's data.
	        accessControlService.checkPermission(projectPath,
	                operationName, projectPath);
	    }
	

}
