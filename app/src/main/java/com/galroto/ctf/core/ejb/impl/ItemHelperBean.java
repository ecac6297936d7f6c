/*
 * Reads, creates, updates, moves and deletes Item entities through ItemRepository, and passes
 * ItemRank reads and writes straight to ItemRankRepository. The create and update paths first take
 * a shared lock on the item's folder path when CoreService reports a transaction key, then change
 * the entity and hand it to the inherited touch methods, which can raise VersionMismatchException.
 * Lookups by key reject items flagged deleted with NoSuchObjectException, while lookups by path
 * turn NoResultException into InvalidPathException. Item paths depend on the folder's deleted flag
 * and on the FolderDeleteListener.PROJECT_DELETE_CONTEXT thread-local. The query builders return
 * generator Query objects limited to items whose deleted flag is false.
 */
package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.model.ItemRank;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.repository.ItemRankRepository;
import com.galroto.ctf.core.repository.ItemRepository;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.InvalidValueException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderDeleteListener;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ItemList;
import com.jalvinex.sf.server.services.core.ItemTypeMismatchException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectTypeKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Dependent scope gives each injection point its own instance, so the injected repositories and
 * services below belong to whichever bean receives this helper.
 */
@Dependent
public class ItemHelperBean extends AbstractHelperBean {

    @Inject
    Logger logger;

    @Inject
    ItemRepository itemRepository;

    @Inject
    ItemRankRepository itemRankRepo;

    @EJB
    CoreService coreService;

    @EJB
    AuthenticationService authenticationService;

    @EJB
    AccessControlService accessControlService;

    @Inject
    FolderHelperBean folderHelper;

    /**
     * The parent must be a Folder instance, because the cast throws ClassCastException for any
     * other IFolder. The folder path is built before the title check, so a bad parent fails even
     * when the title is also too long. Titles over 255 characters are rejected with
     * InvalidValueException before any lock is taken or any row is read.
     */
    public IItem createItemExtension(ItemKey key, IFolder parent, PlanningFolderKey planningFolderId, TeamKey teamId, String name, String title) {

        Folder parentFolder = (Folder) parent;
        Project project = parentFolder.getProject();
        FolderPath folderPath = getFolderPath(project, parentFolder.getPath());

        if (title != null && title.length() > 255) {
            throw new InvalidValueException("Item title too long");
        }
        // The shared lock is keyed by the current transaction and the parent folder path; with no
        // transaction key the item is created without any folder lock.
        if (coreService.hasTransactionKey()) {
            TransactionKey tKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            folderLockMgr.createSharedLock(tKey, folderPath);
        }

        // createdByUser comes from the base class and may be null, in which case createItem logs a
        // warning and leaves the creator fields null.
        return createItem(key, name, title, parentFolder, planningFolderId, teamId, createdByUser());
    }

    /**
     * Builds a fresh ItemDO through copyItemData, so it throws SfSystemException when the item has
     * no folder.
     */
    public ItemDO getItemData(Item item) {
        ItemDO itemDO = new ItemDO();
        copyItemData(itemDO, item);
        return itemDO;
    }

    /**
     * The title length is checked before the item is loaded, so an over-long title fails with
     * FieldValueLengthException even for an unknown key. A null planning folder or team in the DO
     * clears the stored value rather than keeping it, so callers must send the full state.
     */
    public IItem setItemData(ItemDO itemData) throws NoSuchObjectException, VersionMismatchException, FieldValueLengthException {
        if (itemData.getTitle() != null && itemData.getTitle().length() > 255) {
            throw new FieldValueLengthException("title", 255);
        }
        // Goes through getItemLocal(ItemKey), which raises NoSuchObjectException for missing items
        // and for items flagged deleted.
        Item item = this.getItemLocal((ItemKey) itemData.getId());
        Folder folder = item.getFolder();
        if (folder == null) {
            throw new SfSystemException("folder is deleted");
        }
        FolderPath folderPath = getFolderPath(folder.getProject(), folder.getPath());

        if (coreService.hasTransactionKey()) {
            TransactionKey tKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            folderLockMgr.createSharedLock(tKey, folderPath);
        }

        item.setTitle(itemData.getTitle());
        if (itemData.getPlanningFolderId() != null) {
            item.setPlanningFolder(itemData.getPlanningFolderId().getGuid());
        } else {
            item.setPlanningFolder(null);
        }
        if (itemData.getTeamId() != null) {
            item.setTeam(itemData.getTeamId().getGuid());
        } else {
            item.setTeam(null);
        }

        // The version the caller originally read is passed to touch rather than the entity's
        // current version, which lets touch raise VersionMismatchException when another update
        // came in between.
        touch(authenticationService.getCurrentUser(), itemData.getVersion(), item);

        return item;

    }

