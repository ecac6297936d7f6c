/*
 * Builds the user list for a user-picker request by choosing a lookup from the scope path type
 * (none, project, folder or item) and the scope-members string in a UserPickerFilter. Queries are
 * either delegated to UserService or AccessControlService, or assembled here from generic Query
 * objects. The project search combines several queries in one QueryCombiner: project members,
 * group members reached through role groups, and item creators or editors. An optional Operation
 * narrows those queries to users whose role grants it, or to super users. The public entry point
 * then rejects results over 200, removes duplicates and sorts by full name.
 */
package com.jalvinex.sf.server.apps.sfmain.user;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class will be responsible for executing the queries
 * associated with the user picker implementation.
 */
public class UserPickerQuery {
    /**
     * Every branch asks for rows 0 to 200 and fills resultUserList, which is then size-checked,
     * de-duplicated in place and sorted. The returned list is the same object that the chosen
     * lookup produced.
     */
    public static UserList executeUserPickerSearch(UserPickerFilter userPickerFilter, Filter filter)
            throws SearchQuerySyntaxException {
        // A null scope means no project context, so the branch below returns active users from the
        // whole site.
        Path scopePath = userPickerFilter.getPathScope();
        UserList resultUserList;

        if (scopePath == null) {
            UserService userService = ServiceUtil.getUserService();
            resultUserList = userService.listActiveUsers(filter, 0, 200);
        } else if (scopePath instanceof ProjectPath) {
            String scopeProjectMembers = userPickerFilter.getScopeProjectMembers();
            // The second condition needs a non-null filter. For example,
            // "project_search_all_users" with a null filter fails this test and goes to
            // executeProjectSearch, which restricts the result to the scope project.
            if ("all_users".equals(scopeProjectMembers) ||
                    ("project_search_all_users".equals(scopeProjectMembers) && filter != null)) {
                boolean isHostedMode = SfConfiguration.getConfiguration().getIsHostedMode();
                if (isHostedMode) {
                    // In hosted mode an "all users" request is narrowed to the projects the
                    // current user belongs to. The filter is copied first, so the caller's
                    // UserPickerFilter keeps its original scope-members value.
                    UserPickerFilter hostedUserPickerFilter = new UserPickerFilter(userPickerFilter);
                    hostedUserPickerFilter.setScopeProjectMembers("members_project");
                    resultUserList = executeProjectSearch(filter, hostedUserPickerFilter, 0, 200);
                } else {
                    UserService userService = ServiceUtil.getUserService();
                    resultUserList = userService.listActiveUsers(filter, 0, 200);
                }
            } else {
                // Covers every other scope-members value for a project scope, such as
                // "no_project", which skips the membership query inside executeProjectSearch.
                resultUserList = executeProjectSearch(filter, userPickerFilter, 0, 200);
            }
        } else if (scopePath instanceof FolderPath) {
            String scopeProjectMembers = userPickerFilter.getScopeProjectMembers();
            // This is the same short-cut as the project branch. With a search filter,
            // "project_search_all_users" ignores the folder and lists active users from the whole
            // site.
            if ("project_search_all_users".equals(scopeProjectMembers) && filter != null) {
                UserService userService = ServiceUtil.getUserService();
                resultUserList = userService.listActiveUsers(filter, 0, 200);
            } else if (userPickerFilter.getOperationScope() == null) {
                resultUserList = executeProjectSearch(filter, userPickerFilter, 0, 200);
            } else {
                resultUserList = executeFolderSearch(filter, userPickerFilter, 0, 200);
            }
        } else if ("project_search_all_users".equals(userPickerFilter.getScopeProjectMembers()) && filter != null) {
            UserService userService = ServiceUtil.getUserService();
            resultUserList = userService.listActiveUsers(filter, 0, 200);
        } else if (userPickerFilter.getOperationScope() == null) {
            resultUserList = executeProjectSearch(filter, userPickerFilter, 0, 200);
        } else {
            resultUserList = executeItemSearch(filter, userPickerFilter, 0, 200);
        }

        // if the list of users coming back is too long,
        // throw the overly vague search exception
        if (resultUserList.size() > 200) {
            // The check runs before duplicates are removed, so a user returned by both the
            // membership and group queries counts twice toward the 200 limit.
            throw new OverlyVagueSearchQueryException("userPicker too many users in the list");
        }
        // remove duplicate users
        Set resultUserSet = new HashSet(resultUserList);
        // Duplicates are decided by UserRow's equals and hashCode. Copying through the HashSet
        // loses the order, which the sort below restores.
        resultUserList.clear();
        resultUserList.addAll(resultUserSet);
        // sort the user list
        Collections.sort(resultUserList, new Comparator() {
            // Orders rows by full name, ignoring case. Users with the same full name keep whatever
            // order the HashSet gave them.
            public int compare(Object o1, Object o2) {
                UserRow userRow1 = (UserRow)o1;
                UserRow userRow2 = (UserRow)o2;
                String fullname1 = userRow1.getFullName();
                String fullname2 = userRow2.getFullName();
                return fullname1.compareToIgnoreCase(fullname2);
            }
        });
        // The caller gets the list that the chosen lookup returned, now without duplicates and
        // sorted.
        return resultUserList;
    }

