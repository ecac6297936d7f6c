/*
 * Manages a project's pages and the components placed on them, and copies both when a project is
 * cloned. A page is a folder record in the core service plus a row in the page repository holding
 * its visible and free-form flags. A component is an item record under the page, plus a row in the
 * component repository holding its type, display order and visibility, plus key/value setting
 * rows. HTML and metrics content is kept in file storage, and a setting points to it. Reads of a
 * page's components go through "PageComponentCache", keyed by page and tagged with the page's
 * folder version. Every method that changes components updates that version, so a reader that
 * checks versions refetches instead of using a stale list.
 */
package com.galroto.ctf.page.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.page.PageCache;
import com.galroto.ctf.page.model.Page;
import com.galroto.ctf.page.model.PageComponent;
import com.galroto.ctf.page.model.PageComponentSetting;
import com.galroto.ctf.page.repository.PageComponentRepository;
import com.galroto.ctf.page.repository.PageComponentSettingRepository;
import com.galroto.ctf.page.repository.PageRepository;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.apps.page.PageListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.page.CannotDeleteHomePageException;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.template.TemplateConstants;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.FrsFileKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PageAppFolderKey;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.PageApplication;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageComponentSettingKey;
import com.jalvinex.sf.server.types.PageComponentType;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class PageHelperBean
{
    /**
     * Used only by isInProject, to find the folder that a saved search or filter belongs to.
     */
    @EJB
    private SearchService                        searchService;

    /**
     * Holds the per-project page list, the per-page component list and the template-copy maps that
     * are shared between copyApplicationItems, copyPageComponents and transformHtmlLinks.
     */
    @EJB
    private CacheService                         cacheService;

    @EJB
    private AccessControlService                 accessControlService;

    /**
     * Page rows are looked up by the guid of their PageKey; a missing row surfaces as
     * NoResultException, which the callers here rethrow as SfSystemException.
     */
    @Inject
    private PageRepository                       pageRepository;

    /**
     * Component rows carry the type string, the display order and the visibility code; display
     * orders are read as array indexes in getPageComponentCache.
     */
    @Inject
    private PageComponentRepository              pageCompRepository;

    /**
     * Setting rows are plain key/value pairs per component; an "htmlFile" row stores a stored-file
     * guid, not a raw-file guid.
     */
    @Inject
    private PageComponentSettingRepository       pageCompSettingRepository;

    /**
     * Supplies folder and item records, path/key lookups, folder versions and project preferences
     * such as the home page id.
     */
    @EJB
    private CoreService                          coreService;

    @EJB
    private FileStorageService                   fileStorageService;

    @EJB
    private AttachmentService                    attachmentService;

    /**
     * Gives the file storage root, used where a RawFileStorage is built directly over that
     * directory rather than taken from fileStorageService.
     */
    @Inject
    private ConfigurationHelperBean              configurationHelperBean;

    @EJB
    private PluggableService                     pluggableService;

    @EJB
    private DocumentService                      documentService;

    @EJB
    private ApplicationRegistryService           applicationRegistryService;

    @Inject
    private Logger                               smLogger;

    /**
     * The key prefix of planning folders; chartSourceOfProject compares ids against it to choose
     * between a planning folder key and a tracker key.
     */
    private static final String                  PREFIX_PLANNING = PlanningFolderType.getType()
                                                                         .getPrefix();

    /**
     * Makes sure the page application folder exists under the given root
     * folder.
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId)
    {
        // Each checked exception from the folder lookup or creation is turned into an unchecked
        // SfSystemException, so callers see no checked exceptions from this method.
        try
        {
            // Initialize page application folder if it doesn't exist.
            String folderName = PageApplication.getApplicationFolderName();
            // Creates the folder only when no folder with that name is under the root, so calling
            // this again for the same project leaves the existing folder alone.
            if (!coreService.doesFolderExist(rootFolderId, folderName))
            {
                // The new folder gets a freshly generated key, the application folder name as its
                // name and "Pages" as its title.
                coreService
                .createFolderExtension(
                        (FolderKey) TfKeyGenerator.generateOldWay(PageAppFolderKey.class),
                        rootFolderId, folderName, "Pages",
                        "Page application folder.",
                        PageAppFolderType.getType());
            }
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
        catch (ObjectAlreadyExistsException e)
        {
            throw new SfSystemException(e);
        }
        catch (InvalidNameException e)
        {
            throw new SfSystemException(e);
        }
    }


    /**
     * Passes freeForm false; overrideFreeFormIfNecessary can still turn it to true when the parent
     * is a free-form page.
     */
    public PageDO createPage(final ProjectKey projectKey,
            final FolderPath parentFolderPath, final String title,
            final boolean visible) throws NoSuchObjectException,
            ObjectAlreadyExistsException
    {
        return createPage(projectKey, parentFolderPath, title, visible, false);
    }

    // Without a parent folder path the page is created in the page
    // application folder.
    public PageDO createPage(final ProjectKey projectKey,
            final FolderPath parentFolderPath, final String title,
            final boolean visible, boolean freeForm)
            throws NoSuchObjectException, ObjectAlreadyExistsException
    {
        // The project path is needed to locate the page application folder when the caller gives
        // no parent path.
        final ProjectPath projectPath = coreService.getProjectPath(projectKey);
        FolderPath pageAppFolderPath;

        if (parentFolderPath == null)
        {
            pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        }
        else
        {
            pageAppFolderPath = parentFolderPath;
        }

        // This receives the caller's original parent path, which may be null; a null parent (a
        // top-level page) always yields false.
        freeForm = overrideFreeFormIfNecessary(coreService, parentFolderPath,
                freeForm);

        if (smLogger.isDebugEnabled())
        {
            smLogger.debug("PCE: creating sub page under "
                    + pageAppFolderPath.getPathString());
        }


        // The page row is created first because its id is used both as the PageKey and as the
        // folder name of the folder extension created next.
        Page page = pageRepository.create(pageAppFolderPath, title, visible,
                freeForm);

        // The parent folder key is looked up from the chosen path, so a path that does not exist
        // fails here, after the page row already exists.
        final FolderKey parentFolderId = coreService.getFolderKey(pageAppFolderPath);

        try
        {
            // The folder extension gets the page id as its name, the given title as its title and
            // an empty description, under the parent folder.
            coreService.createFolderExtension(
                    new PageKey(page.getId()), parentFolderId, page.getId(),
                    title, "", PageType.getType());
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
        catch (ObjectAlreadyExistsException e)
        {
            throw new SfSystemException(e);
        }
        catch (InvalidNameException e)
        {
            throw new SfSystemException(e);
        }

        // Loads the full page data with components; a new page has none, so the result holds an
        // empty component array and an entry is also put into "PageComponentCache".
        final PageDO newPage = getPage(page, true);
        // The create event is sent only after the folder and the page row both exist, so listeners
        // can read the complete page.
        FolderEvent.notifyCreate(newPage);
        return newPage;
    }

    /**
     * Sets the folder meta data and the page specific data for this page.
     */
    public void setPageData(PageDO page) throws NoSuchObjectException,
            VersionMismatchException
    {
        // Taken before any write, so the update event can carry both the old and the new state of
        // the page.
        final PageDO originalPageData = getPageData(page.key(), false);
        // Writes title and other folder metadata; a stale version in the given page makes this
        // throw VersionMismatchException before the page row is touched.
        coreService.setFolderMetaData(page);
        final FolderPath folderPath = coreService.getFolderPath(page.key());
        final FolderPath parentFolderPath = folderPath.getParentFolderPath();
        // Recomputes the free-form flag from the page's current parent: under a free-form page it
        // is forced on, under a non-page folder it is forced off.
        page.setFreeForm(overrideFreeFormIfNecessary(coreService,
                parentFolderPath, page.getFreeForm()));
        // Writes the visible and free-form flags to the page row.
        updatePageSpecificData(originalPageData, page);
        // Read again after the writes so that the update event reports the stored values, not the
        // caller's object.
        final PageDO updatedPageData = getPageData(page.key(), false);
        FolderEvent.notifyUpdate(originalPageData, updatedPageData);
    }

    /**
     * Delete the page specified.
     * 
     * 
     * @param pageKey
     *            The composite primary key for the page folder.
     * @exception NoSuchObjectException
     *                Raised if the folder does not exist.
     * @exception CannotDeleteHomePageException
     *                Thrown when the specified folder id is the home page for
     *                the project.
     */
    public void deletePage(PageKey pageKey) throws NoSuchObjectException,
            CannotDeleteHomePageException
    {

        // Home pages cannot be deleted.
        if (isHomePage(pageKey))
        {
            // The home page is read from the project's "projectHomePageId" preference, so a page
            // that is not set as home can be deleted even if it is the first page.
            throw new CannotDeleteHomePageException(pageKey);
        }

        final FolderLockManager folderLockManager = FolderLockManager.getInstance();
        FolderLockManager.MonitorLock monitorLock = null;
        final FolderDO parentDO;
        try
        {
        	// The lock is taken on the page's folder path; component creation and reordering lock
        	// the same path, so their changes to this page are serialized.
        	monitorLock = folderLockManager.acquireMonitorLock(coreService.getFolderPath(pageKey));
            monitorLock.lock();
            // Need to get the parent folder id, so we can notify reorder event
            parentDO = coreService.getFolderData(getPageData(pageKey, false).getParentFolderId());
            // Deleting the folder happens while still holding the lock, before the parent reorder
            // event is sent.
            coreService.deleteFolder(pageKey);
            FolderEvent.notifyReorderFolder(parentDO);

        }
        finally
        {
            // The lock is null when looking up the path failed before the lock was acquired, so
            // there is nothing to release.
            if (monitorLock != null)
            {
                monitorLock.unlock();
            }
        }

    }

    /**
     * Delete the page component specified.
     * 
     * @param pageCompKey
     *            The composite primary key for the page component.
     * 
     * @exception NoSuchObjectException
     *                Raised if the page component does not exist.
     */
    public void deletePageComponent(PageComponentKey pageCompKey)
            throws NoSuchObjectException
    {

        // The component is loaded first because its folder id is the page whose path must be
        // locked.
        final PageComponentDO pageCompDO = getPageComponentData(pageCompKey);

        final FolderLockManager folderLockManager = FolderLockManager.getInstance();
        FolderLockManager.MonitorLock monitorLock = null;
        try
        {
        	// Locks the page's folder path, as the other methods here that change components do.
        	monitorLock = folderLockManager.acquireMonitorLock(coreService.getFolderPath(pageCompDO
                    .getFolderId()));
            monitorLock.lock();
            coreService.deleteItem(pageCompKey);
        }

        finally
        {
            if (monitorLock != null)
            {
                monitorLock.unlock();
            }

        }
    }

    public void prepareForDeletePage(PageKey pageKey,
            boolean projectDeleteContext)
    {
        try
        {
            // Components are included because they are removed one by one below before the delete
            // event is sent.
            PageDO pageDO = getPageData(pageKey, true);
            // Remove components (including files) of this page before sending
            // event
            // notifications
            PageComponentDO[] pageCompsDO = pageDO.getComponents();
            // When the whole project is being deleted, per-component cleanup, renumbering and
            // page-version updates are skipped.
            if (!projectDeleteContext)
            {
                // Each call reorders the remaining components and deletes html or metrics files of
                // the component it is given.
                for (int i = 0; i < pageCompsDO.length; i++)
                {
                    prepareForDeletePageComponent(pageCompsDO[i].key(), false);
                }
            }

            // The delete event carries the page data loaded before the component cleanup,
            // components included.
            FolderEvent.notifyDelete(pageDO, projectDeleteContext);
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
    }


    public void prepareForDeletePageComponent(PageComponentKey pageCompKey,
            boolean projectDeleteContext)
    {
        final FolderLockManager folderLockManager = FolderLockManager.getInstance();
        FolderLockManager.MonitorLock monitorLock = null;
        try
        {
            // A component with no row leads to NoResultException, which the catch below rethrows
            // as SfSystemException.
            PageComponent deletedPageCompLocal = pageCompRepository.find(pageCompKey
                    .getGuid());

            final PageComponentDO deletedPageCompDO = getPageComponent(deletedPageCompLocal);

            // A component's folder id is always its page, so the cast gives the page to lock and
            // renumber.
            PageKey pageKey = (PageKey) deletedPageCompDO.getFolderId();

            monitorLock = folderLockManager.acquireMonitorLock(coreService.getFolderPath(pageKey));
            monitorLock.lock();

            // Get the list of components for updating the display order.
            PageComponentDO[] components = getPageComponentData(pageKey);
            // An empty list is not trusted: the cached entry is removed and the list is read again
            // from the repository.
            if (components.length == 0)
            {
                // the cached list may be stale, drop it and fetch it again
                cacheService.removeCachedObject("PageComponentCache",
                        pageKey);
                components = getPageComponentData(pageKey);
            }
            // The delete event is sent before the display order is rewritten.
            ItemEvent.notifyDelete(deletedPageCompDO, projectDeleteContext);
            // Page version changed when one of its components is deleted
            if (!projectDeleteContext)
            {
                // Bumps the page version so readers that check versions stop using the cached
                // component list.
                updatePageVersionAndNotifyPageUpdate(pageKey);
            }

            // Now build an updated component list, but updated display order
            PageComponentDO[] newCompList = new PageComponentDO[components.length - 1];

            boolean needUpdate = false;

            for (int i = 0; i < components.length; i++)
            {
                final PageComponentDO comp = components[i];

                if (comp.key().equals(pageCompKey))
                {
                    needUpdate = true;
                }

                else if (!needUpdate) // components before the deleted one keep
                    // their index
                {
                    newCompList[i] = comp;
                }
                else
                {
                    newCompList[i - 1] = comp;
                }
            }
            // Passes notifyReorder false, so no reorder event is sent for this internal
            // renumbering. If the deleted row is still in the repository, it is placed after A and
            // C, since it is not in the array.
            setComponentDisplayOrder(pageKey, newCompList, false);
            // Only html and metrics components keep content in file storage.
            if ("html".equals(deletedPageCompDO.getComponentType()) ||
                    "metrics".equals(deletedPageCompDO.getComponentType()))
            {
                // Delete the stored file of a html or metrics component
                Collection settings = pageCompSettingRepository.findByPageComponentId(deletedPageCompDO
                    .getId().getGuid());
                for (Iterator it = settings.iterator(); it.hasNext();)
                {
                    PageComponentSetting pageComponentSettingLocal = (PageComponentSetting) it.next();
                    if ("htmlFile".equals(pageComponentSettingLocal
                        .getSettingKey()))
                    {
                        // Removes the stored file referenced by the setting; the setting row
                        // itself is left for the component deletion.
                        fileStorageService.deleteFile(new StoredFileKey(
                                pageComponentSettingLocal.getSettingValue()));
                    }
                }
            }
        }
        catch (NoResultException e)
        {
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
        finally
        {
            if (monitorLock != null)
            {
                monitorLock.unlock();
            }
        }
    }

    /**
     * List all pages within the project. The list is cached.
     * 
     * @return A list of PageRow object.
     * @exception NoSuchObjectException
     *                Raised if the project is not found.
     */
    public PageList getProjectPages(ProjectKey projectKey)
            throws NoSuchObjectException
    {
        // The list is cached per project key in "ProjectPageCache"; this method only reads and
        // fills that entry and never clears it.
        PageList list = (PageList) cacheService.getCachedObject(
                "ProjectPageCache", projectKey);

        if (list == null)
        {
            long startTime = System.currentTimeMillis();

            // On a cache miss the pages are queried ordered by display position, and the timing is
            // logged only in debug mode.
            list = PageListQuery.executeQueryOrderByDisplayPosition(projectKey);

            if (smLogger.isDebugEnabled())
            {
                long elapsed = System.currentTimeMillis() - startTime;
                smLogger.debug("PCE: Retrieving all pages for "
                        + projectKey.getGuid() + " took " + elapsed + " ms");
            }

            cacheService.putCachedObject("ProjectPageCache",
                    projectKey, list);
        }
        return list;
    }

    /**
     * List all free form child pages for specified page.
     * 
     * @param pageId
     *            The composite primary key for the parent page.
     * @return A list of PageRow object.
     * 
     */
    public PageList listFreeformPages(PageKey pageId)
            throws NoSuchObjectException
    {
        // Only direct child pages are queried; free-form grandchildren are not included.
        final PageList list = PageListQuery.getChildPages(pageId);
        final PageList freeformList = new PageList();

        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            final PageRow pageRow = (PageRow) iterator.next();
            // Keeps only rows flagged as free-form, preserving the query order.
            if (pageRow.getFreeform())
            {
                freeformList.add(pageRow);
            }
        }
        return freeformList;
    }

    /**
     * Gets a list of pages under this project. This method only lists
     * top-level pages (pages within the page application folder) and not pages
     * under other pages. Unlike getProjectPages() it does not use the project
     * page cache.
     * 
     * @param projectKey
     *            The project to list pages for.
     * @return List of top-level pages for the given project.
     * @exception NoSuchObjectException
     *                Raised if the folder or folder extension does not exist.
     */
    public PageList listTopLevelPages(ProjectKey projectKey)
            throws NoSuchObjectException
    {
        ProjectPath projectPath = coreService.getProjectPath(projectKey);
        // The page application folder of the project is the parent of every top-level page.
        FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        FolderKey pageAppFolderKey = coreService.getFolderKey(pageAppFolderPath);

        return PageListQuery.getChildPages(pageAppFolderKey);
    }

    /**
     * Retrieve the data for this page, including its folder data.
     * 
     * @param pageKey
     *            The composite primary key for the page.
     * @param includeComponents
     *            Include the components for the page in the returned object.
     * @return A PageDO containing the data for the specified page.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     */
    public PageDO getPageData(PageKey pageKey, boolean includeComponents)
            throws NoSuchObjectException
    {
        try
        {
            // A missing row becomes an unchecked SfSystemException, not the declared
            // NoSuchObjectException.
            Page pageLocal = pageRepository.find(pageKey.getGuid());
            return getPage(pageLocal, includeComponents);
        }
        catch (NoResultException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Retrieve the data for this page component, including its item data and
     * settings.
     * 
     * @param pageCompId
     *            The composite primary key for the page component.
     * @return A PageComponentDO containing the data for the specified page
     *         component.
     * @exception NoSuchObjectException
     *                Raised if the page component does not exist.
     */
    public PageComponentDO getPageComponentData(PageComponentKey pageCompId)
            throws NoSuchObjectException
    {
        try
        {
            // The component's setting values come back converted as in getPageComponent, so an
            // html content setting holds a raw-file id.
            PageComponent pageCompLocal = pageCompRepository.find(pageCompId
                    .getGuid());
            return getPageComponent(pageCompLocal);
        }
        catch (NoResultException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Sets the item data and the page component specific data for this page
     * component and updates the version of its page.
     * 
     * @param pageComponent
     *            The PageComponentDO object containing the
     *            page component specific data. The object should have been
     *            retrieved using getPageComponentData().
     * @exception NoSuchObjectException
     *                Raised if the page component does not exist.
     * @exception VersionMismatchException
     *                Raised if the last version number of the page component
     *                item does not match the given one.
     * @exception FieldValueLengthException
     *                Raised if the length of a field exceeds the limit.
     */
    public void setPageComponentData(PageComponentDO pageComponent)
            throws NoSuchObjectException, VersionMismatchException,
            FieldValueLengthException
    {

        // Loaded before any write, both for the update event and as the source of existing setting
        // ids.
        PageComponentDO originalPageComponentData = getPageComponentData(pageComponent.key());
        // Writes item data such as the title; a stale version throws VersionMismatchException
        // before any setting is changed.
        coreService.setItemData(pageComponent);
        // Saves visibility and settings; see updatePageComponentSpecificData for how settings are
        // matched.
        updatePageComponentSpecificData(originalPageComponentData,
                pageComponent);
        // Read back after all writes so the event reports stored values.
        PageComponentDO updatedPageComponentData = getPageComponentData(pageComponent.key());
        ItemEvent.notifyUpdate(originalPageComponentData,
                updatedPageComponentData);
        // Page version changed when one of its components is updated
        updatePageVersionAndNotifyPageUpdate(pageComponent.getFolderId());

    }

    /**
     * Update the page component settings which have modifiable settings
     * 
     * @param origPageComponentDO
     *            old data
     * @param pageComponentDO
     *            new data
     */
    private void updatePageComponentSpecificData(
            PageComponentDO origPageComponentDO, PageComponentDO pageComponentDO)
    {
        // The guid is used to find the component row and its setting rows.
        String pageCompId = origPageComponentDO.getId().getGuid();
        List<PageComponentSettingDO> origPageComponentSettingDO = origPageComponentDO
                .getSettings();

        // add old settings id's to the new one
        Map<String, ObjectKey> settingKeyMap = new HashMap<String, ObjectKey>();
        // Maps each existing setting key to its row id; if two settings had the same key, the
        // later one would win.
        for (PageComponentSettingDO originalDO : origPageComponentSettingDO)
        {
            settingKeyMap.put(originalDO.getSettingKey(), originalDO.getId());
        }
        List<PageComponentSettingDO> newPageComponentSettingDO = pageComponentDO
                .getSettings();
        for (PageComponentSettingDO newDO : newPageComponentSettingDO)
        {
            // New settings without an id inherit the id of the existing setting with the same key;
            // a new key gets null, which only the chart and metrics branch below can handle.
            if (newDO.getId() == null)
            {
                newDO.setId(settingKeyMap.get(newDO.getSettingKey()));
            }
        }
        // Writes the settings list back to the incoming object, whose setting data now carries the
        // inherited ids.
        pageComponentDO.setSettings(newPageComponentSettingDO);

        PageComponent component;
        try
        {
            // The component row is loaded so visibility can be written on it directly.
            component = pageCompRepository.find(pageCompId);
        }
        catch (NoResultException e)
        {
            throw new SfSystemException(e);
        }

        // Visibility is written only when it differs from the value loaded at the start.
        if (pageComponentDO.getVisibility() != origPageComponentDO.getVisibility())
        {
            component.setVisibility(pageComponentDO.getVisibility());
        }
        // Chart and metrics components reconcile settings by key. Example: rows {a, b} and new
        // settings {a, c} update a, remove b and create c.
        if ("chart".equals(origPageComponentDO.getComponentType()) ||
                "metrics".equals(origPageComponentDO.getComponentType()))
        {
            List newSettings = pageComponentDO.getSettings();
            Map<String, PageComponentSettingDO> keyToSettingMap = new HashMap<String, PageComponentSettingDO>();
            for (Iterator it = newSettings.iterator(); it.hasNext();)
            {
                PageComponentSettingDO settingDO = (PageComponentSettingDO) it
                        .next();
                keyToSettingMap.put(settingDO.getSettingKey(), settingDO);
            }

            // Update the existing settings, removing the ones which are gone
            Collection settings;
            try
            {
                // No setting rows is treated as an empty list, so every new setting is created
                // below.
                settings = pageCompSettingRepository.findByPageComponentId(pageCompId);
            }
            catch (NoResultException e)
            {
                settings = new ArrayList();
            }
            for (Iterator it = settings.iterator(); it.hasNext();)
            {
                PageComponentSetting settingLocal = (PageComponentSetting) it
                        .next();
                String settingKey = settingLocal.getSettingKey();
                // After this loop, the map holds only keys that had no row, and those are created
                // next.
                if (keyToSettingMap.containsKey(settingKey))
                {
                    PageComponentSettingDO settingDO = keyToSettingMap
                            .get(settingKey);
                    // The html content setting is compared through its raw-file id, so a change of
                    // content gets a new stored file instead of a plain value copy.
                    if ("htmlFile".equals(settingDO
                            .getSettingKey()))
                    {
                        try
                        {
                            // The row is converted to a data object and its stored-file id is
                            // swapped for its raw-file id, matching the form of the value held in
                            // the new setting.
                            PageComponentSettingDO originalPageComponentSettingData = getPageComponentSetting(settingLocal);
                            convertPageComponentSetting(originalPageComponentSettingData);
                            updatePageComponentSettingData(
                                    originalPageComponentSettingData, settingDO);
                        }
                        catch (NoSuchObjectException e)
                        {
                            throw new SfSystemException(e);
                        }
                    }
                    else
                    {
                        // Other keys simply take the new value.
                        settingLocal.setSettingValue(settingDO.getSettingValue());
                    }
                }
                else
                {
                    // A row whose key is absent from the new settings is deleted.
                    pageCompSettingRepository.remove(settingLocal);
                }
                // Removed from the map
                keyToSettingMap.remove(settingKey);
            }
            // Create the rest of the new settings in the database
            for (Iterator it = keyToSettingMap.entrySet().iterator(); it.hasNext();)
            {
                // Each key left in the map had no row, so it is created with its new value.
                Map.Entry<String, PageComponentSettingDO> entry = (Map.Entry<String, PageComponentSettingDO>) it
                        .next();
                PageComponentSettingDO settingDO = entry.getValue();
                pageCompSettingRepository.create(pageCompId, settingDO.getSettingKey(),
                        settingDO.getSettingValue());
            }
        }
        else
        {
            // Other types update settings one by one through each setting's id, which must have
            // been set by the caller or inherited above; a new key without a row cannot be handled
            // here.
            try
            {
                for (Object newSettingObj : pageComponentDO.getSettings())
                {
                    PageComponentSettingDO newSettingDO = (PageComponentSettingDO) newSettingObj;
                    PageComponentSettingDO originalPageComponentSettingData = getPageComponentSetting(newSettingDO
                            .key());
                    // For html components the original value is converted to a raw-file id so that
                    // it compares equal to an unchanged new value, which also holds a raw-file id.
                    if ("html".equals(origPageComponentDO
                            .getComponentType()))
                    {
                        convertPageComponentSetting(originalPageComponentSettingData);
                    }
                    // A setting whose key and value are unchanged is skipped inside the call.
                    updatePageComponentSettingData(
                            originalPageComponentSettingData, newSettingDO);
                }
            }
            catch (NoSuchObjectException e)
            {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Update the page component setting. If the new setting is the same as the
     * old one, no changes are performed.
     * 
     * @param oldSetting
     * @param newSetting
     */
    private void updatePageComponentSettingData(
            PageComponentSettingDO oldSetting,
            PageComponentSettingDO newSetting)
    {
        // Equal key and value means nothing to write, so the row is not loaded.
        if (oldSetting.getSettingKey().equals(newSetting.getSettingKey()) &&
                oldSetting.getSettingValue()
                        .equals(newSetting.getSettingValue()))
        {
            return;
        }
        PageComponentSetting setting;
        try
        {
            // The row is found through the old setting's id; the new setting's id is not used.
            setting = pageCompSettingRepository
                    .find(oldSetting.getId().getGuid());
        }
        catch (NoResultException e)
        {
            throw new SfSystemException(e);
        }
        // For "htmlFile" both values are raw-file ids, while the row must store a stored-file id.
        if ("htmlFile".equals(oldSetting.getSettingKey()))
        {
            GuidKey currentRawFileKey = new GuidKey(
                    oldSetting.getSettingValue());
            GuidKey newRawFileKey = new GuidKey(newSetting.getSettingValue());
            // A new raw file is wrapped in a new stored file, named by its raw key, of type
            // "text/html" and with its actual size; the row then points to that stored file. An
            // unchanged raw id leaves the row value as it is.
            if (!newRawFileKey.equals(currentRawFileKey))
            {
                try
                {
                    RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage();
                    long fileSize = rawFileStorage.getFileSize(newRawFileKey);
                    StoredFileDO storedFileDO = fileStorageService.createStoredFile(
                            newRawFileKey, newRawFileKey.toString(),
                            "text/html",
                            fileSize);
                    setting.setSettingValue(storedFileDO.key().getGuid());
                }
                catch (ObjectAlreadyExistsException e)
                {
                    throw new SfSystemException(e);
                }
                catch (FileNotFoundException e)
                {
                    throw new SfSystemException(e);
                }
            }
        }
        else
        {
            setting.setSettingValue(newSetting.getSettingValue());

        }
        // The key is always copied from the new setting, even when only the value changed.
        setting.setSettingKey(newSetting.getSettingKey());

    }

    /**
     * Update the page settings which have modifiable settings
     * 
     * @param origPageData
     *            old data
     * @param pageData
     *            new data
     */
    private void updatePageSpecificData(PageDO origPageData, PageDO pageData)
    {
        Page page;
        try
        {
            // The row is read by the guid of the original page data, not of the incoming object.
            page = pageRepository.find(origPageData.getId().getGuid());
        }
        catch (NoResultException e)
        {
            throw new SfSystemException(e);
        }

        // Both flags are copied from the incoming data each time, whether or not they changed.
        page.setVisible(pageData.getVisible());
        page.setFreeForm(pageData.getFreeForm());
    }

    /**
     * Returns true if the given page is the designated home page for the
     * page's project.
     * 
     * @param pageKey
     *            The composite primary key for the page.
     */
    public boolean isHomePage(PageKey pageKey) throws NoSuchObjectException
    {
        // The page's project is read from its folder data, so a page that does not exist fails
        // here.
        FolderDO folderDO = coreService.getFolderData(pageKey);
        PageKey projectHomeKey = getProjectHomeKey(folderDO.getProjectId());
        // Returns false when the project has no home page, since the key is then null.
        return pageKey.equals(projectHomeKey);
    }

    /**
     * Retrieves the key for the designated project home page. A null value is
     * returned if one has not been set.
     * 
     * @param projectKey
     *            The composite primary key for the project.
     */
    public PageKey getProjectHomeKey(ProjectKey projectKey)
            throws NoSuchObjectException
    {
        ProjectPath projectPath = coreService.getProjectPath(projectKey);
        FolderKey rootFolderKey = coreService.getFolderKey(projectPath.getRootFolderPath());
        try
        {
            // The home page id is a folder preference on the project's root folder under
            // "projectHomePageId", read with no user argument.
            String homePageId = (String) coreService.getPreferenceValue(
                    FolderType.getType(), null, rootFolderKey,
                    "projectHomePageId");
            // No preference set means no designated home page.
            if (homePageId == null)
            {
                return null;
            }
            return new PageKey(homePageId);
        }
        catch (InvalidUsernameException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Updates the project home page if the given folder is the page
     * application folder.
     * 
     * Public for internal use
     * 
     */
    public void updateHomePageIfNecessary(FolderKey parentFolderKey)
    {
        try
        {
            // Given the parent of a created, moved or deleted page, the home page is recomputed
            // only when that parent is the page application folder itself.
            FolderPath folderPath = coreService.getFolderPath(parentFolderKey);
            FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(folderPath.getProjectPath());
            if (folderPath.equals(pageAppFolderPath))
            {
                updateProjectHome(pageAppFolderPath.getProjectPath());
            }
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
    }

    // The first page of the page application folder becomes the project home.
    public void updateProjectHome(ProjectPath projectPath)
    {
        final FolderPath appFolderPath = PageApplication.getApplicationFolder(projectPath);
        final FolderKey appFolderId = coreService.getFolderKey(appFolderPath);

        final FolderLockManager folderLockManager = FolderLockManager.getInstance();
        FolderLockManager.MonitorLock monitorLock = null;
        try
        {
            // The application folder path is locked while the first page is read and saved, so a
            // concurrent reorder of top-level pages cannot interleave.
            monitorLock = folderLockManager.acquireMonitorLock(appFolderPath);
            monitorLock.lock();

            // The top-level page at display position 0 becomes the home page.
            Page projectHomeLocal = pageRepository
                    .findPageByParentAndDisplayPosition(appFolderId.getGuid(),
                            0);
            setProjectHomeKey(projectPath, new PageKey(projectHomeLocal.getId()));
        }
        finally
        {
            if (monitorLock != null)
            {
                monitorLock.unlock();
            }
        }
    }

    /**
     * Sets the designated project home page for the given project.
     * 
     * @param projectPath
     *            The path of the project.
     * @param projectHomeKey
     *            The composite primary key for the home page.
     */
    public void setProjectHomeKey(ProjectPath projectPath, PageKey projectHomeKey)
    {
        try
        {
            FolderKey rootFolderKey = coreService.getFolderKey(projectPath.getRootFolderPath());
            // Stores the guid string, which getProjectHomeKey turns back into a PageKey.
            coreService.setPreference(FolderType.getType(), null,
                    rootFolderKey, "projectHomePageId",
                    projectHomeKey.getGuid());
        }
        catch (InvalidUsernameException e)
        {
            throw new SfSystemException(e);
        }
    }

    /** Translate the database row to a PageDO object. */
    private PageDO getPage(final Page pageLocal, final boolean includeComponents)
            throws NoSuchObjectException
    {
        final PageDO pageDO = new PageDO();
        // Copies folder data such as title, path and version from the page's folder record into
        // the new PageDO.
        coreService.copyFolderData(pageDO, coreService.getFolderHandle(new PageKey(
                pageLocal.getId())));
        if (includeComponents)
        {
            // Uses the cached component list with no version check.
            pageDO.setComponents(getPageComponentData(new PageKey(
                    pageLocal.getId())));
        }
        // The two page-specific flags come from the page row, not from the folder record.
        pageDO.setVisible(pageLocal.getVisible());
        pageDO.setFreeForm(pageLocal.getFreeForm());
        return pageDO;
    }

    /**
     * Creates a new html page component. The content is stored in the file
     * storage and referenced by the component settings.
     * 
     * @param pageKey
     *            The system generated composite primary key for the page.
     * @param name
     *            Name of the HTML page component.
     * @param content
     *            The html content of the component.
     * @param topOfPage
     *            Whether the component is placed at the top of the page or at
     *            the bottom.
     * @return The created page component.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     * @exception ObjectAlreadyExistsException
     *                Raised if the stored file already exists.
     */
    public PageComponentDO createHtmlComponent(final PageKey pageKey,
            final String name, String content, boolean topOfPage, ComponentVisibility visibility)
            throws NoSuchObjectException, ObjectAlreadyExistsException
    {
        try
        {
            // Content is written as a utf-8 text file, then wrapped in a stored file of type
            // "text/html", and only then is the component created, so a storage failure leaves no
            // component behind.
            RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage();
            GuidKey rawFileKey = rawFileStorage.storeTextFile(content,
                    "utf-8");
            long fileSize = rawFileStorage.getFileSize(rawFileKey);
            // Create stored file
            StoredFileDO storedFileDO = fileStorageService.createStoredFile(
                    rawFileKey, name,
                    "text/html", fileSize);

            // Create item extension
            PageComponent pageComp = createComponent(pageKey,
                    "html", name, topOfPage, visibility);

            // Create settings
            pageCompSettingRepository.create(new PageComponentKey(
                    pageComp.getId()).getGuid(),
                    "htmlFile",
                    storedFileDO.key().getGuid());
            // The returned data object already carries the html text as its read-only text source.
            PageComponentDO newComponent = getPageComponent(pageComp);
            ItemEvent.notifyCreate(newComponent);

            // Page needs version updated
            updatePageVersionAndNotifyPageUpdate(pageKey);
            return newComponent;
        }
        catch (IOException e)
        {
            throw new SfSystemException(e);
        }

    }

    public PageComponentDO createLifeCycleMetricComponent(
            final PageKey pageKey, final String name,
            final String content, boolean topOfPage,
            final NamedValues metricProperties,
            final ComponentVisibility visibility)
            throws NoSuchObjectException, ObjectAlreadyExistsException
    {
        try
        {
            // Same storage steps as createHtmlComponent: the content is stored as a utf-8 raw file
            // and wrapped in a stored file of type "text/html".
            final RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage();
            final GuidKey rawFileKey = rawFileStorage.storeTextFile(content,
                    "utf-8");
            final long fileSize = rawFileStorage.getFileSize(rawFileKey);

            // Create stored file
            final StoredFileDO storedFileDO = fileStorageService.createStoredFile(
                    rawFileKey, name,
                    "text/html", fileSize);

            // Create item extension
            final PageComponent pageComp = createComponent(pageKey,
                    "metrics", name, topOfPage, visibility);

            // Create settings
            pageCompSettingRepository.create(new PageComponentKey(
                    pageComp.getId()).getGuid(),
                    "htmlFile",
                    storedFileDO.key().getGuid());
            // With no properties, the component has only the "htmlFile" setting.
            if (metricProperties != null)
            {
                for (Object key : metricProperties.keySet())
                {
                    String settingKey = (String) key;
                    // Skipped so the stored-file setting just created is not followed by a second
                    // "htmlFile" row holding the caller's value.
                    if ("htmlFile".equals(settingKey))
                    {
                        continue;
                    }
                    String settingValue = metricProperties.get(settingKey);
                    pageCompSettingRepository.create(new PageComponentKey(
                            pageComp.getId()).getGuid(),
                            settingKey, settingValue);
                }
            }
            PageComponentDO newComponent = getPageComponent(pageComp);
            ItemEvent.notifyCreate(newComponent);

            // Page needs version updated
            updatePageVersionAndNotifyPageUpdate(pageKey);
            return newComponent;
        }
        catch (final IOException e)
        {
            throw new SfSystemException(e);
        }

    }

    /**
     * Creates a new news page component.
     * 
     * @param pageKey
     *            The system generated composite primary key for the page.
     * @param name
     *            Name of the News component.
     * @return The created page component.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     */

    public PageComponentDO createNewsComponent(final PageKey pageKey,
            final String name, boolean topOfPage, ComponentVisibility visibility)
            throws NoSuchObjectException, ObjectAlreadyExistsException
    {
        // News components store no settings; only the component row and item exist.
        final PageComponent pageComp = createComponent(pageKey,
                "news", name, topOfPage, visibility);
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    /**
     * Creates a new graphs page component.
     * 
     * @param pageKey
     *            The system generated composite primary key for the page.
     * @param name
     *            Name of the Graphs component.
     * @return The created page component.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     */

    public PageComponentDO createGraphComponent(final PageKey pageKey,
            final String name, boolean topOfPage, ComponentVisibility visibility)
            throws NoSuchObjectException, ObjectAlreadyExistsException
    {
        // Graph components store no settings; only the component row and item exist.
        final PageComponent pageComp = createComponent(pageKey,
                "graphs", name, topOfPage, visibility);
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    /**
     * Creates a new documents page component.
     * 
     * @param pageKey
     *            The system generated composite primary key for the page.
     * @param name
     *            Name of the Documents component.
     * @param documentFolder
     *            Path for the document folder to show when rendering this
     *            component
     * @return The created page component.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     */

    public PageComponentDO createDocumentsComponent(final PageKey pageKey,
            final String name, final String documentFolder, boolean topOfPage,
            ComponentVisibility visibility) throws NoSuchObjectException,
            ObjectAlreadyExistsException
    {
        final PageComponent pageComp = createComponent(pageKey,
                "documents", name, topOfPage, visibility);
        // Stores the folder path as a single setting; copyPageComponents can pass null here when
        // the source folder has no clone.
        pageCompSettingRepository.create(new PageComponentKey(
                pageComp.getId()).getGuid(),
                "documentFolder", documentFolder);
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    /**
     * Creates a new tracker page component.
     * 
     * @param pageKey
     *            The system generated composite primary key for the page.
     * @param name
     *            Name of the Tracker Search component.
     * @param trackerSearchesIds
     *            Search IDs for the search results to show when rendering this
     *            component. Can be null.
     * @param count
     *            Number of entry to show in this tracker search component
     * @return The created page component.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     */

    public PageComponentDO createTrackerComponent(final PageKey pageKey,
            final String name, final String[] trackerSearchesIds,
            final String count, boolean topOfPage, ComponentVisibility visibility)
            throws NoSuchObjectException, ObjectAlreadyExistsException
    {
        PageComponent pageComp = createComponent(pageKey,
                "tracker", name, topOfPage, visibility);
        // Create settings
        StringBuffer trackerSearchesIdsBuf = new StringBuffer();
        // Joins the trimmed, non-empty ids with commas. Example: [" a", "", "b "] gives "a,b"; a
        // null array stores an empty string.
        if (trackerSearchesIds != null)
        {
            boolean firstEntry = true;
            for (int i = 0; i < trackerSearchesIds.length; i++)
            {
                String trackerSearchesId = trackerSearchesIds[i].trim();
                if (!StringUtil.isEmpty(trackerSearchesId))
                {
                    if (!firstEntry)
                    {
                        trackerSearchesIdsBuf.append(",");
                    }
                    trackerSearchesIdsBuf.append(trackerSearchesId);
                    firstEntry = false;
                }
            }
        }
        pageCompSettingRepository.create(new PageComponentKey(
                pageComp.getId()).getGuid(),
                "trackerSearch",
                trackerSearchesIdsBuf.toString());
        // The count is stored as given, without parsing or range checks.
        pageCompSettingRepository.create(new PageComponentKey(
                pageComp.getId()).getGuid(),
                "trackerCount", count);
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    /**
     * Creates a new subprojects page component.
     * 
     * @param pageKey
     *            The system generated composite primary key for the page.
     * @param name
     *            Name of the Subprojects component.
     * @param count
     *            Number of entry to show in this component
     * @return The created page component.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     */

    public PageComponentDO createSubprojectsComponent(final PageKey pageKey,
            final String name, final String count, boolean topOfPage,
            ComponentVisibility visibility) throws NoSuchObjectException,
            ObjectAlreadyExistsException
    {
        PageComponent pageComp = createComponent(pageKey,
                "subprojects", name, topOfPage, visibility);
        // Create settings
        pageCompSettingRepository.create(new PageComponentKey(
                pageComp.getId()).getGuid(),
                "subprojectsCount", count);
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    public PageComponentDO createWikiComponent(final PageKey pageKey,
            final String name, final String wikiTopic, boolean topOfPage,
            ComponentVisibility visibility) throws NoSuchObjectException
    {
        PageComponent pageComp = createComponent(pageKey,
                "wiki", name, topOfPage, visibility);
        // Create settings
        pageCompSettingRepository.create(new PageComponentKey(
                pageComp.getId()).getGuid(),
                "wikiTopic",
                wikiTopic);
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    /**
     * Creates a new reports page component.
     * 
     * @param pageKey
     *            The system generated composite primary key for the page.
     * @param name
     *            Name of the Reports component.
     * @param settings
     *            A Map of settings for the component.
     * @return The created page component.
     * @exception NoSuchObjectException
     *                Raised if the page does not exist.
     */

    public PageComponentDO createReportsComponent(final PageKey pageKey,
            final String name, Map<String, String> settings,
            boolean topOfPage, ComponentVisibility visibility)
            throws NoSuchObjectException
    {
        PageComponent pageComp = createComponent(pageKey,
                "reports", name, topOfPage, visibility);
        // Create settings
        for (Map.Entry<String, String> setting : settings.entrySet())
        {
            pageCompSettingRepository.create(new PageComponentKey(
                    pageComp.getId()).getGuid(),
                    setting.getKey(),
                    setting.getValue());
        }
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    /** Creation of a component and its item extension within a page */
    private PageComponent createComponent(final PageKey pageKey,
            final String componentType, final String name, boolean topOfPage, ComponentVisibility visibility)
            throws NoSuchObjectException
    {
        final FolderLockManager folderLockManager = FolderLockManager.getInstance();
        PageComponent pageComp = null;
        FolderLockManager.MonitorLock monitorLock = null;
        try
        {
        	// Locks the page's folder path for the whole shift-and-insert, so two components added
        	// at the same time cannot get the same position.
        	monitorLock = folderLockManager.acquireMonitorLock(coreService.getFolderPath(pageKey));
            monitorLock.lock();

            // Top-of-page inserts shift every existing component down by one before the new one
            // takes position 0. Example: orders 0, 1, 2 become 1, 2, 3, and the new component gets
            // 0.
            if (topOfPage)
            {
                Collection compLocals = pageCompRepository.findPageComponents(pageKey
                        .getGuid());
                for (Object compLocal : compLocals)
                {
                    PageComponent pageComponentLocal = (PageComponent) compLocal;
                    pageComponentLocal.setDisplayOrder(pageComponentLocal
                            .getDisplayOrder() + 1);
                }
                pageComp = pageCompRepository.create(componentType, 0,
                        visibility.getCode());
            }
            else
            {
                // Otherwise the new component goes after the highest current order.
                pageComp = pageCompRepository.create(componentType,
                        getNextComponentDisplayPosition(pageKey), visibility.getCode());
            }

            // The item extension is created under the page folder with the row id as its key and
            // the given name as its title.
            final IFolder folder = coreService.getFolderHandle(pageKey);
            coreService.createItemExtension(new PageComponentKey(pageComp.getId()),
                    folder, name);
            // Returning inside the try still runs the finally block, so the lock is released on
            // success and on failure.
            return pageComp;
        }
        finally
        {
            if (monitorLock != null)
            {
                monitorLock.unlock();
            }
        }
    }

    private int getNextComponentDisplayPosition(final PageKey pageKey)
    {

        // Starting at -1 makes an empty page give position 0. Example: orders {0, 1, 4} give 5;
        // gaps are not filled.
        int maxDisplay = -1;
        try
        {
            Collection pageComps = pageCompRepository.findPageComponents(pageKey
                    .getGuid());
            for (Object pageComp : pageComps)
            {
                PageComponent pageComponentLocal = (PageComponent) pageComp;
                int display = pageComponentLocal.getDisplayOrder();
                if (display > maxDisplay)
                {
                    maxDisplay = display;
                }
            }
        }
        catch (Exception e)
        {}

        return maxDisplay + 1;

    }

    /** Translate the database row to a PageComponentSettingDO object. */
    private PageComponentSettingDO getPageComponentSetting(
            PageComponentSetting pageCompSetting)
    {
        // A field-by-field copy of the row; the value stays the stored-file id, as in the
        // database.
        PageComponentSettingDO pageCompSettingDO = new PageComponentSettingDO();
        pageCompSettingDO.setId(new PageComponentSettingKey(pageCompSetting
                .getId()));
        pageCompSettingDO.setComponentId(pageCompSetting.getComponentId());
        pageCompSettingDO.setSettingKey(pageCompSetting.getSettingKey());
        pageCompSettingDO.setSettingValue(pageCompSetting.getSettingValue());
        return pageCompSettingDO;
    }

    /**
     * Retrieve a page component setting data.
     * 
     * @param pageCompSettingId
     *            The composite primary key for the page component setting.
     * @return The page component setting.
     */
    public PageComponentSettingDO getPageComponentSetting(PageComponentSettingKey pageCompSettingId)
            throws NoSuchObjectException
    {
        try
        {

            // A missing row becomes an unchecked SfSystemException.
            PageComponentSetting pageCompLocal = pageCompSettingRepository
                    .find(pageCompSettingId.getGuid());
            return getPageComponentSetting(pageCompLocal);
        }
        catch (final NoResultException e)
        {
            throw new SfSystemException(e);
        }
    }

    /** Translate the database row to a PageComponentDO object. */
    private PageComponentDO getPageComponent(PageComponent pageComp)
    {
        // Raw storage is needed to load html text for html and metrics components.
        final RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage();
        final PageComponentDO pageCompDO = new PageComponentDO();
        try
        {
            // Copies item data such as title, folder id and version from the component's item
            // record.
            coreService.copyItemData(pageCompDO, coreService.getItemHandle(new PageComponentKey(
                    pageComp.getId())));
            String compType = pageComp.getComponentType();
            pageCompDO.setComponentType(compType);
            // A null title becomes an empty string, so callers can use it without a null check.
            if (pageCompDO.getTitle() == null)
            {
                pageCompDO.setTitle("");
            }
            Collection<PageComponentSetting> settings = pageCompSettingRepository
                    .findByPageComponentId(pageComp.getId());
            ArrayList<PageComponentSettingDO> settingList = new ArrayList<PageComponentSettingDO>();
            for (Object setting : settings)
            {
                PageComponentSettingDO settingDO = getPageComponentSetting((PageComponentSetting) setting);
                // For html components every setting is treated as an html content pointer; for
                // metrics only "htmlFile" is. Each such setting's value is converted to a raw-file
                // id, and the text is loaded as utf-8.
                if ("html".equals(compType) ||
                        ("metrics".equals(compType) &&
                                "htmlFile"
                                        .equals(settingDO.getSettingKey())))
                {
                    // This changes the value held in the returned data object, so it differs from
                    // the row: raw-file id here, stored-file id in the database.
                    convertPageComponentSetting(settingDO);
                    try
                    {
                        pageCompDO.setReadOnlyTextSource(rawFileStorage
                                .getFileText(new GuidKey(
                                        settingDO.getSettingValue()),
                                        "utf-8"));
                    }
                    catch (IOException e)
                    {
                        throw new SfSystemException(
                                "Unable to load page html component contents",
                                e);
                    }
                }
                // Every setting is returned, converted or not.
                settingList.add(settingDO);
            }
            pageCompDO.setSettings(settingList);
            // The visibility code comes from the component row, not the item record.
            pageCompDO.setVisibility(pageComp.getVisibility());
            return pageCompDO;
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
        catch (NoResultException e)
        {
            throw new SfSystemException(e);
        }

    }

    /**
     * Replaces the stored file id in the setting value with the id of its raw
     * file.
     * 
     * @param settingDO
     * @return the given setting
     * @throws NoSuchObjectException
     */
    private PageComponentSettingDO convertPageComponentSetting(
            final PageComponentSettingDO settingDO)
            throws NoSuchObjectException
    {
        // Replaces the value in place with the raw-file id of the stored file, and fails if no
        // stored file has that id.
        StoredFileDO storedFileDO = fileStorageService.getStoredFileData(new StoredFileKey(
                settingDO.getSettingValue()));
        settingDO.setSettingValue(storedFileDO.getRawFileId().getGuid());
        return settingDO;

    }

    /**
     * Gets all the components for this page.
     * 
     * Note! this method puts components to the page component cache
     * 
     * @param pageId
     *            Composite primary key.
     * @return List of components.
     */
    public PageComponentDO[] getPageComponentData(PageKey pageId)
    {
        // May return a list cached before a recent change; use
        // getPageComponentDataWithVersionCheck when freshness matters.
        return getPageComponentCache(pageId, false).getComponents();
    }

    /**
     * Gets all the components for this page, gets the latest version from the
     * database.
     * 
     * Note! this method puts components to the page component cache
     * 
     * @param pageId
     *            Composite primary key.
     * @return List of components.
     */
    public PageComponentDO[] getPageComponentDataWithVersionCheck(PageKey pageId)
    {
        // Compares the cached version with the page's current folder version and rebuilds on
        // mismatch.
        return getPageComponentCache(pageId, true).getComponents();
    }


    /**
     * Get the cached PageCache object which has the components in a
     * PageComponentDO array associated with a version #. If the caller wants to
     * check live version of the page, set the versionCheck flag true.
     * 
     * @param pageId
     * @param versionCheck
     * @return
     */
    public PageCache getPageComponentCache(PageKey pageId, boolean versionCheck)
    {
        PageCache pageCache = (PageCache) cacheService.getCachedObject("PageComponentCache",
                pageId);

        // -1 marks the version as not yet read, so it is fetched at most once per call.
        int version = -1;

        // Without a version check, any cached entry is returned as is.
        if (pageCache != null && versionCheck)
        {
            version = getPageVersion(pageId);
            if (version != pageCache.getVersion())
            {
                smLogger.debug("cache for page components didn't have the latest version of the page");
                pageCache = null;
            }
        }

        if (pageCache == null)
        {
            // Get version only when needed
            if (version == -1)
            {
                // The version is read before the query, so a change committed during the query
                // leaves an older version tag, and the next checked read refetches.
                version = getPageVersion(pageId);
            }

            long startTime = System.currentTimeMillis();
            Collection pageComps = null;
            pageComps = pageCompRepository.findPageComponents(pageId.getGuid());
            // The array is indexed by display order, so this relies on orders being exactly
            // 0..n-1. An order of n or more throws ArrayIndexOutOfBoundsException, and a repeated
            // order leaves a null slot.
            PageComponentDO[] components = new PageComponentDO[pageComps.size()];
            if (pageComps != null)
            {
                for (Iterator it = pageComps.iterator(); it.hasNext();)
                {
                    PageComponent pageComponentLocal = (PageComponent) it
                            .next();
                    PageComponentDO comp = getPageComponent(pageComponentLocal);
                    components[pageComponentLocal.getDisplayOrder()] = comp;
                }
            }

            if (smLogger.isDebugEnabled())
            {
                long elapsed = System.currentTimeMillis() - startTime;
                smLogger.debug("PCE: Retrieving all components for "
                        + pageId.getGuid() + " took " + elapsed + " ms");
            }

            // The entry pairs the components with the version read above and replaces any older
            // entry for the page.
            pageCache = new PageCache(components, version);
            cacheService.putCachedObject("PageComponentCache", pageId,
                    pageCache);
        }

        return pageCache;
    }

    /**
     * Get the version number of the page.
     * 
     * @param pageId
     * @return
     */
    private int getPageVersion(PageKey pageId)
    {
        try
        {
            // The page's folder version is bumped by setFolderMetaData in
            // updatePageVersionAndNotifyPageUpdate, which makes cached component lists for the
            // page outdated.
            return ((Folder) coreService.getFolderHandle(pageId)).getVersion();
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }

    }

    /**
     * Sets the display order for the given set of components.
     * 
     * The current display order will be set according to the order of the
     * passed components array (the first component to be #0). Components which
     * are not in the array are placed after them, keeping their relative
     * order.
     * 
     * @param components
     *            Components in the following order
     *            FirstComponent, SecondComponent,... N-th Component
     */
    public void setComponentDisplayOrder(PageKey pageKey,
            final PageComponentDO[] components, boolean notifyReorder)
            throws NoSuchObjectException
    {

        // A null array changes nothing and sends no event.
        if (components == null)
        {
            return;
        }

        final Set componentSet = new HashSet();

        componentSet.add(Arrays.asList(components));

        final FolderLockManager folderLockManager = FolderLockManager.getInstance();
        FolderLockManager.MonitorLock monitorLock = null;
        try
        {
        	// Locks the page's folder path, the same path createComponent locks, so ordering and
        	// inserts do not interleave.
        	monitorLock = folderLockManager.acquireMonitorLock(coreService.getFolderPath(pageKey));
            monitorLock.lock();

            Collection compLocals;
            try
            {
                // If the components cannot be listed, the map stays empty and no order is changed.
                compLocals = pageCompRepository.findPageComponents(pageKey.getGuid());
            }
            catch (Exception e)
            {
                compLocals = new ArrayList();
            }

            // Maps component key to row, so components passed in the array can be matched and the
            // rest found afterwards.
            Map keyToCompLocalMap = new HashMap();
            for (Iterator it = compLocals.iterator(); it.hasNext();)
            {
                PageComponent pageComponentLocal = (PageComponent) it.next();
                keyToCompLocalMap.put(
                        new PageComponentKey(pageComponentLocal.getId()),
                        pageComponentLocal);
            }

            int display = 0;

            // Display order will always be equal to the order of the page array
            for (PageComponentDO component : components)
            {
                // A component from another page throws; orders already set in this loop are not
                // undone here.
                if (!component.getFolderId().equals(pageKey))
                {
                    throw new SfSystemException(
                            "Setting display order on a component in a wrong page");
                }

                // Removing from the map means a key given twice gets a position only once, and a
                // key with no row takes no position. Example: rows A0, B1, C2, D3 with array [C,
                // A] give C 0 and A 1.
                final PageComponent pageComp = (PageComponent) keyToCompLocalMap.remove(component.key());
                if (pageComp != null)
                {
                    pageComp.setDisplayOrder(display++);
                }
            }

            // Now sort the rest (the unspecified components)
            final List sortedNewCompList = new LinkedList(
                    keyToCompLocalMap.values());

            // Unlisted components keep their old relative order; equal orders are broken by the
            // integer after the first mPrefixLen characters of the id. Continuing the example,
            // B(1) and D(3) become B 2 and D 3.
            Collections.sort(sortedNewCompList, new Comparator()
            {
                private int mPrefixLen = PageComponentType.getType().getObjectTypeName().length();

                @Override
                public int compare(Object o1, Object o2)
                {
                    PageComponent page1 = (PageComponent) o1;
                    PageComponent page2 = (PageComponent) o2;
                    if (page1.getDisplayOrder() != page2.getDisplayOrder())
                    {
                        // sort by order
                        return (page1.getDisplayOrder() < page2
                                .getDisplayOrder()) ? -1 : 1;
                    }
                    else
                    {
                        // sort by creation time, assume that the key itself
                        // represents it
                        return (Integer.parseInt(page1.getId().substring(
                                mPrefixLen)) < Integer.parseInt(page2.getId()
                                .substring(mPrefixLen))) ? -1 : 1;
                    }
                }
            });

            // Unlisted components take the positions right after the listed ones.
            for (int i = 0; i < sortedNewCompList.size(); i++)
            {
                PageComponent pageCompLocal = (PageComponent) sortedNewCompList.get(i);
                pageCompLocal.setDisplayOrder(display++);
            }

            if (notifyReorder)
            {
                // Writing the unchanged page metadata bumps the page version, which makes cached
                // component lists outdated, and the reorder event follows.
                PageDO originalPageData = getPageData(pageKey, false);
                coreService.setFolderMetaData(originalPageData);
                FolderEvent.notifyReorderItem(originalPageData);
            }
        }
        catch (VersionMismatchException e)
        {
            throw new SfSystemException(e);
        }
        finally
        {
            if (monitorLock != null)
            {
                monitorLock.unlock();
            }
        }
    }

    /**
     * Copy the pages, their components and the project attachments from the
     * source project to the target project.
     * 
     * @param sourceProjectKey
     * @param targetProjectKey
     * @throws NoSuchObjectException
     * @throws ObjectAlreadyExistsException
     */
    public void copyApplicationItems(final ProjectKey sourceProjectKey,
            final ProjectKey targetProjectKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException
    {
        // The target project path is used to rebuild parent paths of pages whose parent is not
        // itself a copied page.
        final ProjectPath targetProject = coreService.getProjectPath(targetProjectKey);

        // The source project may have no home page, in which case no home page mapping is cached.
        final PageKey sourceHomeKey = getProjectHomeKey(sourceProjectKey);
        // A null guid never equals a page id below, so no home page mapping is cached.
        final String homePageId = sourceHomeKey == null ? null : sourceHomeKey.getGuid();

        // Old to new page mapping
        final Map pageKeyMap = new HashMap();
        // pageCache maps path strings and pageMap maps page guids, both from source to target;
        // they are published for the later reference-rewriting steps.
        final Map pageCache = new HashMap();
        final Map pageMap = new HashMap();

        boolean notFound = true;

        // Pages come ordered by creation date and id, so a parent page is copied before its
        // children and its new path is already in pageKeyMap.
        final PageList pageList = PageListQuery.executeQueryOrderbyCreateDateAndId(sourceProjectKey);

        for (int i = 0; i < pageList.size(); i++)
        {
            final PageRow pageRow = pageList.get(i);
            FolderPath parentFolder = (FolderPath) pageKeyMap.get(pageRow
                    .getParentFolderPath());
            // A parent that is not a copied page, such as the page application folder, is resolved
            // by the same path string inside the target project.
            if (parentFolder == null)
            {
                parentFolder = new FolderPath(targetProject,
                        pageRow.getParentFolderPathString());
            }

            // The source page's free-form flag is not passed; the copy is free-form only when its
            // new parent page is free-form.
            final PageDO pageDO = createPage(targetProjectKey, parentFolder,
                    pageRow.getTitle(), pageRow.getVisible());
            // Components are copied right after their page, before the next page is created.
            copyPageComponents(pageRow.getId(), pageDO.key(),
                    sourceProjectKey, targetProjectKey);
            pageKeyMap.put(pageRow.getPath(), pageDO.getPath());
            pageCache.put(pageRow.getPathString(), pageDO.getPath().getFolderPathString());
            pageMap.put(pageRow.getId().getGuid(), pageDO.getId().getGuid());
            // The copy of the source home page is cached once under the two project guids joined
            // together; the flag avoids repeating the check after it is found.
            if (notFound && pageRow.getId().getGuid().equals(homePageId))
            {
                cacheService.putCachedObject(
                        "TemplatedProjectHomePageIdCache",
                        sourceProjectKey.getGuid() + targetProjectKey.getGuid(),
                        pageDO.getId().toString());
                notFound = false;
            }
        }

        // Cache cloned pages for further page/item references cloning
        cacheService.putCachedObject("TemplatedPageCache",
                sourceProjectKey.getGuid() + targetProjectKey.getGuid(),
                pageCache);
        // The source-to-target page guid map is handed to CoreUtil together with both project
        // keys.
        CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, pageMap);

        // Now copy the project attachments.
        final RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage();
        final List<AttachmentData> attachmentList = attachmentService.listAttachments(
                sourceProjectKey, false);
        for (int i = 0; i < attachmentList.size(); i++)
        {
            final AttachmentData attachmentRow = attachmentList.get(i);
            try
            {
                final GuidKey guidKey = rawFileStorage.copyStoredFile(new GuidKey(
                        attachmentRow.getRawFileId()));
                final StoredFileDO storedFileDO = fileStorageService.createStoredFile(
                        guidKey, attachmentRow.getFileName(),
                        attachmentRow.getMimeType(),
                        attachmentRow.getFileSize());
                attachmentService.createAttachment(targetProjectKey, storedFileDO.key());
            }
            catch (IOException e)
            {
                // A copy failure is only logged, and the loop continues with the next attachment.
                smLogger.warn("Faild to copy project logo from "
                        + sourceProjectKey.getGuid() + " to "
                        + targetProjectKey.getGuid());
            }
        }
    }


    private void copyPageComponents(PageKey oldPageKey,
            PageKey newPageKey, ProjectKey sourceProjectKey,
            ProjectKey targetProjectKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException
    {
        // Source content is read through a RawFileStorage built directly on the configured storage
        // directory.
        final ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
        final File fileStorageRoot = new File(
                configurationDO.getFileStorageLocation());
        // Maps source object guids to their clones; filled by the template copy steps and read
        // here under the two project guids joined together.
        Map<String, String> objectsMap = (Map<String, String>) cacheService.getCachedObject(
                "TemplatedObjectsCache",
                sourceProjectKey.getGuid() + targetProjectKey.getGuid());

        // Components come in display order, from the component cache.
        PageComponentDO[] pageComponents = getPageComponentData(oldPageKey);
        // Keys of html components created in the target project are collected across pages and
        // stored back at the end, for transformHtmlLinks to rewrite their links.
        List htmlPages = (List) cacheService.getCachedObject(
                "TemplateHtmlPageCache",
                targetProjectKey.getGuid());
        if (htmlPages == null)
        {
            htmlPages = new ArrayList();
        }

        for (int i = 0; i < pageComponents.length; i++)
        {
            final String type = pageComponents[i].getComponentType();

            // Only the first component goes to the top; the others are appended, so the copy keeps
            // the source order.
            final boolean topOfPage = i == 0;

            if (type.equals("news"))
            {
                createNewsComponent(newPageKey, pageComponents[i].getTitle(),
                        topOfPage,
                        ComponentVisibility
                                .getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("html"))
            {
                // The first setting of an html component holds its content pointer, already
                // converted to a raw-file id by getPageComponent.
                final PageComponentSettingDO settingDO = pageComponents[i].getSettings()
                        .get(0);
                String pageSource = null;
                final RawFileStorage fileStorage = new RawFileStorage(
                        fileStorageRoot);
                try
                {
                    pageSource = fileStorage.getFileText(new GuidKey(
                            settingDO.getSettingValue()),
                            "utf-8");
                }
                catch (IOException e)
                {
                    throw new SfSystemException(
                            "Unable to load page html component contents", e);
                }
                // The content is stored again as a new file, so the copy does not share files with
                // the source.
                PageComponentDO htmlComponent = createHtmlComponent(newPageKey,
                        pageComponents[i].getTitle(), pageSource, topOfPage,
                        ComponentVisibility
                        .getVisibilityFromId(pageComponents[i].getVisibility()));
                htmlPages.add(htmlComponent.key().getGuid());
            }
            else if (type.equals("metrics"))
            {
                final NamedValues clonedMetricProperties = new NamedValues();
                // The properties are copied under the same keys, with values replaced by their
                // clone ids when the objects map has them; the content setting is returned
                // separately.
                PageComponentSettingDO htmlFileSettingDO = setClonedMetricProperties(
                        sourceProjectKey, pageComponents[i].getSettings(),
                        clonedMetricProperties, objectsMap);

                String pageSource = "";
                // if cloning to template, do not clone content
                final ProjectPath targetProjectPath = coreService.getProjectPath(targetProjectKey);
                // For a target whose project path starts with "templates." the content is left
                // empty.
                if (!targetProjectPath.getProjectPathString().startsWith("templates."))
                {
                    pageSource = getFileContent(fileStorageRoot, htmlFileSettingDO.getSettingValue());
                }
                createLifeCycleMetricComponent(newPageKey, pageComponents[i].getTitle(),
                        pageSource, topOfPage, clonedMetricProperties,
                        ComponentVisibility.getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("documents"))
            {
                // The first setting holds the document folder path; it is mapped to the path of
                // its clone in the target project.
                final PageComponentSettingDO settingDO = pageComponents[i].getSettings()
                        .get(0);
                String documentFolderPath = settingDO.getSettingValue();
                String clonedDocumentFolderPath = null;
                if (documentFolderPath != null)
                {
                    try
                    {
                        // Map the source document folder to its clone
                        FolderKey folderKey = coreService.getExistingFolderKey(FolderPath.createFolderPathFromString(documentFolderPath));
                        String clonedDocumentFolderGuid = objectsMap.get(folderKey.getGuid());
                        FolderPath clonedDocumentFolder = coreService.getFolderPath(coreService.getFolderKey(clonedDocumentFolderGuid));
                        clonedDocumentFolderPath = clonedDocumentFolder.toStringFolderPath();
                    }
                    catch (NoSuchObjectException e)
                    {
                        // Ignore if path doesn't exist
                    }
                }
                createDocumentsComponent(newPageKey,
                        pageComponents[i].getTitle(), clonedDocumentFolderPath,
                        topOfPage,
                        ComponentVisibility
                                .getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("graphs"))
            {
                createGraphComponent(newPageKey, pageComponents[i].getTitle(),
                        topOfPage,
                        ComponentVisibility
                                .getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("tracker"))
            {
                // Tracker components have two settings in no fixed order, so the first is checked
                // by key and the other is taken as the second.
                final PageComponentSettingDO settingDO = pageComponents[i].getSettings()
                        .get(0);
                PageComponentSettingDO countSettingDO;
                PageComponentSettingDO searchSettingDO;
                if ("trackerCount".equals(settingDO
                        .getSettingKey()))
                {
                    countSettingDO = settingDO;
                    searchSettingDO = pageComponents[i].getSettings()
                            .get(1);
                }
                else
                {
                    searchSettingDO = settingDO;
                    countSettingDO = pageComponents[i].getSettings()
                            .get(1);
                }
                String trackerSearches = searchSettingDO.getSettingValue();
                List clonedTrackerSearchesList = new ArrayList();
                // Only searches with a clone id are kept; the count is copied unchanged.
                cloneTrackerSearches(objectsMap, trackerSearches,
                        clonedTrackerSearchesList);
                createTrackerComponent(newPageKey,
                        pageComponents[i].getTitle(),
                        (String[]) clonedTrackerSearchesList.toArray(new String[0]),
                        countSettingDO.getSettingValue(), topOfPage,
                        ComponentVisibility
                                .getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("wiki"))
            {
                final PageComponentSettingDO settingDO = pageComponents[i].getSettings()
                        .get(0);
                String wikiTopic = settingDO.getSettingValue();
                createWikiComponent(newPageKey,
                        pageComponents[i].getTitle(),
                        wikiTopic, topOfPage,
                        ComponentVisibility
                                .getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("subprojects"))
            {
                final PageComponentSettingDO settingDO = pageComponents[i].getSettings()
                        .get(0);
                String count = settingDO.getSettingValue();
                createSubprojectsComponent(newPageKey,
                        pageComponents[i].getTitle(), count, topOfPage,
                        ComponentVisibility
                                .getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("chart"))
            {
                // Settings are grouped by key prefix in list order, so the n-th source, type and
                // label stay aligned as long as the rows are listed in that order. Sources with no
                // clone map to null.
                List settings = pageComponents[i].getSettings();
                List<String> sourceIds = new ArrayList<String>();
                List<String> types = new ArrayList<String>();
                List<String> labels = new ArrayList<String>();
                for (int s = 0; s < settings.size(); s++)
                {

                    PageComponentSettingDO settingDO = (PageComponentSettingDO) settings.get(s);
                    if (settingDO.getSettingKey().startsWith(
                            "chartConfSource_"))
                    {
                        sourceIds.add(objectsMap.get(settingDO.getSettingValue()));
                    }
                    else if (settingDO.getSettingKey().startsWith(
                            "chartConfType_"))
                    {
                        types.add(settingDO.getSettingValue());
                    }
                    else if (settingDO.getSettingKey().startsWith(
                            "chartConfLabel_"))
                    {
                        labels.add(settingDO.getSettingValue());
                    }
                }
                createChartComponent(newPageKey,
                        pageComponents[i].getTitle(),
                        sourceIds.toArray(new String[sourceIds.size()]),
                        types.toArray(new String[types.size()]),
                        labels.toArray(new String[labels.size()]), topOfPage,
                        ComponentVisibility
                        .getVisibilityFromId(pageComponents[i].getVisibility()));
            }
            else if (type.equals("IntegratedApplication"))
            {
                // Reads the link, parameter list and item count by key; any that is missing stays
                // null.
                List pageSettings = pageComponents[i].getSettings();
                String sourceLinkId = null;
                String contentString = null;
                String noOfItems = null;

                for (int j = 0; j < pageSettings.size(); j++)
                {
                    PageComponentSettingDO settingDO = (PageComponentSettingDO) pageSettings.get(j);

                    if (settingDO.getSettingKey().equals(
                            "intAppNoOfItems"))
                    {
                        noOfItems = settingDO.getSettingValue();
                    }
                    else if (settingDO.getSettingKey().equals(
                            "intAppLink"))
                    {
                        sourceLinkId = settingDO.getSettingValue();
                    }
                    else if (settingDO.getSettingKey().equals(
                            "intAppParamName"))
                    {
                        contentString = settingDO.getSettingValue();
                    }
                }
                String[] content = null;
                if (contentString != null)
                {
                    // The parameter names are split on commas; values that held commas were stored
                    // with those commas replaced by a marker, so they come back as one entry each.
                    content = contentString.split(",");
                }

                // The source link leads to a pluggable component id; the copy is made only when
                // that component is enabled, using its link in the target project.
                String plugId = pluggableService.getPlugIdByLinkId(sourceLinkId);
                PluggableComponentDO plugDo = pluggableService.getPluggableAppData(
                        new PluggableComponentKey(plugId));
                if (plugDo.getEnabled())
                {
                    String targetLinkId = pluggableService.getLinkIdByProjectAndPlugId(
                            targetProjectKey.getGuid(),
                            plugId);
                    createIntegratedAppPageComponent(newPageKey,
                            pageComponents[i].getTitle(),
                            targetLinkId,
                            content,
                            topOfPage,
                            ComponentVisibility
                                    .getVisibilityFromId(pageComponents[i].getVisibility()),
                            noOfItems);
                }
            }
        }

        // Cache template html pages for further urls replacing
        cacheService.putCachedObject("TemplateHtmlPageCache",
                targetProjectKey.getGuid(),
                htmlPages);
    }


    private PageComponentSettingDO setClonedMetricProperties(
            ProjectKey sourceProjectKey, List settings,
            NamedValues clonedMetricProperties, Map<String, String> objectsMap)
            throws NoSuchObjectException
    {
        PageComponentSettingDO htmlFileSettingDO = null;
        for (Object objectDO : settings)
        {
            PageComponentSettingDO settingDO = (PageComponentSettingDO) objectDO;
            // The "htmlFile" setting is both returned and added to the properties;
            // createLifeCycleMetricComponent later skips it by key.
            if ("htmlFile".equals(settingDO.getSettingKey()))
            {
                htmlFileSettingDO = settingDO;
            }
            String sourceSettingValue = settingDO.getSettingValue();
            // A value that is a source object id is replaced by its clone id; any other value is
            // copied as is.
            if (objectsMap.containsKey(sourceSettingValue))
            {
                clonedMetricProperties.put(settingDO.getSettingKey(), objectsMap.get(settingDO.getSettingValue()));
            }
            else
            {
                clonedMetricProperties.put(settingDO.getSettingKey(), settingDO.getSettingValue());
            }
        }
        return htmlFileSettingDO;
    }


    private String getFileContent(File fileStorageRoot, String rawFileId) throws NoSuchObjectException
    {
        // Reads directly from the configured storage directory; a missing or unreadable file
        // becomes SfSystemException.
        final RawFileStorage fileStorage = new RawFileStorage(
                fileStorageRoot);
        try
        {
            return fileStorage.getFileText(
                    new GuidKey(rawFileId),
                    "utf-8");
        }
        catch (IOException e)
        {
            throw new SfSystemException(
                    "Unable to load lifecycle metric component contents", e);
        }
    }


    /**
     * Adds the ids of the cloned searches for the given comma separated
     * search ids to the given list.
     * 
     * @param objectsMap
     * @param trackerSearches
     * @param clonedTrackerSearchesList
     */
    private void cloneTrackerSearches(Map<String, String> objectsMap, String trackerSearches, List clonedTrackerSearchesList)
    {
        // A null string adds nothing. Example: "s1, s2" with the map {s1 -> t1} adds only t1;
        // empty or missing clone ids are dropped.
        if (trackerSearches != null)
        {
            String[] sharedSearches = trackerSearches.split(",");
            for (String search : sharedSearches)
            {
                String clonedSearchId = objectsMap.get(search.trim());
                if (!StringUtil.isEmpty(clonedSearchId))
                {
                    clonedTrackerSearchesList.add(clonedSearchId);
                }
            }
        }
    }

    /**
     * The chart source to store for a folder id: the id itself when it names a tracker or planning
     * folder of the page's project, else "". A folder in another project, or one that cannot be
     * found, is stored as an empty source; the chart's type and label are still stored.
     */
    private String chartSourceOfProject(String folderId, ProjectPath pageProjectPath)
    {
        if (StringUtil.isEmpty(folderId))
        {
            // A null or empty id is returned unchanged, so it is stored as given.
            return folderId;
        }
        FolderKey folderKey;
        // Ids with the planning prefix are read as planning folders; every other id is treated as
        // a tracker.
        if (folderId.startsWith(PREFIX_PLANNING))
        {
            folderKey = new PlanningFolderKey(folderId);
        }
        else
        {
            folderKey = new TrackerKey(folderId);
        }
        try
        {
            // Only a folder whose project path equals the page's project keeps its id.
            if (!coreService.getFolderPath(folderKey).getProjectPath().equals(pageProjectPath))
            {
                return "";
            }
        }
        catch (NoSuchObjectException e)
        {
            // This is probably a bogus folderId, don't die
            return "";
        }
        return folderId;
    }

    public PageComponentDO createChartComponent(final PageKey pageKey,
            final String compName, final String[] folderIds,
            final String[] chartTypes, final String[] chartLabels,
            boolean topOfPage, ComponentVisibility visibility) throws NoSuchObjectException
    {
        // The component row is created before the folder ids are checked; ids from other projects
        // become empty sources instead of failing.
        PageComponent pageComp = createComponent(pageKey,
                "chart", compName, topOfPage, visibility);

        FolderPath pageFolderPath = coreService.getFolderPath(pageKey);
        ProjectPath pageProjectPath = pageFolderPath.getProjectPath();
        // Three settings are written per chart, numbered from 1. Example: two folder ids give
        // chartConfSource_1, chartConfType_1, chartConfLabel_1, then the same keys with _2.
        // chartTypes and chartLabels must be at least as long as folderIds.
        for (int i = 0; i < folderIds.length; i++)
        {
            // Do not allow cross project folderId's
            String folderId = chartSourceOfProject(folderIds[i], pageProjectPath);

            // Chart indexes start at 1
            int chartIndex = i + 1;
            pageCompSettingRepository.create(new PageComponentKey(
                    pageComp.getId()).getGuid(),
                    "chartConfSource_" + chartIndex, folderId);

            pageCompSettingRepository.create(new PageComponentKey(
                    pageComp.getId()).getGuid(),
                    "chartConfType_" + chartIndex, chartTypes[i]);

            pageCompSettingRepository.create(new PageComponentKey(
                    pageComp.getId()).getGuid(),
                    "chartConfLabel_" + chartIndex, chartLabels[i]);
        }

        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }

    /**
     * @param folderIds
     *            IDs of the folders to pull charting data from
     * @param chartTypes
     *            Types of charts to produce
     * @param chartLabels
     *            Labels to be used for each chart
     */
    public void setChartComponentData(PageComponentDO pageComponent,
            String[] folderIds, String[] chartTypes, String[] chartLabels)
            throws NoSuchObjectException, FieldValueLengthException,
            VersionMismatchException
    {

        // Any other component type is rejected before anything is written.
        if (!"chart".equals(
                        pageComponent.getComponentType()))
        {
            throw new SfSystemException("Invalid component type");
        }

        // A null folderIds means zero charts, so the reconcile step removes every chart setting.
        // Folder ids from another project, or unknown ones, are stored as empty sources, as in
        // createChartComponent.
        final int numCharts = (folderIds == null ? 0 : folderIds.length);
        // The page's project is resolved once and used to check every folder id.
        final ProjectPath pageProjectPath = coreService.getFolderPath(pageComponent.getFolderId())
                .getProjectPath();
        final List<PageComponentSettingDO> pageSettingList = new ArrayList<PageComponentSettingDO>();
        for (int i = 0; i < numCharts; i++)
        {
            // Chart indexes start at 1
            final int chartIndex = i + 1;
            final PageComponentSettingDO setting = new PageComponentSettingDO();
            setting.setSettingKey("chartConfSource_" + chartIndex);
            setting.setSettingValue(chartSourceOfProject(folderIds[i], pageProjectPath));
            pageSettingList.add(setting);

            final PageComponentSettingDO setting2 = new PageComponentSettingDO();
            setting2.setSettingKey("chartConfType_" + chartIndex);
            setting2.setSettingValue(chartTypes[i]);
            pageSettingList.add(setting2);

            final PageComponentSettingDO setting3 = new PageComponentSettingDO();
            setting3.setSettingKey("chartConfLabel_" + chartIndex);
            setting3.setSettingValue(chartLabels[i]);
            pageSettingList.add(setting3);

        }

        // The list replaces all settings. Because chart settings are reconciled by key, dropping
        // from three charts to one removes the keys ending in _2 and _3.
        pageComponent.setSettings(pageSettingList);
        // Saves through the general path, which also writes item data, sends the update event and
        // bumps the page version.
        setPageComponentData(pageComponent);
    }

    /**
     * Moves a page to a new location.
     * 
     * 
     * @param pageFolderPath
     *            The path of the folder to move.
     * @param newParentFolderPath
     *            The path of the folder under which pageFolderPath will be
     *            moved.
     * @throws RBACPermissionDeniedException
     *             Raised if the user does not have sufficient privileges to
     *             perform this action.
     */
    public void movePage(final FolderPath pageFolderPath,
            final FolderPath newParentFolderPath)
            throws RBACPermissionDeniedException
    {
        try
        {
            final FolderKey pagefolderId = coreService.getFolderKey(pageFolderPath);
            final FolderKey destFolderId = coreService.getFolderKey(newParentFolderPath);

            // Read before the move so the move event can carry the old parent and path.
            final FolderDO originalFolderDO = coreService.getFolderData(pagefolderId);

            // First make sure we have access to move
            final FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(pageFolderPath.getProjectPath());
            final Operation editOp = PageType.CATEGORY_EDIT.EDIT_PAGE;
            // Moving needs edit permission on the page's current parent.
            accessControlService.checkPermissionOnPath(pageFolderPath.getParentFolderPath(), editOp);
            Operation createOp = PageType.CATEGORY_CREATE.CREATE_PAGE;
            // Moving to the top level checks the application folder's create-page operation;
            // moving under another page checks the page type's create operation.
            if (pageAppFolderPath.equals(newParentFolderPath))
            {
                createOp = PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE;
            }

            // check permission on destination folder in the destination project
            // and object type
            accessControlService.checkPermission(
                    newParentFolderPath.getProjectPath(), createOp,
                    newParentFolderPath);

            // Move
            coreService.moveFolderWithSubstitution(pagefolderId, destFolderId);

            // Read again by id after the move so the event reports the new location.
            final FolderDO updatedFolderDO = coreService.getFolderData(originalFolderDO.getId());
            FolderEvent.notifyMove(originalFolderDO, updatedFolderDO);


        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
    }

    // Image attachment related methods

    public AttachmentDO addImage(ProjectKey projectId, StoredFileDO attachment)
            throws NoSuchObjectException
    {
        // Images are stored as attachments of the page application folder

        final ProjectPath projectPath = coreService.getProjectPath(projectId);
        final FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        final FolderKey pageAppFolderKey = coreService.getFolderKey(pageAppFolderPath);

        // The stored file becomes an attachment of the project's page application folder, which
        // listImages and copyImages read back.
        return attachmentService.createAttachment(pageAppFolderKey,
                attachment);
    }

    public List<AttachmentData> listImages(ProjectKey projectId)
            throws NoSuchObjectException
    {
        final ProjectPath projectPath = coreService.getProjectPath(projectId);
        final FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        final FolderKey pageAppFolderKey = coreService.getFolderKey(pageAppFolderPath);
        return attachmentService.listAttachments(pageAppFolderKey, false);
    }

    /**
     * copying images. <br>
     * change links inside html file pages.
     * 
     * @param sourceProjectKey
     */
    public void transformHtmlLinks(ProjectKey sourceProjectKey,
            ProjectDO targetProjectData, String[] contentChoices,
            boolean fromTemplate)
    {
        // Links to objects that stay in the source project and are not copied are rewritten to
        // this prefix plus the object id.
        String errorUrl = "href=\"/sf/page/do/objectNotCopied?objId=";

        ProjectPath sourceProjectPath;
        try
        {
            sourceProjectPath = coreService.getProjectPath(sourceProjectKey);
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }

        // get the html page components cloned into the target project

        final List htmlPageComponents = (List) cacheService.getCachedObject(
                "TemplateHtmlPageCache",
                targetProjectData.key().getGuid());

        // With no html components recorded for the target, there are no links to rewrite and no
        // images are copied.
        if (htmlPageComponents == null || htmlPageComponents.isEmpty())
        {
            return;
        }

        // Source to cloned object id mapping
        final Map objectsMap = (Map) cacheService.getCachedObject(
                "TemplatedObjectsCache",
                sourceProjectKey.getGuid() + targetProjectData.key().getGuid());

        Map<String, StoredFileDO> copiedImageMap = null;
        try
        {
            // The source page images are copied and attached to the target page application folder
            // before any html is rewritten.
            copiedImageMap = copyImages(sourceProjectKey);
            Set<String> keys = copiedImageMap.keySet();
            FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(targetProjectData.getPath());
            FolderKey pageAppFolderKey = coreService.getFolderKey(pageAppFolderPath);
            for (String image : keys)
            {
                StoredFileDO imageDO = copiedImageMap.get(image);
                attachmentService.createAttachment(pageAppFolderKey,
                        imageDO.getId());
            }
        }
        catch (ObjectAlreadyExistsException e)
        {
            throw new SfSystemException(e);
        }
        catch (IOException e)
        {
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }

        // we need to recreate page source
        final ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
        final File fileStorageRoot = new File(
                configurationDO.getFileStorageLocation());
        final RawFileStorage fileStorage = new RawFileStorage(
                fileStorageRoot);
        // Each recorded html component is loaded again; its first setting's value is the raw-file
        // id of its current content.
        for (int j = 0; j < htmlPageComponents.size(); j++)
        {
            final PageComponentKey htmlPageComponentKey = new PageComponentKey((String) htmlPageComponents.get(j));
            final PageComponentDO htmlPageComponentDO;
            try
            {
                htmlPageComponentDO = getPageComponentData(htmlPageComponentKey);
            }
            catch (NoSuchObjectException e)
            {
                throw new SfSystemException(e);
            }
            final PageComponentSettingDO settingDO = htmlPageComponentDO.getSettings()
                    .get(0);
            String pageSource;
            try
            {
                pageSource = fileStorage.getFileText(
                        new GuidKey(settingDO.getSettingValue()),
                        "utf-8");

            }
            catch (IOException e)
            {
                throw new SfSystemException(
                        "Unable to load page html component contents", e);
            }


            // regex for "/sf/go/[A-Za-z0-9]++\\?[A-Za-z0-9/\\\\s\\\\&]*\""
            // match begin a='/sf/go/U0\?reportId=FRS839\&btnRefresh="
            // match end a='/sf/go/FRS839"'
            String startingPattern = "[hH][rR][eE][fF]\\s*=\\s*\"/sf/go/[A-Za-z0-9]++";

            // Matches an href to /sf/go/ followed by an id, with or without a query string, and
            // with any letter case in "href".
            String fullPattern = startingPattern + "\\?[A-Za-z0-9/\\s\\&]*\"|\\\\s*>\"" + '|' +
                    startingPattern + "\"";
            Pattern p = Pattern.compile(fullPattern);
            Matcher matcher = p.matcher(pageSource);
            StringBuffer rewrittenSource = new StringBuffer();
            while (matcher.find())
            {
                final String match = matcher.group();
                String replace;
                int toReplacePosition;
                int startToReplacePosition;
                // Splitting on "/", "?" and '"' puts the id at index 4. Example: href="/sf/go/X1"
                // splits into "href=", "", "sf", "go", "X1".
                String[] splitted = match.split("[/\\?\"]");
                final String toReplace = splitted[4];
                // The first occurrence of the id in the match is replaced, and the rest of the
                // match, such as a query string, is kept.
                startToReplacePosition = match.indexOf(toReplace);
                toReplacePosition = startToReplacePosition + toReplace.length();
                replace = (String) objectsMap.get(toReplace);
                // Priority: a cloned object's id, then the source project id mapped to the target
                // project id, then an error link for objects in the source project that were not
                // copied.
                if (replace != null)
                {
                    matcher.appendReplacement(rewrittenSource,
                            match.substring(0, startToReplacePosition) + replace +
                                    match.substring(toReplacePosition));
                }
                else if (sourceProjectKey.getGuid().equals(toReplace))
                {
                    replace = targetProjectData.getId().getGuid();
                    matcher.appendReplacement(rewrittenSource,
                            match.substring(0, startToReplacePosition) + replace +
                                    match.substring(toReplacePosition));
                }
                else if (isInProject(sourceProjectKey, toReplace, contentChoices,
                        fromTemplate))
                {
                    // The error link replaces the whole match, so any query string is dropped.
                    matcher.appendReplacement(rewrittenSource, errorUrl + toReplace + "\"");
                }
            }
            // Matches that meet none of the cases are never passed to appendReplacement, so
            // appendTail or the next replacement copies them unchanged.
            matcher.appendTail(rewrittenSource);

            // replace image links if any.
            // search for '/sf/page/do/viewImage/<project path>/...'
            // and point it to the target project
            p = Pattern.compile(
                    "[sS][rR][cC]\\s*=\\s*\"/sf/page/do/viewImage/.*?\"");
            matcher = p.matcher(rewrittenSource.toString());

            rewrittenSource = new StringBuffer();
            while (matcher.find())
            {
                String replace;
                int toReplacePosition;
                int startToReplacePosition;
                String[] splitted;
                String toReplace;
                final String match = matcher.group();
                // Splitting on "/" puts the project path at index 5, after "src=\"", "sf", "page",
                // "do" and "viewImage".
                splitted = match.split("/");
                // getting the <project path> part of the image link
                toReplace = splitted[5];
                startToReplacePosition = match.indexOf(toReplace);
                toReplacePosition = startToReplacePosition + toReplace.length();
                // Only images under the source project are pointed at the target project; other
                // image links stay as they are.
                if (sourceProjectPath.getProjectPathString().equals(toReplace))
                {
                    replace = match.substring(0, startToReplacePosition) + targetProjectData.getPath().getProjectPathString()
                            + match.substring(toReplacePosition);
                    // The replacement is quoted so that "$" or "\" in the link is taken literally.
                    matcher.appendReplacement(rewrittenSource, Matcher.quoteReplacement(replace));
                }
            }
            matcher.appendTail(rewrittenSource);

            try
            {
                // Loaded by key from the row, so its value starts as the stored-file id and is
                // then set to the new raw-file id.
                final PageComponentSettingDO newSettingDO = getPageComponentSetting(settingDO.key());
                final GuidKey rawFileKey = fileStorage.storeTextFile(
                        rewrittenSource.toString(),
                        "utf-8");
                newSettingDO.setSettingValue(rawFileKey.getGuid());
                // The old value is the raw id in settingDO, so the two differ and a new stored
                // file is created for the rewritten content.
                updatePageComponentSettingData(settingDO, newSettingDO);
                // The old raw file is deleted only after the setting points to the new content.
                fileStorage.deleteStoredFile(new GuidKey(settingDO.getSettingValue()));
            }
            catch (FileNotFoundException e)
            {
                throw new SfSystemException(e);
            }
            catch (IOException e)
            {
                throw new SfSystemException(e);
            }
            catch (NoSuchObjectException e)
            {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Copy the images from the source project page application.
     * 
     * @param sourceProjectKey
     * @return the copied stored files by file name
     * @throws ObjectAlreadyExistsException
     * @throws IOException
     * @throws NoSuchObjectException
     */
    private Map<String, StoredFileDO> copyImages(
            final ProjectKey sourceProjectKey)
            throws ObjectAlreadyExistsException, IOException, NoSuchObjectException
    {
        final ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
        final File fileStorageRoot = new File(
                configurationDO.getFileStorageLocation());

        // Images are copied through a RawFileStorage on the configured directory, each as a new
        // raw file with a new stored file keeping name, type and size.
        final RawFileStorage rawFileStorage = new RawFileStorage(
                fileStorageRoot);
        final ProjectPath projectPath = coreService.getProjectPath(sourceProjectKey);
        final FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        final FolderKey pageAppFolderKey = coreService.getFolderKey(pageAppFolderPath);
        final List<AttachmentData> attachmentList = attachmentService.listAttachments(
                pageAppFolderKey, false);
        final Map<String, StoredFileDO> storedFileMap = new HashMap<String, StoredFileDO>(attachmentList.size());
        for (int i = 0; i < attachmentList.size(); i++)
        {
            final AttachmentData attachmentRow = attachmentList.get(i);
            final GuidKey guidKey = rawFileStorage.copyStoredFile(new GuidKey(
                    attachmentRow.getRawFileId()));
            StoredFileDO attachmentStoredFileDO = fileStorageService.createStoredFile(
                    guidKey, attachmentRow.getFileName(),
                    attachmentRow.getMimeType(), attachmentRow.getFileSize());
            // Files are keyed by file name; two attachments with the same name leave only the
            // later in the map.
            storedFileMap.put(attachmentRow.getFileName(), attachmentStoredFileDO);
        }
        return storedFileMap;
    }

    /**
     * Is object in project? For free form pages we need to check it, since free
     * form pages could have links to other pages/folders/items
     * 
     * @param sourceProjectId
     * @param objectId
     * @return
     */
    public boolean isInProject(ProjectKey sourceProjectId, String objectId, String[] contentChoices, boolean fromTemplate)
    {
        // Copies from a template never produce error links, since this returns false for every
        // object.
        if (fromTemplate)
        {
            return false;
        }

        // The registry turns the id into a typed key, and the type decides which checks apply.
        ObjectKey objectKey = applicationRegistryService.getObjectKey(objectId);

        // all projects have access to object members
        if (objectKey instanceof UserKey || objectKey instanceof CategoryKey)
        {
            return false;
        }
        // check base folders not within project
        else if (objectKey instanceof FolderKey
                && !(objectKey instanceof PageKey)
                && !(objectKey instanceof TopicKey)
                && !(objectKey instanceof RepositoryKey))
        {
            return false;
        }
        else
        {
            List contentChoicesList = Arrays.asList(contentChoices);
            // With "include all content", only FRS files, commits and linked applications go on to
            // the project checks; any other object is treated as copied.
            if (contentChoicesList.contains(TemplateConstants.INCLUDE_ALL_CONTENT))
            {
                // folders and items are also under include all content policy
                // but leave the other objects next to project
                if (!(objectKey instanceof FrsFileKey
                        || objectKey instanceof CommitKey
                        || objectKey instanceof LinkedApplicationKey))
                {
                    // always return not in project
                    return false;
                }
            }
            // Each content choice marks its own object types as copied, so their links are not
            // turned into error links.
            if (objectKey instanceof ArtifactKey
                    && contentChoicesList.contains(TemplateConstants.INCLUDE_TRACKER_CONTENT))
            {
                // object is under tracker content choice so no replacement
                return false;
            }
            else if (objectKey instanceof TopicKey
                    && contentChoicesList.contains(TemplateConstants.INCLUDE_DISCUSSIONS_CONTENT))
            {
                // discussion topics are included in discussion content option
                return false;
            }
            else if ((objectKey) instanceof PostKey
                    && contentChoicesList.contains(TemplateConstants.INCLUDE_DISCUSSIONS_CONTENT))
            {
                // discussion post are included in discussion content option
                return false;
            }
            else if (objectKey instanceof TaskKey
                    && contentChoicesList.contains(TemplateConstants.INCLUDE_TASKS_CONTENT))
            {
                // task is under task plan choice
                return false;
            }
            else if (objectKey instanceof WikiPageKey
                    && contentChoicesList.contains(TemplateConstants.INCLUDE_WIKI_CONTENT))
            {
                // wiki page is under wiki content option
                return false;
            }
            else if (objectKey instanceof PageKey
                    && contentChoicesList.contains(TemplateConstants.INCLUDE_PROJECT_PAGES))
            {
                // page is under pages content option
                return false;
            }
            else if (objectKey instanceof ItemKey)
            {
                try
                {
                    // An item counts as in the project only when its project guid equals the
                    // source project's; a missing item counts as not in it.
                    ItemDO itemData = coreService.getItemData((ItemKey) objectKey);
                    if (!itemData.getProjectId().getGuid().equals(sourceProjectId.getGuid()))
                    {
                        return false;
                    }
                }
                catch (NoSuchObjectException e)
                {
                    return false;
                }
            }
            else if (objectKey instanceof FolderKey)
            {
                try
                {
                    FolderDO folderData = coreService.getFolderData((FolderKey) objectKey);
                    if (!folderData.getProjectId().getGuid().equals(sourceProjectId.getGuid()))
                    {
                        return false;
                    }
                }
                catch (NoSuchObjectException e)
                {
                    return false;
                }
            }
            else if (objectKey instanceof SearchOrFilterKey)
            {
                try
                {
                    // A saved search is judged by the project of the folder it belongs to.
                    SearchOrFilterDO searchData = searchService.getSearchOrFilterData(
                            (SearchOrFilterKey) objectKey);
                    FolderKey folderKey = searchData.getFolderId();
                    FolderDO folderData = coreService.getFolderData(folderKey);
                    if (!folderData.getProjectId().getGuid().equals(sourceProjectId.getGuid()))
                    {
                        return false;
                    }
                }
                catch (NoSuchObjectException e)
                {
                    return false;
                }
            }
            else if (objectKey instanceof DocumentReviewKey)
            {
                try
                {
                    // A review is judged by the project of its document; a missing or inaccessible
                    // review counts as not in the project.
                    DocumentReviewDO documentReview = documentService.getDocumentReviewData(
                            (DocumentReviewKey) objectKey);
                    DocumentVersionKey documentVersionKey = documentReview.getDocumentVersionKey();
                    DocumentDO documentDO = documentService.getDocumentData(documentVersionKey);
                    if (!documentDO.getProjectId().getGuid().equals(sourceProjectId.getGuid()))
                    {
                        return false;
                    }
                }
                catch (NoSuchObjectException e)
                {
                    return false;
                }
                catch (PermissionDeniedException e)
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        // Reached only through the item, folder, search or review branches, after the object was
        // found in the source project.
        return true;
    }


    /**
     * Update the page version #. Normally this means that the page has added/
     * deleted/updated its components, which needs cache flushing.
     * 
     * @param pageKey
     */
    private void updatePageVersionAndNotifyPageUpdate(FolderKey pageKey)
    {
        try
        {
            // The key must be a PageKey, since it is cast; any other folder key throws
            // ClassCastException.
            final PageDO originalPageDO = getPageData((PageKey) pageKey, false);
            // Writes the unchanged metadata back, which bumps the folder version used to check the
            // component cache.
            coreService.setFolderMetaData(originalPageDO);
            final PageDO updatedPageData = getPageData(originalPageDO.key(), false);
            // Sends the update event with the page before and after the version change.
            FolderEvent.notifyUpdate(originalPageDO, updatedPageData);
        }
        catch (final NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
        catch (VersionMismatchException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * A page under a freeform page is always freeform. A page which is not
     * under another page is never freeform.
     * 
     * @param coreService
     * @param parentFolderPath
     * @param freeForm
     * @return
     * @throws NoSuchObjectException
     */
    private boolean overrideFreeFormIfNecessary(CoreService coreService,
            FolderPath parentFolderPath, boolean freeForm)
            throws NoSuchObjectException
    {
        if (parentFolderPath != null)
        {
            final FolderKey parentFolderKey = coreService.getFolderKey(parentFolderPath);
            // Example: parent is the application folder gives false; parent is a free-form page
            // gives true; parent is a plain page keeps the caller's value.
            if (parentFolderKey instanceof PageKey)
            {
                final PageDO parentPageDO = getPageData((PageKey) parentFolderKey, false);
                if (parentPageDO != null && parentPageDO.getFreeForm())
                {
                    freeForm = true;
                }
            }
            else
            {
                freeForm = false;
            }
        }
        else
        {
            freeForm = false;
        }
        return freeForm;
    }


    public PageComponentDO createIntegratedAppPageComponent(final PageKey pageKey,
            final String appName, final String projectLinkId, final String[] content,
            boolean topOfPage, ComponentVisibility visibility,
            final String itemsPerPage) throws NoSuchObjectException
    {
        PageComponent pageComp = createComponent(pageKey,
                "IntegratedApplication", appName, topOfPage, visibility);

        // The link id is stored as given, and may be null when copyPageComponents finds no link
        // for the target project.
        pageCompSettingRepository.create(new PageComponentKey(
                pageComp.getId()).getGuid(),
                "intAppLink",
                projectLinkId);

        StringBuilder build = new StringBuilder();
        // The array must not be null. Commas inside a value are replaced by a fixed marker before
        // the values are joined with commas. This also changes the caller's array. Example:
        // ["a,b", "c"] stores "a`~%!b,c".
        for (int i = 0; i < content.length; i++)
        {
            if (content[i].contains(","))
            {
                content[i] = content[i].replace(",", "`~%!");
            }
            build.append(content[i]);
            if (i + 1 < content.length)
            {
                build.append(",");
            }
        }

        pageCompSettingRepository.create(new PageComponentKey(
                pageComp.getId()).getGuid(),
                "intAppParamName",
                build.toString());

        // The item count setting is written only when a value is given.
        if (itemsPerPage != null)
        {
            pageCompSettingRepository.create(new PageComponentKey(
                    pageComp.getId()).getGuid(),
                    "intAppNoOfItems",
                    itemsPerPage);
        }
        PageComponentDO newComponent = getPageComponent(pageComp);
        ItemEvent.notifyCreate(newComponent);
        updatePageVersionAndNotifyPageUpdate(pageKey);
        return newComponent;
    }
}
