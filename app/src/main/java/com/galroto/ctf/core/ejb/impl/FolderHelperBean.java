package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.repository.FolderRepository;
import com.galroto.ctf.core.repository.ItemRepository;
import com.galroto.ctf.core.repository.ProjectRepository;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.core.ChildFolderListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.DescendentFolderListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.FolderDeleteListener;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.IdGenerator;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.OperationClusterFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManagerIF;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.PathRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.VersionInformationList;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectTypeKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RootFolderType;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Helper bean for the Folder ejb.
 *
 */
@Dependent
public class FolderHelperBean extends AbstractHelperBean {     
    
    /**
     * Logger
     */
    @Inject
    Logger logger;

    @Inject
    ItemRepository itemRepository;

    @Inject
    PlanningFolderService planningService;

    /**
     * Repository
     */
    @Inject
    FolderRepository folderRepository;
    
    /**
     * Project Helper
     */
    @EJB
    ProjectHelper projectHelper;
    
    
    /** 
     * Messaging Service
     */
    @EJB
    MessagingService messagingService;
    
    /**
     * User Service.
     */
    @EJB
    UserService userService;

    /**
     * Access Control Service
     */
    @EJB
    private AccessControlService accessControlService;
    
    /**
     * Monitoring Service
     */
    @EJB
    private MonitoringService monitoringService;
    
    /**
     * Project Repository
     */
    @Inject
    private ProjectRepository projectRepository;