    // Local methods
    private static UserList executeProjectSearch(Filter filter,
                                                 UserPickerFilter userPickerFilter, int startWith, int endAt)
            throws SearchQuerySyntaxException {

        // Builds the project-level queries and runs them through one QueryCombiner with the given
        // row range. projectFields is shared with getUsersQueryForMembers, so that query and this
        // method refer to the same project table.
        ProjectFields projectFields = new ProjectFields();
        // get the query combiner set up
        QueryCombiner queryCombiner = new QueryCombiner();
        // contextPath stays null unless the scope is a folder. Only then does
        // generateItemUsersQuery narrow item users to that folder subtree.
        FolderPath contextPath = null;
        //If the scope path is an item or folder path, then we have to get the
        // corresponding project path so that we can know the project to restrict the queries
        Path scopePath = userPickerFilter.getPathScope();
        ProjectPath projectPath = null;

        // Each scope type is reduced to its ProjectPath. A null scope would reach the ItemPath
        // cast, and the public entry point handles a null scope before calling here.
        if (scopePath instanceof ProjectPath) {
            projectPath = (ProjectPath)scopePath;
        } else if (scopePath instanceof FolderPath) {
            contextPath = (FolderPath)scopePath;
            projectPath = contextPath.getProjectPath();
        } else {
            // Any scope that is not a project or folder is assumed to be an item path. The cast
            // throws ClassCastException for any other Path type.
            ItemPath itemPath = (ItemPath)scopePath;
            projectPath = itemPath.getProjectPath();
        }

        // The operation restricts the queries to users having the matching permission
        Operation operation = userPickerFilter.getOperationScope();
        String[] projectPathStrings = null;
        String scopeProjectMembers = userPickerFilter.getScopeProjectMembers();
        // The users can be restricted to the projects in which the
        // logged in user has project membership
        if (scopeProjectMembers.equals("members_project")) {
            // "members_project" replaces the scope project with every project of the logged-in
            // user. The project path comes from the session user's name, not from the picker
            // scope.
            CoreService coreService = ServiceUtil.getCoreService();
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            ProjectList projectList;
            try {
                projectList = coreService
                        .getProjectsForUser(authService.getCurrentUserData(false).getUsername());
            } catch (InvalidUsernameException e) {
                // An invalid current username is wrapped in SfSystemException, so callers only see
                // the declared SearchQuerySyntaxException or an unchecked error.
                throw new SfSystemException(e);
            }
            // The array is sized from the list, so a user with no projects gives a zero-length
            // array. That case then falls through to the empty-list return below.
            projectPathStrings = new String[projectList.size()];
            int i = 0;
            for (Iterator itr = projectList.iterator(); itr.hasNext();) {
                ProjectRow projectRow = (ProjectRow)itr.next();
                projectPathStrings[i++] = projectRow.getProjectPathString();
            }
            //else use the project path of the scope
        } else if (projectPath != null) {
            // This is a single-element list of the scope's project path. For example, a folder
            // scope inside project P gives the path string of P.
            projectPathStrings = new String[]{
                    projectPath.getPathString()
            };
        }

        // A null or empty project list would make the IN clauses match nothing, so an empty
        // UserList is returned without running any query.
        if (projectPathStrings != null && projectPathStrings.length > 0) {

            // "no_project" leaves out direct project members. Only the group-member or item-user
            // queries added below can then contribute rows.
            if (!scopeProjectMembers.equals("no_project")) {
                // In the query combiner add a query to get the users
                // that have a project membership record
                Query projectMembersQuery =
                        getUsersQueryForMembers(projectFields, operation, projectPathStrings, filter);
                queryCombiner.addQuery(projectMembersQuery);
            }

            // Group members are added only for these two scope values. Other values such as
            // "all_users" see direct project members only, plus item users.
            if (scopeProjectMembers.equals("project_search_all_users") ||
                    scopeProjectMembers.equals("members_project")) {
                // get the list of users from the group member also if the user belongs to a group.
                Query query = getGroupMemberQuery(operation, projectPathStrings);
                // getGroupMemberQuery does not apply the filter itself, so it is added here, the
                // same way as for the item queries below.
                query.addFilter(filter);
                queryCombiner.addQuery(query);
            }

            // When an operation is set, users with REMOVED status are dropped from the item
            // creator and editor queries. Without an operation, removed users who created or
            // edited items still appear.
            boolean excludeRemovedUser = (userPickerFilter.getOperationScope() != null);

            // The creator query and the editor query are separate queries, so one user can be
            // returned by both. The public entry point removes that duplicate later.
            if (userPickerFilter.isItemCreators()) {
                //Add a query to get the createdBy user fields
                Query query = generateItemUsersQuery(false, projectPathStrings, contextPath, excludeRemovedUser);
                query.addFilter(filter);
                queryCombiner.addQuery(query);
            }
            // Get the distinct list of lastModifiedBy users
            if (userPickerFilter.isItemEditors()) {
                //Add a query to get the lastModifiedBy users
                Query query = generateItemUsersQuery(true, projectPathStrings, contextPath, excludeRemovedUser);
                query.addFilter(filter);
                queryCombiner.addQuery(query);
            }

            // execute the combined queries
            return (UserList)queryCombiner.execute(new UserList(), startWith, endAt);
        } else {
            // This branch is reached when no project path could be found for the current user or
            // the scope.
            return new UserList();
        }
    }