    /**
     * Copies both dates straight from the DO and persists with edit, with no lock, no version
     * check and no touch, so the version and last-modified user stay as they were.
     */
    public void updateItemDate(ItemDO itemData) throws NoSuchObjectException {
        Item item = this.getItemLocal((ItemKey) itemData.getId());
        item.setDateCreated(itemData.getCreatedDate());
        item.setDateLastModified(itemData.getLastModifiedDate());
        itemRepository.edit(item);
    }

    public void touchItem(ItemKey item) throws NoSuchObjectException {
        // Passing the item's own version to touch means the version comparison always matches,
        // which is why the mismatch branch is wrapped as a system error.
        Item item2 = getItemLocal(item);
        try {
            touch(authenticationService.getCurrentUser(), item2.getVersion(), item2);
        } catch (VersionMismatchException e) {
            // Should never happen. The item version was just copied, so cannot
            // be out of sync.
            throw new SfSystemException(e);
        }
    }

    public Folder getItemFolder(Item item) {
        return item.getFolder();
    }

    /**
     * The same Item is returned, not the DO that was filled. Planning folder and team are written
     * only when set, so a reused DO keeps any earlier values for those fields. The path is null
     * when the folder is flagged deleted outside a project delete, because getItemPath returns
     * null in that case.
     */
    public Item copyItemData(ItemDO itemDO, Item item) {
        CoreUtil.copyMetaDataFromCTFObject(itemDO, item);
        Folder folder = item.getFolder();
        if (folder == null) {
            throw new SfSystemException("folder is deleted");
        }
        itemDO.setProjectId(new ProjectKey(folder.getProject().getId()));
        itemDO.setFolderId(this.folderHelper.getFolderKey(item.getFolder()));
        if (item.getPlanningFolder() != null) {
            itemDO.setPlanningFolderId(new PlanningFolderKey(item.getPlanningFolder()));
        }

        itemDO.setPath(this.getItemPath(item));
        itemDO.setTitle(item.getTitle());
        itemDO.setType(this.getType(item));
        if (item.getTeam() != null) {
            itemDO.setTeamId(new TeamKey(item.getTeam()));
        }
        return item;
    }

    /**
     * An unknown path fails with InvalidPathException from getItemLocal before the inherited key
     * lookup runs.
     */
    public ItemKey getItemKey(ItemPath path) {
        Item item = getItemLocal(path);
        return this.getItemKey(item);
    }

