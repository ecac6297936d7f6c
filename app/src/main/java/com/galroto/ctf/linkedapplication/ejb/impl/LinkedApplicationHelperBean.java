/*
 * Manages linked applications kept in a project's linked-application folder, holding three stores
 * in step: the repository entity with URL, type, order, icon and flags; the core item record; and
 * stored icon files. Creates and edits write the entity and the item, then clear the project's
 * "LinkedAppCache" entry and fire an item event. Display order is a 1-based position, set to max
 * plus one on create and renumbered by the two reorder methods through setLinkedApplicationData.
 * Listing runs a query filtered by folder, deletion flag and project, and adds a view-permission
 * check except for the site linked-application project.
 */
package com.galroto.ctf.linkedapplication.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.linkedapplication.model.LinkedApplication;
import com.galroto.ctf.linkedapplication.repository.LinkedApplicationRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.fields.linkedapplication.LinkedApplicationFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.LinkedApplicationAppFolderKey;
import com.jalvinex.sf.server.types.LinkedApplicationAppFolderType;
import com.jalvinex.sf.server.types.LinkedApplicationApplication;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Dependent scope gives each injection point its own instance; the bean keeps only injected
 * service references and no per-call state.
 */
@Dependent
public class LinkedApplicationHelperBean {

    @EJB
    private FileStorageService fileStorageService;
    @EJB
    private CoreService coreService;
    @EJB
    private CacheService cacheService;
    @Inject
    private LinkedApplicationRepository linkedApplicationRepository;
    @EJB
    private AccessControlService accessControlService;