    /**
     * Returns active, non-system users who have a project membership row in one of the given
     * projects. When an operation is given, only users whose role in that project grants the
     * operation, or super users, are kept.
     */
    private static Query getUsersQueryForMembers(ProjectFields projectFields,
                                                 Operation operation, String[] projectPathStrings, Filter filter)
            throws SearchQuerySyntaxException {
        ProjectMembershipFields pmFields = new ProjectMembershipFields();
        // UserList.getBaseQuery supplies the user columns that are later looked up by name, such
        // as "username", "id", "status", "isSuperUser" and "fullName". Here they are read through
        // the membership's member relation.
        Query query = UserList.getBaseQuery(pmFields.member());
        query.setDistinct(true);
        // The project table and the membership's project reference are added as separate members
        // and joined on id. This lets the project path column be compared with the IN list below.
        FieldElement projectId = query.addMember(projectFields.id(), "project_id");
        FieldElement pmProjectId = query.addMember(pmFields.project().id(), "pm_project_id");
        // Without this join, every membership row would pair with every project row and the IN
        // clause would match all members.
        query.addWhere(new JoinClause(projectId, pmProjectId));
        FieldElement userProjectPathEl = query.addMember(projectFields.path(), "user_project_path");
        FieldElement usernameEl = query.getFieldElement("username");
        // The role clauses tie the role-user record to the same project path as the membership.
        // The operation category, name and object type must all match the Operation.
        if (operation != null) {
            RoleUserFields roleUserFields = new RoleUserFields();
            FieldElement roleProjectPathEl = query.addMember(roleUserFields.project().path(), "role_project_path");
            FieldElement superUserEl = query.getFieldElement("isSuperUser");
            FieldElement operationCatEl = query.addMember(roleUserFields.role().roleOperations()
                    .operationCategory(), "operation_category");
            FieldElement operationNameEl = query.addMember(roleUserFields.role().roleOperations()
                    .operationName(), "operation_name");
            FieldElement objectTypeEl = query.addMember(roleUserFields.role().roleOperations()
                    .objectTypeId(), "object_type_id");
            query.addMember(roleUserFields.role().roleOperations().resourceName(),
                    "resource_name");
            query.addMember(roleUserFields.role().roleOperations().resourceValue(),
                    "resource_value");
            FieldElement userIdEl = query.getFieldElement("id");
            FieldElement roleUserIdEl = query.addMember(roleUserFields.user().id(), "roleUser");

            // This keeps the role from one project from granting the operation in another project
            // of the list.
            query.addWhere(new EqualityClause(userProjectPathEl, EqualityClause.EQUALS, roleProjectPathEl));
            query.addWhere(new EqualityClause(operationCatEl, EqualityClause.EQUALS, operation
                    .getCategoryName()));
            query.addWhere(new EqualityClause(operationNameEl, EqualityClause.EQUALS, operation
                    .getName()));
            query.addWhere(new EqualityClause(objectTypeEl, EqualityClause.EQUALS, operation
                    .getObjectType().getTypeString()));
            // The OR lets a super user pass without a matching role-user id. A regular user passes
            // only through a role-user row for their own id.
            WhereElement roleUserClause =
                    new EqualityClause(roleUserIdEl, EqualityClause.EQUALS, userIdEl);
            WhereElement superClause =
                    new EqualityClause(superUserEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE);
            query.addWhere(new OrCombiner(new WhereElement[] {roleUserClause, superClause}));
        }
        FieldElement userStatusEl = query.getFieldElement("status");
        // Only ACTIVE users are returned, whatever the operation.
        query.addWhere(new EqualityClause(userStatusEl, EqualityClause.EQUALS, UserStatus.ACTIVE
                .toString()));
        // projectPathStrings must be non-empty here. The caller checks this before building the
        // query.
        query.addWhere(new InClause(userProjectPathEl, projectPathStrings));

        // exclude the system accounts
        query.addWhere(new EqualityClause(usernameEl, EqualityClause.NOT_EQUALS, "nobody"));
        query.addWhere(new EqualityClause(usernameEl, EqualityClause.NOT_EQUALS, "guest"));
        query.addWhere(new EqualityClause(usernameEl, EqualityClause.NOT_EQUALS, "system"));
        query.addWhere(new EqualityClause(usernameEl, EqualityClause.NOT_EQUALS, "scmviewer"));
        query.addWhere(new EqualityClause(usernameEl, EqualityClause.NOT_EQUALS, "scmadmin"));
        // The caller's filter is applied last, so it further narrows the fixed restrictions above.
        query.addFilter(filter);
        // add the ordering
        query.addOrderByColumn(query.getFieldElement("fullName"));
        // The sort is by full name, then username. The public entry point re-sorts after removing
        // duplicates, so this order matters mainly for the row range taken in the combiner.
        query.addOrderByColumn(usernameEl);
        return query;

    }