    public Item getItemLocal(ItemPath path) {
        try {
            // Whatever the repository returns for the project, folder and item name is passed back
            // as it is, with no check of the deleted flag here.
            return itemRepository.findByPath(path.getProjectPathString(), path.getFolderPathString(), path.getItemName());
        } catch (NoResultException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("getItemLocal: couldn't find path: " + path);
            }
            throw new InvalidPathException(path, e);
        }
    }

    public Item getItemLocal(ItemKey itemKey) throws NoSuchObjectException {
        return getItemLocal(itemKey, false);
    }

    /**
     * A missing row surfaces as NoSuchObjectException with the NoResultException as its cause, and
     * a row flagged deleted raises the same exception without a cause.
     */
    public Item getItemLocal(ItemKey itemKey, boolean checkFolderDeleted) throws NoSuchObjectException {
        try {
            Item item = itemRepository.find(itemKey.getGuid());

            if (item.getDeleted()) {
                throw new NoSuchObjectException(itemKey.getGuid());
            }

            // if the flag checkFolderDeleted is set to true, then in addition to
            // checking for
            // item.getDeleted(), the method will also check whether the item's
            // folder is also
            // deleted.
            if (checkFolderDeleted && (getItemPath(item) == null)) {
                throw new NoSuchObjectException(itemKey.getGuid());
            }

            return item;
        } catch (NoResultException e) {
            throw new NoSuchObjectException(itemKey.getGuid(), e);
        }
    }

    /**
     * Returns null when the item has no folder, or when the folder is flagged deleted while no
     * project delete is under way. During a project delete a deleted folder still yields a path,
     * so items can still be located while the project is being removed. For example, with the
     * folder deleted and the context false the result is null; with the context true it is the
     * normal path. The thread-local must hold a non-null Boolean, because booleanValue is called
     * on it directly.
     */
    public ItemPath getItemPath(Item item) {
        Folder folder = item.getFolder();
        boolean projectDeleteContext = FolderDeleteListener.PROJECT_DELETE_CONTEXT.get()
                .booleanValue();
        if (folder == null || (!projectDeleteContext && folder.getDeleted())) {
            logger.debug("item's folder is deleted.. returning null for itemPath");
            return null;
        }
        return new ItemPath(getFolderPath(folder.getProject(), folder.getPath()),
                item.getName());
    }

    /**
     * Applies the same item-deleted check as getItemLocal and then turns a null path, meaning the
     * folder is gone or deleted, into NoSuchObjectException, so a non-null path is always
     * returned.
     */
    public ItemPath getItemPath(ItemKey itemKey) throws NoSuchObjectException {
        Item item;
        try {
            item = itemRepository.find(itemKey.getGuid());
            if (item.getDeleted()) {
                throw new NoSuchObjectException(itemKey.getGuid());
            }
        } catch (NoResultException e) {
            throw new NoSuchObjectException(itemKey.getGuid(), e);
        }

        if (getItemPath(item) == null) {
            throw new NoSuchObjectException(itemKey.getGuid());
        }
        return getItemPath(item);
    }

    /**
     * Delegates to the inherited deleteItemInternal and wraps its checked version and permission
     * exceptions in SfSystemException, so callers see only unchecked failures.
     */
    public void deleteItem(Item item) {
        try {
            deleteItemInternal(item, true, false);
        } catch (VersionMismatchException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Leaves the planning folder and team as they are and moves the item for the current user.
     */
    public void moveItem(Item item, Folder folder) throws ObjectAlreadyExistsException {
        this.moveToNewFolder(item, folder, authenticationService.getCurrentUser());
    }

    /**
     * Null keys clear the planning folder or team. Both are assigned on the entity before the type
     * and name checks in moveToNewFolder run.
     */
    public void moveItem(Item item, Folder folder, PlanningFolderKey planningFolderId, TeamKey teamId) throws ObjectAlreadyExistsException {
        String planningFolderIdString = null;
        String teamIdString = null;

        if (planningFolderId != null) {
            planningFolderIdString = planningFolderId.getGuid();
        }
        if (teamId != null) {
            teamIdString = teamId.getGuid();
        }

        item.setPlanningFolder(planningFolderIdString);
        item.setTeam(teamIdString);

        this.moveToNewFolder(item, folder, authenticationService.getCurrentUser());
    }

    /**
     * Lists every item in one folder, with no subfolders, whose deleted flag is false, sorted by
     * title. The executed result is cast to ItemList.
     */
    public ItemList listItems(FolderKey folderId) {
        ItemFields item = new ItemFields();
        Query itemQuery = ItemList.getBaseQuery(item);
        itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("folderId"), EqualityClause.EQUALS, folderId.getGuid()));
        itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("deleted"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        itemQuery.addOrderByColumn(itemQuery.getFieldElement("title"));
        if (logger.isDebugEnabled()) {
            logger.debug("listItems Query: " + itemQuery.getQuery());
        }
        return (ItemList) itemQuery.execute(new ItemList());
    }

    /**
     * The operation's object type must name a fields class that implements ItemExtensionFields,
     * otherwise the cast throws ClassCastException. The query matches items in the given folder
     * and any folder below it within the same project, flagged not deleted. The permission clause
     * is then added against the project path.
     */
    public Query getAllItemsQuery(Folder folder, Operation operation) throws RBACPermissionDeniedException {
        FolderPath folderPath = getFolderPath(folder.getProject(), folder.getPath());
        AbstractFields objectFields = FieldsUtil.getFields(operation.getObjectType().getFieldsClassName());
        ItemFields itemFields = ((ItemExtensionFields) objectFields).extensionItem();
        Query allItemsQuery = ItemList.getBaseQuery(itemFields);
        // Get items in this folder or subfolders
        allItemsQuery.addWhere(new EqualityClause(allItemsQuery
                .getFieldElement("projectPathString"), EqualityClause.EQUALS, folderPath.getProjectPath().getProjectPathString()));
        // Matches the folder exactly or any path that starts with it plus a dot. For example,
        // folder path tracker.a matches tracker.a and tracker.a.b but not tracker.ab, because the
        // LIKE pattern is tracker.a.% and requires the dot.
        final OrCombiner folderOr = new OrCombiner(new WhereElement[] {
                new EqualityClause(allItemsQuery.getFieldElement("folderPathString"),
                        EqualityClause.EQUALS, folderPath.getFolderPathString()),
                new EqualityClause(allItemsQuery.getFieldElement("folderPathString"),
                        EqualityClause.LIKE, folderPath.getFolderPathString() + "." + "%") });
        allItemsQuery.addWhere(folderOr);
        allItemsQuery.addWhere(new EqualityClause(allItemsQuery.getFieldElement("deleted"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Restrict items based on permissions
        accessControlService.addPermissionCheckToQuery(allItemsQuery, objectFields,
                allItemsQuery.getFieldElement("projectPathString"), folderPath.getProjectPath(),
                operation);
        return allItemsQuery;
    }

    /**
     * Reports true for any row found at the path, with no check of the item's or folder's deleted
     * flag, unlike the key overload below.
     */
    public boolean doesItemExist(ItemPath path) {
        try {
            itemRepository.findByPath(path.getProjectPathString(), path.getFolderPathString(), path.getItemName());
            return true;
        } catch (NoResultException e) {
            return false;
        }
    }

    /**
     * Requires that neither the item nor its folder is flagged deleted. The item must have a
     * folder, because getFolder is dereferenced without a null check.
     */
    public boolean doesItemExist(ItemKey key) {
        try {
            Item item = itemRepository.find(key.getGuid());
            return !item.getDeleted() && !item.getFolder().getDeleted();
        } catch (NoResultException e) {
            return false;
        }
    }

    /**
     * Raises only the version number, with no user or date stamp, unlike touchItem. The item's own
     * version is checked, so the mismatch branch cannot be reached in normal use.
     */
    public void touchItemVersion(ItemKey item) throws NoSuchObjectException {

        Item item2 = getItemLocal(item);
        try {
            incrementItemVersion(item2);
        } catch (VersionMismatchException e) {
            // Should never happen. The item version was just copied, so cannot
            // be out of sync.
            throw new SfSystemException(e);
        }
    }

    /**
     * The type check runs before the name check, so a type mismatch wins over a name clash.
     * Finding any item with the same name in the target folder raises
     * ObjectAlreadyExistsException, so moving an item into the folder it is already in fails on
     * its own name. NoResultException from the lookup is the normal path, in which the folder is
     * reassigned and the item touched.
     */
    private void moveToNewFolder(Item item, Folder newFolder, UserDO user) throws ObjectAlreadyExistsException {
        ObjectType thisType = getType(item);
        ObjectType containedType = this.getContainedType(newFolder);
        // A target folder with no contained type yields null here, so the equality fails and the
        // move is rejected as a type mismatch.
        if (!thisType.equals(containedType)) {
            throw new ItemTypeMismatchException(thisType, containedType);
        }

        try {
            itemRepository.findByFolderAndName(newFolder.getId(), item.getName());

            throw new ObjectAlreadyExistsException(item.getName());
        } catch (NoResultException e) {
            item.setFolder(newFolder);
            touch(user, item);
        }
    }

    /**
     * The item's own version is checked against itself and then raised by one, for example 100 to
     * 101.
     */
    private void incrementItemVersion(Item item) throws VersionMismatchException {
        checkVersionMismatch(item.getVersion(), item);
        item.setVersion(item.getVersion() + 1);
    }

    /**
     * A name already used in the parent folder raises SfSystemException rather than
     * ObjectAlreadyExistsException, because callers are expected to have checked names already. A
     * folder with no contained type rejects every item type, since equals against null is false.
     */
    private IItem createItem(ItemKey itemKey, String itemName, String itemTitle, Folder parent, PlanningFolderKey planningFolderId, TeamKey teamId, UserDO createdBy) {

        if (logger.isDebugEnabled()) {
            logger.debug("Creates item (" + itemKey + ", " + itemName + " ...)");
        }

        if (createdBy == null) {
            logger.warn("createdBy is null.");
        }

        // Check item type mismatch
        if (!itemKey.getObjectType().equals(this.getContainedType(parent))) {
            throw new ItemTypeMismatchException(itemKey.getObjectType(), this.getContainedType(parent));
        }

        try {
            itemRepository.findByFolderAndName(parent.getId(), itemName);
            throw new SfSystemException("Attempt to create duplicate item (" + itemName + ") in folder (" + getFolderPath(parent.getProject(), parent.getPath()).getPathString() + ")");
        } catch (NoResultException e) {
            Item item = new Item();
            item.setId(itemKey.getGuid());
            this.setType(item, itemKey.getObjectType());
            item.setName(itemName);
            item.setTitle(itemTitle);
            // New items start at version 100, so the first increment through incrementItemVersion
            // gives 101.
            item.setVersion(100);
            // Created and last-modified dates share one timestamp, so a new item shows equal dates
            // until it is first changed.
            Date date = getCurrentDate();
            item.setDateCreated(date);
            item.setDateLastModified(date);
            item.setDeleted(false);
            // The creator, modifier, folder, planning folder and team are set only after the
            // repository create call, in this order on the same entity instance.
            itemRepository.create(item);

            if (logger.isDebugEnabled()) {
                logger.debug("ejbPostCreate(" + itemKey + ", " + itemName + "...)");
            }
            // With no creating user, both the creator id and the last-modifier id stay null.
            String user = (createdBy == null ? null : createdBy.getId().getGuid());
            item.setCreatedBy(user);
            item.setLastModifiedBy(user);
            item.setFolder(parent);
            if (planningFolderId != null) {
                item.setPlanningFolder(planningFolderId.getGuid());
            }
            if (teamId != null) {
                item.setTeam(teamId.getGuid());
            }
            return item;
        }
    }

    /**
     * Stores the registry key's guid for the object type, using the applicationRegistryService
     * inherited from the base class.
     */
    private void setType(Item item, ObjectType objectType) {
        ObjectTypeKey itemTypeKey = applicationRegistryService.getObjectTypeKey(objectType);
        item.setTypeInternal(itemTypeKey.getGuid());
    }

    private FolderPath getFolderPath(Project project, String folderPathString) {
        return new FolderPath(getProjectPath(project), folderPathString);
    }

    private ProjectPath getProjectPath(Project project) {
        return new ProjectPath(project.getPath());
    }

    /**
     * Turns the folder's stored type id back into an ObjectType through the registry. It returns
     * null when the folder has no contained type, and createItem and moveToNewFolder then report a
     * type mismatch.
     */
    private ObjectType getContainedType(Folder folder) {
        String containedType = folder.getContainedTypeInternal();
        if (containedType == null) {
            return null;
        }
        ObjectTypeKey containedTypeKey = new ObjectTypeKey(containedType);
        return applicationRegistryService.getObjectTypeFromKey(containedTypeKey);
    }

    /**
     * The rank methods from here down pass their arguments straight to ItemRankRepository with no
     * lock, deleted check or version handling.
     */
    public void remove(ItemRank itemRank) {
        itemRankRepo.remove(itemRank);
    }

    /**
     * OverflowRankException comes from the repository create call and is passed on to the caller
     * unchanged.
     */
    public ItemRank create(long rank, String itemKey, String pfKey,
            String projectKey, String assignedPfKey) throws OverflowRankException {
        return itemRankRepo.create(rank, itemKey, pfKey, projectKey,
                assignedPfKey);
    }

    public Collection<ItemRank> findRanksByItemAndPf(String itemId, String planningFolderId) {
        return itemRankRepo.findRanksByItemAndPf(itemId, planningFolderId);
    }

    /**
     * NoSuchObjectException from the repository passes through, so callers must handle a missing
     * semi-universal rank row.
     */
    public ItemRank findSemiUniversalRank(String itemId, String projectId)
            throws NoSuchObjectException {
        return itemRankRepo.findSemiUniversalRank(itemId, projectId);
    }

    public ItemRank findByItemAndPf(String itemId, String planningFolderId)
            throws NoSuchObjectException {
        return itemRankRepo.findByItemAndPf(itemId, planningFolderId);
    }

    public ItemRank findById(String id) throws NoSuchObjectException {
        return itemRankRepo.findById(id);
    }

    public Collection<ItemRank> findByItem(String itemId) {
        return itemRankRepo.findByItem(itemId);
    }

    /**
     * All four strings, including the minimum assigned planning folder path, go to the repository
     * query unchanged, with no null checks here.
     */
    public Collection<ItemRank> findByPlanningFolderPathAndAssignedPlanningFolderPath(
            String planningFolderPath, String projectId, String assignedPlanningFolderPath,
            String minimumAssignedPlanningFolderPath) {
        return itemRankRepo.findByPlanningFolderPathAndAssignedPlanningFolderPath(planningFolderPath,
                projectId, assignedPlanningFolderPath, minimumAssignedPlanningFolderPath);
    }

    public Collection<ItemRank> findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath(
            String projectId, String assignedPlanningFolderPath, String minimumAssignedPlanningFolderPath) {
        return itemRankRepo.findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath(
                projectId, assignedPlanningFolderPath, minimumAssignedPlanningFolderPath);
    }

    public List<ItemRank> findRanksByProject(String projectId) {
        return itemRankRepo.findRanksByProject(projectId);
    }
}
