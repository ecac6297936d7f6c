package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.model.TransitionRole;
import com.galroto.ctf.field.repository.FieldRoleFilterRepository;
import com.galroto.ctf.field.repository.TransitionRoleRepository;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleOperation;
import com.galroto.ctf.rbac.repository.OperationClusterRepository;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleDefaultUserClassFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupList;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupRow;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleOperationClusterEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class RoleHelperBean
{
    @Inject
    TransitionRoleRepository tRoleRepo;

    @Inject
    RoleRepository roleRepository;

    @Inject
    OperationClusterRepository operationClusterRepo;

    @Inject
    RoleOperationRepository roleOperationRepo;

    @Inject
    FieldRoleFilterRepository fieldRoleFilterRepo;

    @EJB
    UserService userService;

    @EJB
    TaskService taskService;

    @EJB
    CoreService coreService;

    @EJB
    AuthenticationService authService;

    @EJB
    AccessControlService accessControlService;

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
            role = (Role) roleRepository.find(roleId.getGuid());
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
        query.addWhere(new EqualityClause(query.getFieldElement("role"), 0, roleId.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0,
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
                    whereArray2[j] = new EqualityClause(query.getFieldElement("scope"), 0, parentProject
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
                    whereArray[j] = new EqualityClause(query.getFieldElement("scope"), 0, parentProject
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
        query.addWhere(new EqualityClause(query.getFieldElement("role"), 0, roleId.getGuid()));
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
                    whereArray2[j] = new EqualityClause(query.getFieldElement("scope"), 0, parentProject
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
                    whereArray[j] = new EqualityClause(query.getFieldElement("scope"), 0, parentProject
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
        groupMemberQuery.addWhere(new EqualityClause(rgRoleId, 0, roleId.getGuid()));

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

                whereArray[j] = new EqualityClause(projectScope, 0, parentProject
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

        query.addWhere(new EqualityClause(roleField, 0, roleId.getGuid()));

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
            whereArray[j] = new EqualityClause(scopeField, 0, parentProject.getProjectPathString());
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
            Role role = (Role) roleRepository.find(roleId.getGuid());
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
}
