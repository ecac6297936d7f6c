/*
 * Declares the local operations that callers use for projects, folders, items, project and
 * membership requests, transaction context and locks, preferences, project groups and broadcast
 * messages, returning data objects, keys, handles or lists. Most methods end with a UserSessionKey
 * varargs parameter, so a caller may pass no key, one key or several, and the implementation
 * receives them as an array that is empty when none are given. Many operations come as overload
 * families that add one flag, filter or key at a time. Failures are declared as checked
 * exceptions, which callers must catch or rethrow.
 */
package com.galroto.ctf.core.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.model.FolderPreference;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.IProject;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.model.Project;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.ChangeParentNotAllowedException;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.InvalidParentProjectException;
import com.jalvinex.sf.common.InvalidParentProjectIdException;
import com.jalvinex.sf.common.InvalidProjectGroupMemberException;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.ParentProjectPermissionDeniedException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.SelfParentException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectAdminsInfo;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ItemList;
import com.jalvinex.sf.server.services.core.MostActiveProjectList;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.core.ProjectRequestList;
import com.jalvinex.sf.server.services.core.RemoveOnlyProjectAdminException;
import com.jalvinex.sf.server.services.core.VersionInformationList;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectMembershipRequestKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the CoreServiceImpl session bean.
 */
public interface CoreService {

    /**
     * Each lifecycle method except flushPendingChanges declares SfApplicationException as its
     * failure path.
     */
    void initialize(ServiceMetaData serviceInfo) throws SfApplicationException;

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    void start() throws SfApplicationException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Declares no checked exception, so any failure while flushing can reach callers only as an
     * unchecked exception.
     */
    void flushPendingChanges();

