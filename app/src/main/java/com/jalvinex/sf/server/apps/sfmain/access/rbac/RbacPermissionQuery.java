package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.common.access.LicenseControl;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleDefaultUserClassFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.NoSuchApplicationException;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The permission checks of the permission model (see {@link RbacPermissionQueryIF}): whether a
 * user holds an operation in a project or on a folder, which users and groups hold an operation
 * on an object, in a project or site-wide, and the licence restrictions that apply before any
 * role counts. It also controls the cache of the users' resource lists.
 */
public class RbacPermissionQuery extends RbacPermissionQueryIF {

    /** Users every licence check lets pass; the whole user name must match. */
    private static final String SYSTEM_USERS = "nobody|guest|system|scmadmin|scmviewer";

    /** The category of the operations that only read. */
    private static final String VIEW = "view";

    private static final int HOLDER_USER = 0;

    private static final int HOLDER_GROUP = 1;

    private static final int HOLDER_USER_CLASS = 2;

    /** The position of the holder in the rows of {@link #listHolderGrants}. */
    private static final int HOLDER = 7;

    // ------------------------------------------------------------------------------------------
    // licence restrictions
    // ------------------------------------------------------------------------------------------

    /**
     * Operations that change data are refused while the site licence has expired or lets more
     * users work than it allows (then read only, or changes only in source code management), and
     * in locked projects (except the operations of integrated applications). Reading is never
     * refused here.
     *
     * @param operation the operation
     * @param projectPath the project of the operation, null if none
     * @return true if the operation is refused
     */
    public static boolean restrictedByLicenseExpirationOrProjectLock(Operation operation, ProjectPath projectPath) {
        if (VIEW.equals(operation.getCategoryName())) {
            return false;
        }
        LicenseControl licenseControl = LicenseControl.getInstance();
        if (!licenseControl.licenseNotExpired()) {
            return true;
        }
        ReadWriteStatus readWriteStatus = licenseControl.getReadWriteStatus();
        if (readWriteStatus == ReadWriteStatus.ReadOnlyAny || readWriteStatus == ReadWriteStatus.ReadOnlySCM) {
            return true;
        }
        if (readWriteStatus == ReadWriteStatus.ReadWriteSCM
                && !ScmApplication.getName().equals(operation.getObjectType().getApplicationName())) {
            return true;
        }
        return projectPath != null && !ProjectPath.isSpecialBranch(projectPath)
                && !PluggableLinkType.getObjectType().equals(operation.getObjectType())
                && ServiceUtil.getCoreService().isProjectLocked(projectPath);
    }

    /**
     * An operation of an application needs one of the licence types the application requires;
     * the system users pass.
     *
     * @param user the user, null for none
     * @param operation the operation
     * @return true if the user's licences do not allow the operation
     */
    public static boolean restrictedByUserLicense(User user, Operation operation) {
        if (user == null) {
            return true;
        }
        if (user.getUsername().matches(SYSTEM_USERS)) {
            return false;
        }
        ApplicationManager applicationManager;
        try {
            applicationManager = ServiceUtil.getApplicationRegistryService().getApplicationManager(
                    operation.getObjectType().getApplicationName());
        } catch (NoSuchApplicationException e) {
            // the type belongs to no deployed application, which requires no licence
            return false;
        }
        if (applicationManager == null) {
            return false;
        }
        Set<LicenseType> requiredLicenses = applicationManager.getRequiredLicenseSet();
        if (requiredLicenses == null || requiredLicenses.isEmpty()) {
            return false;
        }
        return !LicenseUtil.checkRequiredLicenseTypes(new ArrayList<String>(LicenseUtil.getLicenseSet(
                requiredLicenses)), user.getUserLicenseList());
    }

    // ------------------------------------------------------------------------------------------
    // cache of resource lists
    // ------------------------------------------------------------------------------------------

    /** Starts caching the users' resource lists. */
    public static void enableResourceCaching() {
        synchronized (smResourceCache) {
            smCachingEnabled = true;
        }
    }

    /** Stops caching the users' resource lists and drops the cached ones. */
    public static void disableResourceCaching() {
        synchronized (smResourceCache) {
            smCachingEnabled = false;
            smResourceCache.clear();
        }
    }

    /**
     * @return true if the users' resource lists are cached
     */
    public static boolean isUserResourceCachingEnabled() {
        synchronized (smResourceCache) {
            return smCachingEnabled;
        }
    }

    /**
     * @return the number of cached resource lists
     */
    public static int getResourceCacheSize() {
        synchronized (smResourceCache) {
            return smResourceCache.size();
        }
    }

    /**
     * @return the most resource lists the cache holds
     */
    public static int getResourceCacheMaxSize() {
        synchronized (smResourceCache) {
            return smCacheMaxSize;
        }
    }

