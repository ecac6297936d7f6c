package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleGroup;
import com.galroto.ctf.rbac.model.RolePath;
import com.galroto.ctf.rbac.repository.RolePathRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.rbac.repository.RoleUserRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.OperationClusterFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.CategorizationAppFolderKey;
import com.jalvinex.sf.server.types.DiscussionAppFolderKey;
import com.jalvinex.sf.server.types.DocumentAppFolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderKey;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.LinkedApplicationAppFolderKey;
import com.jalvinex.sf.server.types.NewsAppFolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PageAppFolderKey;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReportingAppFolderKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.ScmAppFolderKey;
import com.jalvinex.sf.server.types.TaskAppFolderKey;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class RoleHelperBean  {

    @Inject RoleRepository roleRepository;
  
    @Inject RolePathRepository rolePathRepository;
  
    @Inject RoleUserRepository roleUserRepository;
   
    @EJB UserService userService;

    @EJB CoreService coreService;

    @EJB AccessControlService accessControlService;

    @EJB GroupService groupService;

    @EJB ApplicationRegistryService appRegistryService;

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
                new EqualityClause(resourceNameField, 0, "folder"),
                new EqualityClause(resourceNameField, 0, "package"),
                new EqualityClause(resourceNameField, 0, "forum"),
                new EqualityClause(resourceNameField, 0, "taskGroup") });
        query.addWhere(resourceOr);
        query.addWhere(new EqualityClause(resourceValueField, 0, resourceValue));
        query.addWhere(new EqualityClause(projectField, 0, folderPath.getProjectPathString()));

        // The resource value is not selected because every row shares the value already held in
        // resourceValue, which is reused when each Resource is built.
        query.addSelect(roleField);
        query.addSelect(clusterNameField);
        query.addSelect(resourceNameField);
        
        List list = query.selectMultiple(null);

        for(Iterator i = list.iterator(); i.hasNext(); ) {
            Object[] objects = (Object[])(Object[])i.next();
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

        query.addWhere(new EqualityClause(roleTitle, 0,
                role.getTitle()));
        
        // Deleted roles are excluded, so their titles do not count as taken.
        query.addWhere(new EqualityClause(deleted, 0, QueryConstants.BOOLEAN_FALSE));
        
        query.addWhere(new EqualityClause(roleId, 1,
                role.getId().getGuid()));
        
        query.addWhere(new EqualityClause(projectId, 0,role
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
			return (Role) roleRepository.find(roleId);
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
