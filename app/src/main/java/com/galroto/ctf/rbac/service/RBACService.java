/*
 * Declares the role-based access operations: service lifecycle, role lookup and listing, role
 * creation and deletion, user and group membership, operations and operation clusters on
 * resources, per-repository role paths, role requests with approval, and default user classes.
 * Most methods end with a UserSessionKey varargs parameter, so callers may pass no key, one key or
 * several. The methods without it are initialize, start, stop, listEventqOperations, findById,
 * findByTitle, getProjectIds and getUsernames. Many parameters and results use raw List, Map and
 * ArrayList, so element types are not checked at compile time.
 */
package com.galroto.ctf.rbac.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.CannotRequestRoleException;
import com.jalvinex.sf.server.services.access.rbac.DuplicateRoleRequestException;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupList;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.core.RoleRequestDO;
import com.jalvinex.sf.server.services.core.RoleRequestList;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of the RBACServiceImpl session bean.
 */
public interface RBACService {

    /**
     * Each lifecycle method receives the same ServiceMetaData type and may fail with
     * SfApplicationException.
     */
    void initialize(ServiceMetaData serviceInfo) throws SfApplicationException;

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    RoleDO getRole(RoleKey roleId, UserSessionKey... sessionKey) throws RoleNotFoundException;

    /**
     * Unlike getRole, this lookup goes by user name and project and also declares
     * InvalidUsernameException.
     */
    RoleDO getQuickRole(String userName, ProjectPath project, UserSessionKey... sessionKey)
            throws InvalidUsernameException, RoleNotFoundException;

    RoleList listRequestableRolesByProject(ProjectPath project, UserSessionKey... sessionKey);

    RoleList listRolesByProject(ProjectPath project, boolean includeInheritedRoles, UserSessionKey... sessionKey);

    RoleList listInheritedRolesByProject(ProjectPath project, UserSessionKey... sessionKey);

    /**
     * projectPaths is a raw List, so the compiler does not check what the elements are. The Filter
     * overload below adds SearchQuerySyntaxException.
     */
    RoleList listRolesInheritedFromProject(List projectPaths, String userGuid, UserSessionKey... sessionKey);

