/*
 * Answers role-based permission questions for users and objects, and handles two license-related
 * tasks: building per-user project toolbar button sets and emailing site admins before license
 * expiry. The permission checks funnel into one five-argument hasPermission, which first applies
 * status and license gates through hasPermittedLicense. It then either matches the user's RBAC
 * resource list against the object's folder path, or runs a query with an access-control clause
 * attached. Overloads without a user name read the current user from the authentication service,
 * and overloads without a project scope derive it from the object's path. The check methods wrap
 * these boolean results and throw RBACPermissionDeniedException when access is denied.
 */
package com.galroto.ctf.access.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQueryIF;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ApplPackageType;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PageApplication;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PluggableApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseManagementApplication;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;
import com.jalvinex.sf.server.types.WikiApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * CDI dependent scope, so each injection point gets its own instance; the class keeps no mutable
 * state of its own beyond the injected services.
 */
@Dependent
public class AccessControlHelperBean {

    @Inject
    Logger logger;
    @EJB
    AccessControlService accessControlService;
    @EJB
    UserService userService;
    @EJB
    CoreService coreService;
    @EJB
    DocumentService docService;
    @EJB
    AuthenticationService authService;
    @EJB
    CacheService cacheService;
    @Inject
    ConfigurationHelperBean configurationHelperBean;
    @EJB
    MessagingService messagingService;
    /**
     * Localizer key for the per-locale date pattern used when formatting the license end date in
     * notification emails.
     */
    private static final String LICENSE_DATE_FORMAT_KEY = "license.dateformat";

    /**
     * Checks whether the user may view the given object.
     *
     * @param username
     *            username.
     * @param objectKey
     *            ObjectKey.
     * @param checkLicenseType
     *            boolean.
     *
     * @return boolean.
     *
     * @exception NoSuchObjectException
     * @exception InvalidUsernameException
     */
    public boolean hasViewPermission(String username, ObjectKey objectKey, boolean checkLicenseType)
            throws InvalidUsernameException, NoSuchObjectException
    {
        // A planning folder has no view permission of its own here. Access is judged by the view
        // operation on the tracker application folder of the same project, so anyone who can view
        // trackers in that project can view its planning folders.
        if (objectKey instanceof PlanningFolderKey) {
            PlanningFolderKey planningFolderKey = (PlanningFolderKey) objectKey;
            FolderPath folderPath = coreService.getFolderPath(planningFolderKey);
            // The tracker application folder path is built from the planning folder's project path
            // and then resolved to a key, so the check runs against that folder's permissions.
            FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(
                folderPath.getProjectPath());
            FolderKey trackerAppFolderKey = coreService.getFolderKey(trackerAppFolderPath);
            return hasPermission(TrackerAppFolderType.CATEGORY_VIEW.VIEW, username,
                                       trackerAppFolderKey, checkLicenseType);
        } else if ((Object) objectKey instanceof DocumentReviewKey) {
            // a review doesn't directly have permissions, so we need to look up
            // the doc
            // associated with the review
            DocumentReviewKey reviewKey = (DocumentReviewKey) (Object) objectKey;
            // A review is resolved in two hops: review data gives a document version key, which
            // loads the document. Document view permission is then checked in that document's
            // project.
            try {
                DocumentReviewDO reviewData = this.docService.getDocumentReviewData(reviewKey);
                ItemDO docDO = this.docService.getDocumentData(reviewData.getDocumentVersionKey());
                ProjectPath projectPath = docDO.getPath().getProjectPath();
                return hasPermission(DocumentType.CATEGORY_VIEW.VIEW, username,
                                           projectPath, docDO.getId(), checkLicenseType);
            } catch (PermissionDeniedException ex) {
                // A permission failure while loading the review or its document is reported as a
                // missing object, using the review's GUID, so the caller learns nothing about a
                // review it cannot reach.
                throw new NoSuchObjectException(objectKey.getGuid());
            }
        } else {
            // For any other key the operation is looked up by the name "view.view" on the object's
            // own type, and the project scope is derived from the object's path by the
            // four-argument overload.
            ObjectType targetType = objectKey.getObjectType();
            return hasPermission(targetType.findOperationByName("view.view"),
                                       username, objectKey, checkLicenseType);
        }
    }

    /**
     * Same as the three-argument form with the license-type flag set to false.
     */
    public boolean hasViewPermission(String username, ObjectKey objectKey)
            throws InvalidUsernameException, NoSuchObjectException
    {
        return hasViewPermission(username, objectKey, false);
    }