    /**
     * Creates the default folder to store linked applications linked to a new project
     *
     * @param projectId
     * @param rootFolderId
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId) {
        // Does nothing when the folder already exists, so repeated calls for the same root are
        // harmless; the three checked failures from the core service are rethrown wrapped in
        // SfSystemException.
        try {
            String folderName = LinkedApplicationApplication.getApplicationFolderName();
            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                coreService.createFolderExtension(TfKeyGenerator.generateOldWay(LinkedApplicationAppFolderKey.class),
                        rootFolderId, folderName, "Linked Applications",
                        "Linked Applications associated with this project",
                        LinkedApplicationAppFolderType.getType());
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * creates a linked application
     *
     * @param projectId
     * @param title
     * @param applicationUrl
     * @param applicationType
     * @param iconData
     * @param ssoEnabled single sign-on flag
     * @param visibility visibility flag
     * @param toolType tool type
     * @return LinkedApplicationDO
     */
    public LinkedApplicationDO createLinkedApplication(ProjectKey projectId, String title,
            String applicationUrl, String applicationType,
            StoredFileDO iconData, boolean ssoEnabled, boolean visibility, String toolType)
            throws NoSuchObjectException, ObjectAlreadyExistsException, RBACPermissionDeniedException {
        // Both the new entity and its item are placed in the project's linked-application folder,
        // which is located from the project path.
        ProjectPath projectPath = coreService.getProjectPath(projectId);
        Folder folder = (Folder) coreService.getFolderHandle(LinkedApplicationApplication
                .getApplicationFolder(projectPath));

        StoredFileKey iconKey = null;
        // An icon is stored only when raw file data is present; otherwise the entity keeps a null
        // icon key.
        if (iconData != null && iconData.getRawFileId() != null) {
            StoredFileDO storedFile = fileStorageService.createStoredFile(
                    iconData.getRawFileId(), iconData.getFileName(), iconData.getMimeType(),
                    iconData.getFileSize());
            iconKey = storedFile.key();
        }

        // The new application goes after every existing one: the highest display order among
        // listed rows plus one, so rows with orders 1, 2 and 5 give 6, and an empty project gives
        // 1. The listing's RBACPermissionDeniedException propagates from here.
        LinkedApplicationList linkedApplications = listLinkedApplications(projectId);
        Integer max = 0;
        Iterator it = linkedApplications.iterator();
        while (it.hasNext()) {
            LinkedApplicationRow row = (LinkedApplicationRow) it.next();
            if (row.getDisplayOrder().intValue() > max.intValue()) {
                max = row.getDisplayOrder();
            }
        }
        int displayOrder = max.intValue() + 1;
        LinkedApplicationKey linkedApplicationKey = TfKeyGenerator
                .generateOldWay(LinkedApplicationKey.class);
        // The same generated key identifies both the repository entity and the core item, which is
        // how later lookups by key find both halves.
        LinkedApplication linkedApplication = linkedApplicationRepository.create(
                linkedApplicationKey, folder, title, applicationUrl, applicationType, iconKey, displayOrder,
                ssoEnabled, visibility, toolType);
        coreService.createItemExtension(linkedApplicationKey, folder, title);

        LinkedApplicationDO linkedApplicationData = null;
        try {
            // The cache entry is cleared before the create event fires; the returned object is
            // built by a second call, so it is a separate instance from the one passed to the
            // event.
            linkedApplicationData = getLinkedApplicationData(linkedApplication);

            cacheService.removeCachedObject("LinkedAppCache", projectId.getGuid());
            ItemEvent.notifyCreate(linkedApplicationData);

            return getLinkedApplicationData(linkedApplication);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    public void editLinkedApplicationData(LinkedApplicationDO linkedApplicationDO,
            StoredFileDO iconData) throws NoSuchObjectException, ObjectAlreadyExistsException,
            VersionMismatchException, FieldValueLengthException {
        // A new icon is stored only when raw data is supplied; otherwise the icon key already on
        // the data object is written as is by setLinkedApplicationData, so a null key there clears
        // the icon.
        if (iconData != null && iconData.getRawFileId() != null) {
            StoredFileDO storedFile = fileStorageService.createStoredFile(
                    iconData.getRawFileId(), iconData.getFileName(), iconData.getMimeType(),
                    iconData.getFileSize());
            linkedApplicationDO.setIconKey(storedFile.key());
        }
        setLinkedApplicationData(linkedApplicationDO, true);
    }

    /**
     * Sets the visibility of linked applications.
     *
     * @param linkedApplicationVisibilityMap visibility flags keyed by linked application id
     */
    public void editLinkedApplicationVisibility(Map<String, Boolean> linkedApplicationVisibilityMap)
            throws NoSuchObjectException, ObjectAlreadyExistsException, VersionMismatchException,
            FieldValueLengthException {

        // Entries are applied in the map's iteration order; an unknown id stops the loop with
        // NoSuchObjectException after earlier entries were changed, and every map value must be
        // non-null because it is unboxed.
        Iterator<String> linkedAppKeyIterator = linkedApplicationVisibilityMap.keySet().iterator();
        while (linkedAppKeyIterator.hasNext()) {
            String key = linkedAppKeyIterator.next();
            LinkedApplication linkedApplication;
            try {
                linkedApplication = linkedApplicationRepository.find(key);
            } catch (NoResultException e) {
                throw new NoSuchObjectException(key);
            }

            // Change Linked Application visibility
            linkedApplication.setVisible(linkedApplicationVisibilityMap.get(key).booleanValue());

            // Reset the cache
            ItemDO itemDO = coreService.getItemData(new LinkedApplicationKey(linkedApplication.getId()));
            // The project for the cache entry is read from the core item record, because the map
            // carries only linked application ids; one entry is cleared per map key even when
            // several keys share a project.
            cacheService.removeCachedObject("LinkedAppCache",
                itemDO.getProjectId().getGuid());
        }
    }

    /**
     * Builds a fresh data object by copying the core item's fields, then overlaying the entity's
     * own columns and turning the stored icon GUID back into a key.
     */
    private LinkedApplicationDO getLinkedApplicationData(LinkedApplication linkedApplication)
            throws NoSuchObjectException {
        LinkedApplicationDO linkedApplicationData = new LinkedApplicationDO();
        Item item = (Item) coreService.getItemHandle(new LinkedApplicationKey(linkedApplication.getId()));
        coreService.copyItemData(linkedApplicationData, item);
        linkedApplicationData.setApplicationUrl(linkedApplication.getApplicationUrl());
        linkedApplicationData.setApplicationType(linkedApplication.getApplicationType());
        linkedApplicationData.setDisplayOrder(linkedApplication.getDisplayOrder());
        linkedApplicationData.setSingleSignonEnabled(linkedApplication.getSingleSignonEnabled());
        linkedApplicationData.setIconKey(getIconKey(linkedApplication.getIconFileId()));
        linkedApplicationData.setVisible(linkedApplication.getVisible());
        linkedApplicationData.setTooltype(linkedApplication.getToolType());
        return linkedApplicationData;
    }

    /**
     * Looks up by the key's GUID and turns the repository's NoResultException into
     * NoSuchObjectException carrying that GUID.
     */
    public LinkedApplicationDO getLinkedApplicationData(LinkedApplicationKey linkedApplicationKey)
            throws NoSuchObjectException {
        try {
            LinkedApplication linkedApplication = linkedApplicationRepository.find(
                    linkedApplicationKey.getGuid());
            return getLinkedApplicationData(linkedApplication);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(linkedApplicationKey.getGuid());
        }
    }

    /**
     * Writes a whole data object back: item fields through the core service, then the entity
     * columns. Every listed column is overwritten, so callers must pass a complete object, as both
     * reorder methods do by reading one with getLinkedApplicationData and changing only its order.
     */
    public void setLinkedApplicationData(LinkedApplicationDO linkedApplicationDO,
            boolean clearCache) throws NoSuchObjectException, VersionMismatchException,
            FieldValueLengthException {
        LinkedApplication linkedApplication;
        try {
            linkedApplication = linkedApplicationRepository.find(linkedApplicationDO.key().getGuid());
        } catch (NoResultException e) {
            throw new NoSuchObjectException(linkedApplicationDO.key().getGuid());
        }

        // The state before the update is captured first so the update event can report old and new
        // values.
        LinkedApplicationDO originalDO = getLinkedApplicationData(linkedApplication);

        coreService.setItemData(linkedApplicationDO);

        linkedApplication.setApplicationUrl(linkedApplicationDO.getApplicationUrl());
        linkedApplication.setApplicationType(linkedApplicationDO.getApplicationType());
        linkedApplication.setDisplayOrder(linkedApplicationDO.getDisplayOrder());
        linkedApplication.setSingleSignonEnabled(linkedApplicationDO.getSingleSignonEnabled());
        linkedApplication.setIconFileId(getIconId(linkedApplicationDO.getIconKey()));

        // The site project is compared by GUID against the project on the incoming data object,
        // not the one stored with the entity.
        String projectKey = coreService.getProjectKey(ProjectPath
                .SITE_LINKED_APPLICATIONS_BRANCH).getGuid();
        // Do not override it for site linked application but do it for item linked application
        if (!linkedApplicationDO.getProjectId().getGuid().equals(projectKey)) {
            linkedApplication.setVisible(linkedApplicationDO.getVisible());
            // Tool type is only set while it is still empty
            if (StringUtil.isEmpty(linkedApplication.getToolType())) {
                linkedApplication.setToolType(linkedApplicationDO.getTooltype());
            }
        }

        // The reorder methods pass false and clear the cache once after all rows are written.
        if (clearCache) {
            cacheService.removeCachedObject("LinkedAppCache",
                    linkedApplicationDO.getProjectId().getGuid());
        }
        // The after state is rebuilt from the entity, so the event shows what was stored rather
        // than the caller's object.
        ItemEvent.notifyUpdate(originalDO, getLinkedApplicationData(linkedApplication));
    }

    /**
     * Lists the linked applications of a project, ordered by display order.
     *
     * @param projectId
     * @return the linked applications
     */
    public LinkedApplicationList listLinkedApplications(ProjectKey projectId)
            throws RBACPermissionDeniedException {
        ProjectPath projectPath = null;
        try {
            projectPath = coreService.getProjectPath(projectId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Rows are limited to the linked-application folder name and to items not marked deleted,
        // and are sorted by display order.
        LinkedApplicationFields fields = new LinkedApplicationFields();
        Query query = LinkedApplicationList.getBaseQuery(fields);
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"),
                EqualityClause.EQUALS, LinkedApplicationApplication
                .getApplicationFolderName()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addOrderByColumn(query.getFieldElement("displayOrder"), 0);

        ProjectKey siteLinkedAppProject = coreService.getProjectKey(ProjectPath
                .SITE_LINKED_APPLICATIONS_BRANCH);
        // The site linked-application project gets no permission filter; other projects return
        // only rows the caller may view under the project path.
        if (!siteLinkedAppProject.equals(projectId)) { // Not a site linked app project
            accessControlService.addPermissionCheckToQuery(query, fields.extensionItem()
                    .folder().project(), query.getFieldElement("projectPathString"),
                    projectPath, ProjectType.CATEGORY_VIEW.VIEW);
        }
        // The project filter is added last, after the optional permission clause.
        query.addWhere(new EqualityClause(query.getFieldElement(
                "projectId"), EqualityClause.EQUALS, projectId
                .getGuid()));
        return (LinkedApplicationList) query.execute(new LinkedApplicationList());
    }

    public StoredFileDO getLinkedApplicationIconData(LinkedApplicationKey linkedApplicationKey)
            throws NoSuchObjectException {
        // Returns null when no icon is set; a missing application still raises
        // NoSuchObjectException.
        LinkedApplicationDO linkData = getLinkedApplicationData(linkedApplicationKey);
        StoredFileKey iconKey = linkData.getIconKey();
        if (iconKey == null) {
            return null;
        }

        return fileStorageService.getStoredFileData(iconKey);
    }

    /**
     * Recalculate display order on a project
     *
     * @param projectId
     * @throws NoSuchObjectException
     * @throws VersionMismatchException
     */
    public void calculateDisplayOrder(ProjectKey projectId) throws NoSuchObjectException,
            VersionMismatchException, RBACPermissionDeniedException {
        // Renumbers rows 1, 2, 3 in listed order, closing gaps: orders 1, 3, 7 become 1, 2, 3, and
        // only the second and third rows are written. A row that vanishes between listing and
        // lookup is skipped without using up a position.
        int position = 1;
        LinkedApplicationList applications = listLinkedApplications(projectId);
        Iterator i = applications.iterator();
        while (i.hasNext()) {
            LinkedApplicationRow linkedApplicationRow = (LinkedApplicationRow) i.next();
            LinkedApplicationDO linkedApplicationData = null;
            try {
                linkedApplicationData = getLinkedApplicationData(linkedApplicationRow.getId());
            } catch (NoSuchObjectException e) {
                continue;
            }
            if (position != linkedApplicationData.getDisplayOrder()) {
                // Update the display order only if it is different.
                linkedApplicationData.setDisplayOrder(position);
                try {
                    setLinkedApplicationData(linkedApplicationData, false);
                } catch (FieldValueLengthException e) {
                    // The length check cannot fail when only the order changed, so this is wrapped
                    // as a system failure.
                    throw new SfSystemException("Unexpected exception", e);
                }
            }
            ++position;
        }
        // Invalidate the cache for this project.
        cacheService
                .removeCachedObject("LinkedAppCache", projectId.getGuid());
    }

    public void setLinkedApplicationDisplayOrder(ProjectKey projectKey,
            LinkedApplicationKey[] linkedAppKeys) {
        // Positions follow the array order starting at 1; a key that no longer resolves is skipped
        // without using up a position, so keys A, B, C with B deleted give A 1 and C 2.
        int currentPosition = 1;
        for (int i = 0; i < linkedAppKeys.length; i++) {
            LinkedApplicationDO linkedAppData;
            try {
                linkedAppData = getLinkedApplicationData(linkedAppKeys[i]);
            } catch (NoSuchObjectException e) {
                // Our list may be outdated, ignore
                continue;
            }
            // A key belonging to another project aborts the whole call with SfSystemException.
            if (!linkedAppData.getProjectId().equals(projectKey)) {
                throw new SfSystemException("LinkedApplication points to unexpected project.");
            }
            linkedAppData.setDisplayOrder(currentPosition++);
            try {
                setLinkedApplicationData(linkedAppData, false);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (VersionMismatchException e) {
                throw new SfSystemException(e);
            } catch (FieldValueLengthException e) {
                throw new SfSystemException(e);
            }
        }
        // Invalidate the cache for this project.
        cacheService.removeCachedObject("LinkedAppCache",
                projectKey.getGuid());
    }

    /**
     * Fires the delete event while the entity and item can still be read, then removes the stored
     * icon file if there is one; the entity and item themselves are not removed here.
     */
    public void prepareForDeleteLinkedApplication(Item item, boolean projectDeleteContext) {
        // The item must belong to a linked application, since its key is cast to
        // LinkedApplicationKey.
        LinkedApplicationKey linkedApplicationKey = (LinkedApplicationKey) coreService.getItemKey(item);
        try {
            LinkedApplicationDO linkedApplicationData = getLinkedApplicationData(linkedApplicationKey);
            ItemEvent.notifyDelete(linkedApplicationData, projectDeleteContext);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        try {
            LinkedApplication linkedApplication = linkedApplicationRepository.find(linkedApplicationKey.getGuid());
            StoredFileKey iconKey = getIconKey(linkedApplication.getIconFileId());
            if (iconKey != null) { // delete the icon
                fileStorageService.deleteFile(iconKey);
            }
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Null maps to null in both directions between the stored GUID string and StoredFileKey.
     */
    private StoredFileKey getIconKey(String iconGuid) {
        if (iconGuid == null) {
            return null;
        }
        return new StoredFileKey(iconGuid);
    }

    private String getIconId(StoredFileKey iconKey) {
        if (iconKey == null) {
            return null;
        }
        return iconKey.getGuid();
    }
}