    /**
     * Unlike the two overloads that take a parent ProjectKey, this one and
     * createProjectWithoutHomePage do not declare NoSuchObjectException.
     */
    ProjectDO createProject(String projectName, String title, String description, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, ObjectAlreadyExistsException, BadParameterException,
            InvalidNameException;

    /**
     * Takes no session key, unlike the createProject overload that has the same three strings.
     */
    ProjectDO createProjectWithoutHomePage(String projectName, String title, String description)
            throws RBACPermissionDeniedException, ObjectAlreadyExistsException, BadParameterException,
            InvalidNameException;

    ProjectDO createProject(ProjectKey parentId, String projectName, String title, String description)
            throws RBACPermissionDeniedException, NoSuchObjectException, ObjectAlreadyExistsException,
            BadParameterException, InvalidNameException;

    /**
     * Adds a founderUsername to the parent-based overload and, with it, InvalidUsernameException
     * as an extra failure case.
     */
    ProjectDO createProject(ProjectKey parentId, String projectName, String title, String description,
            String founderUsername) throws RBACPermissionDeniedException, NoSuchObjectException,
            ObjectAlreadyExistsException, BadParameterException, InvalidUsernameException, InvalidNameException;

    /**
     * Returns a ProjectRequestDO rather than a ProjectDO; approveProjectRequest is the method here
     * that returns a ProjectDO for a RequestKey.
     */
    ProjectRequestDO createProjectRequest(String projectName, String title, String description, ProjectKey templateId,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, BadParameterException,
            RBACPermissionDeniedException, InvalidNameException;

    /**
     * integratedAppParam is a raw Map, so the compiler checks neither its key types nor its value
     * types, and the caller and the implementation must agree on them.
     */
    ProjectRequestDO createProjectRequest(String projectName, String title, String description, ProjectKey templateId,
            Map integratedAppParam, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException,
            BadParameterException, RBACPermissionDeniedException, InvalidNameException;

    /**
     * NoSuchObjectException is the only declared failure, so an unknown RequestKey is the single
     * checked case.
     */
    ProjectRequestDO getProjectRequestData(RequestKey requestKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Takes its own templateId, apart from the one given to createProjectRequest, and adds
     * InvalidRequestStateException and ApplicationTemplatingException to the creation failures.
     */
    ProjectDO approveProjectRequest(RequestKey requestKey, String comment, ProjectKey templateId,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException,
            ObjectAlreadyExistsException, InvalidRequestStateException, BadParameterException, InvalidNameException,
            ApplicationTemplatingException;

    /**
     * Shares InvalidRequestStateException with approveProjectRequest but returns nothing and
     * declares none of the project-creation failures.
     */
    void rejectProjectRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, InvalidRequestStateException;

    /**
     * The username form adds InvalidUsernameException to the UserKey form that follows; both
     * report an unknown project through NoSuchObjectException.
     */
    boolean isProjectMember(ProjectKey projectId, String username, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidUsernameException;

    boolean isProjectMember(ProjectKey projectId, UserKey userKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Both ids are plain Strings rather than ProjectKey values, and the child id and the parent id
     * each have their own exception type, InvalidProjectIdException and
     * InvalidParentProjectIdException.
     */
    void addProjectParent(String projectId, String parentProjectId, UserSessionKey... sessionKey)
            throws SelfParentException, InvalidParentProjectException, ParentProjectPermissionDeniedException,
            InvalidProjectIdException, InvalidParentProjectIdException, RBACPermissionDeniedException,
            ChangeParentNotAllowedException, ParentRoleUsedInChildProjectsException;

    /**
     * Takes only the project id, with no parent id to pick a single parent.
     */
    void removeProjectParents(String projectId, UserSessionKey... sessionKey) throws InvalidProjectIdException,
            RBACPermissionDeniedException, ParentRoleUsedInChildProjectsException;

    void addProjectMember(ProjectKey projectId, String username, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidUsernameException, RBACPermissionDeniedException;

    /**
     * Declares RemoveOnlyProjectAdminException, while the forced variant that follows neither
     * declares it nor takes a session key, so its callers have no checked exception of that kind
     * to handle.
     */
    void removeProjectMember(ProjectKey projectId, String username, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidUsernameException, RemoveOnlyProjectAdminException;

    void removeProjectMemberForced(ProjectKey projectId, String username) throws NoSuchObjectException,
            InvalidUsernameException;

    /**
     * None of the three getActiveProjectMembers overloads takes a session key, and only the
     * filtered ones declare SearchQuerySyntaxException.
     */
    ProjectMemberList getActiveProjectMembers(ProjectKey projectId) throws NoSuchObjectException;

    ProjectMemberList getActiveProjectMembers(ProjectKey projectId, Filter filter) throws SearchQuerySyntaxException,
            NoSuchObjectException;

    /**
     * Retrieves project members, with a status of 'Active', that match the
     * given filter.
     *
     * @param projectId
     *            The ID of the project whose members are being retrieved.
     */
    ProjectMemberList getActiveProjectMembers(ProjectKey projectId, Filter filter, int startWith, int endAt)
            throws SearchQuerySyntaxException, NoSuchObjectException;

    /**
     * includeUsersHavingInheritedRolePermissions has no default in either overload and must be
     * passed on every call.
     */
    ProjectMemberList getProjectMembers(ProjectKey projectId, boolean includeUsersHavingInheritedRolePermissions,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    ProjectMemberList getProjectMembers(ProjectKey projectId, Filter filter,
            boolean includeUsersHavingInheritedRolePermissions, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException;

    UserList getProjectPosters(ProjectKey projectId, String[] forums, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Of the three getProjectGroups overloads, only the one taking a Filter declares
     * SearchQuerySyntaxException.
     */
    GroupList getProjectGroups(ProjectKey projectId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    GroupList getProjectGroups(ProjectKey projectId, boolean includeInheritedGroups, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    GroupList getProjectGroups(ProjectKey projectId, Filter filter, UserSessionKey... sessionKey)
            throws NoSuchObjectException, SearchQuerySyntaxException;

    /**
     * Returns a UserList, while the folder-based member methods that follow return
     * ProjectMemberList.
     */
    UserList getProjectMembersAndAssignedMembers(FolderKey folderId, boolean recursive, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    ProjectMemberList getProjectMembersAndItemCreators(FolderKey folderId, boolean recursive,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    ProjectMemberList getProjectMembersAndItemCreators(FolderKey folderId, Filter filter, boolean recursive,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    VersionInformationList getVersionInformationList(FolderKey folderId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    ProjectMemberList getProjectMembersAndItemEditors(FolderKey folderId, Filter filter, boolean recursive,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    ProjectMemberList getProjectMembersAndFolderCreators(FolderKey folderId, Filter filter, boolean recursive,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * The four getUserProjects overloads add fetchHierarchyPath, includeParent and
     * retrieveTemplateInfo one at a time, so a caller can stop at the last flag it needs.
     */
    ProjectList getUserProjects(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    ProjectList getUserProjects(String username, boolean fetchHierarchyPath, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    ProjectList getUserProjects(String username, boolean fetchHierarchyPath, boolean includeParent,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    ProjectList getUserProjects(String username, boolean fetchHierarchyPath, boolean includeParent,
            boolean retrieveTemplateInfo, UserSessionKey... sessionKey) throws InvalidUsernameException;

    ProjectList getProjectsForUser(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    ProjectList getProjectsForUser(String username, boolean fetchHierarchyPath, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    /**
     * Returns a Set of Strings, takes no username, unlike getUserProjects and getProjectsForUser,
     * and declares no checked exception.
     */
    Set<String> getAllProjectsForUser(UserSessionKey... sessionKey);

    /**
     * Declares no exception for an unknown path, unlike getProjectPath(ProjectKey), so a missing
     * project cannot be detected here through a checked exception.
     */
    ProjectKey getProjectKey(ProjectPath projectPath, UserSessionKey... sessionKey);

    ProjectKey getFolderProjectKey(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Returns the IProject handle, while getProjectLocal(ProjectKey) returns the Project model
     * class for the same key; both declare NoSuchObjectException.
     */
    IProject getProjectHandle(ProjectKey projectKey) throws NoSuchObjectException;

    /**
     * Works from a handle already in hand, so unlike the ProjectKey overload it takes no session
     * key and declares no NoSuchObjectException.
     */
    ProjectPath getProjectPath(IProject project);

    ProjectPath getProjectPath(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ProjectDO getProjectData(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ProjectDO getProjectData(ProjectKey projectKey, boolean includeParentProjectId, boolean includeHierarchyPath,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    ProjectList getDetailedSubprojectList(ProjectKey projectKey, Filter filters, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * Returns only an int count rather than a project list.
     */
    int getSubprojectCount(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Child paths can be requested by ProjectKey or by ProjectPath, and neither overload takes a
     * session key.
     */
    List<String> getAllChildProjectPaths(ProjectKey projectKey) throws NoSuchObjectException;

    List<String> getAllChildProjectPaths(ProjectPath projectPath) throws NoSuchObjectException;

    void setCacheUsageForChildProjectPaths(boolean useCache, UserSessionKey... sessionKey);

    /**
     * Returns List<String> like getAllChildProjectPaths, but accepts session keys.
     */
    List<String> getAllChildProjectIds(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * getAllDescendants returns a ProjectList, while getAllAncestors returns a List<String>.
     */
    ProjectList getAllDescendants(ProjectKey projectKey) throws NoSuchObjectException;

    List<String> getAllAncestors(ProjectKey projectKey) throws NoSuchObjectException;

    /**
     * The three getSubprojectList overloads differ in one trailing argument, either a
     * fetchHierarchyPath flag or an int count, and all of them declare
     * RBACPermissionDeniedException.
     */
    ProjectList getSubprojectList(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException;

    ProjectList getSubprojectList(ProjectKey projectKey, boolean fetchHierarchyPath, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    ProjectList getSubprojectList(ProjectKey projectKey, int count, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Declares VersionMismatchException alongside NoSuchObjectException, the same pair that
     * setFolderData and setItemData declare, so callers that write data objects handle both.
     */
    void setProjectData(ProjectDO projectData, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException;

    MostActiveProjectList listMostActiveProjects(int count, UserSessionKey... sessionKey);

    MostActiveProjectList listMostActiveProjects();

    /**
     * Returns a raw Map, so callers must cast keys and values to the types they expect.
     */
    Map getProjectLastActivityMap();

    /**
     * Takes no session key and no force flag, yet declares the same three exceptions as the
     * deleteProject overloads keyed by ProjectKey.
     */
    void deleteProjectAndContainedItemsSynchronously(ProjectKey projectId, boolean noNotification)
            throws NoSuchObjectException, ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

    /**
     * The deleteProject overloads add noNotification, forceDeleteEvenIfChildFound and
     * deleteContainedItemsSync one at a time, and each one declares ChildProjectsFoundException,
     * including those that take the force flag.
     */
    void deleteProject(ProjectKey projectId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

    void deleteProject(ProjectKey projectId, boolean noNotification, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

    void deleteProject(ProjectKey projectId, boolean noNotification, boolean forceDeleteEvenIfChildFound,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ParentRoleUsedInChildProjectsException,
            ChildProjectsFoundException;

    /**
     * Takes a Project instance instead of a key, declares no NoSuchObjectException, and is the
     * only form that takes deleteContainedItemsSync.
     */
    void deleteProject(Project project, boolean noNotification, boolean forceDeleteEvenIfChildFound,
            boolean deleteContainedItemsSync, UserSessionKey... sessionKey)
            throws ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

    /**
     * The caller supplies both the new folder's key and its parent's key, and gets back the
     * IFolder handle.
     */
    IFolder createFolderExtension(FolderKey folderId, FolderKey parentFolderId, String name, String title,
            String description, FolderType folderType) throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException;

    FolderKey getFolderKey(IFolder folder);

    /**
     * Declares no exception for a path that does not resolve; getExistingFolderKey takes the same
     * arguments but declares NoSuchObjectException, so use that form when a missing folder must
     * surface as a checked exception.
     */
    FolderKey getFolderKey(FolderPath folderPath, UserSessionKey... sessionKey);

    FolderKey getExistingFolderKey(FolderPath folderPath, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Looks up by a GUID String rather than a FolderPath and, unlike getFolderKey(FolderPath),
     * declares NoSuchObjectException.
     */
    FolderKey getFolderKey(String folderGuid, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * getFolderHandle by FolderPath declares no exception, the FolderKey form declares
     * NoSuchObjectException, and the IItem form takes an item handle.
     */
    IFolder getFolderHandle(FolderPath folderPath);

    IFolder getFolderHandle(FolderKey folderKey) throws NoSuchObjectException;

    IFolder getFolderHandle(IItem item);

    boolean validateFolderHierarchy();

    IProject getProjectLocal(IItem item);

    IProject getProjectLocal(IFolder folder);

    FolderPath getFolderPath(IFolder folder);

    FolderPath getFolderPath(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    FolderDO getFolderData(FolderKey folderId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    FolderDO getFolderData(FolderKey folderId, boolean acceptDeleted, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns a String for a name under parentFolderId yet still declares
     * ObjectAlreadyExistsException, so callers must handle that case too.
     */
    String makeUniqueFolderName(FolderKey parentFolderId, String folderName, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException;

    void setFolderData(FolderDO folderData, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException;

    /**
     * The two setFolderMetaData overloads accept a FolderDO or a DocumentDO and, unlike
     * setFolderData, take no session key.
     */
    void setFolderMetaData(FolderDO folderData) throws VersionMismatchException, NoSuchObjectException;

    void setFolderMetaData(DocumentDO folderData) throws VersionMismatchException, NoSuchObjectException;

    void deleteFolder(FolderKey folderKey) throws NoSuchObjectException;

    void deleteFolderPermanently(FolderKey folderKey) throws NoSuchObjectException;

    /**
     * Six createItemExtension overloads wrap the fixed key, folder and title with an optional
     * PlanningFolderKey, a TeamKey (only alongside a PlanningFolderKey) and a name; none of them
     * declares a checked exception or takes a session key.
     */
    IItem createItemExtension(ItemKey key, IFolder folder, String title);

    IItem createItemExtension(ItemKey key, IFolder folder, PlanningFolderKey planningFolderKey, String title);

    IItem createItemExtension(ItemKey key, IFolder folder, PlanningFolderKey planningFolderKey, TeamKey teamKey,
            String title);

    /**
     * Both this form and the three-argument form end in Strings, so createItemExtension(key,
     * folder, a, b) reads a as the name and b as the title.
     */
    IItem createItemExtension(ItemKey key, IFolder folder, String name, String title);

    IItem createItemExtension(ItemKey key, IFolder folder, PlanningFolderKey planningFolderKey, String name,
            String title);

    IItem createItemExtension(ItemKey key, IFolder folder, PlanningFolderKey planningFolderKey, TeamKey teamKey,
            String name, String title);

    ItemKey getItemKey(IItem item);

    ItemKey getItemKey(ItemPath itemPath, UserSessionKey... sessionKey);

    /**
     * The boolean overload lets the caller set checkFolderDelete, while getItemData(IItem) takes
     * an existing handle and declares no exception.
     */
    ItemDO getItemData(ItemKey itemKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ItemDO getItemData(ItemKey itemKey, boolean checkFolderDelete, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    ItemDO getItemData(IItem item);

    IFolder getItemFolder(IItem item);

    /**
     * Returns the IItem and adds FieldValueLengthException to the version and lookup failures.
     */
    IItem setItemData(ItemDO itemData) throws VersionMismatchException, NoSuchObjectException, FieldValueLengthException;

    void updateItemDate(ItemDO itemData) throws NoSuchObjectException;

    void touchItem(ItemKey itemKey) throws NoSuchObjectException;

    /**
     * Copies an ItemDO onto an item passed either as a handle, which declares no exception, or as
     * a key, which declares NoSuchObjectException.
     */
    IItem copyItemData(ItemDO itemDO, IItem item);

    IItem copyItemData(ItemDO itemDO, ItemKey itemKey) throws NoSuchObjectException;

    IFolder copyFolderData(FolderDO folderDO, IFolder folder);

    IItem getItemHandle(ItemPath path);

    IItem getItemHandle(ItemKey itemKey) throws NoSuchObjectException;

    /**
     * Only this overload takes checkFolderNotDeleted; the one-argument ItemKey form does not.
     */
    IItem getItemHandle(ItemKey itemKey, boolean checkFolderNotDeleted) throws NoSuchObjectException;

    ItemPath getItemPath(IItem item);

    ItemPath getItemPath(ItemKey itemKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void deleteItem(ItemKey itemId) throws NoSuchObjectException;

    /**
     * The four-argument moveItem also passes a PlanningFolderKey and a TeamKey, and both overloads
     * declare ObjectAlreadyExistsException.
     */
    void moveItem(ItemKey itemId, FolderKey newFolderId) throws ObjectAlreadyExistsException, NoSuchObjectException;

    void moveItem(ItemKey itemId, FolderKey newFolderId, PlanningFolderKey planningFolderKey, TeamKey teamKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException;

    /**
     * listFolders works from a FolderKey and returns a FolderList, while getDecendentFolderIds
     * works from a FolderPath and returns a String array.
     */
    FolderList listFolders(FolderKey parentId, boolean includeDescendents, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    String[] getDecendentFolderIds(FolderPath parentFolderPath, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    ItemList listItems(FolderKey folderId);

    /**
     * Returns a Query object rather than results and takes an Operation; unlike listItems it
     * declares RBACPermissionDeniedException.
     */
    Query getAllItemsQuery(FolderKey folderId, Operation operation) throws RBACPermissionDeniedException,
            NoSuchObjectException;

    /**
     * Declares ObjectAlreadyExistsException, while moveFolderWithSubstitution takes the same two
     * keys but declares only NoSuchObjectException.
     */
    void moveFolder(FolderKey folderId, FolderKey newParentId) throws ObjectAlreadyExistsException,
            NoSuchObjectException;

    void moveFolderWithSubstitution(FolderKey folderId, FolderKey newParentId) throws NoSuchObjectException;

    ProjectList getProjectList(Filter filters, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    ProjectList getProjectList(Filter filters, boolean fetchHierarchyPath, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    ProjectList getNoDetailProjectList(Filter filters, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * The longer overload adds a template-info flag after retrieveProjectAdmins; both declare
     * SearchQuerySyntaxException for the Filter.
     */
    DetailedProjectList getDetailedProjectList(Filter filters, boolean retrieveProjectAdmins,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    DetailedProjectList getDetailedProjectList(Filter filters, boolean retrieveProjectAdmins,
            boolean retriveTemplateInfo, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * projectIdList is a raw List, so its element type is not checked at compile time.
     */
    ProjectAdminsInfo getProjectAdmins(List projectIdList, UserSessionKey... sessionKey);

    /**
     * Takes a username, an Operation and an objectId String together, and InvalidUsernameException
     * is its only declared failure.
     */
    ProjectList getProjectsForOperation(String username, Operation operation, String objectId,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    UserList getProjectMembersAndAdmins(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Takes an array of category FolderPaths and a PostProcessorFilter besides the plain Filter.
     */
    ExtraDetailedProjectList getExtraDetailedProjectList(FolderPath categoryPath, FolderPath[] categoryFilters,
            Filter filter, PostProcessorFilter postprocessorFilter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException;

    /**
     * Takes two separate Filters, one for projects and one for categories.
     */
    ExtraDetailedProjectList searchProjectsAndCategories(Filter projectFilters, Filter categoryFilters,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException;

    ProjectRequestList listProjectRequests(UserSessionKey... sessionKey);

    /**
     * Returns an int count rather than the ProjectRequestList that listProjectRequests gives.
     */
    int getPendingProjectRequestsCount(UserSessionKey... sessionKey);

    /**
     * isSubProject and isChildProject take the same arguments, parent first and child second, and
     * both declare NoSuchObjectException.
     */
    boolean isSubProject(ProjectKey parentProjectId, ProjectKey childProjectId) throws NoSuchObjectException;

    boolean isChildProject(ProjectKey parentProjectId, ProjectKey childProjectId) throws NoSuchObjectException;

    void enableAllApplications(ProjectKey projectId) throws NoSuchObjectException;

    /**
     * Both restricted-member listings return raw Lists, so callers cast the elements.
     */
    List listRestrictedMembers(ProjectKey projectId) throws NoSuchObjectException;

    List listActiveRestrictedMembers(ProjectKey projectId) throws NoSuchObjectException;

    /**
     * The SessionKey form declares InvalidSessionKeyException, and the no-argument form returns a
     * boolean with no declared exception.
     */
    boolean checkAndSetTransactionContext(SessionKey sessionKey) throws InvalidSessionKeyException;

    boolean checkAndSetTransactionContext();

    /**
     * Accepts a SessionKey and fails with InvalidSessionKeyException; the overload taking a
     * userName fails with InvalidUsernameException instead.
     */
    void setTransactionContext(SessionKey sessionKey) throws InvalidSessionKeyException;

    /**
     * Takes only session keys, returns a String, and declares InvalidSessionKeyException as its
     * checked failure.
     */
    String verifyTransactionContext(UserSessionKey... sessionKey) throws InvalidSessionKeyException;

    void setTransactionContext(String userName) throws InvalidUsernameException;

    TransactionKey createTransactionKey();

    /**
     * The user id and the lock are both Strings, so passing them in swapped order still compiles.
     */
    void createUserLock(String userId, String lock, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Add and remove requests take a project key, a username and a comment;
     * InvalidUsernameException is the only declared failure, so an unknown project is not reported
     * through a checked exception.
     */
    void requestProjectMembershipAdd(ProjectKey projectId, String username, String comment,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    void requestProjectMembershipRemove(ProjectKey projectId, String username, String comment,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * The two pending checks return a boolean for one project and username and, unlike the request
     * methods, also declare NoSuchObjectException.
     */
    boolean isUserPendingProjectAddRequest(ProjectKey projectId, String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException;

    boolean isUserPendingProjectRemoveRequest(ProjectKey projectId, String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException;

    /**
     * numRows is an int passed with the filters, and both listing methods declare permission,
     * filter-syntax and lookup failures.
     */
    ProjectMembershipRequestList listPendingProjectMembershipAddRequests(ProjectKey projectId, Filter filters,
            int numRows, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException;

    ProjectMembershipRequestList listPendingProjectMembershipRemoveRequests(ProjectKey projectId, Filter filters,
            int numRows, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException;

    /**
     * Even when returnZeroIfNoPermissions is set, RBACPermissionDeniedException is still declared,
     * so callers handle it either way.
     */
    int getProjectMembershipAddRequestsCount(ProjectKey projectId, Filter filters, boolean returnZeroIfNoPermissions,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException;

    int getProjectMembershipRemoveRequestsCount(ProjectKey projectId, Filter filters, boolean returnZeroIfNoPermissions,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException;

    /**
     * Approval and rejection pick the request by project key and username rather than by
     * ProjectMembershipRequestKey, so they take the same arguments as the request methods.
     */
    void approveProjectMembershipRequest(ProjectKey projectId, String username, String comment,
            UserSessionKey... sessionKey) throws InvalidUsernameException, NoSuchObjectException;

    void rejectProjectMembershipRequest(ProjectKey projectId, String username, String comment,
            UserSessionKey... sessionKey) throws InvalidUsernameException, NoSuchObjectException;

    /**
     * The only membership-request method keyed by ProjectMembershipRequestKey; it declares
     * NoSuchObjectException and takes no session key.
     */
    void removeProjectMembershipRequest(ProjectMembershipRequestKey key) throws NoSuchObjectException;

    /**
     * Takes only a username, with no project key or session key, and declares
     * InvalidUsernameException.
     */
    void removeProjectMembershipRequestsForUser(String username) throws InvalidUsernameException;

    /**
     * getTransactionKey returns the key object, hasTransactionKey a boolean and
     * unsafeGetTransactionKeyId a String, and none of them takes a session key.
     */
    TransactionKey getTransactionKey();

    String unsafeGetTransactionKeyId();

    boolean hasTransactionKey();

    /**
     * clearLocks takes session keys, while unsafeClearLocksByTx takes a transaction id String; the
     * finished-lock pair that follows splits the same way, into a session-key form and a
     * no-argument form.
     */
    void clearLocks(UserSessionKey... sessionKey);

    void unsafeClearLocksByTx(String txId);

    void clearTransactionContext();

    void clearTransactionKey();

    void clearFinishedTransactionLocks(UserSessionKey... sessionKey);

    void unsafeClearFinishedTransactionLocks();

    /**
     * getObjectKey by Path declares no exception, while the String forms declare
     * NoSuchObjectException, and the three-argument form adds a validate flag.
     */
    ObjectKey getObjectKey(Path path, UserSessionKey... sessionKey);

    Path getObjectPath(ObjectKey objectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ObjectKey getObjectKey(String objid, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ObjectKey getObjectKey(String objectGuid, boolean validate, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * getVersionedObjectKey and getVersionedObject go between a VersionedObject and an ObjectKey
     * in opposite directions, and both declare NoSuchObjectException.
     */
    ObjectKey getVersionedObjectKey(VersionedObject versionedObject, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    VersionedObject getVersionedObject(ObjectKey objectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void validateObject(ObjectKey objectKey) throws NoSuchObjectException;

    /**
     * preferenceValue is a plain Object and getPreferenceValue returns Object, so callers cast the
     * result back to the type they stored.
     */
    void setPreference(ObjectType objectType, String username, FolderKey folderId, String preferenceName,
            Object preferenceValue, UserSessionKey... sessionKey) throws InvalidUsernameException;

    Object getPreferenceValue(ObjectType objectType, String username, FolderKey folderId, String preferenceName,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Only this overload takes exactMatch; the shorter one does not.
     */
    Object getPreferenceValue(ObjectType objectType, String username, FolderKey folderId, String preferenceName,
            boolean exactMatch, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Moves an array of ObjectKeys in one call and declares the broad SfApplicationException along
     * with ObjectAlreadyExistsException.
     */
    void moveObjects(ObjectKey[] objectIds, FolderKey destinationFolderId, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, SfApplicationException;

    PathList listAncestors(Path path, UserSessionKey... sessionKey);

    PathList listFolderAncestors(FolderPath folderPath, UserSessionKey... sessionKey);

    FolderList listFoldersAndParentFolders(FolderPath[] paths);

    FolderList listFoldersForRole(ProjectPath projectPath, RoleKey roleId, UserSessionKey... sessionKey);

    String getTitleFromId(String id, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * getItemCounts, getSubFolderCounts and getLatestCreatedSubFolders return raw Maps and take an
     * Operation, and only the last takes a Filter and declares SearchQuerySyntaxException.
     */
    Map getItemCounts(FolderKey topFolderKey, Operation operation, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    Map getSubFolderCounts(FolderKey topFolderKey, Operation operation, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    Map getLatestCreatedSubFolders(FolderKey topFolderId, Operation operation, Filter filter,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException;

    /**
     * The existence checks return booleans, and only doesFolderExist with a parent key and a name
     * declares NoSuchObjectException.
     */
    boolean doesProjectExist(ProjectPath projectPath, UserSessionKey... sessionKey);

    boolean doesFolderExist(FolderKey parentFolderId, String folderName) throws NoSuchObjectException;

    boolean doesFolderExist(FolderPath folderPath);

    /**
     * doesItemExist has a path form that accepts session keys and a key form that does not.
     */
    boolean doesItemExist(ItemPath itemPath, UserSessionKey... sessionKey);

    boolean doesObjectExist(Path path, UserSessionKey... sessionKey);

    boolean doesItemExist(ItemKey key);

    List getObjectTypePrefixList(UserSessionKey... sessionKey);

    /**
     * The quota is a long; setting it declares RBACPermissionDeniedException, while
     * getProjectQuota declares only NoSuchObjectException.
     */
    void setProjectQuota(ProjectKey projectId, long quota, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException;

    long getProjectQuota(ProjectKey projectId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    AttachmentDO[] addImages(ProjectKey projectId, StoredFileDO[] imageFiles, ObjectDO objectData,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    void expireEventHandlerCache(UserSessionKey... sessionKey);

    /**
     * The item-lock methods take an ItemKey or nothing and declare no checked exception;
     * getItemLockInfo returns a LockInfo and getAllLocks a raw List.
     */
    void createManualItemLock(ItemKey itemKey, UserSessionKey... sessionKey);

    void forceRemoveItemLock(ItemKey itemKey, UserSessionKey... sessionKey);

    void forceRemoveAllItemLocks(UserSessionKey... sessionKey);

    LockInfo getItemLockInfo(ItemKey itemKey);

    List getAllLocks(UserSessionKey... sessionKey);

    boolean isIgnoreStatistics();

    void setIgnoreStatistics(boolean flag);

    /**
     * The four getProjectListForUser overloads take the requesting and the requested user's ids as
     * two Strings, then add fetchHierarchyPath, a Filter and includeGroupMembership, and only
     * those with a Filter declare SearchQuerySyntaxException.
     */
    ProjectList getProjectListForUser(String callingUserId, String requestedUserId, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, InvalidUsernameException;

    ProjectList getProjectListForUser(String callingUserId, String requestedUserId, boolean fetchHierarchyPath,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, InvalidUsernameException;

    ProjectList getProjectListForUser(String callingUserId, String requestedUserId, boolean fetchHierarchyPath,
            Filter filter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, InvalidUsernameException,
            SearchQuerySyntaxException;

    ProjectList getProjectListForUser(String requestingUserId, String requestedUserId, boolean fetchHierarchyPath,
            Filter filter, boolean includeGroupMembership, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException;

    void invalidateResourceBundleCache(String bundle, UserSessionKey... sessionKey);

    void invalidateEmailTemplate(String templateName, UserSessionKey... sessionKey);

    void migrateProjects();

    /**
     * getPrimaryParent returns a single String and getPrimaryParents a raw List, while
     * getProjectsHierarchy takes a raw List and returns NamedValues.
     */
    String getPrimaryParent(String projectID);

    NamedValues getProjectsHierarchy(List projectIDs, UserSessionKey... sessionKey);

    String getProjectHierarchy(String projectID);

    DataList getProjectHierarchyPathDataList(String projectId);

    List getPrimaryParents(String projectID, UserSessionKey... sessionKey);

    DetailedProjectList getPotentialParentProjects(ProjectKey projectId, Filter filters, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException;

    /**
     * findNewId takes the old id together with a project path String, while
     * findNewIdWithoutProject takes the old id alone.
     */
    String findNewId(String oldId, String projectPath, UserSessionKey... sessionKey);

    String findNewIdWithoutProject(String oldId, UserSessionKey... sessionKey);

    /**
     * canBeHidden is a Boolean wrapper, so null is a possible argument besides true and false, and
     * getBroadcastMessageCanBeHidden also returns Boolean.
     */
    void storeBroadcastMessage(String name, String message, Boolean canBeHidden, UserSessionKey... sessionKey);

    void resetBroadcastMessageCanBeHidden(String name, UserSessionKey... sessionKey);

    void removeBroadcastMessage(String name, UserSessionKey... sessionKey);

    MessagingTemplateDO getBroadcastMessageTemplateDO(String name, UserSessionKey... sessionKey);

    String getBroadcastMessage(String name, UserSessionKey... sessionKey);

    Boolean getBroadcastMessageCanBeHidden(String name, String type, UserSessionKey... sessionKey);

    void notifyDisabledUserStatus(UserDO userData, UserSessionKey... sessionKey);

    boolean isProjectLocked(ProjectPath projectPath);

    void migrateRemotePublishingData(UserSessionKey... sessionKey);

    List getAllParents(String projectID, boolean includeBranchProject, UserSessionKey... sessionKey);

    /**
     * Touches the version of an existing item.
     */
    void touchItemVersion(ItemKey itemKey) throws NoSuchObjectException;

    /**
     * Called when a User is removed.
     */
    void handlerUserRemoved(UserDO userDO) throws NoSuchObjectException;

    /**
     * Called when a User is removed.
     */
    void handlerUserRemoved(String userName, String userId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Returns a boolean rather than throwing InvalidUsernameException, so callers must test the
     * result.
     */
    boolean validateUsername(String username);

    String getLogLevel(String logCategory, UserSessionKey... sessionKey);

    /**
     * Setting a log level declares RBACPermissionDeniedException, while getLogLevel declares
     * nothing.
     */
    void setLogLevel(String logCategory, String logLevel, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    String getCtfNewVersion(UserSessionKey... sessionKey);

    void setCtfNewVersion(String ctfNewVersion);

    /**
     * This method is used to find the list of sub folders
     *
     * @param parentId
     *            Parent UUID Folder GUID.
     * @return Collection of sub folders
     */
    Collection<Folder> findByParent(String parentId);

    /**
     * Takes the project path and the folder path as two Strings and declares
     * NoSuchObjectException, whereas findByParent returns a Collection and declares nothing.
     */
    Folder findByPath(String projectPath, String folderPath) throws NoSuchObjectException;

    /**
     * reorderDisplayPosition takes a parent id String and an int, while
     * updateFolderDisplayPosition takes a parent key and an array of child FolderKeys and returns
     * a boolean.
     */
    void reorderDisplayPosition(String parentFolderId, int displayPosition);

    boolean updateFolderDisplayPosition(FolderKey parentFolderKey, FolderKey[] childFolderKeys)
            throws NoSuchObjectException;

    /**
     * verifyUniqueProjectTitle and verifyUniqueTitle take the same arguments, return nothing, and
     * report a duplicate title through ObjectAlreadyExistsException.
     */
    void verifyUniqueProjectTitle(ProjectPath parentPath, String title) throws ObjectAlreadyExistsException;

    /**
     * Both createBaseProject methods take a Project parent instead of a key and declare no
     * NoSuchObjectException; they differ in their second boolean and in the creator String.
     */
    ProjectDO createBaseProjectWithoutHomePage(Project parentProject, String projectName, String title,
            String description, boolean isContentAndStructureTemplate, boolean enablePageAppForProject)
            throws ObjectAlreadyExistsException, InvalidNameException;

    ProjectDO createBaseProject(Project parentProject, String projectName, String title, String description,
            boolean isContentAndStructureTemplate, String creator) throws ObjectAlreadyExistsException,
            InvalidNameException;

    void createProjectActivityEntry(ProjectPath projectPath);

    void createDefaultProjectHome(ProjectDO projectData, boolean isWikiProjectPage);

    void deleteContainedItems(Folder folder, boolean projectDeleteContext);

    /**
     * By ProjectPath no exception is declared, by ProjectKey NoSuchObjectException is; both return
     * the Project model class rather than IProject.
     */
    Project getProjectLocal(ProjectPath projectPath);

    Project getProjectLocal(ProjectKey projectKey) throws NoSuchObjectException;

    /**
     * There is a single getFolderLocal signature, so acceptDeleted has no default and every call
     * must pass it.
     */
    Folder getFolderLocal(FolderKey folderKey, boolean acceptDeleted) throws NoSuchObjectException;

    /**
     * Takes only a title and a description, with no project name, unlike createProject.
     */
    ProjectDO createProjectGroup(String title, String description, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, ObjectAlreadyExistsException, BadParameterException,
            InvalidNameException;

    DetailedProjectList listProjectGroups(Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    ProjectList getPotentialProjectsForProjectGroup(ProjectKey projectGroupKey, Filter filter,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, InvalidProjectIdException;

    /**
     * Takes several project ids as a String array and one group id, and is the only method here
     * that declares InvalidProjectGroupMemberException.
     */
    void addProjectToProjectGroup(String[] projectIds, String projectGroupId, UserSessionKey... sessionKey)
            throws InvalidProjectIdException, InvalidProjectGroupMemberException;

    List getProjectItemsByProjectGroup(ProjectKey projectGroupKey, UserSessionKey... sessionKey);

    ProjectList getMemberProjectsForProjectGroup(ProjectKey projectGroupKey, Filter filter,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, InvalidProjectIdException;

    /**
     * Takes the array first and the group id second, like addProjectToProjectGroup, but declares
     * only InvalidProjectIdException.
     */
    void removeProjectsFromProjectGroup(String[] projectGroupMembers, String projectGroupId,
            UserSessionKey... sessionKey) throws InvalidProjectIdException;

    DetailedProjectList getProjectGroupsForProject(String projectId, UserSessionKey... sessionKey)
            throws InvalidProjectIdException;

    /**
     * Only this overload takes addPermissionCheck.
     */
    DetailedProjectList getProjectGroupsForProject(String projectId, boolean addPermissionCheck,
            UserSessionKey... sessionKey) throws InvalidProjectIdException;

    /**
     * Takes no session key, unlike getProjectGroupsListForUser, whose parameters match the last
     * getProjectListForUser overload.
     */
    ProjectList getUserProjectGroups(String username) throws InvalidUsernameException;

    ProjectList getProjectGroupsListForUser(String requestingUserId, String requestedUserId, boolean fetchHierarchyPath,
            Filter filter, boolean includeGroupMembership, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException;

    /**
     * Declares ChildProjectsFoundException even though forceDeleteEvenIfMemberProjectFound is in
     * its signature, as the deleteProject overloads do.
     */
    void deleteProjectGroup(ProjectKey projectGroupId, boolean forceDeleteEvenIfMemberProjectFound,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ParentRoleUsedInChildProjectsException,
            ChildProjectsFoundException;

    List getMemberProjectIDs(ProjectKey projectGroupKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    void incrementProjectActivityCount(ProjectKey projectId) throws NoSuchObjectException;

    void makeProjectMostActive(ProjectPath projectPath) throws RBACPermissionDeniedException;

    void verifyUniqueTitle(ProjectPath parentPath, String title) throws ObjectAlreadyExistsException;

    void removeProjectActivity(String projectId) throws NoSuchObjectException;

    void fakeProjectActivityLastModified(ProjectKey projectId, Date date);

    Collection<Folder> getChildFolders(Folder folder);

    Folder findByProjectAndPath(String projectId, String folderPath) throws NoSuchObjectException;

    /**
     * Finds the document folders within the project for the given list of paths.
     *
     * @param projectId
     * @param documentFolderPaths
     */
    Collection<Folder> findDocumentFoldersByPathList(String projectId, Collection<String> documentFolderPaths);

    /**
     * Finds the document sub-folders within the project for the given list of parent folder ids.
     *
     * @param projectId
     * @param parentDocFolderIds
     */
    Collection<Folder> findDocumentFoldersByParentIdList(String projectId, Collection<String> parentDocFolderIds);

    /**
     * Finds the document sub-folders for the given parent folder id.
     *
     * @param projectId
     * @param parentDocFolderId
     */
    Collection<Folder> findDocumentFoldersByParentId(String projectId, String parentDocFolderId);

    /**
     * Filter the given {@link String} Collection of docFolderIds and retain only those which has sub-folders.
     *
     * @param projectId
     * @param docFolderIds
     */
    Collection<String> filterDocumentFoldersWithSubFolders(String projectId, Collection<String> docFolderIds);

    /**
     * Returns rows as Object arrays, so callers index each array by position and cast the values.
     */
    List<Object[]> listProjectForTemplate(String templateId, UserSessionKey... sessionKey);

    Collection<Item> getItems(Folder folder);

    void clearProjectCache();

    /**
     * escapeXml and minimalEscapeXml are two separate flags, and defaultValue is a String passed
     * along with the text.
     */
    String parseText(String projectPathStr, String text, String defaultValue, boolean escapeXml,
            boolean minimalEscapeXml, UserSessionKey... sessionKey);

    /**
     * Returns the Item model class rather than the IItem that getItemHandle returns.
     */
    Item getItem(ItemKey itemKey) throws NoSuchObjectException;

    /**
     * visibleColumns is a raw List here but a List<String> in setFolderPreferenceData.
     */
    FolderPreferenceDO createFolderPreference(String name, FolderKey folderKey, String userName, List visibleColumns,
            boolean defaultPreference, String sortColumn, String sortOrder, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * Get the folder preference data corresponding to the key.
     *
     * @param key The key for the user's the folder preference .
     * @return The folder preference if it exists.
     * @throws SfSystemException Thrown if there is an error.
     * @throws NoSuchObjectException
     */
    FolderPreferenceDO getFolderPreferenceData(FolderPreferenceKey key) throws NoSuchObjectException;

    /**
     * Differs from the overload that follows only in its trailing UserSessionKey varargs; a call
     * with just these two arguments binds here, because Java picks a fixed-arity match before it
     * considers varargs.
     */
    void setFolderPreferenceData(FolderPreferenceDO folderPreferenceDO, List<String> visibleColumns)
            throws NoSuchObjectException, InvalidUsernameException;

    /**
     * Delete the folder preference.
     *
     * @param key
     *            The key for the user's the folder preference .
     * @throws SfSystemException
     *             Thrown if there is an error.
     */
    void deleteFolderPreference(FolderPreferenceKey key);

    /**
     * Returns a list of the column preferences for a folder for the current
     * user.
     *
     * @param folderKey
     *            The folder associated with the column preferences.
     * @param userName
     *            Get only the preferences for this user.
     * @param includeSharedPreference
     *            Get only the preferences for this user and shared user
     *            "system"
     * @return Returns a list of column preferences for a folder.
     */
    List<FolderPreference> listColumnPreferences(FolderKey folderKey, String userName, boolean includeSharedPreference);

    /**
     * Chosen only when at least one session key is passed, since a call without one resolves to
     * the fixed-arity overload.
     */
    void setFolderPreferenceData(FolderPreferenceDO folderPreferenceDO, List<String> visibleColumns,
            UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidUsernameException;

    /**
     * By the same fixed-arity rule, getFolderPreferenceData(key) with no session key reaches the
     * single-argument overload, not this one.
     */
    FolderPreferenceDO getFolderPreferenceData(FolderPreferenceKey key, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Reached only when a session key is given; deleteFolderPreference(key) alone binds to the
     * single-argument form.
     */
    void deleteFolderPreference(FolderPreferenceKey key, UserSessionKey... sessionKey);

    /**
     * A call with just the three leading arguments binds to the fixed-arity listColumnPreferences,
     * not to this varargs form.
     */
    List<FolderPreference> listColumnPreferences(FolderKey folderKey, String userName, boolean includeSharedPreference,
            UserSessionKey... sessionKey);

    /**
     * Both methods take a folder id String and return List<String>, with no session key and no
     * checked exception.
     */
    List<String> getAllParentFolders(String folderId);

    List<String> getAllChildFolders(String folderId);
}
