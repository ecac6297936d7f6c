package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleDefaultUserClassFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleOperationFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The resource lists of the permission model: which resources of which projects a user holds an
 * operation on, and the permission conditions built from them for queries.
 * <p>
 * A role holds operations, each on a resource: the wildcard "*" (everything of the project) or a
 * named resource, such as a folder given by its path. A user holds a role's operations in a
 * project when the role is given in that project to the user, to a group the user is a member of
 * (or to a group of the "system" user), or to a default user class the user belongs to (all
 * users, logged-in users, unrestricted users, members of the project). A role given in a project
 * also holds in its subprojects and the projects of its project groups, unless the role blocks
 * that and the project is private. Roles given in the root project are site-wide: they hold in
 * every project.
 * <p>
 * A resource list has the columns "rbac_project_path_string", "rbac_resource_name" and
 * "rbac_resource_value", one row per project and resource. The lists of users are kept in a cache
 * that {@link RbacPermissionQuery} controls.
 */
public class RbacPermissionQueryIF {

    /** The logger of the permission queries. */
    public static final Logger smLogger = Logger.getLogger(RbacPermissionQueryIF.class);

    /** The column of the path of the project a resource is held in. */
    static final String PROJECT_PATH_COLUMN = "rbac_project_path_string";

    /** The column of the name of a resource. */
    static final String RESOURCE_NAME_COLUMN = "rbac_resource_name";

    /** The column of the value of a resource. */
    static final String RESOURCE_VALUE_COLUMN = "rbac_resource_value";

