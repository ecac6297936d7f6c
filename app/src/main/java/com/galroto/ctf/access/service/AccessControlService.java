/*
 * Declares the access-control contract callers program against: license state and expiry, user
 * limits, site mode, role-based permission checks on projects, folders and objects, admin grants,
 * permission filters added to queries, project access levels and a per-user resource cache. Most
 * operations end in a UserSessionKey varargs parameter, so a caller may pass no key, one key or
 * several, while the methods without it cannot carry a session key at all. Permission queries come
 * in pairs: the check variants return void, so a refusal can reach the caller only as a thrown
 * exception, while the has variants return a boolean. Two distinct LicenseType classes appear in
 * the signatures, one imported and one written out in full.
 */
package com.galroto.ctf.access.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.CannotEditProjectAccessException;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the AccessControlServiceImpl session bean.
 */
public interface AccessControlService {

    /**
     * start and stop both take the service metadata and declare SfApplicationException, so a
     * caller must handle a failure at either step.
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * hasLicenseExpired and isLicenseValid are separate queries; the shown contract does not make
     * one the negation of the other, so a caller that needs both conditions has to ask both.
     */
    boolean hasLicenseExpired(UserSessionKey... sessionKey);

    boolean isLicenseValid(UserSessionKey... sessionKey);

    ReadWriteStatus getReadWriteStatus(UserSessionKey... sessionKey);

    /**
     * A call with no arguments binds to this varargs overload, because the boolean overload below
     * needs its argument; that overload lets the caller choose recalculation explicitly but takes
     * no session key.
     */
    int getLicenseDaysRemaining(UserSessionKey... sessionKey);

    int getLicenseDaysRemaining(boolean recalculate);

    /**
     * The boolean selects the enterprise or non-enterprise case; the method returns nothing and
     * declares no checked exception.
     */
    void markLicenseExpired(boolean isEnterpriseLicense, UserSessionKey... sessionKey);

    void forceCalculateExpiration(UserSessionKey... sessionKey);

    Date getExpirationDate(UserSessionKey... sessionKey);

    /**
     * Returns a raw Map, so the signature fixes neither key nor value types and callers must cast;
     * the int overload below answers for one license type given as a String and takes no session
     * key.
     */
    Map getUserLimit(UserSessionKey... sessionKey);

    int getUserLimit(String licenseType);

    void markNeedToCalculateUserLimit(UserSessionKey... sessionKey);

    void setReachedUserLimitDebugMode(boolean isReachedUserLimitDebugMode, UserSessionKey... sessionKey);

    boolean hasEnteredLicenseMode(UserSessionKey... sessionKey);

    boolean isUserInScmMode(UserSessionKey... sessionKey);

    /**
     * An unset mode arrives as the checked SiteModeUnsetException, which callers must catch or
     * propagate; the getter and the setter exchange the mode as a plain String.
     */
    String getSiteMode(UserSessionKey... sessionKey) throws SiteModeUnsetException;

    /**
     * Declares two separate failures: InvalidSiteModeException for the mode string and
     * RBACPermissionDeniedException for the caller.
     */
    void setSiteMode(String siteMode, UserSessionKey... sessionKey) throws InvalidSiteModeException,
            RBACPermissionDeniedException;

    /**
     * The checkPermission overloads differ in whether a user name is given, whether the target is
     * a Path or an ObjectKey, and whether a checkLicenseType flag is passed; the static type of
     * the fourth argument picks the overload, and of these overloads only those taking a user name
     * also declare InvalidUsernameException.
     */
    void checkPermission(String userName, ProjectPath project, Operation operation, Path objectPath,
            UserSessionKey ...sessionKey) throws RBACPermissionDeniedException, InvalidUsernameException;