    /**
     * This is the folder scope lookup when an operation is set. The scope-members value chooses
     * between AccessControlService listings and a fallback to the project-level search.
     */
    private static UserList executeFolderSearch(Filter filter,
                                                UserPickerFilter userPickerFilter,
                                                int startWith,
                                                int endAt) throws SearchQuerySyntaxException {
        // Without an operation this is the plain project search, with the folder kept as the
        // context path for item users.
        if (userPickerFilter.getOperationScope() == null) {
            return executeProjectSearch(filter, userPickerFilter, startWith, endAt);
        } else if (userPickerFilter.isItemEditors() || userPickerFilter.isItemCreators()) {
            // Item creators and editors cannot be combined with an operation-scoped folder search.
            throw new SfSystemException("operation not supported");
        } else {
            // remove the scmviewer and scmadmin user explicitly
            filter = excludeUser(filter, "scmviewer");
            filter = excludeUser(filter, "scmadmin");
            UserList returnUserList = null;
            AccessControlService accessService = ServiceUtil.getAccessControlService();
            CoreService coreService = ServiceUtil.getCoreService();
            Path scopePath = userPickerFilter.getPathScope();
            FolderPath contextPath = (FolderPath)scopePath;
            FolderKey folderId = coreService.getFolderKey(contextPath);
            ProjectKey projectId = coreService.getProjectKey(contextPath.getProjectPath());
            Operation operation = userPickerFilter.getOperationScope();
            // Both values use listUsersWithAccess on the folder's project and folder keys. They
            // differ only in the super-user flag and in whether only active users are listed.
            if ("all_project_users".equals(userPickerFilter.getScopeProjectMembers())
                    || "all_users".equals(userPickerFilter.getScopeProjectMembers())) {
                try {
                    boolean activeUsersOnly = false;
                    int superUserFlag;
                    // For example, "all_project_users" passes flag 1 and asks for active users
                    // only. "all_users" passes 2 in hosted mode and 1 otherwise, with
                    // activeUsersOnly left false.
                    if ("all_project_users".equals(userPickerFilter.getScopeProjectMembers())) {
                        superUserFlag = 1;
                        activeUsersOnly = true;
                    } else {
                        superUserFlag = getAllUserAccess();
                    }
                    // Passes the folder key and the folder path with the operation and the row
                    // range. The service decides which users hold the operation there.
                    returnUserList =
                            accessService.listUsersWithAccess(projectId, folderId, contextPath, operation,
                                    superUserFlag, filter, activeUsersOnly, startWith, endAt);
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }

            } else if ("permission_from_role_project".equals(userPickerFilter.getScopeProjectMembers())) {
                try {
                    // The two boolean arguments are fixed for this scope value. Only the
                    // operation, the folder path, the filter and the row range vary.
                    returnUserList =
                            accessService.listUsersWithGeneralPermissionNoDefaultAccess(operation, contextPath,
                                    filter, false, true, startWith, endAt);
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);

                }
            } else {   // this else is for all other scope project members
                // for these cases fall back to the project level user picker
                // when the folder does not hold the operation's object type
                FolderDO folderData;
                try {
                    // The folder key is looked up again here to load the folder's data, which
                    // gives its type and the type it contains.
                    folderData = coreService.getFolderData(coreService.getFolderKey(contextPath));
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
                // The project fallback is used only when the folder's type and contained type both
                // differ from the operation's object type and no wildcard is set. A matching type
                // or a wildcard throws instead.
                if (folderData.getContainedType().equals(operation.getObjectType()) ||
                        folderData.getType().equals(operation.getObjectType()) ||
                        userPickerFilter.getWildCard() != null) {
                    throw new SfSystemException("not supported");
                } else {
                    // The fallback runs executeProjectSearch with the operation still set, so the
                    // project-level role clauses apply.
                    return executeProjectSearch(filter, userPickerFilter, startWith, endAt);
                }
            }
            // returnUserList is set in both service branches before this line. The other branches
            // return or throw directly.
            return returnUserList;
        }
    }

