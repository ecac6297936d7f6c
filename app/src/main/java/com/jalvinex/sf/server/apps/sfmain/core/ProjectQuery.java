package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.PostFields;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleOperationFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.relationships.ArtifactAssignmentRelationship;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries of the people of a project: its members (directly, or inherited from its parent
 * projects and project groups), the groups holding roles in it, its administrators, and the
 * members together with the users who created, changed or were assigned its items.
 */
public class ProjectQuery {

    /** The membership type of direct members and groups with a role in the project itself. */
    private static final String CURRENT_MEMBER = "CurrentMember";

    /** The membership type of members and groups reached through a parent project or group. */
    private static final String INHERITED_MEMBER = "InheritedMember";

    /** The bind variable of the project path of {@link #generateActiveProjectMembersQuery()}. */
    private static final String PROJECT_PATH = "projectPath";

    /** The user standing for "no user", never listed as a creator, editor or assignee. */
    private static final String NOBODY = "nobody";

    /** Sorts users by full name, ignoring case. */
    private static final Comparator<Object> BY_FULL_NAME = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            return compareText(((UserRow) o1).getFullName(), ((UserRow) o2).getFullName());
        }
    };

    /**
     * The query of the columns of a group list without the description, which cannot be compared
     * in a distinct query; the deleted flag ("deleted") is there for the callers' conditions.
     *
     * @param group the group fields of the query
     * @return the query
     */
    public static Query getGroupsBaseQueryWithoutDescription(GroupFields group) {
        Query query = new Query("group list");
        query.addSelect(query.addMember(group.id(), "id"));
        query.addSelect(query.addMember(group.fullName(), "fullName"));
        query.addSelect(query.addMember(group.version(), "version"));
        query.addMember(group.deleted(), "deleted");
        return query;
    }

    /**
     * Lists the groups holding a role in the project and, if asked, in its parent projects and
     * project groups; their membership type tells which ("CurrentMember", "InheritedMember").
     *
     * @param projectKey the project
     * @param includeInheritedGroups true to list the groups of the parents too
     * @param filter a filter on the groups, or null
     * @return the groups, sorted by name
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static GroupList executeProjectGroupsQuery(ProjectKey projectKey, boolean includeInheritedGroups,
            Filter filter) throws SearchQuerySyntaxException {
        Map<Object, GroupRow> groups = new LinkedHashMap<Object, GroupRow>();

        RoleGroupFields roleGroup = new RoleGroupFields();
        Query directQuery = getProjectGroupsBaseQuery(roleGroup, filter);
        directQuery.addWhere(new EqualityClause(directQuery.addMember(roleGroup.project().id(), "roleProjectId"),
                EqualityClause.EQUALS, projectKey.getGuid()));
        addGroups(groups, (GroupList) directQuery.execute(new GroupList<GroupRow>()), CURRENT_MEMBER);

        if (includeInheritedGroups) {
            RoleGroupFields inheritedRoleGroup = new RoleGroupFields();
            AncestorProjectFields ancestor = new AncestorProjectFields();
            Query inheritedQuery = getProjectGroupsBaseQuery(inheritedRoleGroup, filter);
            FieldElement roleProjectId = inheritedQuery.addMember(inheritedRoleGroup.project().id(), "roleProjectId");
            FieldElement ancestorId = inheritedQuery.addMember(ancestor.ancestorProject().id(), "ancestorProjectId");
            FieldElement projectId = inheritedQuery.addMember(ancestor.project().id(), "ancestorChildProjectId");
            inheritedQuery.addWhere(new JoinClause(roleProjectId, ancestorId));
            inheritedQuery.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));
            addGroups(groups, (GroupList) inheritedQuery.execute(new GroupList<GroupRow>()), INHERITED_MEMBER);
        }

        GroupList<GroupRow> result = new GroupList<GroupRow>();
        result.addAll(groups.values());
        Collections.sort(result, new Comparator<GroupRow>() {
            public int compare(GroupRow g1, GroupRow g2) {
                return compareText(g1.getFullName(), g2.getFullName());
            }
        });
        return result;
    }

    /**
     * @param projectPath the project
     * @param includeInheritedMembers true to list the members of its parents too
     * @return the members of the project, sorted by full name
     */
    public static ProjectMemberList executeProjectMembersQuery(ProjectPath projectPath,
            boolean includeInheritedMembers) {
        try {
            return executeProjectMembersQuery(projectPath, null, includeInheritedMembers);
        } catch (SearchQuerySyntaxException e) {
            // no filter, no search
            throw new SfSystemException(e);
        }
    }

    /**
     * @param projectPath the project
     * @param filter a filter on the users, or null
     * @param includeInheritedMembers true to list the members of its parents too
     * @return the members of the project, sorted by full name
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static ProjectMemberList executeProjectMembersQuery(ProjectPath projectPath, Filter filter,
            boolean includeInheritedMembers) throws SearchQuerySyntaxException {
        return executeProjectMembersQuery(projectPath, filter, includeInheritedMembers, -1, -1);
    }

    /**
     * Lists the members of a project; their membership type tells whether they are members of the
     * project itself ("CurrentMember") or only of a parent project or project group
     * ("InheritedMember").
     *
     * @param projectPath the project
     * @param filter a filter on the users, or null
     * @param includeInheritedMembers true to list the members of its parents too
     * @param startWith the index of the first member wanted, from 0; negative for all
     * @param endAt the index of the last member wanted; negative for all from startWith on
     * @return the members, sorted by full name
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static ProjectMemberList executeProjectMembersQuery(ProjectPath projectPath, Filter filter,
            boolean includeInheritedMembers, int startWith, int endAt) throws SearchQuerySyntaxException {
        Query directQuery = getDirectMembersQuery(projectPath.getProjectPathString());
        directQuery.addFilter(filter);
        directQuery.addOrderByColumn(directQuery.getFieldElement("fullName"));

        if (!includeInheritedMembers) {
            ProjectMemberList directMembers;
            if (startWith < 0) {
                directMembers = (ProjectMemberList) directQuery.execute(new ProjectMemberList<ProjectMemberRow>());
            } else {
                directMembers = (ProjectMemberList) directQuery.execute(new ProjectMemberList<ProjectMemberRow>(),
                        startWith, endAt);
            }
            setMembershipType(directMembers, CURRENT_MEMBER);
            return directMembers;
        }

        Map<String, ProjectMemberRow> members = new LinkedHashMap<String, ProjectMemberRow>();
        ProjectMemberList directMembers = (ProjectMemberList) directQuery.execute(
                new ProjectMemberList<ProjectMemberRow>());
        addMembers(members, directMembers, CURRENT_MEMBER);

        ProjectMembershipFields membership = new ProjectMembershipFields();
        AncestorProjectFields ancestor = new AncestorProjectFields();
        Query inheritedQuery = ProjectMemberList.getBaseQuery(membership.member());
        inheritedQuery.setDistinct(true);
        FieldElement memberProjectId = inheritedQuery.addMember(membership.project().id(), "memberProjectId");
        FieldElement ancestorId = inheritedQuery.addMember(ancestor.ancestorProject().id(), "ancestorProjectId");
        FieldElement projectPathField = inheritedQuery.addMember(ancestor.project().path(), PROJECT_PATH);
        inheritedQuery.addWhere(new JoinClause(memberProjectId, ancestorId));
        inheritedQuery.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS,
                projectPath.getProjectPathString()));
        inheritedQuery.addFilter(filter);
        addMembers(members, (ProjectMemberList) inheritedQuery.execute(new ProjectMemberList<ProjectMemberRow>()),
                INHERITED_MEMBER);

        List<ProjectMemberRow> sorted = new ArrayList<ProjectMemberRow>(members.values());
        Collections.sort(sorted, BY_FULL_NAME);
        ProjectMemberList<ProjectMemberRow> result = new ProjectMemberList<ProjectMemberRow>();
        result.setColumnNames(directMembers.getColumnNames());
        result.addColumnIfNeeded("membershipType");
        if (startWith < 0) {
            result.addAll(sorted);
        } else {
            int end = endAt < 0 ? sorted.size() : Math.min(endAt + 1, sorted.size());
            if (startWith < end) {
                result.addAll(sorted.subList(startWith, end));
            }
        }
        return result;
    }

    /**
     * The query of the active members of a project, whose path is bound to the variable
     * "projectPath". Its columns are those of a user list, so it can be combined with other user
     * queries.
     *
     * @return the query
     */
    public static Query generateActiveProjectMembersQuery() {
        ProjectMembershipFields membership = new ProjectMembershipFields();
        Query query = ProjectMemberList.getBaseQuery(membership.member());
        FieldElement projectPath = query.addMember(membership.project().path(), PROJECT_PATH);
        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));
        query.addWhere(new EqualityClause(query.getFieldElement("status"), EqualityClause.EQUALS,
                UserStatus.ACTIVE.getValue()));
        return query;
    }

    /**
     * Lists the users who posted in forums of the project.
     *
     * @param projectKey the project
     * @param forums the keys of the forums, null for all forums of the project
     * @return the posters, sorted by full name
     */
    public static UserList executeProjectPostersQuery(ProjectKey projectKey, String[] forums) {
        UserList<UserRow> posters = new UserList<UserRow>();
        if (forums != null && forums.length == 0) {
            return posters;
        }
        PostFields post = new PostFields();
        ItemFields item = post.extensionItem();
        Query query = UserList.getBaseQuery(item.createdBy());
        query.setDistinct(true);
        FieldElement projectId = query.addMember(item.folder().project().id(), "postProjectId");
        FieldElement deleted = query.addMember(item.deleted(), "postDeleted");
        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        if (forums != null) {
            // posts are items of topics, which are folders below the forums
            FieldElement forumId = query.addMember(item.folder().parentFolder().id(), "forumId");
            query.addWhere(new InClause(forumId, forums));
        }
        query.addOrderByColumn(query.getFieldElement("fullName"));
        return (UserList) query.execute(posters);
    }

    /**
     * Lists the users holding the administration operation of the project through a role given to
     * them in the project.
     *
     * @param projectPath the project
     * @return the administrators, sorted by full name
     */
    public static UserList executeProjectAdmins(ProjectPath projectPath) {
        RoleOperationFields roleOperation = new RoleOperationFields();
        Query query = UserList.getBaseQuery(roleOperation.role().roleUsers().user());
        query.setDistinct(true);
        FieldElement projectPathField = query.addMember(roleOperation.role().roleUsers().project().path(),
                "roleProjectPath");
        FieldElement roleDeleted = query.addMember(roleOperation.role().deleted(), "roleDeleted");
        FieldElement objectTypeId = query.addMember(roleOperation.objectTypeId(), "objectTypeId");
        FieldElement operationCategory = query.addMember(roleOperation.operationCategory(), "operationCategory");
        FieldElement operationName = query.addMember(roleOperation.operationName(), "operationName");

        query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS,
                projectPath.getProjectPathString()));
        query.addWhere(new EqualityClause(roleDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(objectTypeId, EqualityClause.EQUALS, ProjectType.getType().getTypeString()));
        query.addWhere(new EqualityClause(operationCategory, EqualityClause.EQUALS,
                ProjectType.CATEGORY_ADMIN.getName()));
        query.addWhere(new EqualityClause(operationName, EqualityClause.EQUALS,
                ProjectType.CATEGORY_ADMIN.ADMIN.getName()));
        query.addOrderByColumn(query.getFieldElement("fullName"));
        return (UserList) query.execute(new UserList<UserRow>());
    }

    /**
     * @param folderPath the folder
     * @param filter a filter on the users, or null
     * @param recursive true to include the items of the subfolders
     * @return the members of the folder's project and the creators of the folder's items
     */
    public static ProjectMemberList executeProjectMembersAndItemCreatorsQuery(FolderPath folderPath, Filter filter,
            boolean recursive) {
        ItemFields item = new ItemFields();
        return executeMembersAndItemUsersQuery(folderPath, filter, recursive, item, item.createdBy());
    }

    /**
     * @param folderPath the folder
     * @param filter a filter on the users, or null
     * @param recursive true to include the items of the subfolders
     * @return the members of the folder's project and the last editors of the folder's items
     */
    public static ProjectMemberList executeProjectMembersAndItemEditorsQuery(FolderPath folderPath, Filter filter,
            boolean recursive) {
        ItemFields item = new ItemFields();
        return executeMembersAndItemUsersQuery(folderPath, filter, recursive, item, item.lastModifiedBy());
    }

    /**
     * @param folderPath the folder
     * @param filter a filter on the users, or null
     * @param recursive true to include the subfolders of the subfolders
     * @return the members of the folder's project and the creators of the folder and its
     *         subfolders
     */
    public static ProjectMemberList executeProjectMembersAndFolderCreatorsQuery(FolderPath folderPath,
            Filter filter, boolean recursive) {
        FolderFields folder = new FolderFields();
        Query creatorsQuery = ProjectMemberList.getBaseQuery(folder.createdBy());
        FieldElement projectPath = creatorsQuery.addMember(folder.project().path(), "folderProjectPath");
        FieldElement path = creatorsQuery.addMember(folder.path(), "folderPathString");
        FieldElement deleted = creatorsQuery.addMember(folder.deleted(), "folderDeleted");
        creatorsQuery.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS,
                folderPath.getProjectPathString()));
        addFolderPathCondition(creatorsQuery, path, folderPath, recursive);
        creatorsQuery.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        creatorsQuery.addWhere(new EqualityClause(creatorsQuery.getFieldElement("username"),
                EqualityClause.NOT_EQUALS, NOBODY));
        return executeMembersAndUsersQuery(folderPath, filter, creatorsQuery);
    }

    /**
     * @param folderPath the tracker folder
     * @param recursive true to include the artifacts of the subfolders
     * @return the members of the folder's project and the users artifacts of the folder are
     *         assigned to
     */
    public static UserList executeProjectMembersAndAssignedMembersQuery(FolderPath folderPath, boolean recursive) {
        ArtifactFields artifact = new ArtifactFields();
        ItemFields item = artifact.extensionItem();
        UserFields assignee = artifact.relationshipUser(ArtifactAssignmentRelationship.getRelationship().getName());
        return executeMembersAndItemUsersQuery(folderPath, null, recursive, item, assignee);
    }

    /**
     * Combines the members of the folder's project with the users reached from the folder's items.
     */
    private static ProjectMemberList executeMembersAndItemUsersQuery(FolderPath folderPath, Filter filter,
            boolean recursive, ItemFields item, UserFields user) {
        Query usersQuery = ProjectMemberList.getBaseQuery(user);
        FieldElement projectPath = usersQuery.addMember(item.folder().project().path(), "itemProjectPath");
        FieldElement path = usersQuery.addMember(item.folder().path(), "itemFolderPath");
        FieldElement deleted = usersQuery.addMember(item.deleted(), "itemDeleted");
        usersQuery.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS,
                folderPath.getProjectPathString()));
        addFolderPathCondition(usersQuery, path, folderPath, recursive);
        usersQuery.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        usersQuery.addWhere(new EqualityClause(usersQuery.getFieldElement("username"), EqualityClause.NOT_EQUALS,
                NOBODY));
        return executeMembersAndUsersQuery(folderPath, filter, usersQuery);
    }

    /**
     * Runs the union of the project's direct members and the other users, both filtered, each
     * user once, sorted by full name.
     */
    private static ProjectMemberList executeMembersAndUsersQuery(FolderPath folderPath, Filter filter,
            Query usersQuery) {
        Query membersQuery = getDirectMembersQuery(folderPath.getProjectPathString());
        try {
            membersQuery.addFilter(filter);
            usersQuery.addFilter(filter);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
        QueryCombiner combiner = new QueryCombiner();
        combiner.setDistinct(true);
        combiner.addQuery(membersQuery);
        combiner.addQuery(usersQuery);
        ProjectMemberList list = (ProjectMemberList) combiner.execute(new ProjectMemberList<ProjectMemberRow>());
        Collections.sort(list, BY_FULL_NAME);
        return list;
    }

    /**
     * @return the query of the direct members of a project, with the columns of a user list
     */
    private static Query getDirectMembersQuery(String projectPathString) {
        ProjectMembershipFields membership = new ProjectMembershipFields();
        Query query = ProjectMemberList.getBaseQuery(membership.member());
        FieldElement projectPath = query.addMember(membership.project().path(), PROJECT_PATH);
        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS, projectPathString));
        return query;
    }

    /**
     * @return the query of the groups with their roles, distinct, without deleted groups
     */
    private static Query getProjectGroupsBaseQuery(RoleGroupFields roleGroup, Filter filter)
            throws SearchQuerySyntaxException {
        Query query = getGroupsBaseQueryWithoutDescription(roleGroup.group());
        query.setDistinct(true);
        FieldElement roleDeleted = query.addMember(roleGroup.role().deleted(), "roleDeleted");
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(roleDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addFilter(filter);
        return query;
    }

    /**
     * Restricts a folder path member to the folder, or to the folder and its subfolders.
     */
    private static void addFolderPathCondition(Query query, FieldElement path, FolderPath folderPath,
            boolean recursive) {
        EqualityClause samePath = new EqualityClause(path, EqualityClause.EQUALS, folderPath.getFolderPathString());
        if (recursive && !folderPath.isRootFolder()) {
            OrCombiner pathOrSubpath = new OrCombiner();
            pathOrSubpath.add(samePath);
            pathOrSubpath.add(new EqualityClause(path, EqualityClause.LIKE, folderPath.getFolderPathString() + ".%"));
            query.addWhere(pathOrSubpath);
        } else if (!recursive) {
            query.addWhere(samePath);
        }
        // recursive from the root folder: every folder of the project
    }

    private static void addGroups(Map<Object, GroupRow> groups, GroupList list, String membershipType) {
        for (Object item : list) {
            GroupRow row = (GroupRow) item;
            if (!groups.containsKey(row.getId())) {
                row.setMembershipType(membershipType);
                groups.put(row.getId(), row);
            }
        }
    }

    private static void addMembers(Map<String, ProjectMemberRow> members, ProjectMemberList list,
            String membershipType) {
        for (Object item : list) {
            ProjectMemberRow row = (ProjectMemberRow) item;
            if (!members.containsKey(row.getUsername())) {
                row.setMembershipType(membershipType);
                members.put(row.getUsername(), row);
            }
        }
    }

    private static void setMembershipType(ProjectMemberList list, String membershipType) {
        for (Object item : list) {
            ((ProjectMemberRow) item).setMembershipType(membershipType);
        }
        list.addColumnIfNeeded("membershipType");
    }

    private static int compareText(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        return s1.compareToIgnoreCase(s2);
    }
}