    RoleList listRolesInheritedFromProject(List projectPaths, String userGuid, Filter filter,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * A call such as listRolesByUser(name, null) does not reach this overload. In the first,
     * non-varargs phase of overload resolution the bare null matches the UserSessionKey[]
     * parameter of the two-argument overload, so cast null to ProjectPath to land here.
     */
    RoleList listRolesByUser(String userName, ProjectPath project, UserSessionKey... sessionKey);

    /**
     * The overloads differ only by how many booleans follow the project: (name, project, true)
     * selects includeGroupRoles alone, and (name, project, true, false) selects this one.
     */
    RoleList listRolesByUser(String userName, ProjectPath project, boolean includeGroupRoles,
            boolean includeGlobalRoles, UserSessionKey... sessionKey);

    RoleList listRolesByUser(String userName, ProjectPath project, boolean includeGroupRoles,
            UserSessionKey... sessionKey);

    RoleList listSitewideRolesByUser(String userName, UserSessionKey... sessionKey);

    RoleList listSitewideRolesByUser(String userName, Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    RoleList listRolesByUser(String userName, ProjectPath project, boolean includeGroupRoles, Filter filter,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    RoleList listRolesByUser(String userName, UserSessionKey... sessionKey);

    /**
     * Three adjacent booleans in the order inherited, site-wide, direct; swapping them still
     * compiles.
     */
    RoleList listRolesByUser(String userName, boolean includeInheritedRoles, boolean includeSiteWideRoles,
            boolean includeDirectRoles, UserSessionKey... sessionKey);

    RoleList getUserRoles(String userName, List projectPathString, UserSessionKey... sessionKey);

    /**
     * Takes typed keys, while isUserInRoles further down takes a plain user id and a list of role
     * id strings.
     */
    boolean isUserInRole(UserKey userKey, RoleKey roleKey, UserSessionKey... sessionKey);

    RoleList listRolesByGroup(GroupKey groupId, ProjectPath project, UserSessionKey... sessionKey);

    RoleList listRolesByType(String roleType, UserSessionKey... sessionKey);

    RoleList listSystemRolesByType(String roleType, UserSessionKey... sessionKey);

    RoleGroupList listGroupRolesByProject(ProjectPath project, UserSessionKey... sessionKey);

    /**
     * Returns a raw List and takes projectKeys as a raw List, so callers must cast the elements
     * themselves.
     */
    List listProjectsByCluster(String operationClusterName, String username, List projectKeys,
            UserSessionKey... sessionKey);

    /**
     * Declares four checked exceptions, including VersionMismatchException and
     * RoleNotRequestableException, which callers must handle or rethrow.
     */
    void saveRole(RoleDO role, UserSessionKey... sessionKey) throws VersionMismatchException, RoleNotFoundException,
            NameAlreadyExistsException, RoleNotRequestableException;

    /**
     * Only this site-wide overload declares InvalidUsernameException; the project-scoped overload
     * below declares no checked exceptions.
     */
    void removeUserFromAllRoles(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    void removeUserFromAllRoles(String username, ProjectPath projectPath, UserSessionKey... sessionKey);

    RoleDO createRole(String title, ProjectPath projectPath, String description, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException;

    /**
     * Same as the overload above with an explicit requestable flag. Each create method declares
     * ObjectAlreadyExistsException.
     */
    RoleDO createRole(String title, ProjectPath projectPath, String description, boolean requestable,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException;

    RoleDO createSiteWideRole(String title, String description, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException;

    RoleDO createGlobalRole(String title, String description, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException;

    RoleDO createGlobalRole(String title, String description, boolean requestable, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException;

    /**
     * Identifies the role by a String id rather than a RoleKey, as does the auto-grant pair below.
     */
    void setBlockRecurse(String roleId, boolean blockRecurse, UserSessionKey... sessionKey)
            throws RoleNotFoundException;

    /**
     * The autoGrant flag switches the grant on or off for the given project, and the method may
     * fail with RoleNotRequestableException.
     */
    void makeRoleAutoGranted(String roleId, ProjectKey projectKey, boolean autoGrant, UserSessionKey... sessionKey)
            throws RoleNotFoundException, RoleNotRequestableException;

    boolean isRoleAutoGranted(String roleId, ProjectKey projectKey, UserSessionKey... sessionKey)
            throws RoleNotFoundException;

    /**
     * Takes no user name, unlike addUser, and declares eight checked exceptions, among them
     * DuplicateRoleRequestException and RBACPermissionDeniedException.
     */
    void requestRole(RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException, RoleNotFoundException,
            RoleNotRequestableException, CannotRequestRoleException, DuplicateRoleRequestException,
            NoSuchObjectException, RBACPermissionDeniedException;

    List listRequestedRolesByUserAndProject(String userId, String projectId, UserSessionKey... sessionKey);

    void addUser(String userName, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException, RoleNotFoundException;

    /**
     * userRoles is a raw Map, so neither its key type nor its value type is checked at compile
     * time; the same holds for removeUserRoles.
     */
    void addUserRoles(Map userRoles, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, InvalidUsernameException, ObjectAlreadyExistsException;

    void removeUser(String userName, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException;

    void removeUserRoles(Map userRoles, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException;

    void addGroup(GroupKey groupId, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, RoleNotFoundException;

    void removeGroup(GroupKey groupId, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException;

    /**
     * Declares NoSuchOperationClusterException as well as InvalidResourceException, which
     * removeCluster does not declare.
     */
    void addCluster(RoleKey roleId, String operationCluster, Resource resource, UserSessionKey... sessionKey)
            throws InvalidResourceException, RoleNotFoundException, ObjectAlreadyExistsException,
            NoSuchOperationClusterException;

    void removeCluster(RoleKey roleId, String operationCluster, Resource resource, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchOperationClusterException, NoSuchObjectException;

    /**
     * Returns a raw Map; the overload below adds a checkUserType flag.
     */
    Map listClusters(RoleKey roleId, UserSessionKey... sessionKey);

    Map listClusters(RoleKey roleId, boolean checkUserType, UserSessionKey... sessionKey);

    List listClusterForDefaultAccessPermissions(String projectId, UserSessionKey... sessionKey);

    Map listInheritedRoleClusters(RoleKey roleId, boolean checkUserType, UserSessionKey... sessionKey);

    Map listOperations(RoleKey roleId, boolean includeCluster, UserSessionKey... sessionKey);

    /**
     * Takes a plain role id and no session key, and returns typed strings rather than a raw list.
     */
    List<String> listEventqOperations(String roleId);

    /**
     * activeOnly and excludeRootPaths are adjacent booleans; listRootRolePaths below covers the
     * root paths on their own.
     */
    RolePathList listRolePaths(RoleKey roleKey, RepositoryKey repositoryKey, boolean activeOnly,
            boolean excludeRootPaths, UserSessionKey... sessionKey) throws NoSuchObjectException;

    RolePathList listRootRolePaths(RoleKey roleKey, UserSessionKey... sessionKey);

    /**
     * Takes the whole new RolePathList for one role and repository and declares no checked
     * exceptions.
     */
    void setRolePaths(RoleKey roleKey, RepositoryKey repositoryKey, RolePathList newRolePaths,
            UserSessionKey... sessionKey);

    void addOperation(RoleKey roleId, Operation operation, Resource resource, UserSessionKey... sessionKey)
            throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException;

    void removeOperation(RoleKey roleId, Operation operation, Resource resource, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException;

    /**
     * parentProjects is declared as the concrete raw ArrayList, so a List of another kind must be
     * copied into an ArrayList first.
     */
    RoleGroupList getGroups(RoleKey roleId, ProjectPath scopePath, Filter filter, ArrayList parentProjects,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    RoleGroupList getGroups(RoleKey roleId, UserSessionKey... sessionKey);

    RoleUserList getUsers(RoleKey roleId, ProjectPath scopePath, Filter filter, ArrayList parentProjects,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    RoleUserList getUsers(RoleKey roleId, UserSessionKey... sessionKey);

    GroupMemberList getRoleGroupUsers(RoleKey roleId, ProjectPath scopePath, Filter filter,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    GroupMemberList getRoleGroupUsers(RoleKey roleId, UserSessionKey... sessionKey);

    void deleteRole(RoleKey roleId, UserSessionKey... sessionKey) throws RoleNotFoundException;

    /**
     * The user class is passed as a boxed Integer, here and in the other default-user-class
     * methods.
     */
    RoleDO getUserClassRole(ProjectPath projectPath, Integer defaultUserClass, UserSessionKey... sessionKey);

    RoleDO createUserClassRole(ProjectPath projectPath, Integer defaultUserClassId, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException;

    void giveOperationToDefaultUserClass(ProjectKey projectKey, Operation operation, Resource resource,
            Integer defaultUserClassId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Mirrors giveOperationToDefaultUserClass but names a cluster by string, and also declares
     * NoSuchOperationClusterException.
     */
    void giveClusterToDefaultUserClass(ProjectKey projectKey, String cluster, Resource resource,
            Integer defaultUserClassId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            NoSuchOperationClusterException;

    /**
     * Overloaded on Operation versus a String cluster name, and returns a boxed Integer.
     */
    Integer getDefaultAccessLevel(ProjectKey projectId, Operation operation, Resource resource,
            UserSessionKey... sessionKey);

    Integer getDefaultAccessLevel(ProjectKey projectId, String cluster, Resource resource, UserSessionKey... sessionKey);

    List getAllDefaultUserClasses(UserSessionKey... sessionKey);

    /**
     * The source role comes first and the target second; swapping the keys still compiles.
     */
    void copyRoleContents(RoleKey sourceRoleId, RoleKey targetRoleId, UserSessionKey... sessionKey)
            throws RoleNotFoundException;

    /**
     * Takes no user name and groups the requests in a Hashtable keyed by String, while the String
     * overload further down returns a RoleRequestList for a single project id.
     */
    Hashtable<String, List<RoleRequestDO>> listRoleRequestsAwaitingApprovalByUser(UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    int countRoleRequestsAwaitingApprovalByUser(String username, ProjectPath projectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    RoleRequestList listRoleRequestsAwaitingApprovalByUser(String projectId, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, InvalidUsernameException, NoSuchObjectException, RoleNotFoundException;

    /**
     * Unlike countRoleRequestsAwaitingApprovalByUser, this count takes a project id string and
     * declares no checked exceptions.
     */
    int getPendingRoleRequestCount(String projectId, UserSessionKey... sessionKey);

    void rejectRoleRequest(RequestKey roleRequestKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidRequestStateException, InvalidUsernameException, RoleNotFoundException;

    /**
     * Beyond what rejectRoleRequest declares, approval also declares ObjectAlreadyExistsException
     * and RoleNotRequestableException.
     */
    void approveRoleRequest(RequestKey roleRequestKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidRequestStateException, InvalidUsernameException, ObjectAlreadyExistsException, RoleNotFoundException,
            RoleNotRequestableException;

    RoleRequestDO getRoleRequestData(String requestId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidUsernameException, RoleNotFoundException;

    /**
     * Returns the Role entity rather than a RoleDO and takes no session key, as findByTitle does.
     */
    Role findById(String roleId) throws NoSuchObjectException;

    Role findByTitle(String projectId, String title) throws NoSuchObjectException;

    void removeClustersWithFolderResource(FolderPath folderPath, UserSessionKey... sessionKey);

    /**
     * Overloaded with removeRolePaths(RepositoryKey, ...), so a null first argument should be cast
     * to pick the intended overload.
     */
    void removeRolePaths(RoleKey roleKey, UserSessionKey... sessionKey);

    void removeAllGroups(RoleKey roleId, UserSessionKey... sessionKey);

    void deleteRequestsByRole(String roleId, UserSessionKey... sessionKey);

    void removeGroupFromAllRoles(GroupKey groupId, UserSessionKey... sessionKey);

    void deleteRequestsByUserAndRole(String username, String roleId, String projectId, UserSessionKey... sessionKey);

    void deleteRequestedRolesByUser(String userId, UserSessionKey... sessionKey);

    /**
     * Grants one operation on one resource to a user name within a project, and may fail with
     * InvalidUsernameException or InvalidResourceException.
     */
    void grantAccess(Operation operation, Resource resource, String username, ProjectPath projectPath,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidUsernameException,
            InvalidResourceException;

    void clearPermissionsFromRole(RoleKey roleId, UserSessionKey... sessionKey) throws RoleNotFoundException;

    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation,
            int flag, Filter filter, boolean activeUsersOnly, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * The widest overload: the int flag, a Filter, activeUsersOnly and the startWith and endAt
     * bounds; the narrower overloads drop these from the end.
     */
    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation,
            int flag, Filter filter, boolean activeUsersOnly, int startWith, int endAt, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation,
            int flag, Filter filter, UserSessionKey... sessionKey) throws NoSuchObjectException;

    Integer getObjectVisibility(ProjectKey projectId, FolderPath folderPath, Operation operation,
            UserSessionKey... sessionKey);

    RoleList listRolesByCluster(ProjectPath projectPath, String cluster, Resource resource,
            UserSessionKey... sessionKey);

    RoleDO getProjectGroupAdminGlobalRole(UserSessionKey... sessionKey);

    void deleteRequestedRolesByUserAndProject(String userId, String projectId, UserSessionKey... sessionKey);

    void deleteRequestedRolesByProject(String projectId, UserSessionKey... sessionKey);

    RoleUserList listUserRolesByProject(ProjectPath projectPath, UserSessionKey... sessionKey);

    void removeRolePaths(RepositoryKey repositoryKey, UserSessionKey... sessionKey);

    /**
     * Takes the Role entity, not a key, and returns the Project model type.
     */
    Project getCreatedInProjectLocal(Role role, UserSessionKey... sessionKey);

    boolean isUserInRoles(String userId, List<String> roleIds, UserSessionKey... sessionKey);

    /**
     * Neither this method nor getUsernames takes a session key, and both work with plain id
     * strings.
     */
    List<String> getProjectIds(String globalRoleId);

    List<String> getUsernames(String roleId, String projectId);
}