    /**
     * Lists the version information of the items and sub-folders residing in
     * the given folder.
     */
    public VersionInformationList getVersionInformationList(FolderKey folderId)
            throws NoSuchObjectException {
        // verify that the specified folder exists
        getFolderLocal(folderId);

        // Query construction for the normal items
        // we support the following data for the items
        // id, version, lastModifiedDate, folder, isFolder, deleted
        // get the normal items residing in the folder
        Query itemQuery = new Query();

        ItemFields itemFields = new ItemFields();
        
        FieldElement id = itemQuery.addMember(itemFields.id(), "id");

        FieldElement ver = itemQuery.addMember(itemFields.version(), "version");

        FieldElement lmd = itemQuery.addMember(itemFields.dateLastModified(),
                "lastModifiedDate");

        FieldElement itemFolder = itemQuery.addMember(itemFields.folder().id(),
                "itemfolder");

        FieldElement itemFolderFlag = itemQuery.addBooleanMember(false,
                "isFolder");

        FieldElement iDeleted = itemQuery.addMember(itemFields.deleted(),
                "deleted");

        itemQuery.addSelect(id);
        itemQuery.addSelect(itemFolderFlag);
        itemQuery.addSelect(ver);
        itemQuery.addSelect(lmd);
        // filter by folder id
        itemQuery.addWhere(new EqualityClause(itemFolder,
                EqualityClause.EQUALS, folderId.getGuid()));
        // we are only interested in none deleted items
        itemQuery.addWhere(new EqualityClause(iDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        Query folderQuery = new Query();

        // Query construction for sub-folder
        // we support the following data for the subfolders
        // id, version, lastModifiedDate, parentFolder, isFolder, deleted
        // get the subfolder residing inside the folder
        FolderFields folderFields = new FolderFields();

        FieldElement fid = folderQuery.addMember(folderFields.id(), "id");

        FieldElement fver = folderQuery.addMember(folderFields.version(),
                "version");

        FieldElement flmd = folderQuery.addMember(
                folderFields.dateLastModified(), "lastModifiedDate");

        FieldElement parentFolder = folderQuery.addMember(
                folderFields.parentFolder().id(), "parentfolder");

        FieldElement folderFolderFlag = folderQuery.addBooleanMember(true,
                "isFolder");

        FieldElement fDeleted = folderQuery.addMember(folderFields.deleted(),
                "deleted");

        folderQuery.addSelect(fid);
        folderQuery.addSelect(folderFolderFlag);
        folderQuery.addSelect(fver);
        folderQuery.addSelect(flmd);

        // filter by folder id
        folderQuery.addWhere(new EqualityClause(parentFolder,
                EqualityClause.EQUALS, folderId.getGuid()));

        // we are only interested in none deleted items
        folderQuery.addWhere(new EqualityClause(fDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // execute both the queries for the sub-folder and items then merge the results
        VersionInformationList itemList = (VersionInformationList) itemQuery
                .execute(new VersionInformationList());
        // Item rows come first and sub-folder rows after. The constant isFolder column tells the
        // two apart.
        VersionInformationList folderList = (VersionInformationList) folderQuery
                .execute(new VersionInformationList());
        // Both lists hold only non-deleted entries directly in the folder, not deeper descendants.
        itemList.addAll(folderList);
        return itemList;
    }

    /**
     * Creates a folder of the given type under the given parent folder.
     */
    public Folder createFolderExtension(FolderKey folderId,
            Folder parentFolder, String name, String title,
            String description, FolderType folderType)
            throws ObjectAlreadyExistsException, InvalidNameException {
        // lock the parent folder
        FolderPath parentFolderPath = getFolderPath(parentFolder);
        // The shared lock on the parent is tied to the transaction and taken only when one exists.
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();
        if (coreService.hasTransactionKey()) {
            TransactionKey transactionKey = coreService.getTransactionKey();
            folderLockMgr.createSharedLock(transactionKey, parentFolderPath);
        }
        FolderLockManager.MonitorLock monitorLock = null;
        try {
            // using the parent folder path since the path of this
            // folder will, at this point, be null
            monitorLock = folderLockMgr.acquireMonitorLock(parentFolderPath);
            monitorLock.lock();
            return create(folderId, parentFolder, name, folderType,
                    folderType.getContainedType(), title, description,
                    authenticationService.getCreatedByUser(),
                    getNextDisplayPosition(parentFolder.getId()));
        } finally {
            // acquireMonitorLock may fail before a lock exists, hence the null check.
            if (monitorLock != null) {
                monitorLock.unlock();
            }
        }
    }

    /**
     * Make a unique, suitable folder name based on the preferred name.
     *
     * Repeatedly appending an underscore and a number, this function will try
     * to find a folder name suitable for creation under the given parent
     * folder.
     *
     * @param parentFolder      Folder under which we are creating a new
     *                          folder.
     * @param folderName        The preferred name (will be altered to
     *                          something unique if it is unavailable).
     * @return Suitable folder name.
     * @throws ObjectAlreadyExistsException
     */
    public String makeUniqueFolderName(Folder parentFolder, String folderName)
            throws ObjectAlreadyExistsException {
        
        // A null name passes straight through as null. So does a name that SfNameHandler cannot
        // convert.
        if (folderName == null) {
            return null;
        }
        String name = SfNameHandler.convertToValidSfName(folderName, true);
        if (name == null) {
            return null;
        }
        String newName = tryToMakeUniqueNameWithSuffixes(parentFolder, name);
        // A null result means the bare name and all 19 suffixed variants already exist under the
        // parent.
        if (newName == null) {
            // may have gotten into the naming loop because the
            // original contained a dot (.) and traversing dots might
            // fall back to the original: try converting to a valid sf
            // name and passing it in as is
            newName = tryToMakeUniqueNameWithSuffixes(parentFolder, SfNameHandler
                    .convertToValidSfName(folderName, false));
            if (newName == null) {
                // if we can't get it the first two times around, just put
                // a timestamp on it and force something out.
                long time = System.currentTimeMillis();
                // Hex milliseconds with the two leading digits dropped. For example, an 11-digit
                // hex value gives a 9-character snippet, which leaves 23 characters for the name.
                String timeSnippet = Long.toString(time, 16).substring(2);
                // The name is trimmed so that snippet plus name fits the 32-character limit used
                // by tryToMakeUniqueNameWithSuffixes.
                String nameSnippet = (name.length() > (32 - timeSnippet
                        .length())) ? name.substring(0,
                        (32 - timeSnippet.length())) : name;
                // The time snippet goes in front, so a name cut to fit keeps the varying part.
                newName = tryToMakeUniqueNameWithSuffixes(parentFolder,
                        timeSnippet + SfNameHandler.convertToValidSfName(nameSnippet, false));

            }
        }
        if (newName != null) {
            return newName;
        }
        // Reached only when all three rounds (converted name, name converted with false, and the
        // timestamp-prefixed name) found no free name.
        throw new ObjectAlreadyExistsException(parentFolder.getPath() + "/"
                + name);

    }

    /**
     * Returns the data object for the given folder.
     */
    public FolderDO getFolderData(Folder folder) {
        FolderDO folderData = new FolderDO();
        copyFolderData(folderData, folder);
        return folderData;
    }

    /**
     * @param folderDO
     * @param folder
     */
    public Folder copyFolderData(FolderDO folderDO, Folder folder) {
        Folder parentFolder = folder.getParentFolder();
        if (parentFolder != null) {
            // The root folder has no parent, so its parent id stays unset.
            folderDO.setParentFolderId(getFolderKey(parentFolder));
        }
        folderDO.setProjectId(new ProjectKey(folder.getProject().getId()));
        folderDO.setPath(getFolderPath(folder));
        folderDO.setType(getFolderType(folder));
        folderDO.setContainedType(getContainedType(folder));
        folderDO.setTitle(folder.getTitle());
        folderDO.setDescription(folder.getDescription());
        CoreUtil.copyMetaDataFromCTFObject(folderDO, folder);
        return folder;
    }

    /**
     * @param folder
     * @param folderData
     */
    public void setFolderData(Folder folder, FolderDO folderData)
            throws VersionMismatchException {
        // Snapshots are taken before and after the change so the update event carries both states.
        FolderDO originalDO = getFolderData(folder);
        setFolderMetaData(folder, folderData);
        FolderDO updateDO = getFolderData(folder);
        FolderEvent.notifyUpdate(originalDO, updateDO);
    }

    public void setFolderMetaData(Folder folder, FolderDO folderData)
            throws VersionMismatchException {
        UserDO user = authenticationService.getCurrentUser();
        // touch runs before the fields are copied. A VersionMismatchException therefore leaves
        // title and description unchanged.
        touch(
                user, 
                folderData.getVersion(),
                 folder);
        // permit only the fields that are writeable to be updated!
        folder.setTitle(folderData.getTitle());
        folder.setDescription(folderData.getDescription());
    }

    public void setFolderMetaData(Folder folder,
            DocumentDO folderData) throws VersionMismatchException {
        UserDO user = authenticationService.getCurrentUser();
        touch(
            user, 
            folderData.getVersion(),
             folder);
        // permit only the fields that are writeable to be updated!
        folder.setTitle(folderData.getTitle());
        folder.setDescription(folderData.getDescription());
    }

    /**
     * Lists the child folders, or all descendent folders, of the given folder.
     */
    public FolderList listFolders(Folder parentFolder, boolean includeDescendents) {

        FolderPath parentPath = getFolderPath(parentFolder);
        if (includeDescendents == true) {
            return DescendentFolderListQuery.executeQuery(parentPath);
        } else {
            return ChildFolderListQuery.executeQuery(parentPath);
        }
    }

    /**
     * Returns the ids of all descendent folders of the given folder path.
     */
    public String[] getDecendentFolderIds(FolderPath parentFolderPath) {

        FolderList decendentFolderList = DescendentFolderListQuery
                .executeQuery(parentFolderPath);
        String[] decendentFolderIds = new String[decendentFolderList.size()];

        // The ids come out in the order DescendentFolderListQuery returns them.
        for (int i = 0; i < decendentFolderList.size(); i++) {
            FolderRow folderRow = (FolderRow) decendentFolderList.get(i);
            decendentFolderIds[i] = folderRow.getId().getGuid();
        }

        return decendentFolderIds;
    }

    /**
     * Moves the given folder under the new parent folder.
     */
    public void moveFolder(Folder folder, Folder newParentFolder,
            boolean renameOnDuplicate) throws ObjectAlreadyExistsException  {

        FolderPath folderPath = getFolderPath(folder);
        FolderPath newParentPath = getFolderPath(newParentFolder);
        // The checks run in this order: root folder, the folder itself as target, then a
        // descendant as target.
        if (folderPath.isRootFolder()) {
            throw new SfSystemException("Attempt to move root folder!");
        } else if (folderPath.toStringFolderPath().equals(
                newParentPath.toStringFolderPath())) {
            throw new SfSystemException("Attempt to move folder under itself!");
        } else if (folderPath.isSubFolder(newParentPath)) {
            throw new SfSystemException(
                    "Attempt to move folder under a descendent folder!");
        }

        UserDO user = authenticationService.getCurrentUser();
        if (coreService.hasTransactionKey()) {
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            String username = (user != null) ?
                    user.getUsername() : null;
            // The moved folder is locked exclusively and the new parent only shared, for the rest
            // of the transaction.
            folderLockMgr.createExclusiveLock(transactionKey, folderPath, username,
                    "move_folder");
            folderLockMgr.createSharedLock(transactionKey, newParentPath);
        }
        try {
            // The folder's current version is passed, so the version check cannot fail here in the
            // normal case.
            touch(user,folder.getVersion(),folder);
            moveFolderInternal(folder, newParentFolder, renameOnDuplicate);
            // Subscription exceptions on the folder are dropped after the move.
            monitoringService.removeMonitoringSubscriptionException(coreService.getFolderKey(folder), 
                    new UserSessionKey[0]);
        } catch (VersionMismatchException e) {
            // this should not happen
            throw new SfSystemException(e);
        }

    }

    /**
     * Deletes the given folder and notifies the subscribed users.
     */
    public void deleteFolder(Folder folder) {

        // bypass monitoring while deleting and restore the previous state
        // afterwards
        boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
        // The previous bypass state is restored in the finally block, so nested callers keep their
        // own setting.
        try {
            MonitoringEventFilter.setBypassingMonitoring(true);
            // Descendants and their subscribers are collected before deleteFolderInternal marks
            // them deleted. After that, getFolderLocal would throw NoSuchObjectException for them.
            FolderList folderList = listFolders(folder, true);

            FolderDO folderData = getFolderData(folder);
            UserList usersToBeNotified = null;
            // get the users to be notified by this delete, including those
            // who have subscriptions for any sub-folders
            try {
                usersToBeNotified = monitoringService
                        .getMonitoringSubscriptionsByObject(folderData,
                                "delete", new UserSessionKey[0]);
                Iterator iterator = folderList.iterator();
                while (iterator.hasNext()) {
                    FolderRow folderRow = (FolderRow)iterator.next();
                    Folder childFolderLocal = getFolderLocal(
                            folderRow.getId());
                    FolderDO childFolderData = getFolderData(childFolderLocal);
                    UserList monitoringUsers = monitoringService
                            .getMonitoringSubscriptionsByObject(childFolderData,
                                    "delete", new UserSessionKey[0]);
                    // Subscribers of descendant folders are merged in. Duplicates are removed only
                    // when the final list is built.
                    usersToBeNotified.addAll(monitoringUsers);
                }
            } catch (NoSuchObjectException e) {
                // should never happen, but convert to system exception just to
                // be safe
                throw new SfSystemException(e);
            }

            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            FolderLockManager.MonitorLock monitorLock = null;
            try {
                monitorLock = folderLockMgr.acquireMonitorLock(getFolderPath(
                        folder).getParentFolderPath());
                monitorLock.lock();
                // The display position and parent key are read before the folder is deleted and
                // renamed. They are needed afterwards to close the gap among the siblings.
                int displayPosition = folder.getDisplayPosition();
                FolderKey parentFolderKey = getFolderKey(getFolderLocal(getFolderPath(
                        folder).getParentFolderPath()));
                deleteFolderInternal(folder, false, true);
                // Siblings after the deleted folder move up one place to close the gap.
                reorderDisplayPosition(parentFolderKey.getGuid(), displayPosition);
            } finally {
                if (monitorLock != null) {
                    monitorLock.unlock();
                }
            }
            
            // Email subscribers
            try {

                User modifiedBy = authenticationService.getCurrentUserPOJO(new UserSessionKey[0]);

                // Remove duplicates from usersToBeNotified and the modifying
                // user from the list
                UserList usersToBeNotifiedFinal = new UserList();
                if (usersToBeNotified != null) {
                    Set userIds = new HashSet();
                    Iterator i = usersToBeNotified.iterator();
                    while (i.hasNext()) {
                        UserRow userRow = (UserRow)i.next();
                        // Each user is notified once. The modifying user is notified only if
                        // shouldCcSelf is true for them.
                        if (!userIds.contains(userRow.getId()) &&
                                (!userRow.getUsername().equals(modifiedBy.getUsername()) || 
                                       monitoringService.shouldCcSelf(
                                               modifiedBy.getUsername(), 
                                               new UserSessionKey[0]))) {
                                usersToBeNotifiedFinal.add(userRow);
                            userIds.add(userRow.getId());
                        }
                    }
                }

                // place rendering context into look-up arrays
                FolderDO updatedFolderData = getFolderData(folder);
                Map context = new HashMap();
                context.put("originalFolder", folderData);
                ProjectDO projectData = projectHelper.getProjectData(
                        folderData.getProjectId());
                context.put("project", projectData);
                context.put("time", updatedFolderData.getLastModifiedDate());
                context.put("lastModifiedBy", modifiedBy.getFullName());

                // send notice to users
                try { 
                    messagingService.sendTemplatedSystemEmail(
                            usersToBeNotifiedFinal, "folder_delete_notification", context, null,
                            new UserSessionKey[0]);
                } catch (TemplateDisabledException e) {
                    // do nothing
                }
            } catch (NoSuchObjectException e) {
                // should *never* happen, but convert to system exception
                // just to be safe
                throw new SfSystemException(e);
            }
            // The monitor lock is removed by the path in folderData, captured before the delete.
            // deleteFolderInternal has since given the folder a different unique path.
            FolderLockManager.getInstance().deleteMonitorLock(folderData.getPath());   
        } finally { 
            MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
        }
    }

    /**
     * Resolve the display position for the folders within the same parent folder
     * after the deletion of a folder.
     * 
     * @param parentFolderId
     * @param displayPosition
     */
    public void reorderDisplayPosition(String parentFolderId, int displayPosition) {
        Collection<Folder> siblings = folderRepository.findByParentAndGreaterThanDisplayPosition(parentFolderId, displayPosition);
        for (Folder sibling : siblings) {
            // For example, with siblings at 0, 1, 2, 3 and position 1 removed, positions 2 and 3
            // become 1 and 2.
            sibling.setDisplayPosition(sibling.getDisplayPosition() - 1);
        }
    }
    
    
    /**
     * Sets the display positions of the child folders of the given parent
     * folder in the given order. Child folders not listed are appended after
     * them.
     *
     * @return false if a given key was not found or some child folders were
     *         not listed
     */
    public boolean updateFolderDisplayPosition(FolderKey parentFolderKey, FolderKey[] childFolderKeys) throws NoSuchObjectException {
        boolean returnValue = true;
        // Null input leaves every position unchanged and still reports success.
        if ((childFolderKeys == null) || (parentFolderKey == null)) {
            return returnValue;
        }
        
        Set folderSet = new HashSet();
        folderSet.add(Arrays.asList(childFolderKeys));

        // lets get the lock
         FolderLockManager folderLockManager = FolderLockManager.getInstance();
         FolderLockManager.MonitorLock monitorLock = null;
         // The parent's monitor lock is held across reading, renumbering and the reorder event, so
         // concurrent creates or deletes under the parent cannot interleave.
         try {
             monitorLock = folderLockManager.acquireMonitorLock(
                     getFolderPath(getFolderLocal(parentFolderKey)));
             monitorLock.lock();
             
             // Get all the sub folders within the parent folder
             Collection<Folder> folders = folderRepository.findByParent(parentFolderKey.getGuid());

             Map<FolderKey, Folder> keyToFolderMap = new HashMap<FolderKey, Folder>();
             for (Folder folder : folders)
             {
                 keyToFolderMap.put(getFolderKey(folder), folder);
             }

             // initialize display pos value
             int display = 0;
  
             // now loop over the childFolderkeys array and set display positions
             for (FolderKey childFolderKey : childFolderKeys) {
                 // remove() rather than get(): a key listed twice finds nothing the second time
                 // and sets the result to false. Whatever remains in the map afterwards is the set
                 // of children the caller did not list.
                 Folder pageComp = keyToFolderMap.remove(childFolderKey);
                 // if pageComp is null then the caller asked to order a folder
                 // which does not exist; it is ignored but reported in the
                 // return value
                 if (pageComp != null) {
                     // Listed children take positions 0, 1, 2, ... in the order given. For
                     // example, with children A(0), B(1), C(2) and keys [C, A], the result is C=0,
                     // A=1, then B=2 among the unlisted, and the method returns false.
                     pageComp.setDisplayPosition(display++);
                 } else {
                     returnValue = false;
                 }
             }
             // now loop over the remaining items in the map and which are not ordered
             // by the user to append to the end of list
             List<Folder> sortedNewFolderList = new LinkedList<Folder>(keyToFolderMap.values());
             
             // sort these elements in the display and create-time order
             Collections.sort(sortedNewFolderList,
                     new Comparator<Folder>() {
                         // folder id prefix
                         private int mPrefixLen = FolderType.getType().
                                 getObjectTypeName().length();

                         /**
                          * Compares two folders
                          * 
                          * @param folder1 left folder
                          * @param folder2 right folder
                          * @return Returns a negative integer or a positive integer as the
                          *         left folder is ordered before or after the right folder.
                          */
                         @Override
                         public int compare(final Folder folder1,
                                 final Folder folder2) {
                             if (folder1.getDisplayPosition() != folder2.getDisplayPosition()) {
                                 return (folder1.getDisplayPosition() <
                                         folder2.getDisplayPosition()) ? -1 : 1;
                                 
                             } else {
                                 // Ties on display position are broken by the numeric part of the
                                 // id, so folders created earlier come first.
                                 return (Integer.parseInt(
                                         folder1.getId().substring(mPrefixLen)) <
                                         Integer.parseInt(
                                                 folder2.getId().substring(mPrefixLen))) ? -1 : 1;
                             }
                         }
                     });

             // now, sorted list contains wanted display order for them 
             for (int i = 0; i < sortedNewFolderList.size(); i++) {
                 Folder folder = sortedNewFolderList.get(i);
                 // Unlisted children continue numbering after the last listed position.
                 folder.setDisplayPosition(display++);
                
                 // this folder was not in the requested order, so the
                 // returned value is set to false
                 returnValue = false;
             }
             // publish this activity so some display order updates get triggered

             FolderEvent.notifyReorderFolder(getFolderData(getFolderLocal(
                     parentFolderKey)));
             return returnValue;
         } finally {
             if (monitorLock != null) {
                 monitorLock.unlock();
             }
         }
    }

    /**
     * @param project
     * @param deleteContainedItemsSync
     */
    public void deleteRootFolder(Project project,
            boolean deleteContainedItemsSync) {
        
        Folder rootFolder = getRootFolder(project);
        deleteFolderInternal(rootFolder, true, deleteContainedItemsSync);
    }
    
    
    /**
     * Moves the given items into the destination folder.
     */
    public void moveObjects(ObjectKey[] objectIds,
            FolderKey destinationFolderId) throws ObjectAlreadyExistsException,
            SfApplicationException {

        for (int i = 0; i < objectIds.length; i++) {
            ObjectKey objectId = objectIds[i];
            // A non-item key stops the loop with a system error. Items earlier in the array have
            // already been moved.
            if (!(objectId instanceof ItemKey)) {
                throw new SfSystemException();
            }
            ItemKey itemId = (ItemKey) objectId;
            ApplicationManagerIF appMgr = applicationRegistryService
                    .getApplicationManager(itemId.getObjectType()
                            .getApplicationName());
            appMgr.moveApplicationItem(itemId, destinationFolderId);
        }
    }

    /**
     * List all of the ancestors of the given path, including this path itself.
     * This method returns an ordered list with the ancestors found in order
     * from the top level of the hierarchy (a ProjectPath in the case that the
     * given path does not contain a FolderPath) to the most specific level of
     * the hierarchy.
     * 
     * @param path -
     *            a ProjectPath or a FolderPath
     * @return - Returns a sequential collection of PathRows representing the
     *         given Path and all of its ancestors (found in order from the top
     *         level of the hierarchy (a ProjectPath) to the most specific level
     *         of the hierarchy.
     * @throws an
     *             InvalidPathException if the Path is invalid.
     */
    public PathList listAncestors(Path path) {

        PathList ancestorList = null;
        // Project rows come first, followed by folder rows from the top folder down to the given
        // folder.
        ancestorList = listAncestorsProjectPath(path);

        FolderPath folderPath = PathHelper.getFolderPath(path);
        if (folderPath == null) {
            return ancestorList;
        }

        List folderPathList = new ArrayList();
        FolderPath ancestorFolderPath = folderPath;
        String pfTypeName = null;
        
        // Get the planning folder type for the given folder path
        if (isPlanningFolder(ancestorFolderPath)) {
            PlanningFolderDO planningFolder = planningService
                    .getPlanningFolderData(ancestorFolderPath,
                            new UserSessionKey[0]);
            if (planningFolder != null) {
                pfTypeName = planningFolder.getPlanningFolderType().getValue();
            }
        }

        // The root folder is left out of the folder rows.
        while ((ancestorFolderPath != null)
                && (!ancestorFolderPath.isRootFolder())) {
            folderPathList.add(0, ancestorFolderPath);
            ancestorFolderPath = ancestorFolderPath.getParentFolderPath();
        }

        try {
            for (Iterator iterator = folderPathList.iterator(); iterator.hasNext();) {
                ancestorFolderPath = (FolderPath) iterator.next();
                Folder folder = folderRepository
                        .findByPath(ancestorFolderPath.getProjectPathString(),
                                ancestorFolderPath.getFolderPathString());
                PathRow pathRow = new PathRow();
                pathRow.setTitle(folder.getTitle());
                pathRow.setPath(ancestorFolderPath);
                pathRow.setType(getFolderType(folder));
                
                // the planning folder type name is set on the last node only
                if (!iterator.hasNext()) {
                    pathRow.setPlanningFolderTypeName(pfTypeName);
                }
                ancestorList.add(pathRow);
            }
            return ancestorList;
        } catch (NoResultException e) {
            throw new InvalidPathException(path, e);
        }
    }

    /**
     * @param path -
     *            a ProjectPath or a FolderPath
     * @return - Returns a sequential collection of PathRows representing the
     *         project ancestors of the given Path, in order from the top
     *         level of the hierarchy to the most specific level.
     * @throws an
     *             InvalidPathException if the Path is invalid.
     */
    public PathList listAncestorsProjectPath(Path path) {

        ProjectPath projectPath = PathHelper.getProjectPath(path);
        List projectPathList = new ArrayList();
        ProjectPath ancestorProjectPath = projectPath;

        // the root project and the projects directly under it are left out
        while ((ancestorProjectPath != null)
                && (!ancestorProjectPath.isRootProject())
                && (!ancestorProjectPath.getParentProjectPath().isRootProject())) {
            projectPathList.add(0, ancestorProjectPath);
            ancestorProjectPath = ancestorProjectPath.getParentProjectPath();
        }
        try {
            PathList ancestorList = new PathList();
            for (Iterator iterator = projectPathList.iterator(); iterator
                    .hasNext();) {
                ancestorProjectPath = (ProjectPath) iterator.next();
                Project project = projectRepository
                        .findByPath(ancestorProjectPath.getProjectPathString());
                PathRow pathRow = new PathRow();
                pathRow.setTitle(project.getTitle());
                pathRow.setPath(ancestorProjectPath);
                pathRow.setType(ProjectType.getType());
                ancestorList.add(pathRow);
            }
            return ancestorList;
        } catch (NoResultException e) {
            throw new InvalidPathException(path, e);
        }
    }

    /**
     * Lists the given folder and its ancestor folders.
     */
    public PathList listFolderAncestors(FolderPath folderPath) {
        // Find parent folder paths for this folder path
        TreeSet set = new TreeSet();
        FolderPath parent = folderPath;
        // Unlike listAncestors, this loop does not stop at the root folder, so the root's path is
        // queried too. The TreeSet removes duplicates and sorts the paths.
        while (parent != null) {
            set.add(parent.getFolderPathString());
            parent = parent.getParentFolderPath();
        }

        // convert the folder path list into a list of Strings
        String[] parentStringArray = (String[]) set.toArray(new String[set
                .size()]);

        // query to retrieve parent folders
        FolderFields folder = new FolderFields();
        Query query = FolderList.getBaseQuery(folder);
        FieldElement projectPathElement = query
                .getFieldElement("projectPathString");
        FieldElement folderPathElement = query.getFieldElement("pathString");
        FieldElement isDeletedElement = query.getFieldElement("deleted");

        query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS,
                folderPath.getProjectPath().getPathString()));
        query.addWhere(new EqualityClause(isDeletedElement, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new InClause(folderPathElement, parentStringArray));
        query.addOrderByColumn(folderPathElement);
        FolderList resultFolderList = (FolderList) query
                .execute(new FolderList());

        // populate path list
        PathList pathList = new PathList();
        for (Iterator iterator = resultFolderList.iterator(); iterator
                .hasNext();) {
            FolderRow folderRow = (FolderRow) iterator.next();
            PathRow pathRow = new PathRow();
            pathRow.setTitle(folderRow.getTitle());
            pathRow.setPath(folderRow.getPath());
            pathRow.setType(FolderType.getType());
            pathList.add(pathRow);
        }

        return pathList;
    }

    /**
     * List all of the folders accessible via the given array of folder paths
     * and their respective parents, including those folder paths themselves.
     * However, this only works within a ProjectPath, not across ones.
     * 
     * @param paths -
     *            a FolderPath Array
     * @return - Returns a sequential collection of folders representing the
     *         given folder paths and all their respective ancestors.
     * @throws SfSystemException if at least two folder paths belonged to
     *             different ProjectPaths.
     */
    public FolderList listFoldersAndParentFolders(FolderPath[] paths) {
        // Find ancestors paths for this set of folder paths
        TreeSet set = new TreeSet();
        // At least one path is required, and all paths must share the project of the first.
        String projectPathValue = paths[0].getProjectPathString();

        for (int i = 0; i < paths.length; i++) {
            FolderPath parent = paths[i];
            if (!projectPathValue.equals(parent.getProjectPathString())) {
                throw new SfSystemException(
                        "listAllParentFolders does not work cross project!");
            }

            // The TreeSet merges ancestors that several paths share, so each folder is queried
            // once.
            while (parent != null) {
                set.add(parent.getFolderPathString());
                parent = parent.getParentFolderPath();
            }
        }
        // convert the set of Strings into a Java array
        String[] parentStringArray = (String[]) set.toArray(new String[set
                .size()]);

        // query to retrieve parent folders
        FolderFields folder = new FolderFields();
        Query query = FolderList.getBaseQuery(folder);
        FieldElement projectPath = query.getFieldElement("projectPathString");
        FieldElement folderPath = query.getFieldElement("pathString");
        FieldElement isDeleted = query.getFieldElement("deleted");

        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS,
                projectPathValue));
        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new InClause(folderPath, parentStringArray));
        query.addOrderByColumn(folderPath);

        // return all of the folders matching this filter
        return (FolderList) query.execute(new FolderList());
    }