    void checkPermission(String userName, ProjectPath project, Operation operation, Path objectPath,
            boolean checkLicenseType, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            InvalidUsernameException;

    void checkPermission(String userName, ProjectPath project, Operation operation, ObjectKey objectKey,
            boolean checkLicenseType, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            InvalidUsernameException;

    /**
     * Unlike its neighbours this hasPermission takes no session key; a call with three arguments,
     * or with a trailing session key, resolves to the ObjectKey overload further down instead.
     */
    boolean hasPermission(ProjectPath project, Operation operation, ObjectKey objectKey, boolean checkLicenseType);

    void checkPermission(ProjectPath project, Operation operation, ObjectKey objectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    void checkPermission(ProjectPath project, Operation operation, Path objectPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    void checkPermission(String userName, ProjectPath project, Operation operation, ObjectKey objectKey,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, InvalidUsernameException;

    /**
     * Takes no user name yet still declares InvalidUsernameException, which callers therefore have
     * to catch or propagate.
     */
    void checkGeneralPermission(ProjectPath project, Operation operation, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, InvalidUsernameException;

    /**
     * The hasPermission overloads taking a user name declare InvalidUsernameException, while the
     * forms without one declare no checked exception.
     */
    boolean hasPermission(String userName, Operation operation, ObjectKey objectKey, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    boolean hasPermission(String userName, ProjectPath project, Operation operation, ObjectKey objectKey,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    boolean hasPermission(String userName, ProjectPath project, Operation operation, Path objectPath,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    boolean hasPermission(ProjectPath project, Operation operation, ObjectKey objectKey, UserSessionKey... sessionKey);

    boolean hasPermission(ProjectPath project, Operation operation, Path objectPath, UserSessionKey... sessionKey);

    boolean hasPermission(ProjectPath project, Operation operation, Path objectPath, boolean checkLicenseType,
            UserSessionKey... sessionKey);

    /**
     * Besides InvalidUsernameException the view checks declare NoSuchObjectException, so a missing
     * object can surface as an exception instead of a boolean result.
     */
    boolean hasViewPermission(String username, ObjectKey objectKey, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException;

    boolean hasViewPermission(String username, ObjectKey objectKey, boolean checkLicenseType,
            UserSessionKey... sessionKey) throws InvalidUsernameException, NoSuchObjectException;

    boolean hasGeneralPermission(String username, ProjectPath project, Operation operation,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * hasGeneralPermission and hasGeneralPermissionIgnoringLicense share one parameter list, so
     * only the method name tells them apart and choosing the wrong one still compiles.
     */
    boolean hasGeneralPermission(ProjectPath project, Operation operation, UserSessionKey...sessionKey);

    boolean hasGeneralPermissionIgnoringLicense(ProjectPath project, Operation operation, UserSessionKey...sessionKey);

    /**
     * Takes a FolderPath resource in addition to project and operation; with a user name the
     * overload declares InvalidUsernameException, without one it declares nothing.
     */
    boolean hasGeneralPermission(String username, ProjectPath project, Operation operation, FolderPath folderResource,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    boolean hasGeneralPermission(ProjectPath project, Operation operation, FolderPath folderResource,
            UserSessionKey... sessionKey);

    /**
     * The single-operation form answers with a boolean for one named user; the form below takes an
     * array of operations, returns a Set of Strings and declares no exception.
     */
    boolean hasPermissionInSiteWideCluster(String username, Operation operation, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    Set<String> hasPermissionsInSiteWideClusterIgnoringLicense(Operation[] operations, UserSessionKey... sessionKey);

    /**
     * Takes no session key; ObjectAlreadyExistsException means callers must handle a grant that
     * already exists, and InvalidResourceException covers a rejected Resource.
     */
    void grantAccess(String userName, ProjectPath project, Operation operation, Resource resource)
            throws InvalidUsernameException, ObjectAlreadyExistsException, InvalidResourceException;

    /**
     * The path checks take a FolderPath instead of a ProjectPath and no session key; the form
     * without a user name declares only RBACPermissionDeniedException.
     */
    void checkPermissionOnPath(String userName, FolderPath folderPath, Operation operation)
            throws RBACPermissionDeniedException, InvalidUsernameException;

    void checkPermissionOnPath(FolderPath folderPath, Operation operation) throws RBACPermissionDeniedException;

    /**
     * The admin grants declare ObjectAlreadyExistsException, so assigning an existing admin can
     * come back as an exception; makeIntegratedAppAdmin below takes its plug and link ids as plain
     * Strings and no session key.
     */
    void makeProjectAdmin(String username, ProjectPath projectPath, UserSessionKey... sessionKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException;

    void makeIntegratedAppAdmin(String username, ProjectPath projectPath, String plugId, String linkId)
            throws ObjectAlreadyExistsException, InvalidUsernameException, NoSuchObjectException;

    /**
     * Both make and remove of a project group admin declare NoSuchObjectException, while
     * isUserProjectGroupAdmin below identifies the group by ProjectKey instead of the ProjectPath
     * used here.
     */
    void makeProjectGroupAdmin(String username, ProjectPath projectGroupPath, UserSessionKey... sessionKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException, NoSuchObjectException;

    void removeProjectGroupAdmin(String username, ProjectPath projectGroupPath, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException;

    RoleUserList getProjectGroupAdmins(ProjectDO projectGroup, UserSessionKey... sessionKey);

    boolean isUserProjectGroupAdmin(String username, ProjectKey projectGroupId, UserSessionKey... sessionKey);

    UserList listUsersWithPermissionInSiteWideRole(Operation operation);

    /**
     * The six include flags come in the same fixed order in every overload: member superusers, all
     * superusers, inherited users, assigned group members, all group members, default user class
     * members; they are positional booleans, so swapping two compiles without warning.
     */
    UserList listUsersWithPermissionOnObject(ObjectKey key, Operation operation, boolean includeMemberSuperusers,
            boolean includeAllSuperusers, boolean includeInheritedUsers, boolean includeAssignedGroupmembers,
            boolean includeAllGroupmembers, boolean includeDefaultUserClassMember, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Same flags as above, but the object is named by a String key instead of an ObjectKey.
     */
    UserList listUsersWithPermissionOnObject(String key, Operation operation, boolean includeMemberSuperusers,
            boolean includeAllSuperusers, boolean includeInheritedUsers, boolean includeAssignedGroupmembers,
            boolean includeAllGroupmembers, boolean includeDefaultUserClassMember, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Adding a Filter brings SearchQuerySyntaxException to the declared exceptions; the variants
     * with startWith and endAt add an index range on top.
     */
    UserList listUsersWithPermissionOnObject(ObjectKey key, Operation operation, Filter filter,
            boolean includeMemberSuperusers, boolean includeAllSuperusers, boolean includeInheritedUsers,
            boolean includeAssignedGroupmembers, boolean includeAllGroupmembers, boolean includeDefaultUserClassMember)
            throws NoSuchObjectException, SearchQuerySyntaxException;

    /**
     * This form takes the object's ProjectKey and FolderPath directly next to the key, and no
     * session key.
     */
    UserList listUsersWithPermissionOnObject(ObjectKey key, ProjectKey projectKey, FolderPath objectFolderPath,
            Operation operation, boolean includeMemberSuperusers, boolean includeAllSuperusers,
            boolean includeInheritedUsers, boolean includeAssignedGroupmembers, boolean includeAllGroupmembers,
            boolean includeDefaultUserClassMember) throws NoSuchObjectException;

    UserList listUsersWithPermissionOnObject(ObjectKey key, Operation operation, Filter filter,
            boolean includeMemberSuperusers, boolean includeAllSuperusers, boolean includeInheritedUsers,
            boolean includeAssignedGroupmembers, boolean includeAllGroupmembers, boolean includeDefaultUserClassMember,
            int startWith, int endAt) throws NoSuchObjectException, SearchQuerySyntaxException;

    UserList listUsersWithPermissionOnObject(ObjectKey key, ProjectKey projectKey, FolderPath objectFolderPath,
            Operation operation, Filter filter, boolean includeMemberSuperusers, boolean includeAllSuperusers,
            boolean includeInheritedUsers, boolean includeAssignedGroupmembers, boolean includeAllGroupmembers,
            boolean includeDefaultUserClassMember, int startWith, int endAt, UserSessionKey... sessionKey)
            throws NoSuchObjectException, SearchQuerySyntaxException;

    GroupList listGroupsWithGeneralPermission(Operation operation, ProjectPath projectPath, boolean includeInherited);

    GroupList listGroupsWithGeneralPermission(Operation operation);

    /**
     * Declared exceptions differ by overload: this operation-only form declares
     * SearchQuerySyntaxException, the two Filter forms below add NoSuchObjectException, and the
     * remaining two forms declare none.
     */
    UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath, Filter filter,
            boolean includeAssignedGroupUsersOnly, boolean activeUsersOnly, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException;

    UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath, Filter filter,
            boolean includeAssignedGroupUsersOnly, boolean activeUsersOnly, int startWith, int endAt)
            throws SearchQuerySyntaxException, NoSuchObjectException;

    UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath,
            UserSessionKey... sessionKey);

    /**
     * Group listings mirror the user listings: a FolderPath scope, an optional Filter that brings
     * SearchQuerySyntaxException, and an includeInherited flag.
     */
    GroupList listGroupsWithGeneralPermission(Operation operation, FolderPath folderPath, Filter filter,
            boolean includeInherited, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    GroupList listGroupsWithGeneralPermission(Operation operation, FolderPath folderPath, boolean includeInherited,
            UserSessionKey... sessionKey);

    UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath,
            String resourceName, String resourceValue);

    String[] getPluggablePermissionsForProject(FolderPath folderPath);

    /**
     * The addPermissionCheckToQuery overloads return nothing, so their effect must show up in the
     * passed Query or other state; they vary by one ProjectPath, an array of them or none, by user
     * name and by the includeGroupPrivileges flag, and none takes a session key.
     */
    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            ProjectPath projectPath, String username, Operation operation) throws RBACPermissionDeniedException,
            InvalidUsernameException;

    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            String username, Operation operation) throws RBACPermissionDeniedException, InvalidUsernameException;

    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            String username, Operation operation, boolean includeGroupPrivileges) throws RBACPermissionDeniedException,
            InvalidUsernameException;

    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            ProjectPath projectPath, String username, Operation operation, boolean includeGroupPrivileges)
            throws RBACPermissionDeniedException, InvalidUsernameException;

    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            ProjectPath[] projectPaths, Operation operation) throws RBACPermissionDeniedException;

    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            ProjectPath projectPath, Operation operation) throws RBACPermissionDeniedException;

    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            Operation operation) throws RBACPermissionDeniedException;

    /**
     * The only overload with a user name that does not declare InvalidUsernameException.
     */
    void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField,
            ProjectPath[] projectPaths, String username, Operation operation, boolean includeGroupPrivileges)
            throws RBACPermissionDeniedException;

    /**
     * Returns the permitted folder paths as plain Strings rather than FolderPath values.
     */
    Set<String> getPermittedFolderPaths(ProjectPath projectPath, Operation operation, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    /**
     * The three project access setters share one parameter list and exception list;
     * initializeProjectAccessLevel below takes no session key and does not declare
     * CannotEditProjectAccessException.
     */
    void makeProjectPrivate(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            CannotEditProjectAccessException;

    void makeProjectPublic(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            CannotEditProjectAccessException;

    void makeProjectGatedCommunity(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            CannotEditProjectAccessException;

    void initializeProjectAccessLevel(ProjectKey projectKey) throws NoSuchObjectException;

    /**
     * Returns a boxed Integer, whose type allows null, so unboxing it without a check can throw
     * NullPointerException.
     */
    Integer getProjectAccessLevel(ProjectKey projectId, UserSessionKey... sessionKey);

    /**
     * Each overload repeats the previous one with more trailing arguments: the int flag and a
     * Filter, then activeUsersOnly, then startWith and endAt; none takes a session key and all
     * declare only NoSuchObjectException.
     */
    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation)
            throws NoSuchObjectException;

    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation,
            int flag, Filter filter) throws NoSuchObjectException;

    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation,
            int flag, Filter filter, boolean activeUsersOnly) throws NoSuchObjectException;

    UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath, Operation operation,
            int flag, Filter filter, boolean activeUsersOnly, int startWith, int endAt) throws NoSuchObjectException;

    Integer getObjectVisibility(ProjectKey projectId, FolderPath folderPath, Operation operation);

    /**
     * The user resource cache is controlled through this group of methods: enable, disable, size,
     * maximum size, enabled state, clear, setting the maximum and statistics, the last returned as
     * a raw Map.
     */
    void enableUserResourceCache(UserSessionKey... sessionKey);

    void disableUserResourceCache(UserSessionKey... sessionKey);

    int getUserResourceCacheSize(UserSessionKey... sessionKey);

    int getUserResourceCacheMaxSize(UserSessionKey... sessionKey);

    boolean isUserResourceCachingEnabled(UserSessionKey... sessionKey);

    void clearUserResourceCache(UserSessionKey... sessionKey);

    void setUserResourceCacheMaximumSize(int maxSize, UserSessionKey... sessionKey);

    Map getUserResourceCacheStatistics(UserSessionKey... sessionKey);

    void sendExpirationNotificationEmail(int daysTillExpiration);

    /**
     * Both tool and button lookups return a raw Set, so element types are not fixed;
     * flushVisibleProjectButtonsCache takes the same ProjectKey as this lookup.
     */
    Set getVisibleProjectButtonSet(ProjectKey projectKey, ProjectToolbarPreference toolPref,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    Set getViewPermForAllSiteAdministrationTools(UserKey userKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void flushVisibleProjectButtonsCache(ProjectKey projectKey, UserSessionKey... sessionKey);

    /**
     * hasRequiredLicense takes the LicenseType of com.galroto.ctf.common.server.types, while
     * hasLicense takes the imported com.jalvinex.sf.common.util.LicenseType, so a Set of the other
     * type is rejected at compile time.
     */
    boolean hasRequiredLicense(com.galroto.ctf.common.server.types.LicenseType licenseType,
            UserSessionKey... sessionkey);

    boolean hasLicense(Set<LicenseType> licenseTypes, UserSessionKey... sessionKey);

    boolean hasRequiredLicense(Set<com.galroto.ctf.common.server.types.LicenseType> licenseTypes,
            UserSessionKey ...sessionKey);

    /**
     * Keyed by the same fully qualified LicenseType that hasRequiredLicense takes, with boxed
     * Boolean values.
     */
    Map<com.galroto.ctf.common.server.types.LicenseType, Boolean> getUserLicenseMap(UserSessionKey... sessionKey);
}