    /**
     * Runs the check for the user of the current session; an InvalidUsernameException from that
     * lookup is rethrown unchecked as SfSystemException, so callers of this form need not declare
     * it.
     */
    public boolean hasPermission(Operation operation,
                                        ProjectPath projectScope, ObjectKey objectKey) {
        try {
            // The current user is read from the authentication service and only the username is
            // passed on, which means the user is loaded again from the user cache further down.
            User userData = this.authService.getCurrentUserPOJO();
            return hasPermission(operation, userData.getUsername(),
                                       projectScope, objectKey);
        } catch (InvalidUsernameException ex) {
            throw new SfSystemException(ex);
        }
    }

    /**
     * <p>Verify if the current user has permission on the given object.
     *
     * <p>For performance reasons, if the user is not a super user and the given object's permission model supports the
     * permission model optimization then a modified version of the permission model will be built using
     * RbacPermissionQueryIF. Otherwise Access Control Service's addPermissionCheckToQuery method will be called and a
     * query will be executed that checks for a user's permission on the given object's permission model.
     *
     * @param operation
     *            Operation
     * @param projectScope
     *            ProjectPath
     * @param objectKey
     *            ObjectKey
     * @param verifyLicenseType
     *            boolean
     *
     * @return boolean - User has permission
     */
    public boolean hasPermission(Operation operation,
                                        ProjectPath projectScope, ObjectKey objectKey,
                                        boolean verifyLicenseType) {
        // Same current-user delegation as the three-argument form, but the license-type flag is
        // passed through.
        try {
            // get the user data object
            User userData = this.authService.getCurrentUserPOJO();
            return hasPermission(operation, userData.getUsername(),
                                       projectScope, objectKey, verifyLicenseType);
        } catch (InvalidUsernameException ex) {
            throw new SfSystemException(ex);
        }
    }

    /**
     * <p>Verify if the user has permission on the given object, using the project of the object's path as scope.
     *
     * <p>For performance reasons, if the user is not a super user and the given object's permission model supports the
     * permission model optimization then a modified version of the permission model will be built using
     * RbacPermissionQueryIF. Otherwise Access Control Service's addPermissionCheckToQuery method will be called and a
     * query will be executed that checks for a user's permission on the given object's permission model.
     *
     * @param operation
     *            Operation
     * @param userName
     *            String
     * @param objectKey
     *            ObjectKey
     * @param verifyLicenseType
     *            boolean
     *
     * @return boolean - User has permission
     */
    public boolean hasPermission(Operation operation,
                                        String userName,
                                        ObjectKey objectKey,
                                        boolean verifyLicenseType)
            throws InvalidUsernameException {
        // The project scope is not given, so it is taken from the object's own path; an object
        // that cannot be found simply yields no permission rather than an exception.
        Path path = null;
        try {
            path = coreService.getObjectPath(objectKey);
        } catch (NoSuchObjectException e) {
            return false;
        }

        ProjectPath projectPath = null;
        // Project, folder and item paths each carry a project path. For example, a folder path in
        // project P yields P as the scope.
        if (path instanceof ProjectPath) {
            projectPath = (ProjectPath) path;
        } else if (path instanceof FolderPath) {
            projectPath = ((FolderPath) path).getProjectPath();
        } else if (path instanceof ItemPath) {
            projectPath = ((ItemPath) path).getProjectPath();
        } else {
            // Any other path type is treated as a system error, since there is no project to scope
            // the check to.
            throw new SfSystemException("Unknown path type for path: " +
                path.getPathString());
        }
        return hasPermission(operation, userName,
                                   projectPath, objectKey, verifyLicenseType);

    }

    /**
     * Convenience form with the license-type flag set to false; the scope comes from the object's
     * path.
     */
    public boolean hasPermission(Operation operation,
                                        String userName,
                                        ObjectKey objectKey)
            throws InvalidUsernameException {

        return hasPermission(operation, userName,
                                   objectKey, false);
    }

    /**
     * Convenience form with an explicit project scope and the license-type flag set to false.
     */
    public boolean hasPermission(Operation operation,
                                        String userName,
                                        ProjectPath projectScope, ObjectKey objectKey)
            throws InvalidUsernameException {
        return hasPermission(operation, userName, projectScope,
                                   objectKey, false);
    }