    /** The names of the resources whose values are folder paths; a folder covers its subfolders. */
    static final Set<String> FOLDER_RESOURCE_TYPES = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("folder", "taskGroup", "forum", "package")));

    /** The user whose groups' roles every user holds. */
    static final String SYSTEM_USERNAME = "system";

    /** The user standing for visitors who are not logged in. */
    static final String NOBODY_USERNAME = "nobody";

    /** The status of active roles. */
    static final String ROLE_ACTIVE = "A";

    /** The status of the roles that hold a project's default user classes (RoleHelperBean). */
    static final String ROLE_USER_CLASS = "U";

    /** The path of the root project, where site-wide roles are given. */
    static final String ROOT_PATH = ProjectPath.ROOT_PROJECT_PATH.getPathString();

    private static final String[] COLUMNS = {PROJECT_PATH_COLUMN, RESOURCE_NAME_COLUMN, RESOURCE_VALUE_COLUMN};

    private static final String KEY_SEPARATOR = "\n";

    /** Whether the resource lists of users are cached. */
    static boolean smCachingEnabled = true;

    /** The most resource lists the cache holds; the least recently used are dropped first. */
    static int smCacheMaxSize = 10000;

    /** The cached resource lists (rows of project path, resource name, resource value) by key. */
    static final Map<String, List<String[]>> smResourceCache = new LinkedHashMap<String, List<String[]>>(16,
            0.75f, true);

    static long smCacheHits;

    static long smCacheMisses;

    /**
     * Lists the resources the user holds the operation on in the given projects, counting the
     * roles given to the user's groups.
     *
     * @param username the user name
     * @param projectPaths the projects; a special branch (or the root) stands for all its projects
     * @param operation the operation
     * @param useCache true to use the cache of resource lists
     * @return the resource list
     */
    public static DataList getUserResourceList(String username, ProjectPath[] projectPaths, Operation operation,
            boolean useCache) {
        return getUserResourceList(username, projectPaths, operation, useCache, true);
    }

    /**
     * @param username the user name
     * @param projectPath the project; a special branch (or the root) stands for all its projects
     * @param operation the operation
     * @param useCache true to use the cache of resource lists
     * @param includeGroupPrivileges true to count the roles given to the user's groups
     * @return the resource list
     */
    public static DataList getUserResourceList(String username, ProjectPath projectPath, Operation operation,
            boolean useCache, boolean includeGroupPrivileges) {
        return getUserResourceList(username, new ProjectPath[] {projectPath}, operation, useCache,
                includeGroupPrivileges);
    }

    /**
     * Lists the resources the user holds the operation on in the given projects. Resources held
     * site-wide are listed under the root project path.
     *
     * @param username the user name
     * @param projectPaths the projects; a special branch (or the root) stands for all its projects
     * @param operation the operation
     * @param useCache true to use the cache of resource lists
     * @param includeGroupPrivileges true to count the roles given to the user's groups
     * @return the resource list
     */
    public static DataList getUserResourceList(String username, ProjectPath[] projectPaths, Operation operation,
            boolean useCache, boolean includeGroupPrivileges) {
        List<String[]> rows = getUserResources(username, operation, useCache, includeGroupPrivileges);
        GenericDataList list = new GenericDataList();
        list.setColumnNames(COLUMNS);
        for (String[] row : rows) {
            if (isInScope(row[0], projectPaths)) {
                GenericDataRow dataRow = new GenericDataRow();
                dataRow.add(row[0]);
                dataRow.add(row[1]);
                dataRow.add(row[2]);
                list.add(dataRow);
            }
        }
        return list;
    }

    /**
     * @param resourceList a resource list
     * @return the resources of the list ({@link Resource}s) by project path
     */
    public static HashMap getProjectResourceListMap(DataList resourceList) {
        HashMap<String, List<Resource>> projectResources = new HashMap<String, List<Resource>>();
        int projectColumn = resourceList.getColumnIndex(PROJECT_PATH_COLUMN);
        int nameColumn = resourceList.getColumnIndex(RESOURCE_NAME_COLUMN);
        int valueColumn = resourceList.getColumnIndex(RESOURCE_VALUE_COLUMN);
        for (Object item : resourceList) {
            GenericDataRow row = (GenericDataRow) item;
            String projectPath = (String) row.get(projectColumn);
            List<Resource> resources = projectResources.get(projectPath);
            if (resources == null) {
                resources = new ArrayList<Resource>();
                projectResources.put(projectPath, resources);
            }
            resources.add(new Resource((String) row.get(nameColumn), (String) row.get(valueColumn)));
        }
        return projectResources;
    }

    /**
     * The resources a project's map entry (and the site-wide entry) gives: "*" when the operation
     * is held on everything of the project, otherwise the values of the resources, such as folder
     * paths. An operation of an integrated application holds on everything once held at all.
     *
     * @param projectResourceMap resources by project path, from {@link #getProjectResourceListMap}
     * @param projectPathString the project
     * @param operation the operation of the resources
     * @return the resources held, a new set the caller may change
     */
    public static Set<String> filterProjectResources(HashMap projectResourceMap, String projectPathString,
            Operation operation) {
        Set<String> values = new HashSet<String>();
        List<Resource> resources = new ArrayList<Resource>();
        if (projectResourceMap.get(projectPathString) != null) {
            resources.addAll((List<Resource>) projectResourceMap.get(projectPathString));
        }
        if (!ROOT_PATH.equals(projectPathString) && projectResourceMap.get(ROOT_PATH) != null) {
            resources.addAll((List<Resource>) projectResourceMap.get(ROOT_PATH));
        }
        for (Resource resource : resources) {
            if (Resource.WILDCARD.getResourceName().equals(resource.getResourceName())
                    || operation.getPlugId() != null) {
                values.add(Resource.WILDCARD.getResourceName());
            } else if (resource.getResourceValue() != null) {
                values.add(resource.getResourceValue());
            }
        }
        return values;
    }

    /**
     * Restricts a query to the objects of the given project the user holds the operation on.
     *
     * @param query the query
     * @param baseFields the fields of the objects queried
     * @param projectPathField the member of the objects' project paths
     * @param projectPath the project, or a special branch for all its projects
     * @param username the user name
     * @param operation the operation
     * @throws RBACPermissionDeniedException if the user holds the operation nowhere in the project
     * @throws InvalidUsernameException if there is no such user
     */
    public static void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, ProjectPath projectPath, String username, Operation operation)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        addPermissionCheckToQuery(query, baseFields, projectPathField, new ProjectPath[] {projectPath}, username,
                operation, true);
    }

    /**
     * Restricts a query, over all projects, to the objects the user holds the operation on.
     */
    public static void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, String username, Operation operation)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        addPermissionCheckToQuery(query, baseFields, projectPathField, new ProjectPath[] {ProjectPath.ROOT_PROJECT_PATH},
                username, operation, true);
    }

    /**
     * Restricts a query, over all projects, to the objects the user holds the operation on.
     */
    public static void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, String username, Operation operation, boolean includeGroupPrivileges)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        addPermissionCheckToQuery(query, baseFields, projectPathField, new ProjectPath[] {ProjectPath.ROOT_PROJECT_PATH},
                username, operation, includeGroupPrivileges);
    }

    /**
     * Restricts a query to the objects of the given project the user holds the operation on.
     */
    public static void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, ProjectPath projectPath, String username, Operation operation,
            boolean includeGroupPrivileges) throws RBACPermissionDeniedException, InvalidUsernameException {
        addPermissionCheckToQuery(query, baseFields, projectPathField, new ProjectPath[] {projectPath}, username,
                operation, includeGroupPrivileges);
    }

    /**
     * Restricts a query to the objects of the given projects the user holds the operation on.
     */
    public static void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, ProjectPath[] projectPaths, String username, Operation operation)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        addPermissionCheckToQuery(query, baseFields, projectPathField, projectPaths, username, operation, true);
    }

    /**
     * Restricts a query to the objects of the given projects the user holds the operation on: the
     * objects of the projects where the user holds it on everything, and the objects in the
     * folders (and their subfolders) the user holds it on. Site administrators see everything.
     *
     * @param query the query
     * @param baseFields the fields of the objects queried
     * @param projectPathField the member of the objects' project paths
     * @param projectPaths the projects; a special branch (or the root) stands for all its projects
     * @param username the user name
     * @param operation the operation
     * @param includeGroupPrivileges true to count the roles given to the user's groups
     * @throws RBACPermissionDeniedException if the user may not perform the operation at all, or
     *             holds it nowhere in the projects named (over all projects such a user finds nothing)
     * @throws InvalidUsernameException if there is no such user
     */
    public static void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, ProjectPath[] projectPaths, String username, Operation operation,
            boolean includeGroupPrivileges) throws RBACPermissionDeniedException, InvalidUsernameException {
        User user = getUser(username);
        if (!UserStatus.ACTIVE.getValue().equals(user.getStatus())
                || RbacPermissionQuery.restrictedByLicenseExpirationOrProjectLock(operation, null)
                || RbacPermissionQuery.restrictedByUserLicense(user, operation)) {
            throw new RBACPermissionDeniedException(operation);
        }
        if (user.isSuperUser()) {
            return;
        }

        DataList resourceList = getUserResourceList(username, projectPaths, operation, true, includeGroupPrivileges);
        Set<String> wholeProjects = new LinkedHashSet<String>();
        boolean everywhere = false;
        List<String[]> folderResources = new ArrayList<String[]>();
        for (Object item : resourceList) {
            GenericDataRow row = (GenericDataRow) item;
            String projectPath = (String) row.get(0);
            String resourceName = (String) row.get(1);
            String resourceValue = (String) row.get(2);
            if (Resource.WILDCARD.getResourceName().equals(resourceName) || operation.getPlugId() != null) {
                if (ROOT_PATH.equals(projectPath)) {
                    everywhere = true;
                } else {
                    wholeProjects.add(projectPath);
                }
            } else if (FOLDER_RESOURCE_TYPES.contains(resourceName) && resourceValue != null) {
                folderResources.add(new String[] {projectPath, resourceValue});
            }
        }

        WhereElement scope = getScopeCondition(projectPathField, projectPaths);
        if (everywhere) {
            // a site-wide role holds the operation on everything of every project in scope
            if (scope != null) {
                query.addWhere(scope);
            }
            return;
        }

        OrCombiner permitted = new OrCombiner();
        boolean anyCondition = false;
        if (!wholeProjects.isEmpty()) {
            permitted.add(new InClause(projectPathField, new ArrayList<String>(wholeProjects)));
            anyCondition = true;
        }
        if (!folderResources.isEmpty()) {
            FieldElement folderPathField = getFolderPathField(query, baseFields);
            if (folderPathField != null) {
                for (String[] folderResource : folderResources) {
                    AndCombiner inFolder = new AndCombiner();
                    if (ROOT_PATH.equals(folderResource[0])) {
                        if (scope != null) {
                            inFolder.add(scope);
                        }
                    } else {
                        inFolder.add(new EqualityClause(projectPathField, EqualityClause.EQUALS, folderResource[0]));
                    }
                    OrCombiner folderOrSubfolder = new OrCombiner();
                    folderOrSubfolder.add(new EqualityClause(folderPathField, EqualityClause.EQUALS,
                            folderResource[1]));
                    folderOrSubfolder.add(new EqualityClause(folderPathField, EqualityClause.LIKE,
                            folderResource[1] + ".%"));
                    inFolder.add(folderOrSubfolder);
                    permitted.add(inFolder);
                    anyCondition = true;
                }
            }
        }
        if (!anyCondition && !isAllProjects(projectPaths)) {
            throw new RBACPermissionDeniedException(operation);
        }
        // empty, the condition holds for no row
        query.addWhere(permitted);
    }

    /**
     * @return the user of the name
     * @throws InvalidUsernameException if there is no such user
     */
    static User getUser(String username) throws InvalidUsernameException {
        return ServiceUtil.getUserService().getUserPOJOUsingCache(username);
    }

    /**
     * @return the rows (project path, resource name, resource value) of the resources the user
     *         holds the operation on in any project, from the cache when asked and possible
     */
    static List<String[]> getUserResources(String username, Operation operation, boolean useCache,
            boolean includeGroupPrivileges) {
        String key = username + KEY_SEPARATOR + operation.getOperationString() + KEY_SEPARATOR
                + includeGroupPrivileges;
        if (useCache) {
            synchronized (smResourceCache) {
                if (smCachingEnabled) {
                    List<String[]> cached = smResourceCache.get(key);
                    if (cached != null) {
                        smCacheHits++;
                        return cached;
                    }
                    smCacheMisses++;
                }
            }
        }

        List<String[]> rows = new ArrayList<String[]>();
        Set<String> seen = new HashSet<String>();
        for (String[] grant : listUserGrants(username, operation.getObjectType().getTypeString(),
                operation.getCategoryName(), operation.getName(), includeGroupPrivileges)) {
            String[] row = new String[] {grant[0], grant[1], grant[2]};
            if (seen.add(row[0] + KEY_SEPARATOR + row[1] + KEY_SEPARATOR + row[2])) {
                rows.add(row);
            }
        }
        rows = Collections.unmodifiableList(rows);

        if (useCache) {
            synchronized (smResourceCache) {
                if (smCachingEnabled) {
                    smResourceCache.put(key, rows);
                    trimCache();
                }
            }
        }
        return rows;
    }

    /**
     * Drops the least recently used resource lists beyond the maximum size of the cache. The
     * caller holds the cache's lock.
     */
    static void trimCache() {
        Iterator<String> keys = smResourceCache.keySet().iterator();
        while (smResourceCache.size() > smCacheMaxSize && keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    /**
     * Lists the operations matching the given ones a user holds, with the project they hold in.
     * Roles given in a project are also listed for the projects inheriting them.
     *
     * @param username the user name
     * @param objectTypeId the type string of the operations' object type, null for any
     * @param category the category of the operations, null for any
     * @param operationName the name of the operations, null for any
     * @param includeGroupPrivileges true to count the roles given to the user's groups
     * @return rows of project path, resource name, resource value, object type id and operation
     *         name
     */
    static List<String[]> listUserGrants(String username, String objectTypeId, String category,
            String operationName, boolean includeGroupPrivileges) {
        User user;
        try {
            user = getUser(username);
        } catch (InvalidUsernameException e) {
            // an unknown user holds nothing
            return Collections.emptyList();
        }

        List<Object[]> assignments = new ArrayList<Object[]>();

        // roles given to the user
        RoleUserFields roleUser = new RoleUserFields();
        Query userQuery = getGrantQuery(roleUser.role(), roleUser.project(), objectTypeId, category, operationName);
        FieldElement usernameField = userQuery.addMember(roleUser.user().username(), "rbac_username");
        userQuery.addWhere(new EqualityClause(usernameField, EqualityClause.EQUALS, username));
        assignments.addAll(userQuery.selectMultiple(null));

        // roles given to the user's groups and to the groups of the system user
        if (includeGroupPrivileges) {
            RoleGroupFields roleGroup = new RoleGroupFields();
            GroupMembershipFields membership = new GroupMembershipFields();
            Query groupQuery = getGrantQuery(roleGroup.role(), roleGroup.project(), objectTypeId, category,
                    operationName);
            FieldElement roleGroupId = groupQuery.addMember(roleGroup.group().id(), "rbac_role_group_id");
            FieldElement groupId = groupQuery.addMember(membership.group().id(), "rbac_group_id");
            FieldElement member = groupQuery.addMember(membership.member().username(), "rbac_member_username");
            FieldElement groupDeleted = groupQuery.addMember(membership.group().deleted(), "rbac_group_deleted");
            groupQuery.addWhere(new JoinClause(roleGroupId, groupId));
            groupQuery.addWhere(new InClause(member, new Object[] {username, SYSTEM_USERNAME}));
            groupQuery.addWhere(new EqualityClause(groupDeleted, EqualityClause.EQUALS,
                    QueryConstants.BOOLEAN_FALSE));
            assignments.addAll(groupQuery.selectMultiple(null));
        }

        // roles given to the default user classes the user belongs to in every project
        List<Integer> userClasses = new ArrayList<Integer>();
        userClasses.add(RBACConstants.DEFAULT_USER_CLASS_ALL);
        if (!NOBODY_USERNAME.equals(user.getUsername())) {
            userClasses.add(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED);
            if (!user.isRestrictedUser()) {
                userClasses.add(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
            }
        }
        RoleDefaultUserClassFields defaultClass = new RoleDefaultUserClassFields();
        Query classQuery = getGrantQuery(defaultClass.role(), defaultClass.project(), objectTypeId, category,
                operationName);
        FieldElement classId = classQuery.addMember(defaultClass.defaultUserClassId(), "rbac_user_class_id");
        classQuery.addWhere(new InClause(classId, userClasses));
        assignments.addAll(classQuery.selectMultiple(null));

        // roles given to the members of the projects the user is a member of
        RoleDefaultUserClassFields memberClass = new RoleDefaultUserClassFields();
        ProjectMembershipFields projectMembership = new ProjectMembershipFields();
        Query memberQuery = getGrantQuery(memberClass.role(), memberClass.project(), objectTypeId, category,
                operationName);
        FieldElement memberClassId = memberQuery.addMember(memberClass.defaultUserClassId(), "rbac_user_class_id");
        FieldElement classProjectId = memberQuery.addMember(memberClass.project().id(), "rbac_class_project_id");
        FieldElement membershipProjectId = memberQuery.addMember(projectMembership.project().id(),
                "rbac_membership_project_id");
        FieldElement memberUsername = memberQuery.addMember(projectMembership.member().username(),
                "rbac_member_username");
        memberQuery.addWhere(new EqualityClause(memberClassId, EqualityClause.EQUALS,
                RBACConstants.DEFAULT_USER_CLASS_MEMBER));
        memberQuery.addWhere(new JoinClause(classProjectId, membershipProjectId));
        memberQuery.addWhere(new EqualityClause(memberUsername, EqualityClause.EQUALS, username));
        List<Object[]> memberAssignments = memberQuery.selectMultiple(null);

        List<String[]> grants = expandInheritance(assignments);
        // a default user class is given in the project itself only
        for (Object[] assignment : memberAssignments) {
            grants.add(toGrant((String) assignment[0], assignment));
        }
        return grants;
    }

    /**
     * The query of the operations of the roles reached through the given role fields, with the
     * project they are given in: selects, in order, the project path, the resource name, the
     * resource value, the object type id, the project's access level, the role's blocking of
     * inheritance and the operation name. Only active (or default user class), not deleted roles count; a null category
     * or name matches any.
     */
    static Query getGrantQuery(RoleFields role, ProjectFields project, String objectTypeId, String category,
            String operationName) {
        Query query = new Query("rbac grants");
        query.setDistinct(true);
        RoleOperationFields operation = role.roleOperations();
        query.addSelect(query.addMember(project.path(), PROJECT_PATH_COLUMN));
        query.addSelect(query.addMember(operation.resourceName(), RESOURCE_NAME_COLUMN));
        query.addSelect(query.addMember(operation.resourceValue(), RESOURCE_VALUE_COLUMN));
        FieldElement typeId = query.addMember(operation.objectTypeId(), "rbac_object_type_id");
        query.addSelect(typeId);
        query.addSelect(query.addMember(project.accessLevel(), "rbac_project_access_level"));
        query.addSelect(query.addMember(role.blockRecurse(), "rbac_block_recurse"));
        FieldElement nameField = query.addMember(operation.operationName(), "rbac_operation_name");
        query.addSelect(nameField);

        FieldElement roleDeleted = query.addMember(role.deleted(), "rbac_role_deleted");
        FieldElement roleStatus = query.addMember(role.status(), "rbac_role_status");
        query.addWhere(new EqualityClause(roleDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new InClause(roleStatus, new Object[] {ROLE_ACTIVE, ROLE_USER_CLASS}));
        if (category != null) {
            FieldElement categoryField = query.addMember(operation.operationCategory(), "rbac_operation_category");
            query.addWhere(new EqualityClause(categoryField, EqualityClause.EQUALS, category));
        }
        if (operationName != null) {
            query.addWhere(new EqualityClause(nameField, EqualityClause.EQUALS, operationName));
        }
        if (objectTypeId != null) {
            query.addWhere(new EqualityClause(typeId, EqualityClause.EQUALS, objectTypeId));
        }
        return query;
    }

    /**
     * Turns the rows of grant queries into grants of the projects they are given in and of the
     * projects inheriting them: the subprojects and the projects of project groups, unless the
     * role blocks inheritance and the project giving it is private.
     *
     * @param assignments rows of grant queries
     * @return rows of project path, resource name, resource value, object type id and operation
     *         name
     */
    static List<String[]> expandInheritance(List<Object[]> assignments) {
        List<String[]> grants = new ArrayList<String[]>();
        Set<String> inheritingFrom = new HashSet<String>();
        for (Object[] assignment : assignments) {
            String projectPath = (String) assignment[0];
            grants.add(toGrant(projectPath, assignment));
            if (isInherited(assignment)) {
                inheritingFrom.add(projectPath);
            }
        }
        if (inheritingFrom.isEmpty()) {
            return grants;
        }
        Map<String, List<String>> descendants = listDescendants(inheritingFrom);
        for (Object[] assignment : assignments) {
            String projectPath = (String) assignment[0];
            if (isInherited(assignment) && descendants.containsKey(projectPath)) {
                for (String descendant : descendants.get(projectPath)) {
                    grants.add(toGrant(descendant, assignment));
                }
            }
        }
        return grants;
    }

    /**
     * @return for each of the projects, the paths of the projects having it as an ancestor
     */
    static Map<String, List<String>> listDescendants(Collection<String> projectPaths) {
        Map<String, List<String>> descendants = new HashMap<String, List<String>>();
        List<String> ancestors = new ArrayList<String>();
        for (String projectPath : projectPaths) {
            // the root project holds site-wide roles, which need no inheritance
            if (!ROOT_PATH.equals(projectPath)) {
                ancestors.add(projectPath);
            }
        }
        if (ancestors.isEmpty()) {
            return descendants;
        }
        AncestorProjectFields ancestor = new AncestorProjectFields();
        Query query = new Query("rbac descendant projects");
        query.setDistinct(true);
        FieldElement ancestorPath = query.addMember(ancestor.ancestorProject().path(), "rbac_ancestor_path");
        FieldElement projectPath = query.addMember(ancestor.project().path(), "rbac_descendant_path");
        FieldElement deleted = query.addMember(ancestor.project().deleted(), "rbac_descendant_deleted");
        query.addSelect(ancestorPath);
        query.addSelect(projectPath);
        query.addWhere(new InClause(ancestorPath, ancestors));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        for (Object item : query.selectMultiple(null)) {
            Object[] row = (Object[]) item;
            String ancestorPathString = (String) row[0];
            List<String> list = descendants.get(ancestorPathString);
            if (list == null) {
                list = new ArrayList<String>();
                descendants.put(ancestorPathString, list);
            }
            list.add((String) row[1]);
        }
        return descendants;
    }

    /**
     * @return the paths of the ancestors of the project (parent projects and project groups)
     */
    static List<String> listAncestors(String projectPathString) {
        AncestorProjectFields ancestor = new AncestorProjectFields();
        Query query = new Query("rbac ancestor projects");
        query.setDistinct(true);
        FieldElement ancestorPath = query.addMember(ancestor.ancestorProject().path(), "rbac_ancestor_path");
        FieldElement projectPath = query.addMember(ancestor.project().path(), "rbac_descendant_path");
        query.addSelect(ancestorPath);
        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS, projectPathString));
        List<String> ancestors = new ArrayList<String>();
        for (Object value : query.selectSingle(null)) {
            if (value != null) {
                ancestors.add(value.toString());
            }
        }
        return ancestors;
    }

    /**
     * @return true if the grant row's role holds in the projects inheriting from its project
     */
    static boolean isInherited(Object[] assignment) {
        String projectPath = (String) assignment[0];
        if (ROOT_PATH.equals(projectPath)) {
            return false;
        }
        Object accessLevel = assignment[4];
        boolean privateProject = accessLevel != null
                && RBACConstants.DEFAULT_USER_CLASS_MEMBER.intValue() == ((Number) accessLevel).intValue();
        return !(privateProject && toBoolean(assignment[5]));
    }

    private static String[] toGrant(String projectPath, Object[] assignment) {
        return new String[] {projectPath, (String) assignment[1], (String) assignment[2], (String) assignment[3],
                (String) assignment[6]};
    }

    /**
     * @return the value of a flag column as read by the query
     */
    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && (QueryConstants.BOOLEAN_TRUE.equals(value.toString())
                || Boolean.parseBoolean(value.toString()));
    }

    /**
     * @return true if a resource held in the project counts for the given projects
     */
    static boolean isInScope(String projectPath, ProjectPath[] projectPaths) {
        if (projectPaths == null) {
            return true;
        }
        for (ProjectPath scope : projectPaths) {
            if (scope == null || scope.isRootProject() || ROOT_PATH.equals(projectPath)) {
                // site-wide resources hold in every project
                return true;
            }
            String scopePath = scope.getProjectPathString();
            if (scopePath.equals(projectPath)
                    || (ProjectPath.isSpecialBranch(scope) && projectPath != null
                            && projectPath.startsWith(scopePath + "."))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the projects stand for all projects: none given, or the root and special branches only
     */
    static boolean isAllProjects(ProjectPath[] projectPaths) {
        for (ProjectPath projectPath : projectPaths == null ? new ProjectPath[0] : projectPaths) {
            if (projectPath != null && !ProjectPath.isSpecialBranch(projectPath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the condition keeping the objects of the given projects, null for all projects
     */
    static WhereElement getScopeCondition(FieldElement projectPathField, ProjectPath[] projectPaths) {
        if (projectPaths == null) {
            return null;
        }
        OrCombiner scope = new OrCombiner();
        for (ProjectPath projectPath : projectPaths) {
            if (projectPath == null || projectPath.isRootProject()) {
                return null;
            }
            String path = projectPath.getProjectPathString();
            scope.add(new EqualityClause(projectPathField, EqualityClause.EQUALS, path));
            if (ProjectPath.isSpecialBranch(projectPath)) {
                scope.add(new EqualityClause(projectPathField, EqualityClause.LIKE, path + ".%"));
            }
        }
        return scope;
    }

    /**
     * @return a member of the folder paths of the queried objects (their own paths for folders,
     *         those of their folders for items), null if the objects are in no folder
     */
    static FieldElement getFolderPathField(Query query, AbstractFields baseFields) {
        String folderPath;
        if ((Object) baseFields instanceof ItemExtensionFields) {
            folderPath = ((ItemExtensionFields) (Object) baseFields).extensionItem().folder().path();
        } else if ((Object) baseFields instanceof ItemFields) {
            folderPath = ((ItemFields) (Object) baseFields).folder().path();
        } else if ((Object) baseFields instanceof FolderExtensionFields) {
            folderPath = ((FolderExtensionFields) (Object) baseFields).extensionFolder().path();
        } else if ((Object) baseFields instanceof FolderFields) {
            folderPath = ((FolderFields) (Object) baseFields).path();
        } else {
            return null;
        }
        return query.addMember(folderPath, query.generateUniqueFieldAlias("rbac_folder_path"));
    }

    /**
     * @return true if a folder resource of the value covers the folder: it is the folder or one of
     *         its ancestors (only the folder itself when ancestors do not count)
     */
    static boolean coversFolder(String resourceValue, String folderPathString, boolean includeAncestors) {
        if (resourceValue == null || folderPathString == null) {
            return false;
        }
        return resourceValue.equals(folderPathString)
                || (includeAncestors && folderPathString.startsWith(resourceValue + "."));
    }
}
