/*
 * Provides role-based access control operations as a singleton EJB with local and remote views,
 * and every business method ends in a call to one of two helper beans. Role, membership,
 * permission, cluster and path work goes to roleHelper, while listing, counting, approving,
 * rejecting and deleting role requests goes to roleRequestHelper. On start it adds a default
 * operation cluster, opens a system user transaction, registers event listeners, creates two
 * default roles, and then clears the transaction context when the flag from
 * createSystemUserTransaction was true. requestRole checks configuration before delegating, and
 * the cluster listing methods can check the ALM license to decide which clusters to exclude.
 */
package com.galroto.ctf.rbac.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.eventq.listeners.RoleSourceListener;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.ejb.impl.RoleHelperBean;
import com.galroto.ctf.rbac.ejb.impl.RoleRequestHelperBean;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.rbac.service.RBACServiceRemote;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RBACEventListener;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacAccessChangeFilter;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacAccessChangeListener;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.Service;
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
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.RoleRequestDO;
import com.jalvinex.sf.server.services.core.RoleRequestList;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.Event2Filter;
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

import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Concurrency is bean-managed, so the container takes no lock around calls and concurrent requests
 * run these methods at the same time; the only field written after injection is mEventListener,
 * and start assigns it. DependsOn has the container initialize the listed singletons first, so the
 * event, authentication, cache, user and access control services are ready when start registers
 * listeners and sets the current user. SessionInterceptor wraps every business method except those
 * marked ExcludeClassInterceptors.
 */