    public boolean hasPermission(Operation operation,
                                        String userName,
                                        ProjectPath projectScope,
                                        ObjectKey objectKey,
                                        boolean verifyLicenseType)
            throws InvalidUsernameException {
        // The user is read through the user service's cache. Its status and license are then gated
        // before any permission data is consulted, so an inactive or license-restricted user gets
        // false even as super user.
        User user = this.userService.getUserPOJOUsingCache(userName);
        // Checks run in this order: account status, license expiration or project lock, then the
        // user's license for the operation; any one of them failing ends the check with false.
        if (!hasPermittedLicense(operation, user, projectScope)) {
            return false;
        }

        // For supported apps where the object is a folder or item,
        // the optimized permission model is used
        if (!user.isSuperUser() && !user.isSpecialUser()) {
            // The optimized path applies only when the operation's application is in the supported
            // set and the key is an item or folder key. Project keys, role keys and unsupported
            // applications fall through to the query below.
            if (isSupportedAppForHasPermissionOptimization(operation,
                                                                     objectKey)) {
                Path path;
                try {
                    // The object's path is fetched to find the folder its permission is judged by;
                    // a missing object returns false here as well.
                    path = this.coreService.getObjectPath(objectKey);
                } catch (NoSuchObjectException e) {
                    return false;
                }
                FolderPath folderPath;
                // Only folder and item keys reach here, so the cast to ItemPath is valid whenever
                // the path is not a folder path. An item is judged by the folder that contains it.
                if (path instanceof FolderPath) {
                    folderPath = (FolderPath) path;
                } else {
                    folderPath = ((ItemPath) path).getFolderPath();
                }
                // The user's resource list is requested for just this one project scope, as a
                // one-element array.
                ProjectPath[] projectPaths = new ProjectPath[1];
                projectPaths[0] = projectScope;
                DataList resourceList = RbacPermissionQueryIF.getUserResourceList(userName,
                    projectPaths, operation, true);
                // For operations that carry a plug id, holding any resource for the operation in
                // the project is enough; no folder path matching is done.
                if (operation.getPlugId() != null) {
                    return resourceList.size() > 0;
                } else if (resourceList.size() > 0) {
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("start checking resources");
                    }
                    // Each row names a resource kind and a value. The first row that grants access
                    // returns true, and if none match the result is false.
                    DataListIterator iter = resourceList.getListIterator();
                    while (iter.next()) {
                        String resourceName = iter.getString("rbac_resource_name");
                        String resourceValue = iter.getString("rbac_resource_value");
                        // A wildcard resource grants the operation on every folder in the project
                        // scope.
                        if (Resource.WILDCARD.getResourceName().equals(resourceName)) {
                            return true;
                        } else if ("folder".equals(resourceName) || "taskGroup".equals(
                            resourceName) || "forum".equals(resourceName) || "package".equals(resourceName)) {
                            // A folder-like resource grants its own folder and every descendant.
                            // With resource value "tracker.a", the path "tracker.a" and
                            // "tracker.a.b" match because of the appended dot, but "tracker.ab"
                            // does not.
                            if ((folderPath.getFolderPathString().equals(resourceValue)) ||
                                    (folderPath.getFolderPathString().startsWith(resourceValue + "."))) {
                                return true;
                            }
                        }
                    }
                    // Rows of any other resource kind are ignored, so a list holding only such
                    // rows denies access.
                    return false;
                } else {
                    return false;
                }
            }

            // otherwise use the regular permission model query
            // to check whether user has access to the object
            Query query = new Query();
            // The fields description for the object's type is looked up by class name. It supplies
            // the column names used to select the object's id and its project path.
            AbstractFields baseFields;
            baseFields = FieldsUtil.getFields(objectKey.getObjectType().
                getFieldsClassName());
            FieldElement id;
            FieldElement projectField;
            // Item types expose their item fields through an extension wrapper. The project path
            // is reached through the item's folder, because the access-control clause filters on
            // project path.
            if (objectKey instanceof ItemKey) {
                ItemFields fields = ((ItemExtensionFields) (Object) baseFields).extensionItem();
                id = query.addMember(fields.id(), "id");
                projectField = query.addMember(fields.folder().project().path(),
                    "projectPathString");
            } else if (objectKey instanceof FolderKey) {
                FolderFields fields;
                // Folder types may or may not be wrapped in extension fields, so both shapes are
                // accepted before reading id and project path.
                if ((Object) baseFields instanceof FolderExtensionFields) {
                    fields = ((FolderExtensionFields) (Object) baseFields).
                        extensionFolder();
                } else {
                    fields = (FolderFields) (Object) baseFields;
                }
                id = query.addMember(fields.id(), "id");
                projectField = query.addMember(fields.project().path(),
                    "projectPathString");
            } else if (objectKey instanceof ProjectKey) {
                ProjectFields projectFields = (ProjectFields) baseFields;
                id = query.addMember(projectFields.id(), "id");
                projectField = query.addMember(projectFields.path(),
                    "projectPathString");
            } else if (objectKey instanceof RoleKey) {
                // Roles are scoped by the project they were created in.
                RoleFields roleFields = (RoleFields) (Object) baseFields;
                id = query.addMember(roleFields.id(), "id");
                projectField = query.addMember(roleFields.createdInProject().path(),
                    "projectPathString");
            } else {
                // Any other key type has no known id and project columns for this query and is a
                // system error.
                throw new SfSystemException();
            }
            query.addSelect(id);

            // The query is restricted to the single object whose id equals the key's GUID.
            WhereElement firstClause = new EqualityClause(id, EqualityClause.EQUALS, objectKey.getGuid());
            query.addWhere(firstClause);

            // The access-control service adds the permission condition for this user, operation
            // and scope. If it decides up front that the user cannot have the permission, it
            // throws, and that is mapped to false.
            try {
                this.accessControlService.addPermissionCheckToQuery(query,
                    baseFields, projectField, projectScope, userName, operation);
            } catch (RBACPermissionDeniedException ex) {
                return false;
            }
            DataList results = query.execute();
            // Permission holds only if the permission-filtered query still returns the object, as
            // exactly one row; zero rows means the condition filtered it out.
            return results.getRowCount() == 1;
        }