    /**
     * @param maxSize the most resource lists the cache holds; the least recently used beyond it
     *            are dropped
     */
    public static void setResourceCacheMaxSize(int maxSize) {
        synchronized (smResourceCache) {
            smCacheMaxSize = Math.max(maxSize, 0);
            trimCache();
        }
    }

    /** Drops all cached resource lists. */
    public static void clearResourceCache() {
        synchronized (smResourceCache) {
            smResourceCache.clear();
        }
    }

    /**
     * @return the state of the cache: "enabled", "size", "maxSize", "hits" and "misses"
     */
    public static Map getUserResourceCacheStats() {
        Map<String, Object> stats = new HashMap<String, Object>();
        synchronized (smResourceCache) {
            stats.put("enabled", Boolean.valueOf(smCachingEnabled));
            stats.put("size", Integer.valueOf(smResourceCache.size()));
            stats.put("maxSize", Integer.valueOf(smCacheMaxSize));
            stats.put("hits", Long.valueOf(smCacheHits));
            stats.put("misses", Long.valueOf(smCacheMisses));
        }
        return stats;
    }

    /**
     * Drops the cached resource lists a change of the project's roles, members or access may
     * affect. Such a change may give resources to any user, so every list is dropped.
     *
     * @param projectPath the changed project
     */
    public static void invalidateResourceCacheForPath(ProjectPath projectPath) {
        clearResourceCache();
    }