@Profiled
@Singleton
@Local(RBACService.class)
@Remote(RBACServiceRemote.class)
@DependsOn({"events-impl.jar#EventServiceImpl", "AuthenticationServiceImpl", "CacheServiceImpl", "UserServiceImpl", "AccessControlServiceImpl"})
@Interceptors({SessionInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RBACServiceImpl extends Service implements RBACService {

    @Inject
    private Logger smLogger;
    
    /**
     * The RBAC event listener used to listen to various events that the RBAC Service
     * reacts upon.
     */
    private RBACEventListener mEventListener = null;

    // Receives almost every call below unchanged, including requestRole, even though requestRole
    // is a role-request operation.
    @Inject
    private RoleHelperBean roleHelper;

    // Handles listing, counting, approving, rejecting and deleting role requests, but not creating
    // them.
    @Inject
    private RoleRequestHelperBean roleRequestHelper;

    @EJB
    private UserService userService;

    // Used only in start, to make the system user the current user before listeners and default
    // roles are set up.
    @EJB
    private AuthenticationService authService;

    // start registers two listeners here, and stop removes the one kept in mEventListener.
    @EJB
    private EventService eventService;

    // Receives the asynchronous RoleSourceListener registration in start.
    @EJB
    private Event2Service event2Service;

    // Read by requestRole to decide whether role requests are allowed at all.
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    // Consulted only when a cluster listing is called with checkUserType true.
    @EJB
    private AccessControlService accessControlService;

    @EJB
    private CacheService cacheService;

    @EJB
    private PluggableService pluggableService;

    // The framework calls this directly, and start calls it again with null. serviceInfo is
    // ignored, so both paths only add the default operation cluster through roleHelper.
    public void initialize(ServiceMetaData serviceInfo) throws SfApplicationException {
        roleHelper.addDefaultCluster();
    }

    // Framework entry point. serviceInfo is not passed on. Because the method is excluded from
    // class interceptors, SessionInterceptor does not run around startup, and the private start
    // sets up its own system user context instead.
    @ExcludeClassInterceptors
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        start();
    }

    // The steps run in a fixed order: add the default cluster, open the system transaction, set
    // the current user, then register listeners and create default roles. This order means the
    // registrations and role creation inside the try run as the system user.
    @ExcludeClassInterceptors
    private void start() throws SfApplicationException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting RBAC Service...");
        }
        // initialize ignores its argument, so null is enough here. This call runs before the
        // system transaction below is created, so the finally block does not cover it.
        initialize(null);
        // This is a local variable of a different UserService type, from the common.services
        // package, obtained through NewServiceLookupUtil. Inside start it hides the injected
        // userService field that has the same simple name.
        com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance()
                .getNewUserService();
        // The finally block checks this flag to decide whether to call clearTransactionContext.
        // When the flag is false, the transaction context is left as it was found.
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
        // Sets the current user from the system user's data, which is fetched with an empty String
        // array. Everything in the try block below then runs as that user.
        authService.setCurrentUserPOJO(userService.getSystemUserData(new String[0]));
        try {
            // Kept in a field so that stop can unregister this same instance. The listener's own
            // getEventFilter decides which events reach it.
            mEventListener = new RBACEventListener();
            eventService.registerEventListener(mEventListener, mEventListener.getEventFilter());
            // This second listener comes with its own filter. It is not stored, so nothing in this
            // class keeps a reference to it.
            eventService.registerEventListener(new RbacAccessChangeListener(), new RbacAccessChangeFilter());

            // Registers RoleSourceListener asynchronously with the value 50 and four event name
            // patterns: role group, role membership, role operation and user object events.
            event2Service.registerAsynchronousEventListener(new RoleSourceListener(), 50,
                    new Event2Filter() {

                        // Accepts any property map, whatever its contents.
                        @Override
                        public boolean match(Map<String, Object> properties) {
                            return true;
                        }

                        // Rejects every old-style Event passed to it.
                        @Override
                        public boolean filterPass(Event oldEvent) {
                            return false;

                        }
                    }, "RoleGroup.*", "RoleMembership.*", "RoleOperation.*", "object.user.*");
            // Both default roles are created on every start, inside the system user context set up
            // above.
            roleHelper.createDefaultProjectGroupAdminGlobalRole();
            roleHelper.createDefaultSourceCodeViewerSiteRole();
        } finally {
            // Runs even when registration or role creation throws, but clears the context only
            // when the flag from createSystemUserTransaction was true.
            if (isNewTransactionContext) {
                TransactionUtil.clearTransactionContext();
            }
        }
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started RBAC Service.");
        }
    }

    // Framework entry point. serviceInfo is ignored, and the private stop does the work.
    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
        stop();
    }

    // Runs at container destruction as well as from the framework stop. A failure to remove the
    // listener is logged, not thrown, so shutdown carries on.
    @PreDestroy
    private void stop() {
        try {
            // Passes the instance that start registered and stored in mEventListener.
            eventService.removeEventListener(mEventListener);
        } catch (SfApplicationException e) {
            smLogger.error("Unable to stop RBAC event listener", e);
        }
    }

    // The business methods from here to the end never read their sessionKey varargs in their own
    // bodies. Each forwards its other arguments to a helper bean, and any exception the helper
    // throws passes straight through, because there is no try or catch in these methods.
    @Override
    public RoleDO getRole(RoleKey roleId, UserSessionKey... sessionKey)
            throws RoleNotFoundException {
        return roleHelper.getRole(roleId);
    }

    @Override
    public RoleDO getQuickRole(String userName,
                               ProjectPath project, UserSessionKey... sessionKey)
            throws InvalidUsernameException, RoleNotFoundException {
        return roleHelper.getQuickRole(userName, project);
    }

    public RoleList listRequestableRolesByProject(ProjectPath project,
                                                  UserSessionKey... sessionKey) {
        return roleHelper.listRequestableRolesByProject(project);
    }

    @Override
    public RoleList listRolesByProject(ProjectPath project,
                                       boolean includeInheritedRoles, UserSessionKey... sessionKey) {
        return roleHelper.listRolesByProject(project, includeInheritedRoles);
    }

    // Forwards to the helper's listInheritedUserRolesByProject, whose name differs from this
    // method's; keep this in mind when following calls across the two classes.
    public RoleList listInheritedRolesByProject(ProjectPath project,
                                                UserSessionKey... sessionKey) {
        return roleHelper.listInheritedUserRolesByProject(project);
    }

    // projectPaths is a raw List passed unchanged. The Filter overload below differs only in
    // taking a filter, and it declares SearchQuerySyntaxException.
    public RoleList listRolesInheritedFromProject(List projectPaths, String userGuid, UserSessionKey... sessionKey) {
        return roleHelper.listRolesInheritedFromProject(projectPaths, userGuid);
    }

    public RoleList listRolesInheritedFromProject(List projectPaths, String userGuid, Filter filter,
                                                  UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
        return roleHelper.listRolesInheritedFromProject(projectPaths, userGuid, filter);
    }

    // includeGroupRoles is fixed to false, so roles that come only through group membership are
    // not asked for. Use an overload with the flag to include them.
    public RoleList listRolesByUser(String userName, ProjectPath project,
                                    UserSessionKey... sessionKey) {
        return roleHelper.listRolesByUser(userName, project, false);
    }

    // Both flags are forwarded in the same order to the four-argument helper overload.
    public RoleList listRolesByUser(String userName, ProjectPath project,
                                    boolean includeGroupRoles, boolean includeGlobalRoles,
                                    UserSessionKey... sessionKey) {
        return roleHelper.listRolesByUser(userName, project, includeGroupRoles, includeGlobalRoles);
    }

    public RoleList listRolesByUser(String userName, ProjectPath project,
                                    boolean includeGroupRoles, UserSessionKey... sessionKey) {
        return roleHelper.listRolesByUser(userName, project, includeGroupRoles);
    }

    // Takes no project, unlike the other listRolesByUser overloads. The Filter variant below is
    // the one that can throw SearchQuerySyntaxException.
    public RoleList listSitewideRolesByUser(String userName, UserSessionKey... sessionKey) {
        return roleHelper.listSitewideRolesByUser(userName);
    }

    public RoleList listSitewideRolesByUser(String userName, Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
        return roleHelper.listSitewideRolesByUser(userName, filter);
    }

    // The filter is forwarded unchanged, and SearchQuerySyntaxException is declared here only
    // because the helper declares it.
    public RoleList listRolesByUser(String userName, ProjectPath project,
                                    boolean includeGroupRoles, Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
        return roleHelper.listRolesByUser(userName, project, includeGroupRoles, filter);
    }

    public RoleList listRolesByUser(String userName, UserSessionKey... sessionKey) {
        return roleHelper.listRolesByUser(userName);
    }

    // The three include flags keep the order inherited, site-wide, direct when passed to the
    // helper.
    public RoleList listRolesByUser(String userName, boolean includeInheritedRoles,
                                    boolean includeSiteWideRoles, boolean includeDirectRoles, UserSessionKey... sessionKey) {

        return roleHelper.listRolesByUser(userName, includeInheritedRoles, includeSiteWideRoles,
                includeDirectRoles);
    }

    // projectPathString is a raw List of project paths passed unchanged.
    public RoleList getUserRoles(String userName, List projectPathString, UserSessionKey... sessionKey) {
        return roleHelper.getUserRoles(userName, projectPathString);
    }

    public boolean isUserInRole(UserKey userKey, RoleKey roleKey, UserSessionKey... sessionKey) {
        return roleHelper.isUserInRole(userKey, roleKey);
    }

    public RoleList listRolesByGroup(GroupKey groupId, ProjectPath project, UserSessionKey... sessionKey) {
        return roleHelper.listRolesByGroup(groupId, project);
    }

    public RoleList listRolesByType(String roleType, UserSessionKey... sessionKey) {
        return roleHelper.listRolesByType(roleType);
    }

    public RoleList listSystemRolesByType(String roleType, UserSessionKey... sessionKey) {
        return roleHelper.listSystemRolesByType(roleType);
    }

    @Override
    public RoleGroupList listGroupRolesByProject(ProjectPath project,
                                                 UserSessionKey... sessionKey) {
        return roleHelper.listGroupRolesByProject(project);
    }

    // projectKeys is a raw List, and the result is a raw List as returned by the helper.
    public List listProjectsByCluster(String operationClusterName,
                                      String username, List projectKeys, UserSessionKey... sessionKey) {
        return roleHelper.listProjectsByCluster(operationClusterName, username, projectKeys);
    }

    // All four declared exceptions come from the helper. This method does no version or name
    // checks of its own.
    public void saveRole(RoleDO role, UserSessionKey... sessionKey)
            throws VersionMismatchException, RoleNotFoundException,
            NameAlreadyExistsException, RoleNotRequestableException {
        roleHelper.saveRole(role);
    }

    // The overload without a project path declares InvalidUsernameException. The overload below,
    // scoped to a project, declares no checked exceptions.
    @Override
    public void removeUserFromAllRoles(String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException {
        roleHelper.removeUserFromAllRoles(username);
    }

    @Override
    public void removeUserFromAllRoles(String username,
                                       ProjectPath projectPath, UserSessionKey... sessionKey) {
        roleHelper.removeUserFromAllRoles(username, projectPath);
    }

    // Creates a role that cannot be requested, because requestable is fixed to false. Use the
    // five-argument overload to choose.
    public RoleDO createRole(String title, ProjectPath projectPath,
                             String description, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException {
        return roleHelper.createRole(title, projectPath, description, false);
    }

    @Override
    public RoleDO createRole(String title, ProjectPath projectPath, String description,
                             boolean requestable, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException {
        return roleHelper.createRole(title, projectPath, description, requestable);
    }

    // Takes no requestable flag at all, unlike createRole and createGlobalRole.
    public RoleDO createSiteWideRole(String title, String description, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException {
        return roleHelper.createSiteWideRole(title, description);
    }

    // requestable defaults to false. The overload below lets the caller set it.
    public RoleDO createGlobalRole(String title, String description, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException {
        return roleHelper.createGlobalRole(title, description, false);
    }

    public RoleDO createGlobalRole(String title, String description, boolean requestable, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException {
        return roleHelper.createGlobalRole(title, description, requestable);
    }

    // Takes the role id as a String rather than a RoleKey, as do makeRoleAutoGranted and
    // isRoleAutoGranted below.
    @Override
    public void setBlockRecurse(String roleId, boolean blockRecurse, UserSessionKey... sessionKey) throws RoleNotFoundException {
        roleHelper.setBlockRecurse(roleId, blockRecurse);
    }

    @Override
    public void makeRoleAutoGranted(String roleId, ProjectKey projectKey, boolean autoGrant, UserSessionKey... sessionKey)
            throws RoleNotFoundException, RoleNotRequestableException {
        roleHelper.makeRoleAutoGranted(roleId, projectKey, autoGrant);
    }

    @Override
    public boolean isRoleAutoGranted(String roleId, ProjectKey projectKey, UserSessionKey... sessionKey) throws RoleNotFoundException {
        return roleHelper.isRoleAutoGranted(roleId, projectKey);
    }

    // Besides hosted mode, restrictJoinProject also blocks requests. For example, hosted mode
    // false with restrictJoinProject true still throws RBACPermissionDeniedException, and the
    // helper is never called. Configuration is fetched again on every request.
    public void requestRole(RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException,
            RoleNotFoundException, RoleNotRequestableException,
            CannotRequestRoleException, DuplicateRoleRequestException,
            NoSuchObjectException, RBACPermissionDeniedException {
        // Disabled in Hosted mode
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        if (config.getIsHostedMode() || config.getRestrictJoinProject()) {
            throw new RBACPermissionDeniedException();
        }
        // Creating a request goes through roleHelper, while approving, rejecting and listing
        // requests go through roleRequestHelper.
        roleHelper.requestRole(roleId, scopeProject);
    }

    public List listRequestedRolesByUserAndProject(String userId, String projectId, UserSessionKey... sessionKey) {
        return roleRequestHelper.listRequestedRolesByUserAndProject(userId, projectId);
    }

    // The helper takes the role key first and the user name second, the reverse of this method's
    // parameter order. Keep that order when editing, because both are passed positionally.
    @Override
    public void addUser(String userName, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException,
            RoleNotFoundException {
        roleHelper.addUser(roleId, userName, scopeProject);
    }

    // userRoles is a raw Map passed unchanged together with the scope project. Its key and value
    // types are set by the helper.
    public void addUserRoles(Map userRoles, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, InvalidUsernameException,
            ObjectAlreadyExistsException {
        roleHelper.addUserRoles(userRoles, scopeProject);
    }

    // The argument order is swapped here too: the role key comes before the user name in the
    // helper call.
    @Override
    public void removeUser(String userName, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException {
        roleHelper.removeUser(roleId, userName, scopeProject);
    }

    public void removeUserRoles(Map userRoles, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException {
        roleHelper.removeUserRoles(userRoles, scopeProject);
    }

    // The helper takes the role key before the group key, the reverse of this method's parameters.
    public void addGroup(GroupKey groupId, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, RoleNotFoundException {
        roleHelper.addGroup(roleId, groupId, scopeProject);
    }

    // Same swapped order as addGroup: role key first, then group key.
    @Override
    public void removeGroup(GroupKey groupId, RoleKey roleId, ProjectPath scopeProject, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException {
        roleHelper.removeGroup(roleId, groupId, scopeProject);
    }

    @Override
    public void addCluster(RoleKey roleId, String operationCluster,
                           Resource resource, UserSessionKey... sessionKey) throws InvalidResourceException,
            RoleNotFoundException, ObjectAlreadyExistsException,
            NoSuchOperationClusterException {
        roleHelper.addCluster(roleId, operationCluster, resource);
    }

    public void removeCluster(RoleKey roleId, String operationCluster,
                              Resource resource, UserSessionKey... sessionKey) throws RoleNotFoundException,
            NoSuchOperationClusterException, NoSuchObjectException {
        roleHelper.removeCluster(roleId, operationCluster, resource);
    }

    // Passes false for both helper flags and never checks the license. This gives the same result
    // as the checkUserType overload called with false.
    public Map listClusters(RoleKey roleId, UserSessionKey... sessionKey) {
        return roleHelper.listClusters(roleId, false, false);
    }

    // Trace: with checkUserType true and hasRequiredLicense(ALM) false, excludeALMClusters becomes
    // true. With checkUserType false, the license is never checked and the flag stays false. The
    // second helper argument is always false here.
    public Map listClusters(RoleKey roleId, boolean checkUserType, UserSessionKey... sessionKey) {
        boolean excludeALMClusters = false;

        if (checkUserType) {
            excludeALMClusters = !accessControlService.hasRequiredLicense(LicenseType.ALM);
        }

        return roleHelper.listClusters(roleId, false, excludeALMClusters);
    }

    public List listClusterForDefaultAccessPermissions(String projectId, UserSessionKey... sessionKey) {
        return roleHelper.listClusterForDefaultAccessPermissions(projectId);
    }

    // Uses the same license logic as listClusters. The only difference between the two methods is
    // that this one passes true as the helper's second argument.
    public Map listInheritedRoleClusters(RoleKey roleId, boolean checkUserType, UserSessionKey... sessionKey) {
        boolean excludeALMClusters = false;

        if (checkUserType) {
            excludeALMClusters = !accessControlService.hasRequiredLicense(LicenseType.ALM);
        }

        return roleHelper.listClusters(roleId, true, excludeALMClusters);
    }

    public Map listOperations(RoleKey roleId, boolean includeCluster, UserSessionKey... sessionKey) {
        return roleHelper.listOperations(roleId, includeCluster);
    }

    // Has no sessionKey parameter, unlike most methods here. The role id is a plain String.
    @Override
    public List<String> listEventqOperations(String roleId) {
        return roleHelper.listEventqOperations(roleId);
    }

    // activeOnly and excludeRootPaths are forwarded in order. NoSuchObjectException from the
    // helper passes through.
    public RolePathList listRolePaths(RoleKey roleKey, RepositoryKey repositoryKey, boolean activeOnly, boolean excludeRootPaths, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return roleHelper.listRolePaths(roleKey, repositoryKey, activeOnly, excludeRootPaths);
    }

    public RolePathList listRootRolePaths(RoleKey roleKey, UserSessionKey... sessionKey) {
        return roleHelper.listRootRolePaths(roleKey);
    }

    public void setRolePaths(RoleKey roleKey, RepositoryKey repositoryKey, RolePathList newRolePaths, UserSessionKey... sessionKey) {
        roleHelper.setRolePaths(roleKey, repositoryKey, newRolePaths);
    }

    // The add and remove operation methods pass the role key, operation and resource in the same
    // order the helper expects.
    public void addOperation(RoleKey roleId, Operation operation,
                             Resource resource, UserSessionKey... sessionKey)
            throws RoleNotFoundException, ObjectAlreadyExistsException,
            InvalidResourceException {
        roleHelper.addOperation(roleId, operation, resource);
    }

    public void removeOperation(RoleKey roleId, Operation operation,
                                Resource resource, UserSessionKey... sessionKey) throws RoleNotFoundException,
            NoSuchObjectException {
        roleHelper.removeOperation(roleId, operation, resource);
    }

    // parentProjects is a raw ArrayList. This overload and the Filter overload of getUsers below
    // declare SearchQuerySyntaxException.
    public RoleGroupList getGroups(RoleKey roleId, ProjectPath scopePath, Filter filter, ArrayList parentProjects, UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
        return roleHelper.getGroups(roleId, scopePath, filter, parentProjects);
    }

    public RoleGroupList getGroups(RoleKey roleId, UserSessionKey... sessionKey) {
        return roleHelper.getGroups(roleId);
    }

    @Override
    public RoleUserList getUsers(RoleKey roleId, ProjectPath scopePath, Filter filter, ArrayList parentProjects, UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
        return roleHelper.getUsers(roleId, scopePath, filter, parentProjects);
    }

    public RoleUserList getUsers(RoleKey roleId, UserSessionKey... sessionKey) {
        return roleHelper.getUsers(roleId);
    }

    // Returns a GroupMemberList rather than a RoleUserList. The Filter variant declares
    // SearchQuerySyntaxException.
    public GroupMemberList getRoleGroupUsers(RoleKey roleId, ProjectPath scopePath, Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
        return roleHelper.getRoleGroupUsers(roleId, scopePath, filter);
    }

    public GroupMemberList getRoleGroupUsers(RoleKey roleId, UserSessionKey... sessionKey) {
        return roleHelper.getRoleGroupUsers(roleId);
    }

    // Delegates only the deletion. It does not itself call deleteRequestsByRole, removeAllGroups
    // or removeRolePaths, which are separate methods here.
    @Override
    public void deleteRole(RoleKey roleId, UserSessionKey... sessionKey)
            throws RoleNotFoundException {
        roleHelper.deleteRole(roleId);
    }

    // defaultUserClass is an Integer passed unchanged, so a null value reaches the helper as null.
    @Override
    public RoleDO getUserClassRole(ProjectPath projectPath,
                                   Integer defaultUserClass, UserSessionKey... sessionKey) {
        return roleHelper.getUserClassRole(projectPath,
                defaultUserClass);
    }

    @Override
    public RoleDO createUserClassRole(ProjectPath projectPath,
                                      Integer defaultUserClassId, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException {
        return roleHelper.createUserClassRole(projectPath, defaultUserClassId);
    }

    @Override
    public void giveOperationToDefaultUserClass(ProjectKey projectKey,
                                                Operation operation, Resource resource,
                                                Integer defaultUserClassId, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        roleHelper.giveOperationToDefaultUserClass(projectKey, operation,
                resource, defaultUserClassId);
    }

    // Works like giveOperationToDefaultUserClass but names an operation cluster, so it can also
    // throw NoSuchOperationClusterException.
    public void giveClusterToDefaultUserClass(ProjectKey projectKey,
                                              String cluster, Resource resource,
                                              Integer defaultUserClassId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, NoSuchOperationClusterException {
        roleHelper.giveClusterToDefaultUserClass(projectKey, cluster, resource,
                defaultUserClassId);
    }

    // The Operation overload and the cluster-name overload below have the same parameter count and
    // differ only in the type of the second argument.
    @Override
    public Integer getDefaultAccessLevel(ProjectKey projectId,
                                         Operation operation, Resource resource, UserSessionKey... sessionKey) {
        return roleHelper.getDefaultAccessLevel(projectId, operation, resource);
    }

    public Integer getDefaultAccessLevel(ProjectKey projectId,
                                         String cluster, Resource resource, UserSessionKey... sessionKey) {
        return roleHelper.getDefaultAccessLevel(projectId, cluster, resource);
    }

    @Override
    public List getAllDefaultUserClasses(UserSessionKey... sessionKey) {
        return roleHelper.getAllDefaultUserClasses();
    }

    @Override
    public void copyRoleContents(RoleKey sourceRoleId, RoleKey targetRoleId, UserSessionKey... sessionKey)
            throws RoleNotFoundException {
        roleHelper.copyRoleContents(sourceRoleId, targetRoleId);
    }

    // With no project, the result is a Hashtable of request lists keyed by String. The String
    // overload below returns a RoleRequestList for one project.
    public Hashtable<String, List<RoleRequestDO>> listRoleRequestsAwaitingApprovalByUser(UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException {
        return roleRequestHelper.listRoleRequestsAwaitingApprovalByUser();
    }

    // Takes a username and project path, while the pending count below takes only a project id.
    public int countRoleRequestsAwaitingApprovalByUser(String username, ProjectPath projectPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
        return roleRequestHelper.countRoleRequestsAwaitingApprovalByUser(username, projectPath);
    }

    public RoleRequestList listRoleRequestsAwaitingApprovalByUser(
            String projectId, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            InvalidUsernameException,
            NoSuchObjectException, RoleNotFoundException {
        return roleRequestHelper.listRoleRequestsAwaitingApprovalByUser(projectId);
    }

    public int getPendingRoleRequestCount(
            String projectId, UserSessionKey... sessionKey) {
        return roleRequestHelper.getPendingRoleRequestCount(projectId);
    }

    public void rejectRoleRequest(RequestKey roleRequestKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRequestStateException,
            InvalidUsernameException, RoleNotFoundException {
        roleRequestHelper.rejectRoleRequest(roleRequestKey);
    }

    // Approval can fail with role and request exceptions from the helper. Those checks run in
    // roleRequestHelper, not here.
    public void approveRoleRequest(RequestKey roleRequestKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidRequestStateException, InvalidUsernameException,
            ObjectAlreadyExistsException, RoleNotFoundException, RoleNotRequestableException {
        roleRequestHelper.approveRoleRequest(roleRequestKey);
    }

    // Wraps the plain request id in a RequestKey. This is the only method here that builds a key
    // from a String before delegating.
    public RoleRequestDO getRoleRequestData(String requestId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidUsernameException, RoleNotFoundException {
        return roleRequestHelper.getRoleRequestData(new RequestKey(requestId));
    }

    // Returns the Role model rather than a RoleDO and takes no sessionKey. findByTitle below does
    // the same.
    @Override
    public Role findById(String roleId) throws NoSuchObjectException {
        return roleHelper.findById(roleId);
    }

    @Override
    public Role findByTitle(String projectId, String title) throws NoSuchObjectException {
        return roleHelper.findByTitle(projectId, title);
    }

    @Override
    public void removeClustersWithFolderResource(FolderPath folderPath, UserSessionKey... sessionKey) {
        roleHelper.removeClustersWithFolderResource(folderPath);
    }

    // This overload removes paths by role key. The overload further down removes them by
    // repository key.
    @Override
    public void removeRolePaths(RoleKey roleKey, UserSessionKey... sessionKey) {
        roleHelper.removeRolePaths(roleKey);
    }

    @Override
    public void removeAllGroups(RoleKey roleId, UserSessionKey... sessionKey) {
        roleHelper.removeAllGroups(roleId);
    }

    // The request deletion methods here and below all take String ids and go to roleRequestHelper.
    @Override
    public void deleteRequestsByRole(String roleId, UserSessionKey... sessionKey) {
        roleRequestHelper.deleteRequestsByRole(roleId);
    }

    @Override
    public void removeGroupFromAllRoles(GroupKey groupId, UserSessionKey... sessionKey) {
        roleHelper.removeGroupFromAllRoles(groupId);
    }

    @Override
    public void deleteRequestsByUserAndRole(String username, String roleId, String projectId, UserSessionKey... sessionKey) {
        roleRequestHelper.deleteRequestsByUserAndRole(username, roleId, projectId);
    }

    @Override
    public void deleteRequestedRolesByUser(String userId, UserSessionKey... sessionKey) {
        roleRequestHelper.deleteRequestedRolesByUser(userId);
    }

    // The declared exceptions come from the helper. No configuration or license check happens
    // here, unlike in requestRole.
    @Override
    public void grantAccess(Operation operation, Resource resource, String username, ProjectPath projectPath, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidUsernameException, InvalidResourceException {
        roleHelper.grantAccess(operation, resource, username, projectPath);
    }

    @Override
    public void clearPermissionsFromRole(RoleKey roleId, UserSessionKey... sessionKey) throws RoleNotFoundException {
        roleHelper.clearPermissionsFromRole(roleId);
    }

    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return roleHelper.listUsersWithAccess(projectId, objectId, folderPath, operation);
    }

    @Override
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation, int flag, Filter filter, boolean activeUsersOnly, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return roleHelper.listUsersWithAccess(projectId, objectId, folderPath, operation, flag, filter, activeUsersOnly);
    }

    // startWith and endAt are forwarded as given, with no range checking in this method.
    @Override
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation, int flag, Filter filter, boolean activeUsersOnly, int startWith, int endAt, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return roleHelper.listUsersWithAccess(projectId, objectId, folderPath, operation, flag, filter, activeUsersOnly, startWith, endAt);
    }

    @Override
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation, int flag, Filter filter, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return roleHelper.listUsersWithAccess(projectId, objectId, folderPath, operation, flag, filter);
    }

    @Override
    public Integer getObjectVisibility(ProjectKey projectId, FolderPath folderPath, Operation operation, UserSessionKey... sessionKey) {
        return roleHelper.getObjectVisibility(projectId, folderPath, operation);
    }

    @Override
    public RoleList listRolesByCluster(ProjectPath projectPath, String cluster, Resource resource, UserSessionKey... sessionKey) {
        return roleHelper.listRolesByCluster(projectPath, cluster, resource);
    }

    // Returns the role that start asks the helper to create on every startup.
    @Override
    public RoleDO getProjectGroupAdminGlobalRole(UserSessionKey... sessionKey) {
        return roleHelper.getProjectGroupAdminGlobalRole();
    }

    @Override
    public void deleteRequestedRolesByUserAndProject(String userId, String projectId, UserSessionKey... sessionKey) {
        roleRequestHelper.deleteRequestedRolesByUserAndProject(userId, projectId);
    }

    @Override
    public void deleteRequestedRolesByProject(String projectId, UserSessionKey... sessionKey) {
        roleRequestHelper.deleteRequestedRolesByProject(projectId);
    }

    @Override
    public RoleUserList listUserRolesByProject(ProjectPath projectPath, UserSessionKey... sessionKey) {
        return roleHelper.listUserRolesByProject(projectPath);
    }

    @Override
    public void removeRolePaths(RepositoryKey repositoryKey, UserSessionKey... sessionKey) {
        roleHelper.removeRolePaths(repositoryKey);
    }

    @Override
    public Project getCreatedInProjectLocal(Role role, UserSessionKey... sessionKey) {
        return roleHelper.getCreatedInProjectLocal(role);
    }

    public boolean isUserInRoles(String userId, List<String> roleIds, UserSessionKey... sessionKey) {
        return roleHelper.isUserInRoles(userId, roleIds);
    }

    // getProjectIds and getUsernames take no sessionKey and pass plain String ids straight to
    // roleHelper.
    @Override
    public List<String> getProjectIds(String globalRoleId){
        return roleHelper.getProjectIds(globalRoleId);
    }

    @Override
    public List<String> getUsernames(String roleId, String projectId) {
        return roleHelper.getUsernames(roleId, projectId);
    }
}
