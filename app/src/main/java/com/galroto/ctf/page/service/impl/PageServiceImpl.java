/*
 * Exposes page, page-component and project-image operations as a singleton EJB with local and
 * remote views, and hands almost every call to the injected PageHelperBean. A few methods consult
 * CoreService first. Page and image creation resolve the project path and reject project groups.
 * Moves and display-order changes call the helper's updateHomePageIfNecessary after the change
 * itself. At startup a PageCacheEventListener is registered with EventService. Listing by filter
 * or by project goes straight to PageListQuery's static queries. No method body reads the
 * sessionKey varargs; SessionInterceptor is applied to the whole class. Bean-managed concurrency
 * means the container does not serialize calls, and the only field assigned here is the listener,
 * which start() sets.
 */
package com.galroto.ctf.page.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.page.PageListQuery;
import com.galroto.ctf.page.ejb.impl.PageHelperBean;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.page.service.PageServiceRemote;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceInitializationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.page.CannotDeleteHomePageException;
import com.jalvinex.sf.server.services.page.PageCacheEventListener;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Implementation of {@link PageService}, the page service interface.
 * 
 */
@Profiled
@Singleton
@Remote(PageServiceRemote.class)
@Local(PageService.class)
@Interceptors({ SessionInterceptor.class })
@DependsOn({"events-impl.jar#EventServiceImpl","CacheServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class PageServiceImpl extends Service implements PageService {

    // Helper that receives the page, component, image and home-page calls. This class adds only
    // the project-group guards and the home-page refresh around it, so behaviour and exceptions
    // mostly come from here.
    @Inject
    private PageHelperBean mPageHelper;

    // Used only in start() to register the cache listener. The DependsOn annotation names the
    // event service implementation so that it is initialized before this singleton.
    @EJB
    private EventService eventService;

    @EJB
    private CacheService cacheService;

    // Resolves project paths and folder keys for the guards and home-page refreshes, and performs
    // the folder display-order update in setPageDisplayOrder.
    @EJB
    private CoreService coreService;

    // Stays null until start() runs. The same instance supplies both the listener and its own
    // event filter at registration.
    private PageCacheEventListener mEventListener = null;

    // Debug messages are wrapped in isDebugEnabled checks, so nothing is logged or built when
    // debug logging is off.
    @Inject
    private Logger smLogger;

    /**
     * Start the page service
     */
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
    // serviceInfo is not used. Each call runs the same body as the container's @PostConstruct
    // invocation, which creates and registers a new listener each time.
    start();
    }
    
    // The container calls this after injection, so eventService and smLogger are already set when
    // it runs.
    @PostConstruct
    private void start() {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Page Service..");
        }
        // Any failure while creating or registering the listener is rethrown as a
        // ServiceInitializationException labelled "PageService", so bean creation fails rather
        // than continuing without the listener.
        try {
            // Create the event listener and register with the event service
            mEventListener = new PageCacheEventListener();
            // The listener's own filter is passed along, so the event service forwards only the
            // events that the filter selects.
            eventService.registerEventListener(mEventListener, mEventListener
                    .getEventFilter());
        } catch (Exception e) {
            throw new ServiceInitializationException("PageService", e);
        }
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Page Service.");
        }
    }

    /**
     * Return service status
     */
    public String status(ServiceMetaData serviceInfo)
            throws SfApplicationException {
        // Returns a fixed message without checking any state, so it reports the same text even if
        // the listener was never registered.
        return "Page service is working normally.";
    }
    
    @Override
    public void initialize(ProjectKey projectKey,
            FolderKey rootFolderKey) {
        // Forwards the project and its root folder key to the helper unchanged. No project-group
        // check is made here, unlike the createPage overloads.
        mPageHelper.initialize(projectKey, rootFolderKey);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createPage(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.FolderPath, java.lang.String,
     *      boolean, com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageDO createPage(ProjectKey projectKey,
            FolderPath parentFolderPath, String title, boolean isVisible,
            UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException {
        // Project groups are refused with NoSuchObjectException carrying the project's GUID. To
        // the caller, a group therefore looks like a project that does not exist rather than a
        // permission problem.
        if (coreService.getProjectPath(projectKey).isProjectGroup()) {
            throw new NoSuchObjectException(projectKey.getGuid());
        }
        // The overload without isFreeForm is used, so the helper's default for that flag applies.
        return mPageHelper.createPage(projectKey, parentFolderPath, title,
                isVisible);
    }

    public PageDO createPage(ProjectKey projectKey,
            FolderPath parentFolderPath, String title, boolean isVisible,
            boolean isFreeForm, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // Same project-group guard as the other createPage overloads. It runs before the helper,
        // so nothing is created for a group.
        if (coreService.getProjectPath(projectKey).isProjectGroup()) {
            throw new NoSuchObjectException(projectKey.getGuid());
        }
        // isFreeForm is forwarded as given, together with the parent folder path.
        return mPageHelper.createPage(projectKey, parentFolderPath, title,
                isVisible, isFreeForm);
    }

    public void setPageData(PageDO page, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException {
        // Passes the whole PageDO to the helper. The declared VersionMismatchException and
        // NoSuchObjectException can only come from there, because no check is made here.
        mPageHelper.setPageData(page);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createPage(com.jalvinex.sf.server.types.ProjectKey,
     *      java.lang.String, boolean, com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageDO createPage(ProjectKey projectKey, String title,
            boolean isVisible, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // The guard resolves the project path through CoreService before any page work starts.
        if (coreService.getProjectPath(projectKey).isProjectGroup()) {
            throw new NoSuchObjectException(projectKey.getGuid());
        }
        // null is passed for the parent folder path, so where the page goes is decided by how the
        // helper treats a missing parent.
        return mPageHelper.createPage(projectKey, null, title, isVisible);
    }

    public PageDO createPage(ProjectKey projectKey, String title,
            boolean isVisible, boolean isFreeForm, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // Same project-group guard as above. A group key never reaches the helper.
        if (coreService.getProjectPath(projectKey).isProjectGroup()) {
            throw new NoSuchObjectException(projectKey.getGuid());
        }
        // null parent folder path with an explicit isFreeForm flag; otherwise the same as the
        // overload above.
        return mPageHelper
                .createPage(projectKey, null, title, isVisible, isFreeForm);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#movePage(com.jalvinex.sf.server.types.FolderPath,
     *      com.jalvinex.sf.server.types.FolderPath,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public void movePage(FolderPath pageFolderPath, FolderPath destPath,
            UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException {

        // The move runs first. pageFolderPath still describes the page's old location, so its
        // parent, computed next, is the folder the page left and not the destination.
        mPageHelper.movePage(pageFolderPath, destPath);

        // could have moved a page that was home of its parent project or
        // moved a page below what used to be a Home page.
        FolderKey parentKey = coreService.getFolderKey(pageFolderPath
                .getParentFolderPath());
        // Only the old parent folder is refreshed. For example, moving the page at folder path
        // .../a/b refreshes the home page of .../a, so a home page that was moved away or left
        // uncovered gets recomputed.
        mPageHelper.updateHomePageIfNecessary(parentKey);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#getProjectPages(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageList getProjectPages(ProjectKey projectId,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Delegates to the helper's getProjectPages. Compare listProjectPages, which uses a
        // PageListQuery query instead.
        return mPageHelper.getProjectPages(projectId);

    }

    /**
     * @see com.galroto.ctf.page.service.PageService#getTopLevelProjectPages(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageList getTopLevelProjectPages(ProjectKey projectId,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Uses the helper's listTopLevelPages, a different helper call from getProjectPages.
        return mPageHelper.listTopLevelPages(projectId);
    }

    public PageList getFreeformPages(PageKey pageId,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Keyed by a page rather than a project; the helper lists the freeform pages for that page
        // key.
        return mPageHelper.listFreeformPages(pageId);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#getPageData(com.jalvinex.sf.server.types.PageKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    @Override
    public PageDO getPageData(PageKey pageId, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Always passes true as the helper's second argument. Any variant of getPageData that
        // passes false is not exposed by this service.
        return mPageHelper.getPageData(pageId, true);
    }


    /**
     * @see com.galroto.ctf.page.service.PageService#getPageComponentDataWithVersionCheck(com.jalvinex.sf.server.types.PageKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    @Override
    public PageComponentDO[] getPageComponentDataWithVersionCheck(
            PageKey pageId, UserSessionKey... sessionKey) {
        // Forwarded unchanged; no exceptions are declared, so failures come from the helper as
        // runtime exceptions.
        return mPageHelper.getPageComponentDataWithVersionCheck(pageId);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#isHomePage(com.jalvinex.sf.server.types.PageKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public boolean isHomePage(PageKey pageKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Answered entirely by the helper; NoSuchObjectException is declared for unknown page
        // keys.
        return mPageHelper.isHomePage(pageKey);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#getProjectHomeKey(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    @Override
    public PageKey getProjectHomeKey(ProjectKey projectKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Returns the helper's home-page key for the project; no project-group check is made for
        // reads.
        return mPageHelper.getProjectHomeKey(projectKey);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createHtmlComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, java.lang.String, boolean,
     *      com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createHtmlComponent(PageKey pageId,
            String compName, String content, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
         // All the create*Component methods below follow the same pattern. They forward page key,
         // name, type-specific settings, topOfPage and visibility, and add no checks of their own.
         return mPageHelper.createHtmlComponent(pageId, compName, content,
                topOfPage, visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createLifeCycleMetricComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, java.lang.String, com.jalvinex.sf.server.types.NamedValues,
     *      boolean, com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createLifeCycleMetricComponent(PageKey pageId,
            String compName, String content, NamedValues metricProperties,
            boolean topOfPage, ComponentVisibility visibility,
            UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException {
        // The helper takes metricProperties after topOfPage, the reverse of this method's
        // parameter order. Keep that swap in mind when changing either signature.
        return mPageHelper.createLifeCycleMetricComponent(pageId, compName,
                content, topOfPage, metricProperties, visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createNewsComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, boolean, com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createNewsComponent(PageKey pageId,
            String compName, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // The news component needs no content beyond its name, placement and visibility.
        return mPageHelper.createNewsComponent(pageId, compName, topOfPage,
                visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createGraphComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, boolean, com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createGraphComponent(PageKey pageId,
            String compName, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // Same shape as the news component; only the helper method differs.
        return mPageHelper.createGraphComponent(pageId, compName, topOfPage,
                visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createDocumentsComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, java.lang.String, boolean,
     *      com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createDocumentsComponent(PageKey pageId,
            String compName, String documentFolder, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // documentFolder is passed as a plain string, and the helper interprets it.
        return mPageHelper.createDocumentsComponent(pageId, compName,
                documentFolder, topOfPage, visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createTrackerComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, java.lang.String[], java.lang.String, boolean,
     *      com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createTrackerComponent(PageKey pageId,
            String compName, String[] trackerSearchesIds, String count,
            boolean topOfPage, ComponentVisibility visibility,
            UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException {
        // count is passed as a String, not a number, and trackerSearchesIds is forwarded as an
        // array in the given order.
        return mPageHelper.createTrackerComponent(pageId, compName,
                trackerSearchesIds, count, topOfPage, visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createSubprojectsComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, java.lang.String, boolean,
     *      com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createSubprojectsComponent(PageKey pageId,
            String compName, String count, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // count is a String here as well, forwarded as given.
        return mPageHelper.createSubprojectsComponent(pageId, compName,
                count, topOfPage, visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createWikiComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, java.lang.String, boolean,
     *      com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createWikiComponent(PageKey pageId,
            String compName, String wikiTopic, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // wikiTopic is passed through as a string for the helper to resolve.
        return mPageHelper.createWikiComponent(pageId, compName,
                wikiTopic, topOfPage, visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#createReportsComponent(com.jalvinex.sf.server.types.PageKey,
     *      java.lang.String, java.util.Map, boolean,
     *      com.jalvinex.sf.server.common.pce.ComponentVisibility,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO createReportsComponent(PageKey pageId,
            String compName, java.util.Map<String,String> settings, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // The settings map is forwarded by reference, so the helper sees the caller's map.
        return mPageHelper.createReportsComponent(pageId, compName,
                settings, topOfPage, visibility);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#getPageComponentData(com.jalvinex.sf.server.types.PageComponentKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO getPageComponentData(PageComponentKey compKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
       // Overload that looks up one component by its key. The overload below returns all
       // components of a page.
       return mPageHelper.getPageComponentData(compKey);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#getPageComponentData(com.jalvinex.sf.server.types.PageKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public PageComponentDO[] getPageComponentData(PageKey pageId,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Returns the component array for a page; listPageComponets uses the same helper call.
        return mPageHelper.getPageComponentData(pageId);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#setPageDisplayOrder(com.jalvinex.sf.server.types.FolderKey,
     *      com.jalvinex.sf.server.types.PageKey[], com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public boolean setPageDisplayOrder(FolderKey folderKey,
            PageKey[] childrenPageIds, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // The display positions are written through CoreService first, so the home-page refresh
        // that follows sees the new order.
        boolean update = coreService.updateFolderDisplayPosition(folderKey, childrenPageIds);

        // Could have moved a page from being below an existing page to being
        // at the top.
        mPageHelper.updateHomePageIfNecessary(folderKey);
        return update;
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#setComponentDisplayOrder(com.jalvinex.sf.server.types.PageKey,
     *      com.jalvinex.sf.server.services.page.PageComponentDO[],
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public void setComponentDisplayOrder(PageKey pageId,
            PageComponentDO[] components, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Always passes true as the third argument, so every caller of this service gets the same
        // behaviour for that helper option.
        mPageHelper.setComponentDisplayOrder(pageId, components, true);

    }

    /**
     * @see com.galroto.ctf.page.service.PageService#setPageComponentData(com.jalvinex.sf.server.services.page.PageComponentDO,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public void setPageComponentData(PageComponentDO pageComponent,
            UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException, FieldValueLengthException {
        // Forwarded unchanged; version and field-length checks, if any, happen in the helper, as
        // the declared exceptions suggest.
        mPageHelper.setPageComponentData(pageComponent);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#deletePage(com.jalvinex.sf.server.types.PageKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public void deletePage(PageKey pageKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CannotDeleteHomePageException {
        // Deletion is left entirely to the helper, which is where CannotDeleteHomePageException
        // can arise. Unlike movePage, no home-page refresh is made here.
        mPageHelper.deletePage(pageKey);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#deletePageComponent(com.jalvinex.sf.server.types.PageComponentKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public void deletePageComponent(PageComponentKey pageCompKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Removes a single component by key via the helper.
        mPageHelper.deletePageComponent(pageCompKey);
    }

    @Override
    public void updateProjectHome(ProjectKey projectId,
            UserSessionKey... sessionKey) throws NoSuchObjectException {

        // The helper works on a ProjectPath, so the key is resolved through CoreService before
        // delegating.
        ProjectPath projectPath = coreService.getProjectPath(projectId);
        mPageHelper.updateProjectHome(projectPath);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#addImage(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.services.filestorage.StoredFileDO,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public AttachmentDO addImage(ProjectKey projectId,
            StoredFileDO imageFile, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Can't allow updating images in a project group
        if (coreService.getProjectPath(projectId).isProjectGroup()) {
            // Same project-group guard as createPage, reporting the project's GUID in the
            // exception.
            throw new NoSuchObjectException(projectId.getGuid());
        }
        // The stored file is handed to the helper, which returns the resulting AttachmentDO.
        return mPageHelper.addImage(projectId, imageFile);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#listImages(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    public List<AttachmentData> listImages(ProjectKey projectId,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Image listing has no project-group guard; only adding images does.
        return mPageHelper.listImages(projectId);
    }

    /**
     * Lists pages in the given project.
     * 
     * @param projectKey
     *            Project to which pages belong
     * @return List of pages for a given project
     */
    public PageList listProjectPages(ProjectKey projectKey,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
        // Bypasses the helper and runs a static PageListQuery query. It is declared to throw
        // RBACPermissionDeniedException, while getProjectPages declares NoSuchObjectException.
        return PageListQuery.executeQueryOrderbyCreateDateAndId(projectKey);
    }

    /**
     * Lists all the PageComponentDO data for a given page
     * 
     * @param pageKey
     *            PageKey whose children are to listed
     * @return PageComponentDO[] array of PageComponentDO
     */
    public PageComponentDO[] listPageComponets(PageKey pageKey,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
        // The same helper call as getPageComponentData(PageKey). Only the declared exception
        // differs, which lets callers handle permission failures.
        return mPageHelper.getPageComponentData(pageKey);
    }

    /**
     * Transforms the html links on a page
     * 
     * @param sourceProjectId
     *            the source project
     * @param targetProjectData
     *            the new project
     * @param contentChoices
     *            the content choices
     * @param fromTemplate
     *            passed on to the page helper
     */
    @Override
	public void transformHtmlLinks(ProjectKey sourceProjectId,
            ProjectDO targetProjectData, String[] contentChoices,
            boolean fromTemplate, UserSessionKey... sessionKey) {

        // All four arguments go to the helper unchanged, including fromTemplate and the content
        // choices array.
        mPageHelper.transformHtmlLinks(sourceProjectId, targetProjectData,
                contentChoices, fromTemplate);
    }

    /**
     * Lists all the project Pages which satisfy the given filter condition.
     * 
     * @param filter
     * @return PageList
     */
    public PageList listPages(Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Runs the caller's filter through PageListQuery. SearchQuerySyntaxException is declared
        // for filters that the query cannot parse.
        return PageListQuery.executeQuery(filter);
    }

    /**
     * This operation is to create a page component for the various integrated
     * application like bug tracker,blog etc.
     * 
     * @param pageKey
     *            the key of page for which the component is to be added
     * @param appName
     *            name of integrated app like bugtracker,blog etc.
     * @param projectLinkId
     *            Identifier of integrated project from which news to be shown
     * @param content
     *            contains intormaion like the app components but can have more
     *            fields in future hence an array.
     * @param topOfPage
     *            true if the component's vertical location is to be the
     *            top of the page, false otherwise.
     * @param visibility
     *            Is component visible by. See ComponentVisibility
     * @param itemsPerPage
     *            number of items per page
     * @return The added PageComponentDO.
     * @throws NoSuchObjectException
     */
    public PageComponentDO createIntegratedAppPageComponent(PageKey pageKey,
            String appName, String projectLinkId, String[] content,
            boolean topOfPage, ComponentVisibility visibility,
            String itemsPerPage, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Arguments are forwarded in declaration order, with itemsPerPage last as a string, and
        // the content array is passed by reference.
        return mPageHelper.createIntegratedAppPageComponent(pageKey, appName,
                projectLinkId, content, topOfPage, visibility,
                itemsPerPage);
    }

    /**
     * Creates a chart component for a given page.
     * 
     * @param pageId
     *            page to which the component is to be added.
     * @param componentName
     *            Name of the chart
     * @return The added PageComponentDO.
     * @throws NoSuchObjectException
     * @throws ObjectAlreadyExistsException
     */
    public PageComponentDO createChartComponent(PageKey pageId,
            String componentName, String[] trackerIds, String[] chartType,
            String[] chartLabel, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {

        // The tracker IDs, chart types and chart labels are forwarded as three separate arrays in
        // this order, followed by placement and visibility.
        return mPageHelper.createChartComponent(pageId, componentName,
                trackerIds, chartType, chartLabel, topOfPage, visibility);
    }

    /**
     * Update the chart page component.
     * 
     * @param pageComponent
     *            The modified PageComponentDO.
     * @throws NoSuchObjectException
     * @throws VersionMismatchException
     * @throws FieldValueLengthException
     */
    public void setChartComponentData(PageComponentDO pageComponent,
            String[] trackerIds, String[] chartType, String[] chartLabel,
            UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException, FieldValueLengthException {
        // The chart arrays go along with the modified component, so both the component data and
        // the chart settings reach the helper in one call.
        mPageHelper.setChartComponentData(pageComponent, trackerIds, chartType,
                chartLabel);
    }
    
    /**
     * @see com.galroto.ctf.page.service.PageService#prepareForDeletePageComponent(com.jalvinex.sf.server.types.PageComponentKey,
     *      boolean,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    @Override
    public void prepareForDeletePageComponent(PageComponentKey pageCompKey,
            boolean projectDeleteContext, UserSessionKey... sessionKey)
            {
        // No checked exceptions are declared. projectDeleteContext is forwarded so the helper can
        // tell a deletion that is part of deleting a whole project.
        mPageHelper.prepareForDeletePageComponent(pageCompKey,
                projectDeleteContext);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#prepareForDeletePage(com.jalvinex.sf.server.types.PageKey,
     *      boolean,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    @Override
    public void prepareForDeletePage(PageKey pageKey,
            boolean projectDeleteContext, UserSessionKey... sessionKey)
             {
        // Page-level counterpart of prepareForDeletePageComponent, with the same
        // projectDeleteContext flag forwarded.
        mPageHelper.prepareForDeletePage(pageKey, projectDeleteContext);
    }

    /**
     * @see com.galroto.ctf.page.service.PageService#copyApplicationItems(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.UserSessionKey[])
     */
    @Override
    public void copyApplicationItems(ProjectKey sourceProjectKey,
            ProjectKey targetProjectKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        // Both project keys go to the helper unchanged; the source and target are not checked
        // against project groups here.
        mPageHelper.copyApplicationItems(sourceProjectKey, targetProjectKey);
    }

    @Override
    public void setProjectHomeKey(ProjectPath projectPath, PageKey projectHomeKey,
            UserSessionKey... sessionKey) {
        // Sets the home key directly through the helper. Unlike updateProjectHome, it takes a
        // ProjectPath from the caller and makes no CoreService lookup.
        mPageHelper.setProjectHomeKey(projectPath, projectHomeKey);
    }
}