    /**
     * Drops the cached resource lists of a user.
     *
     * @param username the user name; empty or null for all users
     */
    public static void invalidateResourceCacheForUser(String username) {
        synchronized (smResourceCache) {
            if (username == null || username.length() == 0) {
                smResourceCache.clear();
                return;
            }
            String prefix = username + "\n";
            smResourceCache.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }

    // ------------------------------------------------------------------------------------------
    // permission checks
    // ------------------------------------------------------------------------------------------

    /**
     * @param username the user name
     * @param projectPath the project
     * @param operation the operation
     * @return true if the user may perform the operation somewhere in the project
     * @throws InvalidUsernameException if there is no such user
     */
    public static boolean hasGeneralPermission(String username, ProjectPath projectPath, Operation operation)
            throws InvalidUsernameException {
        User user = getUser(username);
        if (!isAllowed(user, operation, projectPath)) {
            return false;
        }
        return user.isSuperUser()
                || !getUserResourceList(username, new ProjectPath[] {projectPath}, operation, true, true).isEmpty();
    }

    /**
     * @return true if the current user may perform the operation somewhere in the project
     */
    public static boolean hasGeneralPermission(ProjectPath projectPath, Operation operation) {
        try {
            return hasGeneralPermission(getCurrentUser().getUsername(), projectPath, operation);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Answers from the roles alone, without the user's status and licence checks.
     *
     * @return true if the current user holds the operation somewhere in the project
     */
    public static boolean determineGeneralPermission(ProjectPath projectPath, Operation operation) {
        User user = getCurrentUser();
        return user.isSuperUser()
                || !getUserResourceList(user.getUsername(), new ProjectPath[] {projectPath}, operation, true, true)
                        .isEmpty();
    }

    /**
     * @param username the user name
     * @param projectPath the project
     * @param operation the operation
     * @param folderPath the folder
     * @param includeSubFolders true to count a permission on a subfolder of the folder too
     * @return true if the user may perform the operation on the folder
     * @throws InvalidUsernameException if there is no such user
     */
    public static boolean hasGeneralPermission(String username, ProjectPath projectPath, Operation operation,
            FolderPath folderPath, boolean includeSubFolders) throws InvalidUsernameException {
        User user = getUser(username);
        if (!isAllowed(user, operation, projectPath)) {
            return false;
        }
        if (user.isSuperUser()) {
            return true;
        }
        String folder = folderPath.getFolderPathString();
        for (Object item : getUserResourceList(username, new ProjectPath[] {projectPath}, operation, true, true)) {
            GenericDataRow row = (GenericDataRow) item;
            String resourceName = (String) row.get(1);
            String resourceValue = (String) row.get(2);
            if (Resource.WILDCARD.getResourceName().equals(resourceName) || operation.getPlugId() != null) {
                return true;
            }
            if (FOLDER_RESOURCE_TYPES.contains(resourceName) && (coversFolder(resourceValue, folder, true)
                    || (includeSubFolders && resourceValue != null && resourceValue.startsWith(folder + ".")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the current user may perform the operation on the folder
     */
    public static boolean hasGeneralPermission(ProjectPath projectPath, Operation operation, FolderPath folderPath) {
        try {
            return hasGeneralPermission(getCurrentUser().getUsername(), projectPath, operation, folderPath, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @param username the user name
     * @param operation the operation
     * @return true if the user holds the operation through a site-wide role
     * @throws InvalidUsernameException if there is no such user
     */
    public static boolean hasPermissionInSiteWideCluster(String username, Operation operation)
            throws InvalidUsernameException {
        User user = getUser(username);
        if (!isAllowed(user, operation, null)) {
            return false;
        }
        return user.isSuperUser() || holdsSiteWide(username, operation);
    }

    /**
     * Answers from the roles alone, without the user's status and licence checks.
     *
     * @param user the user
     * @param operations the operations
     * @return the operation strings of the operations the user holds through a site-wide role
     * @throws InvalidUsernameException if the user is not valid
     */
    public static Set<String> hasPermissionsInSiteWideClusterIgnoringLicense(User user, Operation[] operations)
            throws InvalidUsernameException {
        Set<String> permitted = new LinkedHashSet<String>();
        for (Operation operation : operations) {
            if (user.isSuperUser() || holdsSiteWide(user.getUsername(), operation)) {
                permitted.add(operation.getOperationString());
            }
        }
        return permitted;
    }

    /**
     * @param user the user
     * @param projectKey the project
     * @return the type strings of the object types the user may view in the project
     * @throws NoSuchObjectException if there is no such project
     */
    public static Set<String> getViewPermForAllApps(User user, ProjectKey projectKey) throws NoSuchObjectException {
        String projectPath = ServiceUtil.getCoreService().getProjectPath(projectKey).getProjectPathString();
        Set<String> types = new HashSet<String>();
        for (String[] grant : listUserGrants(user.getUsername(), null, VIEW, VIEW, true)) {
            if (projectPath.equals(grant[0]) || ROOT_PATH.equals(grant[0])) {
                types.add(grant[3]);
            }
        }
        return types;
    }

    /**
     * @param userKey the user
     * @return the type strings of the object types (site administration tools) the user may view
     *         through a site-wide role
     * @throws NoSuchObjectException if there is no such user
     */
    public static Set<String> getViewPermForAllSiteAdministrationTools(UserKey userKey) throws NoSuchObjectException {
        User user = ServiceUtil.getUserService().getUserPOJOFromIdUsingCache(userKey.getGuid());
        Set<String> types = new HashSet<String>();
        for (String[] grant : listUserGrants(user.getUsername(), null, VIEW, VIEW, true)) {
            if (ROOT_PATH.equals(grant[0])) {
                types.add(grant[3]);
            }
        }
        return types;
    }

    /**
     * @param folderPath a folder of the project
     * @return the permissions of integrated applications the current user holds in the project
     */
    public static String[] getPluggablePermissionsForProject(FolderPath folderPath) {
        String projectPath = folderPath.getProjectPathString();
        Set<String> permissions = new LinkedHashSet<String>();
        for (String[] grant : listUserGrants(getCurrentUser().getUsername(),
                PluggableLinkType.getObjectType().getTypeString(), null, null, true)) {
            if (projectPath.equals(grant[0]) || ROOT_PATH.equals(grant[0])) {
                permissions.add(grant[4]);
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * The resources of an operation whose values are folder paths, as the application registry
     * defines them.
     *
     * @param operation the operation
     * @param allFolderTypes true for the folders of all tools (task groups, forums, packages...),
     *            false for plain folders only
     * @return the names of the folder resources of the operation, empty if it has none or the
     *         registry does not define it
     */
    public static ArrayList getFolderResourceNames(Operation operation, boolean allFolderTypes) {
        ArrayList<String> names = new ArrayList<String>();
        Map resourceTypes;
        try {
            resourceTypes = ServiceUtil.getApplicationRegistryService().getAvailableResourceTypes(operation);
        } catch (RuntimeException e) {
            // the registry does not define the operation's resources
            return names;
        }
        Set<String> folderNames = allFolderTypes ? FOLDER_RESOURCE_TYPES : Resource.FOLDER_RESOURCE_NAMES;
        for (Object name : resourceTypes.keySet()) {
            if (folderNames.contains(name) || (allFolderTypes && "folder".equals(resourceTypes.get(name)))) {
                names.add((String) name);
            }
        }
        return names;
    }

    // ------------------------------------------------------------------------------------------
    // users and groups holding operations
    // ------------------------------------------------------------------------------------------

    /**
     * @param operation the operation
     * @return the active users holding the operation through a site-wide role, given to them or to
     *         one of their groups
     */
    public static UserList listUsersWithPermissionInSiteWideRole(Operation operation) {
        Set<String> rootOnly = Collections.singleton(ROOT_PATH);
        Set<String> userIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, rootOnly, HOLDER_USER)) {
            userIds.add(guid(grant[HOLDER]));
        }
        Set<String> groupIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, rootOnly, HOLDER_GROUP)) {
            groupIds.add(guid(grant[HOLDER]));
        }
        userIds.addAll(listGroupMemberIds(groupIds));
        try {
            return executeUserQuery(userIds, false, false, true, null, -1, -1);
        } catch (SearchQuerySyntaxException e) {
            // no filter, no search
            throw new SfSystemException(e);
        }
    }

    /**
     * Lists the users who may perform the operation on an object.
     *
     * @param key the object
     * @param projectKey the project of the object, or null to take it from the object
     * @param objectFolderPath the folder of the object, or null to take it from the object
     * @param operation the operation
     * @param filter a filter on the users, or null
     * @param includeMemberSuperusers true to add the site administrators who are project members
     * @param includeAllSuperusers true to add all site administrators
     * @param includeInheritedUsers true to count the roles given in the parents of the project
     * @param includeAssignedGroupmembers true to add the members of groups holding the operation
     *            who are members of the project
     * @param includeAllGroupmembers true to add all members of groups holding the operation
     * @param includeDefaultUserClassMember true to add the users of the default user classes
     *            holding the operation
     * @param startWith the index of the first user wanted, from 0; negative for all
     * @param endAt the index of the last user wanted; negative for all from startWith on
     * @return the users, sorted by full name
     * @throws NoSuchObjectException if there is no such object
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static UserList listUsersWithPermissionOnObject(ObjectKey key, ProjectKey projectKey,
            FolderPath objectFolderPath, Operation operation, Filter filter, boolean includeMemberSuperusers,
            boolean includeAllSuperusers, boolean includeInheritedUsers, boolean includeAssignedGroupmembers,
            boolean includeAllGroupmembers, boolean includeDefaultUserClassMember, int startWith, int endAt)
            throws NoSuchObjectException, SearchQuerySyntaxException {
        ProjectPath projectPath = null;
        String folder = null;
        if (objectFolderPath != null) {
            projectPath = objectFolderPath.getProjectPath();
            folder = objectFolderPath.getFolderPathString();
        } else if (key != null) {
            Path path = ServiceUtil.getCoreService().getObjectPath(key);
            if (path instanceof ProjectPath) {
                projectPath = (ProjectPath) path;
            } else if (path instanceof FolderPath) {
                projectPath = ((FolderPath) path).getProjectPath();
                folder = ((FolderPath) path).getFolderPathString();
            } else if (path instanceof ItemPath) {
                projectPath = ((ItemPath) path).getProjectPath();
                folder = ((ItemPath) path).getFolderPath().getFolderPathString();
            }
        }
        if (projectPath == null && projectKey != null) {
            projectPath = ServiceUtil.getCoreService().getProjectPath(projectKey);
        }
        if (projectPath == null) {
            throw new NoSuchObjectException(key == null ? null : key.getGuid());
        }
        String project = projectPath.getProjectPathString();
        Set<String> ancestors = includeInheritedUsers ? new HashSet<String>(listAncestors(project))
                : Collections.<String>emptySet();
        Collection<String> assignmentProjects = getAssignmentProjects(project, ancestors);

        Set<String> userIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, assignmentProjects, HOLDER_USER)) {
            if (appliesTo(grant, project, ancestors) && coversObject(grant, operation, folder)) {
                userIds.add(guid(grant[HOLDER]));
            }
        }

        if (includeAssignedGroupmembers || includeAllGroupmembers) {
            Set<String> groupIds = new HashSet<String>();
            for (Object[] grant : listHolderGrants(operation, assignmentProjects, HOLDER_GROUP)) {
                if (appliesTo(grant, project, ancestors) && coversObject(grant, operation, folder)) {
                    groupIds.add(guid(grant[HOLDER]));
                }
            }
            Set<String> groupMembers = listGroupMemberIds(groupIds);
            if (!includeAllGroupmembers) {
                groupMembers.retainAll(listProjectMemberIds(project));
            }
            userIds.addAll(groupMembers);
        }

        boolean allUsers = false;
        boolean allUnrestrictedUsers = false;
        if (includeDefaultUserClassMember) {
            for (Object[] grant : listHolderGrants(operation, Collections.singleton(project), HOLDER_USER_CLASS)) {
                if (!coversObject(grant, operation, folder)) {
                    continue;
                }
                int userClass = ((Number) grant[HOLDER]).intValue();
                if (userClass == RBACConstants.DEFAULT_USER_CLASS_MEMBER.intValue()) {
                    userIds.addAll(listProjectMemberIds(project));
                } else if (userClass == RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED.intValue()) {
                    allUnrestrictedUsers = true;
                } else if (userClass == RBACConstants.DEFAULT_USER_CLASS_ALL.intValue()
                        || userClass == RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED.intValue()) {
                    allUsers = true;
                }
            }
        }

        if (includeAllSuperusers) {
            userIds.addAll(listSuperUserIds());
        } else if (includeMemberSuperusers) {
            Set<String> superUsers = listSuperUserIds();
            superUsers.retainAll(listProjectMemberIds(project));
            userIds.addAll(superUsers);
        }

        return executeUserQuery(userIds, allUsers, allUnrestrictedUsers, false, filter, startWith, endAt);
    }

    /**
     * @param operation the operation
     * @return the users holding the operation anywhere through roles given to them or their groups
     * @throws SearchQuerySyntaxException never, no filter is used
     */
    public static UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation)
            throws SearchQuerySyntaxException {
        Set<String> userIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, null, HOLDER_USER)) {
            userIds.add(guid(grant[HOLDER]));
        }
        Set<String> groupIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, null, HOLDER_GROUP)) {
            groupIds.add(guid(grant[HOLDER]));
        }
        userIds.addAll(listGroupMemberIds(groupIds));
        return executeUserQuery(userIds, false, false, false, null, -1, -1);
    }

    /**
     * @param operation the operation
     * @param projectPath the project
     * @param filter a filter on the users, or null
     * @return the users holding the operation somewhere in the project through roles given to them
     *         or their groups (in the project or inherited from its parents)
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation,
            ProjectPath projectPath, Filter filter) throws SearchQuerySyntaxException {
        return listUsersWithGeneralPermissionNoDefaultAccess(operation, projectPath, filter, -1, -1);
    }

    /**
     * @param operation the operation
     * @param projectPath the project
     * @param filter a filter on the users, or null
     * @param startWith the index of the first user wanted, from 0; negative for all
     * @param endAt the index of the last user wanted; negative for all from startWith on
     * @return the users holding the operation somewhere in the project through roles given to them
     *         or their groups (in the project or inherited from its parents), sorted by full name
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation,
            ProjectPath projectPath, Filter filter, int startWith, int endAt) throws SearchQuerySyntaxException {
        String project = projectPath.getProjectPathString();
        Set<String> ancestors = new HashSet<String>(listAncestors(project));
        Collection<String> assignmentProjects = getAssignmentProjects(project, ancestors);
        Set<String> userIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, assignmentProjects, HOLDER_USER)) {
            if (appliesTo(grant, project, ancestors)) {
                userIds.add(guid(grant[HOLDER]));
            }
        }
        Set<String> groupIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, assignmentProjects, HOLDER_GROUP)) {
            if (appliesTo(grant, project, ancestors)) {
                groupIds.add(guid(grant[HOLDER]));
            }
        }
        userIds.addAll(listGroupMemberIds(groupIds));
        return executeUserQuery(userIds, false, false, false, filter, startWith, endAt);
    }

    /**
     * Lists the users holding the operation on a folder through roles given to them or their
     * groups (in the folder's project or inherited from its parents).
     *
     * @param operation the operation
     * @param folderPath the folder
     * @param resourceNames the names of the operation's resources whose values are folder paths
     * @param filter a filter on the users, or null
     * @param includeAllSuperUsers true to add all site administrators
     * @param includeSubFoldersUsers true to count permissions on the folder's parent folders too
     * @param includeAssignedGroupsMember true to add the members of groups holding the operation
     *            who are members of the project
     * @param includeAllGroupMembers true to add all members of groups holding the operation
     * @param startWith the index of the first user wanted, from 0; negative for all
     * @param endAt the index of the last user wanted; negative for all from startWith on
     * @return the users, sorted by full name
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath,
            ArrayList resourceNames, Filter filter, boolean includeAllSuperUsers, boolean includeSubFoldersUsers,
            boolean includeAssignedGroupsMember, boolean includeAllGroupMembers, int startWith, int endAt)
            throws SearchQuerySyntaxException {
        String project = folderPath.getProjectPathString();
        String folder = folderPath.getFolderPathString();
        Set<String> ancestors = new HashSet<String>(listAncestors(project));
        Collection<String> assignmentProjects = getAssignmentProjects(project, ancestors);

        Set<String> userIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, assignmentProjects, HOLDER_USER)) {
            if (appliesTo(grant, project, ancestors)
                    && coversFolder(grant, operation, resourceNames, folder, includeSubFoldersUsers)) {
                userIds.add(guid(grant[HOLDER]));
            }
        }
        if (includeAssignedGroupsMember || includeAllGroupMembers) {
            Set<String> groupIds = new HashSet<String>();
            for (Object[] grant : listHolderGrants(operation, assignmentProjects, HOLDER_GROUP)) {
                if (appliesTo(grant, project, ancestors)
                        && coversFolder(grant, operation, resourceNames, folder, includeSubFoldersUsers)) {
                    groupIds.add(guid(grant[HOLDER]));
                }
            }
            Set<String> groupMembers = listGroupMemberIds(groupIds);
            if (!includeAllGroupMembers) {
                groupMembers.retainAll(listProjectMemberIds(project));
            }
            userIds.addAll(groupMembers);
        }
        if (includeAllSuperUsers) {
            userIds.addAll(listSuperUserIds());
        }
        return executeUserQuery(userIds, false, false, false, filter, startWith, endAt);
    }

    /**
     * @param operation the operation
     * @param folderPath a folder of the project
     * @param resourceName the name of the resource
     * @param resourceValue the value of the resource
     * @return the users holding the operation on the resource (or on everything) in the folder's
     *         project, through roles given to them or their groups
     */
    public static UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath,
            String resourceName, String resourceValue) {
        String project = folderPath.getProjectPathString();
        Set<String> ancestors = new HashSet<String>(listAncestors(project));
        Collection<String> assignmentProjects = getAssignmentProjects(project, ancestors);
        Set<String> userIds = new HashSet<String>();
        Set<String> groupIds = new HashSet<String>();
        for (int holderType : new int[] {HOLDER_USER, HOLDER_GROUP}) {
            for (Object[] grant : listHolderGrants(operation, assignmentProjects, holderType)) {
                boolean onResource = Resource.WILDCARD.getResourceName().equals(grant[1])
                        || (resourceName.equals(grant[1]) && resourceValue != null && resourceValue.equals(grant[2]));
                if (appliesTo(grant, project, ancestors) && onResource) {
                    (holderType == HOLDER_USER ? userIds : groupIds).add(guid(grant[HOLDER]));
                }
            }
        }
        userIds.addAll(listGroupMemberIds(groupIds));
        try {
            return executeUserQuery(userIds, false, false, false, null, -1, -1);
        } catch (SearchQuerySyntaxException e) {
            // no filter, no search
            throw new SfSystemException(e);
        }
    }

    /**
     * @param operation the operation
     * @param projectPath the project
     * @param includeInherited true to count the roles given in the parents of the project
     * @return the groups holding the operation somewhere in the project
     */
    public static GroupList listGroupsWithGeneralPermission(Operation operation, ProjectPath projectPath,
            boolean includeInherited) {
        String project = projectPath.getProjectPathString();
        Set<String> ancestors = includeInherited ? new HashSet<String>(listAncestors(project))
                : Collections.<String>emptySet();
        Set<String> groupIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, getAssignmentProjects(project, ancestors), HOLDER_GROUP)) {
            if (appliesTo(grant, project, ancestors)) {
                groupIds.add(guid(grant[HOLDER]));
            }
        }
        try {
            return executeGroupQuery(groupIds, null);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @param operation the operation
     * @return the groups holding the operation anywhere
     */
    public static GroupList listGroupsWithGeneralPermission(Operation operation) {
        Set<String> groupIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, null, HOLDER_GROUP)) {
            groupIds.add(guid(grant[HOLDER]));
        }
        try {
            return executeGroupQuery(groupIds, null);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @param operation the operation
     * @param folderPath the folder
     * @param filter a filter on the groups, or null
     * @param includeInherited true to count the roles given in the parents of the folder's project
     * @return the groups holding the operation on the folder (on everything of the project, or on
     *         the folder or a parent folder)
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static GroupList listGroupsWithGeneralPermission(Operation operation, FolderPath folderPath,
            Filter filter, boolean includeInherited) throws SearchQuerySyntaxException {
        String project = folderPath.getProjectPathString();
        String folder = folderPath.getFolderPathString();
        Set<String> ancestors = includeInherited ? new HashSet<String>(listAncestors(project))
                : Collections.<String>emptySet();
        Set<String> groupIds = new HashSet<String>();
        for (Object[] grant : listHolderGrants(operation, getAssignmentProjects(project, ancestors), HOLDER_GROUP)) {
            if (appliesTo(grant, project, ancestors) && coversObject(grant, operation, folder)) {
                groupIds.add(guid(grant[HOLDER]));
            }
        }
        return executeGroupQuery(groupIds, filter);
    }

    /**
     * @return the groups holding the operation on the folder
     */
    public static GroupList listGroupsWithGeneralPermission(Operation operation, FolderPath folderPath,
            boolean includeInherited) {
        try {
            return listGroupsWithGeneralPermission(operation, folderPath, null, includeInherited);
        } catch (SearchQuerySyntaxException e) {
            // no filter, no search
            throw new SfSystemException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    /**
     * @return true if the user is active and the licences allow the operation in the project
     */
    private static boolean isAllowed(User user, Operation operation, ProjectPath projectPath) {
        return UserStatus.ACTIVE.getValue().equals(user.getStatus())
                && !restrictedByLicenseExpirationOrProjectLock(operation, projectPath)
                && !restrictedByUserLicense(user, operation);
    }

    private static User getCurrentUser() {
        return ServiceUtil.getAuthenticationService().getCurrentUserPOJO();
    }

    /**
     * @return true if the user holds the operation through a role given in the root project
     */
    private static boolean holdsSiteWide(String username, Operation operation) {
        for (String[] row : getUserResources(username, operation, true, true)) {
            if (ROOT_PATH.equals(row[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the projects whose roles may count in the project: itself, its ancestors and the
     *         root project
     */
    private static Collection<String> getAssignmentProjects(String project, Set<String> ancestors) {
        Set<String> projects = new LinkedHashSet<String>();
        projects.add(project);
        projects.addAll(ancestors);
        projects.add(ROOT_PATH);
        return projects;
    }

    /**
     * @return true if the grant row, given in its project, holds in the project
     */
    private static boolean appliesTo(Object[] grant, String project, Set<String> ancestors) {
        String grantProject = (String) grant[0];
        return ROOT_PATH.equals(grantProject) || project.equals(grantProject)
                || (ancestors.contains(grantProject) && isInherited(grant));
    }

    /**
     * @return true if the grant row's resource covers an object in the folder (or, with no
     *         folder, an object of the project itself)
     */
    private static boolean coversObject(Object[] grant, Operation operation, String folder) {
        String resourceName = (String) grant[1];
        if (Resource.WILDCARD.getResourceName().equals(resourceName) || operation.getPlugId() != null) {
            return true;
        }
        return folder != null && FOLDER_RESOURCE_TYPES.contains(resourceName)
                && coversFolder((String) grant[2], folder, true);
    }

    /**
     * @return true if the grant row's resource covers the folder, counting the given folder
     *         resources only
     */
    private static boolean coversFolder(Object[] grant, Operation operation, List resourceNames, String folder,
            boolean includeParentFolders) {
        String resourceName = (String) grant[1];
        if (Resource.WILDCARD.getResourceName().equals(resourceName) || operation.getPlugId() != null) {
            return true;
        }
        return resourceNames.contains(resourceName) && coversFolder((String) grant[2], folder, includeParentFolders);
    }

    /**
     * Lists the grants of the operation to holders of one kind, with the project each is given in.
     *
     * @param operation the operation
     * @param assignmentProjects the paths of the projects the roles are given in; null for any
     * @param holderType users, groups or default user classes
     * @return the rows of the grant query with the holder (user key, group key or user class) last
     */
    private static List<Object[]> listHolderGrants(Operation operation, Collection<String> assignmentProjects,
            int holderType) {
        String typeId = operation.getObjectType().getTypeString();
        Query query;
        if (holderType == HOLDER_USER) {
            RoleUserFields roleUser = new RoleUserFields();
            query = getGrantQuery(roleUser.role(), roleUser.project(), typeId, operation.getCategoryName(),
                    operation.getName());
            query.addSelect(query.addMember(roleUser.user().id(), "rbac_holder"));
        } else if (holderType == HOLDER_GROUP) {
            RoleGroupFields roleGroup = new RoleGroupFields();
            query = getGrantQuery(roleGroup.role(), roleGroup.project(), typeId, operation.getCategoryName(),
                    operation.getName());
            query.addSelect(query.addMember(roleGroup.group().id(), "rbac_holder"));
            FieldElement groupDeleted = query.addMember(roleGroup.group().deleted(), "rbac_group_deleted");
            query.addWhere(new EqualityClause(groupDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        } else {
            RoleDefaultUserClassFields defaultClass = new RoleDefaultUserClassFields();
            query = getGrantQuery(defaultClass.role(), defaultClass.project(), typeId, operation.getCategoryName(),
                    operation.getName());
            query.addSelect(query.addMember(defaultClass.defaultUserClassId(), "rbac_holder"));
        }
        if (assignmentProjects != null) {
            query.addWhere(new InClause(query.getFieldElement(PROJECT_PATH_COLUMN),
                    new ArrayList<String>(assignmentProjects)));
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object row : query.selectMultiple(null)) {
            rows.add((Object[]) row);
        }
        return rows;
    }

    /**
     * @return the keys of the members of the groups
     */
    private static Set<String> listGroupMemberIds(Set<String> groupIds) {
        Set<String> userIds = new HashSet<String>();
        if (groupIds.isEmpty()) {
            return userIds;
        }
        GroupMembershipFields membership = new GroupMembershipFields();
        Query query = new Query("rbac group members");
        query.setDistinct(true);
        FieldElement memberId = query.addMember(membership.member().id(), "rbac_member_id");
        FieldElement groupId = query.addMember(membership.group().id(), "rbac_group_id");
        query.addSelect(memberId);
        query.addWhere(new InClause(groupId, new ArrayList<String>(groupIds)));
        for (Object value : query.selectSingle(null)) {
            userIds.add(guid(value));
        }
        return userIds;
    }

    /**
     * @return the keys of the members of the project
     */
    private static Set<String> listProjectMemberIds(String project) {
        ProjectMembershipFields membership = new ProjectMembershipFields();
        Query query = new Query("rbac project members");
        query.setDistinct(true);
        FieldElement memberId = query.addMember(membership.member().id(), "rbac_member_id");
        FieldElement projectPath = query.addMember(membership.project().path(), "rbac_project_path");
        query.addSelect(memberId);
        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS, project));
        Set<String> userIds = new HashSet<String>();
        for (Object value : query.selectSingle(null)) {
            userIds.add(guid(value));
        }
        return userIds;
    }

    /**
     * @return the keys of the site administrators
     */
    private static Set<String> listSuperUserIds() {
        UserFields user = new UserFields();
        Query query = new Query("rbac site administrators");
        FieldElement userId = query.addMember(user.id(), "rbac_user_id");
        FieldElement superUser = query.addMember(user.isSuperUser(), "rbac_super_user");
        query.addSelect(userId);
        query.addWhere(new EqualityClause(superUser, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        Set<String> userIds = new HashSet<String>();
        for (Object value : query.selectSingle(null)) {
            userIds.add(guid(value));
        }
        return userIds;
    }

    /**
     * Lists users given by key, and all active users (all active unrestricted users) when asked;
     * special users are never among the latter.
     */
    private static UserList executeUserQuery(Set<String> userIds, boolean allUsers, boolean allUnrestrictedUsers,
            boolean activeOnly, Filter filter, int startWith, int endAt) throws SearchQuerySyntaxException {
        if (userIds.isEmpty() && !allUsers && !allUnrestrictedUsers) {
            return new UserList<UserRow>();
        }
        Query query = UserList.getBaseQuery(new UserFields());
        FieldElement status = query.getFieldElement("status");
        if (!allUsers) {
            OrCombiner users = new OrCombiner();
            if (!userIds.isEmpty()) {
                users.add(new InClause(query.getFieldElement("id"), new ArrayList<String>(userIds)));
            }
            if (allUnrestrictedUsers) {
                AndCombiner unrestricted = new AndCombiner();
                unrestricted.add(new EqualityClause(status, EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));
                unrestricted.add(new EqualityClause(query.getFieldElement("isSpecialUser"), EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE));
                unrestricted.add(new EqualityClause(query.getFieldElement("isRestrictedUser"), EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE));
                users.add(unrestricted);
            }
            query.addWhere(users);
        } else if (!userIds.isEmpty()) {
            OrCombiner users = new OrCombiner();
            users.add(new InClause(query.getFieldElement("id"), new ArrayList<String>(userIds)));
            AndCombiner active = new AndCombiner();
            active.add(new EqualityClause(status, EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));
            active.add(new EqualityClause(query.getFieldElement("isSpecialUser"), EqualityClause.EQUALS,
                    QueryConstants.BOOLEAN_FALSE));
            users.add(active);
            query.addWhere(users);
        } else {
            query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));
            query.addWhere(new EqualityClause(query.getFieldElement("isSpecialUser"), EqualityClause.EQUALS,
                    QueryConstants.BOOLEAN_FALSE));
        }
        if (activeOnly) {
            query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));
        }
        if (filter != null) {
            query.addFilter(filter);
        }
        query.addOrderByColumn(query.getFieldElement("fullName"));
        if (startWith < 0) {
            return (UserList) query.execute(new UserList<UserRow>());
        }
        return (UserList) query.execute(new UserList<UserRow>(), startWith, endAt);
    }

    /**
     * Lists the groups given by key that are not deleted, sorted by name.
     */
    private static GroupList executeGroupQuery(Set<String> groupIds, Filter filter)
            throws SearchQuerySyntaxException {
        if (groupIds.isEmpty()) {
            return new GroupList<GroupRow>();
        }
        GroupFields group = new GroupFields();
        Query query = new Query("rbac groups");
        FieldElement id = query.addMember(group.id(), "id");
        query.addSelect(id);
        FieldElement fullName = query.addMember(group.fullName(), "fullName");
        query.addSelect(fullName);
        query.addSelect(query.addMember(group.description(), "description"));
        query.addSelect(query.addMember(group.version(), "version"));
        FieldElement deleted = query.addMember(group.deleted(), "deleted");
        query.addWhere(new InClause(id, new ArrayList<String>(groupIds)));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        if (filter != null) {
            query.addFilter(filter);
        }
        query.addOrderByColumn(fullName);
        return (GroupList) query.execute(new GroupList<GroupRow>());
    }

    /**
     * @return the guid of a key column's value
     */
    private static String guid(Object value) {
        if (value instanceof SfKey) {
            return ((SfKey) value).getGuid();
        }
        return value == null ? null : value.toString();
    }
}