        // If the user is a super user or special user, make sure the object exists
        try {
            // Super and special users skip all permission evaluation, so the only remaining
            // question is whether the object exists.
            this.coreService.validateObject(objectKey);
            return true;
        } catch (NoSuchObjectException ex) {
            return false;
        }
    }

    /**
     * Checks the user's status, license expiration or project lock, and the user's license for the operation.
     *
     * @param operation
     *            Operation
     * @param user
     *            User
     * @param projectScope
     *            ProjectPath
     * @return boolean - User has permission
     */
    public boolean hasPermittedLicense(Operation operation,
                                              User user, ProjectPath projectScope) {
        // Status is compared against the ACTIVE value as a string. Any other status, such as a
        // disabled account, denies before license rules are consulted.
        if (!user.getStatus().equals(UserStatus.ACTIVE.getValue())) {
            return false;
        } else if (RbacPermissionQuery.restrictedByLicenseExpirationOrProjectLock(
            operation, projectScope)) {
            return false;
        } else if (RbacPermissionQuery.restrictedByUserLicense(user, operation)) {
            return false;
        }
        return true;
    }

    /**
     * @param operation
     *            Operation
     * @param userName
     *            String
     * @param projectScope
     *            ProjectPath
     * @param objectKey
     *            ObjectKey
     * @param verifyLicenseType
     *            boolean
     * @exception RBACPermissionDeniedException
     *                Thrown when checking permissions and permission is denied
     * @exception InvalidUsernameException
     */
    public void checkPermission(Operation operation,
                                       String userName,
                                       ProjectPath projectScope, ObjectKey objectKey,
                                       boolean verifyLicenseType)
            throws RBACPermissionDeniedException,
            InvalidUsernameException {
        // Boolean hasPermission turned into an exception: false becomes
        // RBACPermissionDeniedException for the operation.
        if (!hasPermission(operation, userName, projectScope, objectKey,
                                 verifyLicenseType)) {
            throw new RBACPermissionDeniedException(operation);
        }
    }

    /**
     * @param operation
     *            Operation
     * @param userName
     *            String
     * @param projectScope
     *            ProjectPath
     * @param objectKey
     *            ObjectKey
     * @exception RBACPermissionDeniedException
     *                Thrown when checking permissions and permission is denied
     * @exception InvalidUsernameException
     */
    public void checkPermission(Operation operation,
                                       String userName,
                                       ProjectPath projectScope, ObjectKey objectKey)
            throws RBACPermissionDeniedException,
            InvalidUsernameException
                  {
        // Same as the five-argument form with the license-type flag set to false.
        checkPermission(operation, userName, projectScope, objectKey, false);
    }

    /**
     * @param operation
     *            Operation
     * @param projectScope
     *            ProjectPath
     * @param objectKey
     *            ObjectKey
     * @exception RBACPermissionDeniedException
     */
    public void checkPermission(Operation operation,
                                       ProjectPath projectScope, ObjectKey objectKey)
            throws RBACPermissionDeniedException {

        // Uses the current session's user; a failed username lookup surfaces as SfSystemException
        // from hasPermission rather than as a checked exception.
        if (!hasPermission(operation, projectScope, objectKey)) {
            throw new RBACPermissionDeniedException(operation);
        }
    }

    /**
     * This checks for permission on all objects under a given folder path;
     * if one permission problem is detected the exception is thrown.
     *
     * @param folderPath
     *            FolderPath
     * @param operation
     *            Operation
     * @exception RBACPermissionDeniedException
     *                A permission problem exists, halt operation.
     */
    public void checkPermissionOnPath(FolderPath folderPath,
                                             Operation operation)
            throws RBACPermissionDeniedException {
        try {
            // Resolves the current user's name and defers to the user-name form; an
            // InvalidUsernameException is rethrown unchecked as SfSystemException.
            User userData = this.authService.getCurrentUserPOJO();
            checkPermissionOnPath(userData.getUsername(), folderPath,
                                        operation);
        } catch (InvalidUsernameException ex) {
            throw new SfSystemException(ex);
        }
    }

    /**
     * This checks for permission on all objects under a given folder path;
     * if one permission problem is detected the exception is thrown.
     *
     * @param userName
     *            String
     * @param folderPath
     *            FolderPath
     * @param operation
     *            Operation
     * @exception RBACPermissionDeniedException
     *                A permission problem exists, halt operation.
     */
    public void checkPermissionOnPath(String userName, FolderPath folderPath,
                                             Operation operation)
            throws RBACPermissionDeniedException, InvalidUsernameException {

        // The same status, expiration or lock, and user-license gates as hasPermittedLicense, but
        // with the folder's project as scope and with an exception instead of false.
        User thisUser = this.userService.getUserPOJOUsingCache(userName);
        if (!thisUser.getStatus().equals(UserStatus.ACTIVE.getValue())) {
            throw new RBACPermissionDeniedException(operation);
        }
        if (RbacPermissionQuery.restrictedByLicenseExpirationOrProjectLock(
            operation, folderPath.getProjectPath())) {
            throw new RBACPermissionDeniedException(operation);
        }
        if (RbacPermissionQuery.restrictedByUserLicense(thisUser, operation)) {
            throw new RBACPermissionDeniedException(operation);
        }
        // Only super users skip the counting below; special users are still checked object by
        // object.
        if (thisUser.isSuperUser()) {
            return;
        }
        // The operation's object type decides which columns describe folder path, project path and
        // id. Only item and folder types are handled.
        ObjectType type = operation.getObjectType();

        String folderPathFieldString = null;
        String projectPathFieldString = null;
        String idFieldString;
        AbstractFields baseFields = FieldsUtil.getFields(type.
            getFieldsClassName());
        // Items are located by the path of their containing folder. Folders are located by their
        // own path, so a folder type counts the folder itself as well as its subfolders.
        if (type instanceof ItemType) {
            ItemFields fields = ((ItemExtensionFields) (Object) baseFields).
                extensionItem();
            folderPathFieldString = fields.folder().path();
            projectPathFieldString = fields.folder().project().path();
            idFieldString = fields.id();
        } else if (type instanceof FolderType) {
            FolderFields fields;
            if ((Object) baseFields instanceof FolderExtensionFields) {
                fields = ((FolderExtensionFields) (Object) baseFields).extensionFolder();
            } else {
                fields = (FolderFields) (Object) baseFields;
            }
            folderPathFieldString = fields.path();
            projectPathFieldString = fields.project().path();
            idFieldString = fields.id();
        } else {
            throw new SfSystemException();
        }


        //step 1 create query without permission check
        //get count of objects that match the project path and the folder path
        Query noPermissionQuery = new Query();
        // The first query counts every object of this type in the folder subtree with no
        // permission filter applied.
        FieldElement projectPathField = noPermissionQuery.addMember(
            projectPathFieldString, "project_path");
        FieldElement folderPathField = noPermissionQuery.addMember(
            folderPathFieldString, "folder_path");
        FieldElement idField = noPermissionQuery.addMember(idFieldString, "id");

        // The subtree is the folder itself (an exact match) or any path that begins with the
        // folder path plus a dot, using the LIKE wildcard. For "root.docs" this matches
        // "root.docs.a" but not "root.docsX".
        WhereElement[] whereArray = new WhereElement[2];
        whereArray[0] = new EqualityClause(folderPathField,
                                           EqualityClause.EQUALS,
                                           folderPath.getFolderPathString());
        whereArray[1] = new EqualityClause(folderPathField,
                                           EqualityClause.LIKE,
                                           folderPath.getFolderPathString()
                                           + "." + "%");
        // The project path is also fixed, so equal folder path strings in other projects are not
        // counted.
        noPermissionQuery.addWhere(new EqualityClause(projectPathField,
                                                      EqualityClause.EQUALS,
                                                      folderPath.
                getProjectPathString()));
        noPermissionQuery.addWhere(new OrCombiner(whereArray));
        // A COUNT aggregate over the id makes the query return a single row holding the number of
        // matching objects.
        FieldElement itemCount = noPermissionQuery.addOperator(Aggregators.
            COUNT, idField, "item_count");
        noPermissionQuery.addSelect(itemCount);

        //step 2 create query with permission check (get count of objects you can see)
        Query permissionQuery = new Query();
        // The second query repeats the same columns, conditions and count. The access-control
        // clause is then added to it for this user and operation, scoped to the folder's project.
        FieldElement permProjectPathField = permissionQuery.addMember(
            projectPathFieldString, "project_path");
        FieldElement permFolderPathField = permissionQuery.addMember(
            folderPathFieldString, "folder_path");
        FieldElement permIdField = permissionQuery.addMember(idFieldString,
            "id");

        WhereElement[] permWhereArray = new WhereElement[2];
        permWhereArray[0] = new EqualityClause(permFolderPathField,
                                               EqualityClause.EQUALS,
                                               folderPath.
                getFolderPathString());
        permWhereArray[1] = new EqualityClause(permFolderPathField,
                                               EqualityClause.LIKE,
                                               folderPath.
                getFolderPathString() + "." + "%");
        permissionQuery.addWhere(new EqualityClause(permProjectPathField,
                                                    EqualityClause.EQUALS,
                                                    folderPath.
                getProjectPathString()));
        permissionQuery.addWhere(new OrCombiner(permWhereArray));

        FieldElement permItemCount = permissionQuery.addOperator(Aggregators.
            COUNT, permIdField, "item_count");
        permissionQuery.addSelect(permItemCount);

        //Set permission fields based on base folder path
        this.accessControlService.addPermissionCheckToQuery(permissionQuery,
            baseFields, permProjectPathField, folderPath.getProjectPath(), userName,
            operation);

        // Both queries run only after the permission clause has been attached. The second count is
        // then the number of objects in the subtree the user is allowed to act on.
        DataList noPermissionList = noPermissionQuery.execute();
        DataList permissionList = permissionQuery.execute();

        DataListIterator noPermIterator = noPermissionList.getListIterator();
        DataListIterator permIterator = permissionList.getListIterator();
        // Each aggregate query yields one row, so a single next() positions each iterator on the
        // count.
        noPermIterator.next();
        permIterator.next();
        int noPermCount = noPermIterator.getInt("item_count");
        int permCount = permIterator.getInt("item_count");

        // Any object the user cannot act on makes the filtered count smaller. For example, 5
        // objects with 4 permitted throws. An empty subtree gives 0 and 0 and passes.
        if (noPermCount != permCount) {
            throw new RBACPermissionDeniedException(operation);
        }
    }

    /**
     * @param projectKey
     *            ProjectKey
     * @param toolPref
     *            ProjectToolbarPreference
     *
     * @return Set
     */
    public Set getVisibleProjectButtonSet(ProjectKey projectKey,
                                                 ProjectToolbarPreference toolPref)
            throws NoSuchObjectException {

        // using object cache for this method
        Map<UserKey, Set<String>> userKeyToVisibleButtonTypeSetMap =
            (Map<UserKey, Set<String>>) this.cacheService.getCachedObject(
            "ProjectToolbarCache",
            projectKey);

        // The cache region is keyed by project; its value maps each user key to that user's
        // visible button names for the project. The map is created and stored on first use.
        if (userKeyToVisibleButtonTypeSetMap == null) {

            // A concurrent map is used because the cached map is shared and updated by every
            // request that computes a user's button set for this project.
            userKeyToVisibleButtonTypeSetMap = new ConcurrentHashMap<>();
            this.cacheService.putCachedObject("ProjectToolbarCache",
                                       projectKey,
                                       userKeyToVisibleButtonTypeSetMap);
        }

        User currentUserDO = this.authService.getCurrentUserPOJO();
        // The license map supplies one boolean per license mode. Each button below requires at
        // least one of these modes, except reports.
        Map userLicense = this.accessControlService.getUserLicenseMap();
        boolean isScmMode =
            ((Boolean) userLicense.get(LicenseType.SCM)).booleanValue();
        boolean isDevOpsMode = ((Boolean) userLicense.get(LicenseType.DEVOPS)).
            booleanValue();
        boolean isAlmMode =
            ((Boolean) userLicense.get(LicenseType.ALM)).booleanValue();
        boolean isVcMode =
            ((Boolean) userLicense.get(LicenseType.VC)).booleanValue();
        boolean isCollaborationMode =
            ((Boolean) userLicense.get(LicenseType.COLLABORATION)).booleanValue();
        boolean isTrackerMode = ((Boolean) userLicense.get(LicenseType.TRACKERS)).
            booleanValue();
        // A cached set for the current user is returned as is; the permission and license
        // evaluation below runs only when the user has no entry yet for this project.
        Set visibleButtonTypeSet =
            (Set) userKeyToVisibleButtonTypeSetMap.get(new UserKey(
                currentUserDO.getId()));
        if (visibleButtonTypeSet == null) {
            visibleButtonTypeSet = new HashSet();
            Set viewPermSet;
            // Super users get an empty view-permission set because every condition below also
            // accepts isSuperUser directly. Others get the object types they can view in the
            // project.
            if (currentUserDO.isSuperUser()) {
                viewPermSet = new HashSet();
            } else {
                viewPermSet = RbacPermissionQuery.getViewPermForAllApps(currentUserDO,
                    projectKey);
            }
            // Each button needs three things: a license mode, the toolbar preference turned on,
            // and either super user status or view permission on the matching object type.
            // Trackers, for example, need ALM or tracker licensing plus tracker view permission.
            if ((isAlmMode || isTrackerMode) && toolPref.get("trackers") &&
                    (currentUserDO.isSuperUser() ||
                    viewPermSet.contains(TrackerType.getType().getTypeString()))) {
                visibleButtonTypeSet.add("trackers");
            }
            if ((isAlmMode || isCollaborationMode) &&
                    toolPref.get("documents") &&
                    (currentUserDO.isSuperUser() ||
                    viewPermSet.contains(DocumentFolderType.getType().
                                         getTypeString()))) {
                visibleButtonTypeSet.add("documents");
            }
            if (isAlmMode && toolPref.get("tasks") &&
                    (currentUserDO.isSuperUser() ||
                    viewPermSet.contains(TaskGroupType.getType().
                                         getTypeString()))) {
                visibleButtonTypeSet.add("tasks");
            }
            // The site configuration is read because the reports button can be shown whenever
            // report generation is enabled site-wide, regardless of view permissions.
            ConfigurationDO configurationDO = this.configurationHelperBean.
                getConfiguration();
            // Reports depend on no license mode. They show when the preference is on and the user
            // can view trackers, task groups, repositories or packages, is a super user, or report
            // generation is enabled.
            if (toolPref.get("reports") &&
                    (currentUserDO.isSuperUser() ||
                    viewPermSet.contains(TrackerType.getType().getTypeString()) ||
                    viewPermSet.contains(TaskGroupType.getType().getTypeString())
                    ||
                    viewPermSet.contains(RepositoryType.getType().getTypeString())
                    ||
                    viewPermSet.contains(PackageType.getType().getTypeString()) ||
                    configurationDO.getReportsEnableReportGeneration())) {
                visibleButtonTypeSet.add("reports");
            }
            // Build and test is offered only to super users; no view permission makes it visible
            // for anyone else.
            if ((isAlmMode || isScmMode) && toolPref.get("buildAndTest") &&
                    currentUserDO.isSuperUser()) {
                visibleButtonTypeSet.add("buildAndTest");
            }
            // The SCM button needs ALM, SCM or VC licensing and view permission on repositories.
            if ((isAlmMode || isScmMode || isVcMode) && toolPref.get("SCM") &&
                    (currentUserDO.isSuperUser() ||
                    viewPermSet.contains(RepositoryType.getType().
                                         getTypeString()))) {
                visibleButtonTypeSet.add("SCM");
            }
            if ((isAlmMode || isScmMode || isCollaborationMode) &&
                    toolPref.get("discussions") &&
                    (currentUserDO.isSuperUser() ||
                     viewPermSet.contains(
                             DiscussionAppFolderType.getType().getTypeString()))) {
                visibleButtonTypeSet.add("discussions");
            }
            // The FRS button is accepted under the widest set of license modes (every mode except
            // collaboration) and needs package view permission.
            if ((isAlmMode || isScmMode || isDevOpsMode || isVcMode ||
                    isTrackerMode) && toolPref.get("FRS") &&
                    (currentUserDO.isSuperUser() ||
                    viewPermSet.contains(PackageType.getType().getTypeString()))) {
                visibleButtonTypeSet.add("FRS");
            }
            if ((isAlmMode || isScmMode || isCollaborationMode) &&
                    toolPref.get("wiki") &&
                    (currentUserDO.isSuperUser() ||
                     viewPermSet.contains(
                             WikiAppFolderType.getType().getTypeString()))) {
                visibleButtonTypeSet.add("wiki");
            }
            // Package management is tied to the DevOps license alone and needs view permission on
            // the application package type.
            if (isDevOpsMode && toolPref.get("packageManagement") &&
                    (currentUserDO.isSuperUser() ||
                    viewPermSet.contains(ApplPackageType.getType().getTypeString()))) {
                visibleButtonTypeSet.add("packageManagement");
            }
            // The computed set is stored under the user key, so later calls for the same user and
            // project skip the evaluation until the cache entry is replaced.
            userKeyToVisibleButtonTypeSetMap.put(new UserKey(currentUserDO.getId()),
                                                 visibleButtonTypeSet);
        }
        // The returned set is the same instance held in the cache.
        return visibleButtonTypeSet;
    }

    /**
     * Delegates directly to the RBAC query for the site administration tools this user may view.
     */
    public Set getViewPermForAllSiteAdministrationTools(UserKey userKey)
            throws NoSuchObjectException {
        return RbacPermissionQuery.getViewPermForAllSiteAdministrationTools(
            userKey);
    }

    /**
     * Emails each active site admin about the license expiry date, but only on certain
     * remaining-day counts. Site admins are loaded before it is known whether any email will be
     * sent.
     */
    public void sendExpirationNotificationEmail(int remainingExpirationDays) {
        com.galroto.ctf.common.services.user.UserService new_userService =
                NewServiceLookupUtil.getInstance().getNewUserService();
        UserDO[] siteAdmins = UserDataConverter
            .convertToUserDOArray(new_userService.getSiteAdmins(
            new String[0]));
        // Without an expiration date nothing is sent.
        Date endDate = accessControlService.getExpirationDate();

        if (endDate != null) {
            boolean sendEmail = false;
            // Because && binds tighter than ||, this is 60, 30 or 14 days, or any count from 1 to
            // 7. For example, 5 and 30 send while 10 and 0 do not.
            if (remainingExpirationDays == 60 ||
                    remainingExpirationDays == 30 ||
                    remainingExpirationDays == 14 ||
                    remainingExpirationDays > 0 &&
                    remainingExpirationDays <= 7) {
                sendEmail = true;
            }
            if (sendEmail) {
                ConfigurationDO config =
                    this.configurationHelperBean.getConfiguration();
                // The system default locale and its date pattern are resolved once, as the
                // fallback for admins whose locale has no pattern.
                Locale systemLocale = config.getSystemDefaultLocale();
                String systemFormat = Localizer
                    .getLocalizedCommonString(LICENSE_DATE_FORMAT_KEY,
                    systemLocale);

                // Admins whose status is not ACTIVE are skipped.
                for (UserDO siteAdminUserDO : siteAdmins) {
                    if (UserStatus.ACTIVE.equals(siteAdminUserDO.getStatus())) {
                        // attempt to find an appropriate locale to use for date
                        // formatting
                        Locale locale = siteAdminUserDO.getLocale();
                        String dateformat;
                        // If the admin's locale has a localized date pattern, it is used together
                        // with that locale. Otherwise both the pattern and the locale switch to
                        // the system defaults, so the purchase link and day string below also come
                        // from the system locale.
                        if (Localizer.hasLocalizedCommonString(
                                LICENSE_DATE_FORMAT_KEY, locale)) {
                            dateformat = Localizer
                                .getLocalizedCommonString(
                                    LICENSE_DATE_FORMAT_KEY, locale);
                        } else {
                            // just use the system format
                            dateformat = systemFormat;
                            locale = systemLocale;
                        }
                        // The pattern comes from localized strings. No locale is passed to
                        // SimpleDateFormat, so locale-dependent parts such as month names use the
                        // JVM default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                        String formattedDate = sdf.format(endDate);

                        // Template context: the formatted end date, a localized purchase URL and a
                        // day-count phrase.
                        HashMap context = new HashMap();
                        context.put("enddate", formattedDate);
                        context.put("expContactUrl", Localizer
                                    .getLocalizedCommonString("license.purchase.url", locale));
                        // The remaining day count is the single substitution parameter of the
                        // day-count message.
                        Object[] params =
                            new Object[] {new Integer(
                            remainingExpirationDays)};
                        // Singular wording is chosen for a count of 1 or less; among the counts
                        // that reach here, only 1 gets it. Plural wording is used for everything
                        // else.
                        if (remainingExpirationDays <= 1 ) {
                            context.put("daystring", Localizer
                                        .getLocalizedCommonString("license.daystring", params,
                                                              locale));
                        } else {
                            context.put("daystring", Localizer
                                        .getLocalizedCommonString("license.daysstring", params,
                                                              locale));
                        }
                        // A failure while sending to one admin is caught and logged, so the loop
                        // continues with the remaining admins.
                        try {
                            this.messagingService.sendTemplatedSystemEmail(siteAdminUserDO,
                                "license_expired_notification_email",
                                context);
                            if (this.logger.isDebugEnabled()) {
                                this.logger.debug(
                                    "License expiration notification email sent: " +
                                    remainingExpirationDays +
                                    " days remaining till expiration");
                            }
                        } catch (Exception e) {
                            // The exception message is appended to the log text with no separator,
                            // and the stack trace is not logged.
                            this.logger.error(
                                "Unable to send message with template license_expired_notification_email" +
                                e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether hasPermission may use the resource-list path instead of the permission
     * query.
     */
    private boolean isSupportedAppForHasPermissionOptimization(Operation operation,
                                                                     ObjectKey objectKey) {
        // The decision uses the application of the operation's object type, not the type of the
        // key passed in.
        String appName = operation.getObjectType().getApplicationName();

        // The set of supported application names is rebuilt on every call.
        Set supportedApp = new HashSet();
        supportedApp.add(TrackerApplication.getName());
        supportedApp.add(DocManApplication.getName());
        supportedApp.add(PageApplication.getName());
        supportedApp.add(TaskMgrApplication.getName());
        supportedApp.add(DiscussionApplication.getName());
        supportedApp.add(PlanningApplication.getName());
        supportedApp.add(WikiApplication.getName());
        supportedApp.add(FrsApplication.getName());
        supportedApp.add(PluggableApplication.getName());
        supportedApp.add(ReleaseManagementApplication.getName());

        // Both conditions must hold: the application is one of those listed and the key is an item
        // or folder key. For example, a tracker operation on a project key returns false.
        if (supportedApp.contains(appName) &&
                (objectKey instanceof ItemKey || objectKey instanceof FolderKey)) {
            return true;
        } else {
            return false;
        }
    }
}