    /**
     * This is the item scope lookup. Without an operation it reuses the project search. With an
     * operation, "all_users" is the only supported scope-members value.
     */
    private static UserList executeItemSearch(Filter filter,
                                              UserPickerFilter userPickerFilter,
                                              int startWith,
                                              int endAt) throws SearchQuerySyntaxException {
        // The item's project becomes the project restriction. The context path stays null, so item
        // users are not narrowed to a folder.
        if (userPickerFilter.getOperationScope() == null) {
            return executeProjectSearch(filter, userPickerFilter, startWith, endAt);
        } else {
            // remove the scmviewer and scmadmin user explicitly
            filter = excludeUser(filter, "scmviewer");
            filter = excludeUser(filter, "scmadmin");
            AccessControlService accessService = ServiceUtil.getAccessControlService();
            CoreService coreService = ServiceUtil.getCoreService();
            Path scopePath = userPickerFilter.getPathScope();
            ItemPath itemPath = (ItemPath)scopePath;
            ItemKey itemId = coreService.getItemKey(itemPath);
            Operation operation = userPickerFilter.getOperationScope();
            ProjectKey projectId = coreService.getProjectKey(itemPath.getProjectPath());

            // Any other scope-members value throws SfSystemException.
            if ("all_users".equals(userPickerFilter.getScopeProjectMembers())) {
                try {
                    // listUsersWithAccess receives the item key where the folder search passes a
                    // folder key, together with the item's folder path. activeUsersOnly is false
                    // and the super-user flag comes from getAllUserAccess.
                    UserList returnUserList =
                            accessService.listUsersWithAccess(projectId, itemId,
                                    itemPath.getFolderPath(), operation, getAllUserAccess(), filter,
                                    false, startWith, endAt);
                    // This sort orders the service's result by full name. The public entry point
                    // sorts again after removing duplicates.
                    Collections.sort(returnUserList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            String fullname1 = ((UserRow)o1).getFullName();
                            String fullname2 = ((UserRow)o2).getFullName();
                            return fullname1.compareToIgnoreCase(fullname2);
                        }
                    });
                    return returnUserList;
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            } else {
                // The message names an unsupported picker type, so callers can tell it apart from
                // the folder search's "not supported".
                throw new SfSystemException("User picker type not supported");

            }
        }
    }


    /**
     * Returns the super-user flag passed to listUsersWithAccess for "all_users" requests: 2 in
     * hosted mode and 1 otherwise.
     */
    private static int getAllUserAccess() {
        int access;
        if (SfConfiguration.getConfiguration().getIsHostedMode()) {
            access = 2;
        } else {
            access = 1;
        }
        return access;
    }

    /**
     * Builds a distinct-user query over item rows, reading users through either the lastModifiedBy
     * or the createdBy reference. Projects, the folder subtree and deleted items limit which items
     * count.
     */
    private static Query generateItemUsersQuery
            (boolean isLastModifiedBy, String[] projectPathStrings,
             FolderPath contextPath, boolean excludeRemovedUser) {

        // Query on either the createdBy or the lastModifiedBy user fields
        ItemFields itemFields = new ItemFields();
        UserFields baseFields;
        // isLastModifiedBy picks the user relation. The rest of the query is the same for creators
        // and editors.
        if (isLastModifiedBy) {
            baseFields = itemFields.lastModifiedBy();
        } else {
            baseFields = itemFields.createdBy();
        }
        // The base user columns hang off the chosen item relation, so names like "username" and
        // "status" refer to the creator or the editor.
        Query query = UserList.getBaseQuery(baseFields);
        query.setDistinct(true);
        FieldElement projectPathField = query.addMember(itemFields.folder().project().path(),
                "projectPath");
        FieldElement folderPathField = query.addMember(itemFields.folder().path(),
                "folderPath");
        FieldElement isDeletedField = query.addMember(itemFields.deleted(), "itemDeleted");
        // The project restriction is skipped for a null or empty array. The only caller always
        // passes a non-empty one.
        if (projectPathStrings != null && projectPathStrings.length > 0) {
            query.addWhere(new InClause(projectPathField, projectPathStrings));
        }
        //Restrict on the folder context path and its subfolders
        if (contextPath != null) {
            // This matches the folder itself or any descendant. For example, the folder path
            // string "a.b" matches "a.b" and "a.b.c", but not "a.bc", because the LIKE pattern is
            // "a.b.%".
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(folderPathField, EqualityClause.LIKE,
                    contextPath.getFolderPathString() + "." + "%"));
            orCombiner.add(new EqualityClause(folderPathField, EqualityClause.EQUALS,
                    contextPath.getFolderPathString()));
            query.addWhere(orCombiner);
        }
        // Only get from the not deleted items
        query.addWhere(new EqualityClause(isDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // remove additional users
        FieldElement usernameField = query.getFieldElement("username");
        // The same five system usernames are excluded as in the membership and group queries.
        query.addWhere(new EqualityClause(usernameField, EqualityClause.NOT_EQUALS, "system"));
        query.addWhere(new EqualityClause(usernameField, EqualityClause.NOT_EQUALS, "scmviewer"));
        query.addWhere(new EqualityClause(usernameField, EqualityClause.NOT_EQUALS, "scmadmin"));
        query.addWhere(new EqualityClause(usernameField, EqualityClause.NOT_EQUALS, "nobody"));
        query.addWhere(new EqualityClause(usernameField, EqualityClause.NOT_EQUALS, "guest"));
        // REMOVED is tested with not-equals, so other inactive statuses still pass, unlike the
        // membership query, which requires ACTIVE.
        if (excludeRemovedUser) {
            query.addWhere(new EqualityClause
                    (query.getFieldElement("status"), EqualityClause.NOT_EQUALS,
                            UserStatus.REMOVED.toString()));
        }
        return query;
    }

    /**
     * Finds active, non-system users who belong to a group that holds a role in one of the given
     * projects. An operation adds the same role-operation and super-user test as the membership
     * query.
     */
    private static Query getGroupMemberQuery(Operation
                                                     operation, String[] projectPathStrings) {

        // The base query starts from plain user fields, and every other table is reached through
        // the explicit joins below.
        Query query = UserList.getBaseQuery(new UserFields());
        query.setDistinct(true);
        ProjectFields projectFields = new ProjectFields();
        FieldElement username = query.getFieldElement("username");

        // GET THE CURRENT PROJECT
        FieldElement projectId = query.addMember(projectFields.id(), "project_id");
        // groupProjectPath is the project path used both for the IN list and for matching the
        // role's project when an operation is set.
        FieldElement groupProjectPath = query.addMember(projectFields.path(), "project_path");
        //GET THE GROUP REFERENCED IN ROLEGROUP TABLE
        RoleGroupFields roleGroup = new RoleGroupFields();
        // The member aliases name the role-group and group-membership columns, so the joins below
        // can refer to them.
        FieldElement rgProjectId = query.addMember(roleGroup.project().id(),
                "role_group.project_id");
        FieldElement rgGroupId = query.addMember(roleGroup.group().id(),
                "role_group.group_id");
        // GET THE MEMBERS OF THE GROUP NOTED IN THE GROUP MEMBERSHIP TABLE
        GroupMembershipFields groupMember = new GroupMembershipFields();
        FieldElement gmGroupId = query.addMember(groupMember.group().id(),
                "groupmembership.group_id");
        FieldElement gmMemberId = query.addMember(groupMember.member().id(),
                "groupmembership.member_id");

        // JOIN THE PROJECT, ROLE GROUP, GROUP MEMBERSHIP AND USER
        query.addWhere(new JoinClause(projectId, rgProjectId));
        // The join chain runs from project to role group, then group to group membership, then
        // member to user. A user without a group in a role of the project gets no row.
        query.addWhere(new JoinClause(rgGroupId, gmGroupId));
        query.addWhere(new JoinClause(gmMemberId, query.getFieldElement("id")));

        // These clauses require the role group's project path to equal the selected project. The
        // operation category, name and object type must all match.
        if (operation != null) {
            FieldElement roleProjectPathEl = query.addMember(roleGroup.project().path(),
                    "role_project_path");
            FieldElement superUserEl = query.getFieldElement("isSuperUser");
            FieldElement operationCatEl = query.addMember(roleGroup.role().roleOperations()
                    .operationCategory(), "operation_category");
            FieldElement operationNameEl = query.addMember(roleGroup.role().roleOperations()
                    .operationName(), "operation_name");
            FieldElement objectTypeEl = query.addMember(roleGroup.role().roleOperations()
                    .objectTypeId(), "object_type_id");
            FieldElement userIdEl = query.getFieldElement("id");

            query.addWhere(new EqualityClause(groupProjectPath, EqualityClause.EQUALS,
                    roleProjectPathEl));
            query.addWhere(new EqualityClause(operationCatEl, EqualityClause.EQUALS,
                    operation.getCategoryName()));
            query.addWhere(new EqualityClause(operationNameEl, EqualityClause.EQUALS,
                    operation.getName()));
            query.addWhere(new EqualityClause(objectTypeEl, EqualityClause.EQUALS,
                    operation.getObjectType().getTypeString()));
            WhereElement roleUserClause =
                    new EqualityClause(gmMemberId, EqualityClause.EQUALS, userIdEl);
            WhereElement superClause =
                    new EqualityClause(superUserEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE);
            query.addWhere(new OrCombiner(new WhereElement[] {roleUserClause, superClause}));
        }
        FieldElement userStatusEl = query.getFieldElement("status");
        query.addWhere(new EqualityClause(userStatusEl, EqualityClause.EQUALS, UserStatus.ACTIVE
                .toString()));

        // exclude the system accounts
        query.addWhere(new EqualityClause(username, EqualityClause.NOT_EQUALS, "nobody"));
        query.addWhere(new EqualityClause(username, EqualityClause.NOT_EQUALS, "guest"));
        query.addWhere(new EqualityClause(username, EqualityClause.NOT_EQUALS, "system"));
        query.addWhere(new EqualityClause(username, EqualityClause.NOT_EQUALS, "scmviewer"));
        query.addWhere(new EqualityClause(username, EqualityClause.NOT_EQUALS, "scmadmin"));
        // The project restriction comes last. The caller applies the search filter after this
        // method returns.
        query.addWhere(new InClause(groupProjectPath, projectPathStrings));
        // add the ordering
        query.addOrderByColumn(query.getFieldElement("fullName"));
        query.addOrderByColumn(username);
        return query;
    }

    /**
     * Adds a username-not-equals condition to a filter. For example, excludeUser(null,
     * "scmviewer") returns a single not-equals filter, and passing that result with "scmadmin"
     * gives an AND of the two.
     */
    private static Filter excludeUser(Filter filter, String username) {
        if (filter == null) {
            return StringFilter.newNotEqualsFilter(UserListFilter.USERNAME, username);
        } else {
            // The caller's filter is wrapped in a new AND combiner rather than changed in place.
            FilterAndCombiner filterCombiner = new FilterAndCombiner();
            filterCombiner.add(filter);
            filterCombiner.add(StringFilter.newNotEqualsFilter(UserListFilter.USERNAME, username));
            return filterCombiner;
        }
    }
}
