package com.galroto.ctf.rbac.ejb.impl;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.user.service.UserService;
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
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleOperationFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupList;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * The helper bean for role management
 */
@Dependent
public class RoleHelperBean {

    /**
     * Container-injected dependencies. The repository backs saveRole, the services resolve users,
     * project keys and the current user.
     */
    @Inject
    RoleRepository roleRepository;

    @EJB
    UserService userService;

    @EJB
    CoreService coreService;

    @EJB
    AuthenticationService authService;

    @Inject
    private Logger smLogger;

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
        EqualityClause deletedFalseClause = new EqualityClause(isDeleted, 0,
                QueryConstants.BOOLEAN_FALSE);

        // add the deleted false clause to the WHERE part of the query
        query.addWhere(deletedFalseClause);

        // create a clause that says return only rows where the quickUserId is a NULL value
        NullClause quickUserClause = new NullClause(quickRoleUserId, 0);

        // add the quick role user clause to the WHERE part of the query
        query.addWhere(quickUserClause);

        // create a clause that says return the rows where the username is the
        // given username
        EqualityClause usernameClause = new EqualityClause(userNameField, 0,
                username);

        // add the clause to the query
        query.addWhere(usernameClause);

        // create a clause that says return only rows where the status is active
        EqualityClause statusActiveClause = new EqualityClause(roleStatus, 0,
                "A");

        // add the status active clause to the WHERE part of the query
        query.addWhere(statusActiveClause);

        // if only one project is give, shortcut the query
        if (projectPathList.size() == 1) {
            // A single path uses plain equality instead of an IN list. Any other size, including
            // zero, goes through the IN clause.
            EqualityClause projectsClause = new EqualityClause(projectPath, 0,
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
        EqualityClause userIdEquals = new EqualityClause(userIdElement, 0, userKey.getGuid());

        // equalityClause for the roleId passed in
        EqualityClause roleIdEquals = new EqualityClause(roleIdElement, 0, roleKey.getGuid());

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
        WhereElement groupMemberShipClause = new EqualityClause(userIdElementGroup, 0, userKey.getGuid());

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
        WhereElement allUsersSystemGroupClause = new EqualityClause(userIdElementGroup, 0, systemGroupId);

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
        groupQuery.addWhere(new EqualityClause(roleIdElementGroup, 0, roleKey.getGuid()));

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
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(projectPathEl, 0, projectPath.getProjectPathString()));

        query.addWhere(new EqualityClause(groupInRoleId, 0, groupId.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("status"), 0, "A"));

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
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

        // r.quick_role_user is null
        rolesQuery.addWhere(new NullClause(quickRoleUserId, 0));

        // and r.type = type
        EqualityClause typeClause = new EqualityClause(rolesQuery.getFieldElement("type"), 0, type);
        rolesQuery.addWhere(typeClause);

        // and r.status = 'A'
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("status"), 0, "A"));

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
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

        // r.quick_role_user is null
        rolesQuery.addWhere(new NullClause(quickRoleUserId, 0));

        // and r.type = type
        EqualityClause typeClause = new EqualityClause(rolesQuery.getFieldElement("type"), 0, type);
        rolesQuery.addWhere(typeClause);

        // and r.status = 'S'
        rolesQuery.addWhere(new EqualityClause(rolesQuery.getFieldElement("status"), 0, "S"));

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

        query.addWhere(new EqualityClause(projectId, 0, projectKey.getGuid()));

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

        query.addWhere(new EqualityClause(projectId, 0, projectKey.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new JoinClause(roleId, roleInGroupId));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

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
        query.addWhere(new EqualityClause(gId, 0, groupId.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new JoinClause(roleId, roleInGroupId));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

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

        query.addWhere(new EqualityClause(projectId, 0, projectKey.getGuid()));

        // Comparing on the joined role id is the same as comparing rigId, because of the join
        // below.
        query.addWhere(new EqualityClause(roleId, 0, roleKey.getGuid()));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new JoinClause(roleId, roleInGroupId));

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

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

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), 0,
                projectPath.getProjectPathString()));

        // create a clause that says return only rows where the cluster
        // matches the given operation cluster
        EqualityClause clusterClause = new EqualityClause(cluster, 0, operationCluster);

        // add the cluster clause to the WHERE part of the query
        query.addWhere(clusterClause);

        EqualityClause resourceNameClause = new EqualityClause(resourceName, 0, resource.getResourceName());
        query.addWhere(resourceNameClause);

        EqualityClause resourceValueClause = new EqualityClause(resourceValue, 0, resource.getResourceValue());
        query.addWhere(resourceValueClause);

        query.addWhere(new EqualityClause(query.getFieldElement("status"), 0, "A"));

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
        query.addWhere(new EqualityClause(deletedField, 0, QueryConstants.BOOLEAN_FALSE));
        // verify that the operation cluster is the same as was passed in.
        query.addWhere(new EqualityClause(operationClusterNameField, 0, operationClusterName));
        // verify that the username passed in is the same one as in the user role field
        query.addWhere(new EqualityClause(usernameField, 0, username));
        // verify that the role id is the same as the role id in the role operations field
        query.addWhere(new EqualityClause(roleIdField, 0, operationClusterRoleIdFIeld));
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
            throw new RoleNotFoundException((RoleKey) roleDO.getId(), e);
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
}