    /**
     * Lists the folders of the given project that the given role has
     * permissions on.
     */
    public FolderList listFoldersForRole(ProjectPath projectPath, RoleKey roleId) {
        FolderFields folder = new FolderFields();

        Query query = getFolderBaseQueryWithoutDescription(folder);

        FieldElement folderProjectPath = query
                .getFieldElement("projectPathString");
        FieldElement folderPath = query.getFieldElement("pathString");
        FieldElement isDeleted = query.getFieldElement("deleted");

        OperationClusterFields fields = new OperationClusterFields();
        FieldElement roleIdField = query.addMember(fields.role().id(),
                "role_id");
        FieldElement clusterField = query.addMember(fields.clusterName(),
                "cluster_name");
        FieldElement resourceValueField = query.addMember(fields
                .resourceValue(), "resource_value");
        query.addWhere(new EqualityClause(roleIdField, EqualityClause.EQUALS, roleId
                .getGuid()));
        // The cluster clause uses comparison code 1 rather than the 0 used elsewhere.
        query.addWhere(new EqualityClause(clusterField, EqualityClause.NOT_EQUALS, "no_cluster"));

        query.addWhere(new EqualityClause(folderProjectPath, EqualityClause.EQUALS,
                projectPath.getProjectPathString()));
        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));
        // Folders are matched to the role's permission rows by folder path equal to resource
        // value. Distinct collapses a folder that matches several rows.
        query.addWhere(new JoinClause(folderPath, resourceValueField));
        query.setDistinct(true);

        return (FolderList) query.execute(new FolderList());
    }

    /**
     * Counts the items per sub-folder of the given top folder.
     */
    public Map getItemCounts(Folder topFolder, Operation operation)
            throws RBACPermissionDeniedException {
        Project project = topFolder.getProject();
        FolderPath topFolderPath = FolderPath.createFolderPathFromString(project.getPath(), topFolder.getPath());
        // build query to retrieve the item counts
        Query query = new Query();
        AbstractFields baseType = FieldsUtil.getFields(
                operation.getObjectType().getFieldsClassName());
        ItemFields item = ((ItemExtensionFields) baseType).extensionItem();
        
        // retrieve the file id
        FieldElement itemIdField = query.addMember(item.id(), "fileId");

        // retrieve the folder id
        FieldElement folderIdField = query.addMember(item.folder().id(),
                "folderId");

        // retrieve top folder path
        FieldElement topFolderPathField = query.addMember(
                item.folder().parentFolder().path(),
                "topFolderPath");

        //retrieve the project path
        FieldElement projectField = query.addMember(item.folder().project().path(),
                "projectPath");

        // retrieve count of the file id
        FieldElement count = query.addOperator(Aggregators.COUNT, itemIdField,
                "count");

        FieldElement extensionId = query.addMember(operation.getObjectType().getTypeString() + "." +
                "id", "extensionId");
        FieldElement deletedField = query.addMember(item.deleted(), "deleted");
        
        // Joins the extension table row of the operation's object type to the item, so only items
        // of that type are counted.
        query.addWhere(new EqualityClause(extensionId, EqualityClause.EQUALS,
                itemIdField));
        // Only items whose folder's parent is the top folder are counted. The result is one count
        // per direct sub-folder; items directly in the top folder are not included.
        query.addWhere(new EqualityClause(topFolderPathField,
                EqualityClause.EQUALS, topFolderPath.getFolderPathString()));
        query.addWhere(new EqualityClause(projectField,
                EqualityClause.EQUALS, topFolderPath.getProjectPath().getProjectPathString()));
        query.addWhere(new EqualityClause(deletedField,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // get the folder id and file count
        query.addSelect(folderIdField);
        query.addSelect(count);
        
        // add permission check based on the base type
        accessControlService.addPermissionCheckToQuery(query, baseType, 
                projectField, topFolderPath.getProjectPath(), operation);
        // retrieve the item id counts
        List resultList = query.selectMultiple(null);
        // store the folder id and item count in a map
        HashMap resultMap = new HashMap();
        
        for (Iterator i = resultList.iterator(); i.hasNext();) {
            Object[] rows = (Object[]) i.next();
            // Each row holds the selected folder id and its count, in the order of the addSelect
            // calls.
            resultMap.put(rows[0], rows[1]);
        }
        return resultMap;
    }

    /**
     * Counts the sub-folders per sub-folder of the given top folder.
     */
    public Map getSubFolderCounts(Folder topFolder, Operation operation)
            throws RBACPermissionDeniedException {
        Project project = topFolder.getProject();

        // build query to retrieve the sub folder counts
        Query query = new Query();
        AbstractFields baseFields = FieldsUtil.getFields(
                operation.getObjectType().getFieldsClassName());
        FolderFields subfolder = ((FolderExtensionFields) baseFields)
                .extensionFolder();

        // retrieve the sub folder id
        FieldElement subfolderIdField = query.addMember(subfolder.id(), "fileId");

        // retrieve the parent folder id
        FieldElement folderIdField = query.addMember(subfolder.parentFolder()
                .id(), "folderId");

        // retrieve top folder id
        FieldElement topFolderIdField = query.addMember(
                subfolder.parentFolder().parentFolder().id(), "topFolderId");

        //retrieve the project path
        FieldElement projectField = query.addMember(subfolder.parentFolder().project().path(),
                "projectPath");

        // retrieve count of the sub folder id
        FieldElement count = query.addOperator(Aggregators.COUNT,
                subfolderIdField, "count");

        FieldElement extensionId = query.addMember(operation.getObjectType().getTypeString() + "." +
        "id", "extensionId");
        FieldElement deletedField = query.addMember(subfolder.deleted(), "deleted");
        query.addWhere(new EqualityClause(extensionId, EqualityClause.EQUALS,
                subfolderIdField));
        // The grandparent must be the top folder. Each count belongs to a direct child of the top
        // folder and counts that child's own sub-folders.
        query.addWhere(new EqualityClause(topFolderIdField, EqualityClause.EQUALS,
                topFolder.getId()));
        query.addWhere(new EqualityClause(projectField,
                EqualityClause.EQUALS, project.getPath()));
        query.addWhere(new EqualityClause(deletedField,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // get the folder id and subfolder count
        query.addSelect(folderIdField);
        query.addSelect(count);
        // add permission check based on the base type
        accessControlService.addPermissionCheckToQuery(query, baseFields, 
                projectField, getProjectPath(project), operation);
        
        // retrieve the sub folder id counts
        List resultList = query.selectMultiple(null);

        // initialize map to store the folder id and subfolder count
        HashMap resultMap = new HashMap();

        for (Iterator i = resultList.iterator(); i.hasNext();) {
            Object[] rows = (Object[]) i.next();
            // Folder id maps to its sub-folder count; children with no sub-folders are absent from
            // the map.
            resultMap.put(rows[0], rows[1]);
        }
        return resultMap;
    }

    /**
     * @param topFolder the top folder
     * @param operation the operation used for the permission check
     * @param filter the filter to apply
     * @throws RBACPermissionDeniedException
     * 
     * @return map with the folder id as key and the id of its latest created
     *         sub-folder as value.
     */
    public Map getLatestCreatedSubFolders(Folder topFolder, Operation operation, Filter filter)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        Project project = topFolder.getProject();

        // build query to retrieve the latest creation dates
        Query query = new Query();
        AbstractFields baseFields = FieldsUtil.getFields(
                operation.getObjectType().getFieldsClassName());
        FolderFields subfolder = ((FolderExtensionFields) baseFields)
                .extensionFolder();

        // retrieve the sub folder id
        FieldElement subfolderIdField = query.addMember(subfolder.id(), "fileId");
        //retrieve the date created
        FieldElement dateCreatedField = query.addMember(subfolder.dateCreated(), "dateCreated");
        // retrieve the parent folder id
        FieldElement folderIdField = query.addMember(subfolder.parentFolder()
                .id(), "folderId");

        // retrieve top folder id
        FieldElement topFolderIdField = query.addMember(
                subfolder.parentFolder().parentFolder().id(), "topFolderId");

        //retrieve the project path
        FieldElement projectField = query.addMember(subfolder.parentFolder().project().path(),
                "projectPath");

        // retrieve the latest creation date of the sub folders
        FieldElement count = query.addOperator(Aggregators.MAX,
                dateCreatedField, "latestDateCreated");
        // MAX over a date column needs an explicit TIMESTAMP type. The outer loop casts the value
        // to Date.
        count.setSqlType(java.sql.Types.TIMESTAMP);
        FieldElement extensionId = query.addMember(operation.getObjectType().getTypeString() + "." +
        "id", "extensionId");
        FieldElement deleted = query.addMember(subfolder.deleted(), "deleted");
        FieldElement parentDeleted = query.addMember(subfolder.parentFolder().deleted(), "parentDeleted");
        
        query.addWhere(new EqualityClause(extensionId, EqualityClause.EQUALS,
                subfolderIdField));
        query.addWhere(new EqualityClause(topFolderIdField, EqualityClause.EQUALS,
                topFolder.getId()));
        query.addWhere(new EqualityClause(projectField,
                EqualityClause.EQUALS, project.getPath()));
        query.addWhere(new EqualityClause(deleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Sub-folders under a deleted parent are excluded as well as deleted sub-folders.
        query.addWhere(new EqualityClause(parentDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // get the folder id and dateCreated
        query.addSelect(folderIdField);
        query.addSelect(count);
        // The caller's filter narrows the rows before the per-folder maximum is taken.
        query.addFilter(filter);
        // add permission check based on the base type
        accessControlService.addPermissionCheckToQuery(query, baseFields,
                projectField, getProjectPath(project), operation);

        // retrieve the latest creation dates
        List resultList = query.selectMultiple(null);
        // build the quick query to get the subfolder of the folderid given the
        // date created
        Query latestSubFolderQuery = new Query();
        FolderFields latestSubFolderFields = new FolderFields();
        // get the subfolder id
        FieldElement subfolderIdField2 = latestSubFolderQuery.addMember(latestSubFolderFields.id(),
                "subfolderId");

        // get the folder id
        FieldElement folderIdField2 = latestSubFolderQuery.addMember(latestSubFolderFields
                .parentFolder().id(), "folderId");
        //get the date created 
        FieldElement dateCreatedField2 = latestSubFolderQuery.addMember(latestSubFolderFields.dateCreated(),
                "dateCreated");
        FieldElement deleted2 = latestSubFolderQuery.addMember(latestSubFolderFields.deleted(),
        "deleted");
        // get the filter for folderid and date created
        latestSubFolderQuery.addWhere(new EqualityClause(folderIdField2,
                EqualityClause.EQUALS, new BindVariable("folderId")));
        latestSubFolderQuery.addWhere(new EqualityClause(dateCreatedField2,
                EqualityClause.EQUALS, new BindVariable("dateCreated")));
        // filter the deleted content
        latestSubFolderQuery.addWhere(new EqualityClause(deleted2,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // select the folderId and subfolderId
        latestSubFolderQuery.addSelect(folderIdField2);
        latestSubFolderQuery.addSelect(subfolderIdField2);

        // initialize map to store the folder id and latest subfolder id
        HashMap resultMap = new HashMap();

        for (Iterator i = resultList.iterator(); i.hasNext();) {

            Object[] outerRows = (Object[]) i.next();

            Map paramMap = new HashMap();
            // we need the bind variable to be replaced here by the valid values
            paramMap.put("folderId", ((FolderKey) outerRows[0]).getGuid());
            paramMap.put("dateCreated", new Timestamp(
                    ((Date) outerRows[1]).getTime()));
            List latestList = latestSubFolderQuery.selectMultiple(
                    paramMap);
            // Every maximum came from an existing non-deleted sub-folder, so an empty lookup is
            // treated as a system error. If two sub-folders share the latest date, the first row
            // returned wins.
            if (latestList.size() <= 0) {
                throw new SfSystemException();
            }
            Object[] latestRow = (Object[]) latestList.get(0);
            // Maps folder id to the id of its newest sub-folder.
            resultMap.put(latestRow[0], latestRow[1]);
        }
        return resultMap;
    }


    /**
     * Checks whether a folder exists at the given path.
     */
    public boolean doesFolderExist(FolderPath folderPath) {
        try {
            folderRepository
                    .findByPath(folderPath.getProjectPathString(),
                            folderPath.getFolderPathString());
        } catch (NoResultException e) {
            return false;
        }
        return true;
    }

    /**
     * Validates the hierarchy of all non-deleted folders, logging the
     * inconsistencies found.
     */
    public boolean validateFolderHierarchy() {
        // query to retrieve all folders
        Query folderQuery = new Query();
        FolderFields folderFields = new FolderFields();

        FieldElement folderIdField = folderQuery.addMember(folderFields.id(), "id");
        // we need the project id field to assign project
        FieldElement projectIdField = folderQuery.addMember(folderFields.project().id(), 
                "projectId");
        // we need the parent folder id field to set parent folder
        FieldElement parentFolderIdField = folderQuery.addMember(folderFields.parentFolder().id(),
                "parentFolderId");
        // we need the folder path field to validate folder hierarchy
        FieldElement folderPathField = folderQuery.addMember(folderFields.path(),
                "pathString");
        // we need the project path field to validate folder hierarchy
        FieldElement projectPathField = folderQuery.addMember(folderFields.project().path(), 
                "projectPathString");
        FieldElement deletedField = folderQuery.addMember(folderFields.deleted(), "deleted");

        folderQuery.addSelect(folderIdField);
        folderQuery.addSelect(projectIdField);
        folderQuery.addSelect(parentFolderIdField);
        folderQuery.addSelect(folderPathField);
        folderQuery.addSelect(projectPathField);

        folderQuery.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // the list must be sorted by project id first then alpha order for the folder path
        folderQuery.addOrderByColumn(projectIdField, 0);
        folderQuery.addOrderByColumn(folderPathField, 0);

        // Execute the query
        FolderList folderList = new FolderList();
        folderQuery.execute(folderList);

        // Loop through folder list to validate that it is consistent
        Stack stack = new Stack();
        Iterator iterator = folderList.iterator();
        boolean hierarchyValid = true;
        while (iterator.hasNext()) {
            FolderRow folderRow = (FolderRow) iterator.next();
            // A root folder begins a new project group in the stack. A root found while the stack
            // top is from the same project means the project has two roots.
            if (folderRow.getPath().isRootFolder()) {
                if (folderRow.getParentFolderId() != null) {
                  logger.fatal("Root folder has parent: "
                            + folderRow.getId().getGuid());
                    hierarchyValid = false;
                }
                // top of the stack holds a folder of the previous rows
                if (!stack.isEmpty()) {
                    FolderRow peekFolderRow = (FolderRow) stack.peek();
                    if (peekFolderRow.getProjectId().equals(
                            folderRow.getProjectId())) {
                      logger.fatal("Duplicate root folder: "
                                + folderRow.getId().getGuid());
                        hierarchyValid = false;
                    }
                }
                stack.push(folderRow);
                continue;
            }

            // Pop entries off the stack until we find the parent folder. If we
            // don't find the parent, then the hierarchy is inconsistent.
            FolderRow parentFolderRow = null;
            // Entries are popped until the parent is on top. Because rows arrive in path order,
            // popped entries are siblings or unrelated branches that no later row needs.
            while (!stack.isEmpty()) {
                FolderRow peekFolderRow = (FolderRow) stack.peek();
                if (folderRow.getParentFolderId().equals(peekFolderRow.getId())) {
                    parentFolderRow = peekFolderRow;
                    break;
                }
                stack.pop();
            }

            // no parent folder row --> inconsistent hierarchy
            if (parentFolderRow == null) {
              logger.fatal("Cannot find parent folder: "
                        + folderRow.getId().getGuid());
                hierarchyValid = false;
                // The scan stops at the first orphan, since the stack can no longer be trusted for
                // the rows that follow.
                break;
            }

            // Parent was found so add the current folder row onto the stack so
            // it can be validated.
            stack.push(folderRow);

            // The path of the current folder must be equal to parentFolderRow
            // path + name
            if (!folderRow.getPath().getParentFolderPath().equals(
                    parentFolderRow.getPath())) {
              logger.fatal("Parent folder path mismatch: "
                        + folderRow.getId().getGuid());
                hierarchyValid = false;
            }

            // The project ID must match
            if (!folderRow.getProjectId().equals(parentFolderRow.getProjectId())) {
              logger.fatal("Folder project ID mismatch: "
                        + folderRow.getId().getGuid());
                hierarchyValid = false;
            }
        }
        return hierarchyValid;
    }
    
    
    /** 
     * Checks whether a deleted folder exists at the given path.
     */
    public boolean doesDeletedFolderExist(FolderPath folderPath) {
        FolderFields folder = new FolderFields();
        Query query = FolderList.getBaseQuery(folder);
        FieldElement projectPath = query.getFieldElement("projectPathString");
        FieldElement path = query.getFieldElement("pathString");
        FieldElement isDeleted = query.getFieldElement("deleted");
        query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS,
                folderPath.getProjectPathString()));
        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_TRUE));
        query.addWhere(new EqualityClause(path, EqualityClause.EQUALS,
        folderPath.getFolderPathString()));
        FolderList folderList = (FolderList) query
                .execute(new FolderList());
        if (folderList.size() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Delete the items contained by the Folder.
     * 
     * @param folder
     * @param projectDeleteContext 
     */
    public void deleteContainedItems(Folder folder, boolean projectDeleteContext) {
        Collection<Item> items = getItems(folder);
        Iterator<Item> i = items.iterator();

        while (i.hasNext()) {
            Item item = i.next();
            // Items already deleted are skipped.
            if (!item.getDeleted()) {
                deleteItemWithNoVersionCheck(item, projectDeleteContext);
                // Item subscriptions are kept during project deletion.
                if (!projectDeleteContext) {
                    monitoringService.deleteSubscriptionsByObject(getItemKey(item),
                            new UserSessionKey[0]);
                }
            }
        }
    }

    /**
     * Get all the child folders for the given Folder object
     * 
     * @param folder Folder object
     */
    public Collection<Folder> getChildFolders(Folder folder) {
        return folderRepository.findByParent(folder.getId());
    }

    public Folder createRootFolder(Project project) {
        // Each project may have only one root folder. assignRootFolderForProject checks the same
        // rule again after creation.
        if (project.getRootFolder() != null) {
            throw new SfSystemException(
                    "Attempt to create duplicate root folder");
        }
        String folderId = IdGenerator.generateId(RootFolderType.getType());
        Folder folder = new Folder();
        folder.setId(folderId);
        setFolderType(folder, (FolderType) RootFolderType.getType());
        // "." is the root path that isRootFolder tests for.
        folder.setPath(".");
        folder.setTitle("Root Folder");
        folder.setDescription("Root folder for project.");
        Date dateNow = getCurrentDate();
        folder.setDateCreated(dateNow);
        folder.setDateLastModified(dateNow);
        // Root folders start at version 0, whereas folders made by create start at 100.
        folder.setVersion(0);
        folder.setDeleted(false);
        
        // The folder is stored before its project is assigned.
        folderRepository.create(folder);
        
        folder.setProject(project);
        assignRootFolderForProject(project, folder);
        return folder;
    }

    /**
     * @param folderPath
     * @return Returns the local folder.
     */
    public Folder getFolderLocal(FolderPath folderPath) {
        try {
            return folderRepository.findByPath(folderPath.getProjectPathString(),
                    folderPath.getFolderPathString());
        } catch (NoResultException e) {
           // Unlike getExistingFolderLocal, this throws the unchecked InvalidPathException.
           throw new InvalidPathException(folderPath);
        }
    }
    
    /**
     * @param folderPath
     * @return Returns the local folder.
     */
    public Folder getExistingFolderLocal(FolderPath folderPath)
    throws NoSuchObjectException {
        try {
           return folderRepository.findByPath(folderPath.getProjectPathString(),
                   folderPath.getFolderPathString());
        } catch (NoResultException e) {
           throw new NoSuchObjectException(folderPath.getPathString());
        }
    }

    /**
     * 
     * @param folderKey, acceptDeleted
     * @return Returns the local folder.
     * @throws NoSuchObjectException if there is an error, thrown during
     *             the lookup.
     */
    public Folder getFolderLocal(FolderKey folderKey, boolean acceptDeleted)
    throws NoSuchObjectException {
        try {
            Folder folder = folderRepository
                    .find(folderKey.getGuid());
            boolean projectDeleteContext = FolderDeleteListener.PROJECT_DELETE_CONTEXT.
                get().booleanValue();
            // Deleted folders are returned when the caller accepts them, or while a project
            // deletion is running on this thread.
            if (folder.getDeleted() && !acceptDeleted && !projectDeleteContext) {
                throw new NoSuchObjectException(folderKey.getGuid());
            }
            return folder;
            
        } catch (NoResultException e) {
            // An unknown id and a deleted folder give the same exception type.
            throw new NoSuchObjectException(folderKey.getGuid(), e);
        }
    }

    public FolderPath getFolderPath(Folder folder) {
        return new FolderPath(new ProjectPath(folder.getProject().getPath()), folder
                .getPath());
    }
    
    public FolderKey getFolderKey(Folder folder) {
        return (FolderKey) applicationRegistryService.getObjectKey(folder
                .getId());
    }

    /**
     * @param folder
     * @return Returns the items in this folder.
     */
    public Collection<Item> getItems(Folder folder) {
        return itemRepository.findByFolder(folder.getId());
    }

    /**
     * Get a local folder object referenced by the specified folder key.
     * 
     * @param folderKey the key by which the folder is referenced.
     * @return
     *     the <code>Folder</code> object.
     * @throws NoSuchObjectException
     *     if there is an error, thrown during the lookup.
     */
    private Folder getFolderLocal(FolderKey folderKey)
            throws NoSuchObjectException {
        return getFolderLocal(folderKey, false);
    }
    private void assignRootFolderForProject(Project project, Folder folder) {
        if (project.getRootFolder() != null) {
            logger.error("Attempt to reassign root folder!");
            throw new SfSystemException("Attempt to reassign root folder!");
        }
        // The root is set only when the folder id resolves to a key; otherwise the project is left
        // with no root.
        if (getFolderKey(folder) != null) {
            project.setRootFolder(folder);
        } else {
            project.setRootFolder(null);
        }
    }
    
    private int getNextDisplayPosition(String parentFolderId) {
        return (int)folderRepository.parentFolderIdCount(parentFolderId);
        
    }
    private String tryToMakeUniqueNameWithSuffixes(Folder parentFolder,
            String name) {
        String appender = "";
        int maxLength = 32;
        FolderPath parentFolderPath = getFolderPath(parentFolder);
        // Try the original, then up to 19 times with "_0", "_1", etc. appended
        for (int count = 0; count < 20; count++) {

            String newName = name + appender;
            // The name is cut, not the suffix, so the result never exceeds 32 characters. For
            // example, a 40-character name with "_3" keeps its first 30 characters plus "_3".
            if (newName.length() > maxLength) {
                newName = name.substring(0,
                        maxLength - appender.length()) + appender;
            }
            // while we are here, make sure that there are no duplicate
            // underscores, as they are invalid.
            newName = newName.replaceAll("_+", "_");

            if (!doesFolderExist(new FolderPath(parentFolderPath, newName))) {
                return newName;
            }
            // The suffix is set after the check, so the first pass always tests the name
            // unchanged.
            appender = "_" + String.valueOf(count);
        }

        return null;
    }

    private void moveFolderInternal(Folder folder, Folder newParentFolder,
            boolean renameOnDuplicate) throws ObjectAlreadyExistsException {
        // check to see if we are not moving a parent folder under its child
        if (getFolderPath(folder).isSubFolder(getFolderPath(newParentFolder))) {
            throw new IllegalArgumentException(newParentFolder.getPath());
        }
        String folderName = getFolderPath(folder).getFolderName();
        // check to see if folder to move already exists under new parent
        // folder
        FolderPath destinationFolderPath = new FolderPath(
                getFolderPath(newParentFolder), folderName);
        if (doesFolderExist(destinationFolderPath)) {
            if (!renameOnDuplicate) {
                throw new ObjectAlreadyExistsException(newParentFolder
                        .getPath());
            } else {
                String newName = makeUniqueFolderName(newParentFolder,
                        folderName);
                Folder parentFolder = folder.getParentFolder();
                FolderPath newFolderPath = new FolderPath(
                        getFolderPath(parentFolder), newName);
                // The renamed path is built under the old parent, but only its last segment
                // matters. recomputePaths later rebuilds the full path from the new parent using
                // getFolderName(), so the unique name is what carries over.
                folder.setPath(newFolderPath.getFolderPathString());
            }
        }

        // Get the parent folder path of the folder we are going to move.
        FolderPath oldParentFolderPath = getFolderPath(folder)
                .getParentFolderPath();
        
        // lock the old parent folder while its children are reordered
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();
        FolderLockManager.MonitorLock monitorLock = null;
        try {
            monitorLock = folderLockMgr
                    .acquireMonitorLock(oldParentFolderPath);
            monitorLock.lock();
            // Siblings after the folder under its old parent shift down one place. This runs
            // before the parent changes, while getParentFolder() still returns the old parent.
            reorderDisplayPosition(folder.getParentFolder().getId(), folder.getDisplayPosition());
        } finally {
            if (monitorLock != null) {
                monitorLock.unlock();
            }
        }
        
        try {
            monitorLock = folderLockMgr
                    .acquireMonitorLock(getFolderPath(newParentFolder));
            monitorLock.lock();
            // The position is counted before setParentFolder runs, so the moved folder is not
            // counted among its new siblings. For example, a parent with children at 0..2 gives
            // the moved folder position 3.
            folder.setDisplayPosition(getNextDisplayPosition(getFolderKey(
                    newParentFolder).getGuid()));
        } finally {
            if (monitorLock != null) {
                monitorLock.unlock();
            }
        }
        // The parent is switched only after both parents' display positions are settled.
        // recomputePaths then fixes the path and project of this folder and its whole subtree.
        folder.setParentFolder(newParentFolder);
        recomputePaths(folder);
    }

    private void recomputePaths(Folder folder) {
        Folder parentFolder = folder.getParentFolder();

        FolderPath folderPath = new FolderPath(getFolderPath(parentFolder),
                getFolderPath(folder).getFolderName());

        folder.setPath(folderPath.getFolderPathString());

        // The project is copied down the subtree as well, so each descendant takes its parent's
        // project.
        folder.setProject(parentFolder.getProject());

        Collection childFolderSet = getChildFolders(folder);
        Iterator childFolders = childFolderSet.iterator();
        while (childFolders.hasNext()) {
            Folder childFolder = (Folder) childFolders.next();
            // Propagate the new path changes to each of this folder's
            // children folders. This will be invoked recursively.
            recomputePaths(childFolder);
        }
    }

    /**
     * @param project
     * @return Returns the root folder for a project.
     */
    private Folder getRootFolder(Project project) {
        try {
            return folderRepository
                    .find(project.getRootFolder().getId());
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    private void deleteFolderInternal(Folder folder,
            boolean safeToDeleteRootFolder, boolean deleteContainedItemsSync) {

        // Only deleteRootFolder passes true. Every other path refuses to delete a folder at ".".
        if (!safeToDeleteRootFolder && isRootFolder(folder.getPath())) {
            throw new SfSystemException();
        }
        
        ApplicationManagerIF appMgr = applicationRegistryService
                .getApplicationManager(getFolderType(folder).getApplicationName());
        UserDO user = authenticationService.getCurrentUser();
        Collection childFolders = getChildFolders(folder);
        Iterator iterator = childFolders.iterator();
        
        // First delete the child folders
        while (iterator.hasNext()) {
            Folder childFolderLocal = (Folder)iterator.next();
            if (!childFolderLocal.getDeleted()) {
                deleteFolderInternal(childFolderLocal, false,
                        deleteContainedItemsSync);
            }
        }

        // Then delete contents inside of the folder
        if (deleteContainedItemsSync) {
            deleteContainedItems(folder, false);
        }
        
        // update folder
        try {
            // The folder's own version is passed, so a mismatch is not expected. It is converted
            // to a system error.
            touch(user,folder.getVersion(),folder);
        } catch (VersionMismatchException e) {
            // this should not happen
            throw new SfSystemException(e);
        }
        
        // When contained items are not deleted here, the application manager is told to delete
        // only the folder.
        boolean deleteFolderOnly = !deleteContainedItemsSync;
        
        try {
            appMgr.deleteApplicationFolder(folder, deleteFolderOnly);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        
        // give the deleted folder a unique path
        folder.setPath(tryToMakeUniquePathWithSuffixesForFolderDeletion(folder));

        delete(user, folder);
        // monitoring subscription management
        if (deleteContainedItemsSync) {
            // Subscriptions on the folder are removed only when its items were deleted
            // synchronously.
            monitoringService.deleteSubscriptionsByObject(getFolderKey(folder), 
                    new UserSessionKey[0]);
        }
        // Guest subscriptions are removed only for folders of the "Discussion" application.
        if ("Discussion".equals(getFolderType(folder).getApplicationName())) {
            monitoringService.deleteGuestSubscriptionsByObject(getFolderKey(folder), 
                    new UserSessionKey[0]);
        }
        
    }

    /**
     * Builds the folder base query without selecting the description.
     *
     * @param fields
     * @return Query
     */
    private Query getFolderBaseQueryWithoutDescription(FolderFields fields) {
        Query query = new Query();
        FieldElement fieldElement0 = query.addMember(fields.id(), "id");
        query.addSelect(fieldElement0);
        FieldElement fieldElement1 = query.addMember(fields.project().path(),
                "projectPathString");
        query.addSelect(fieldElement1);
        FieldElement fieldElement2 = query.addMember(fields.project().title(),
                "projectTitle");
        query.addSelect(fieldElement2);
        FieldElement fieldElement3 = query.addMember(fields.project().id(),
                "projectId");
        query.addSelect(fieldElement3);
        FieldElement fieldElement4 = query.addMember(fields.parentFolder()
                .path(), "parentFolderPathString");
        query.addSelect(fieldElement4);
        FieldElement fieldElement5 = query.addMember(fields.parentFolder().id(),
                "parentFolderId");
        query.addSelect(fieldElement5);
        FieldElement fieldElement6 = query.addMember(fields.path(),
                "pathString");
        query.addSelect(fieldElement6);
        FieldElement fieldElement7 = query.addMember(fields.title(), "title");
        query.addSelect(fieldElement7);
        query.addMember(fields.deleted(), "deleted");
        FieldElement fieldElement10 = query.addMember(fields.dateCreated(),
                "dateCreated");
        query.addSelect(fieldElement10);
        FieldElement fieldElement11 = query.addMember(fields
                .dateLastModified(), "dateLastModified");
        query.addSelect(fieldElement11);
        FieldElement fieldElement12 = query.addMember(fields.createdBy()
                .username(), "createdByUsername");
        query.addSelect(fieldElement12);
        FieldElement fieldElement13 = query.addMember(
                fields.createdBy().fullName(), "createdByFullName");
        query.addSelect(fieldElement13);
        FieldElement fieldElement14 = query.addMember(fields.lastModifiedBy()
                .username(), "lastModifiedByUsername");
        query.addSelect(fieldElement14);
        FieldElement fieldElement15 = query.addMember(fields.lastModifiedBy()
                .fullName(), "lasModifiedByFullName");
        query.addSelect(fieldElement15);
        FieldElement fieldElement16 = query
                .addMember(fields.displayPosition(), "displayPosition");
        query.addSelect(fieldElement16);
        return query;
    }

    /**
     * Try to find an unused path for the given folder when it is deleted,
     * so that no conflict arises if a folder with the same path is created
     * again.
     *
     * @return Suitable folder path.
     */
    private String tryToMakeUniquePathWithSuffixesForFolderDeletion(
            Folder folder) {
        String appender = "";
        int maxLength = 240;
        // Try the original, then up to 19 times with "_d0", "_d1", etc. appended
        for (int count = 0; count < 20; count++) {

            // Each attempt adds the suffix to the full path, not just the last segment. For
            // example, "docs/reports" becomes "docs/reports_d0", then "docs/reports_d1", and so on
            // up to "_d18".
            String newName = folder.getPath() + appender;
            // The path is cut so that path plus suffix stays within 240 characters. For example, a
            // 245-character path with "_d3" keeps its first 237 characters.
            if (newName.length() > maxLength) {
                newName = folder.getPath().substring(0,
                        maxLength - appender.length()) + appender;
            }
            // while we are here, make sure that there are no duplicate
            // underscores, as they are invalid.
            newName = newName.replaceAll("_+", "_");

            if (!doesDeletedFolderExist(new FolderPath(
                    getProjectPath(folder.getProject()), newName))) {
                return newName;
            }
            appender = "_d" + String.valueOf(count);
        }

        // Reached only after the original path and 19 suffixed paths all match deleted folders.
        throw new SfSystemException(
                "Failed to make unique path for folder:" + folder.getId());

    }

    private ProjectPath getProjectPath(Project project) {
        return new ProjectPath(project.getPath());
    }

    private FolderType getFolderType(Folder folder) {
        String folderTypeId = folder.getFolderTypeInternal();
        // A folder with no stored type id yields null.
        if (folderTypeId == null) {
            return null;
        }
        ObjectTypeKey typeKey = new ObjectTypeKey(folderTypeId);
        return (FolderType) applicationRegistryService.getObjectTypeFromKey(
                typeKey);
    }

    private ObjectType getContainedType(Folder folder) {
        String containedTypeId = folder.getContainedTypeInternal();
        if (containedTypeId == null) {
            return null;
        }
        ObjectTypeKey containedTypeKey = new ObjectTypeKey(
                containedTypeId);
        return applicationRegistryService.getObjectTypeFromKey(
                containedTypeKey);
    }

    private void setFolderType(Folder folder, FolderType type) {
        if (type == null) {
            folder.setFolderTypeInternal(null);
        } else {
            ObjectTypeKey typeKey = applicationRegistryService
                    .getObjectTypeKey(type);
            folder.setFolderTypeInternal(typeKey.getGuid());
        }
    }

    private void setContainedType(Folder folder, ObjectType containedType) {
        if (containedType == null) {
            folder.setContainedTypeInternal(null);
        } else {
            ObjectTypeKey containedTypeKey = applicationRegistryService
                    .getObjectTypeKey(containedType);
            folder.setContainedTypeInternal(containedTypeKey.getGuid());
        }
    }

    private boolean isRootFolder(String path) {
        return path.equals(".");
    }

    /**
     * Check if the given folder path is for a planning folder or not.
     * 
     * @param folderPath FolderPath
     * @return True if folder path belongs to a planning folder or else return
     *         false.
     */
    private boolean isPlanningFolder(FolderPath folderPath) {
        // A folder counts as a planning folder only by its path prefix.
        return folderPath.getFolderPathString().startsWith("planning");
    }

    /**
     * @param folderKey
     * @param parentFolder
     * @param folderName
     * @param type
     * @param containedType
     * @param title
     * @param description
     * @param createdBy
     * @param displayPosition
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws InvalidNameException
     */
    private Folder create(FolderKey folderKey, Folder parentFolder,
            String folderName, FolderType type, ObjectType containedType,
            String title, String description, UserDO createdBy, int displayPosition)
            throws ObjectAlreadyExistsException, InvalidNameException {
        if (logger.isDebugEnabled()) {
            logger.debug("create(), name=[" + folderName + "]");
        }
        if (parentFolder == null) {
            throw new IllegalArgumentException(
                    "Parent folder must be specified.");
        }
        FolderPath parentPath = getFolderPath(parentFolder);
        FolderPath folderPath;
        String actualFolderName = folderName;
        // Derive a unique name from the folder id if no folder name is set
        if (StringUtil.isEmpty(actualFolderName)) {
            actualFolderName = folderKey.getGuid();
            actualFolderName = makeUniqueFolderName(parentFolder,
                    actualFolderName);
            folderPath = new FolderPath(parentPath, actualFolderName);
        } else {
            folderPath = new FolderPath(parentPath, actualFolderName);
            try {
                // The lookup is by project id and path. Finding a row means the path is taken, and
                // falling into the catch means it is free.
                folderRepository.findByProjectAndPath(parentFolder.getProject().getId(), 
                        folderPath.getFolderPathString());
                throw new ObjectAlreadyExistsException(folderPath.toString());
            } catch (NoResultException e) {
                // folder path does not exist
            }
        }
        // Validation runs after the uniqueness check, so an invalid and already used name is
        // reported as a duplicate.
        if (!SfNameHandler.validate(actualFolderName)) {
            throw new InvalidNameException("Folder Name: '" + actualFolderName
                            + "'");
        }

        Folder folder = new Folder();
        folder.setId(folderKey.getGuid());

        setFolderType(folder, type);
        setContainedType(folder, containedType);

        folder.setPath(folderPath.getFolderPathString());
        folder.setTitle(title);
        folder.setDescription(description);
        Date dateNow = getCurrentDate();
        folder.setDateCreated(dateNow);
        folder.setDateLastModified(dateNow);
        // New folders start at version 100; touch compares later updates against this value.
        folder.setVersion(100);
        folder.setDeleted(false);
        folder.setDisplayPosition(displayPosition);
        
        // The folder is stored before its project, parent and users are set.
        folderRepository.create(folder);
        folder.setProject(parentFolder.getProject());
        folder.setParentFolder(parentFolder);

        // With no creating user, both createdBy and lastModifiedBy are null.
        String userId = createdBy == null ? null : createdBy.getId().getGuid();
        folder.setCreatedBy(userId);
        folder.setLastModifiedBy(userId);
        // copy the subscription exceptions of the parent folder to the new
        // folder
        try {
            checkAndAddFolderToMonitoringSubscriptionException(folder.getId(), 
                    folder.getParentFolder().getId());
        } catch (NoSuchObjectException e) {}
        return folder;
    }



    /**
     * @param item
     * @return
     */
    @Override
    public ItemKey getItemKey(Item item) {
        return (ItemKey) applicationRegistryService.getObjectKey(item
                .getId());
    }

    /**
     * @param itemLocal
     * @param projectDeleteContext
     */
    public void deleteItemWithNoVersionCheck(Item itemLocal, boolean projectDeleteContext) {
        try {
            // Version and permission failures are ignored, so this never throws them to the
            // caller.
            deleteItemInternal(itemLocal, false, projectDeleteContext);
        } catch (VersionMismatchException e) {
            // ignored as no version check is wanted
        } catch (PermissionDeniedException e) {
            // ignored
        }
    }
    public List<String> getAllParentFolders(String folderId) {
        return folderRepository.getAllParentFolders(folderId);
    }
    public List<String> getAllChildFolders(String folderId) {
        return folderRepository.getAllChildFolders(folderId);
    }

    /**
     * Check if there are any subscription exceptions for the given parent
     * folder. If so, create them for the given folder too.
     * @param folderId given folder id
     * @param parentFolderId parent folder id
     */
    private void checkAndAddFolderToMonitoringSubscriptionException(String folderId, String parentFolderId)
    throws NoSuchObjectException{
        List<MonitoringSubscriptionException> subscriptionExceptionsList = 
        monitoringService.getMonitoringSubscriptionException(
                coreService.getFolderKey(parentFolderId, new UserSessionKey[0]),
                new UserSessionKey[0]);
        if (subscriptionExceptionsList.size() > 0) {
            FolderKey folderKey = coreService.getFolderKey(folderId, 
                    new UserSessionKey[0]);
            // Each exception of the parent is copied to the new folder, keeping the exception's
            // own folder id and user.
            for (MonitoringSubscriptionException subscriptionException : subscriptionExceptionsList) {
                monitoringService.createMonitoringSubscriptionException(folderKey, 
                        coreService.getFolderKey(
                                subscriptionException.getFolderId(), 
                                new UserSessionKey[0]), 
                                subscriptionException.getUserId(), 
                                new UserSessionKey[0]);
            }
        } 
    }
}
