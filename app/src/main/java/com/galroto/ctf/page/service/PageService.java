package com.galroto.ctf.page.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.page.CannotDeleteHomePageException;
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

/**
 * Local business interface of the PageServiceImpl session bean.
 */
public interface PageService {

    /**
     * Start the page service
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Return service status
     */
    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    void initialize(ProjectKey projectKey, FolderKey rootFolderKey);

    PageDO createPage(ProjectKey projectKey, FolderPath parentFolderPath, String title, boolean isVisible,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException;

    PageDO createPage(ProjectKey projectKey, FolderPath parentFolderPath, String title, boolean isVisible,
            boolean isFreeForm, UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException;

    void setPageData(PageDO page, UserSessionKey... sessionKey) throws NoSuchObjectException, VersionMismatchException;

    PageDO createPage(ProjectKey projectKey, String title, boolean isVisible, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException;

    PageDO createPage(ProjectKey projectKey, String title, boolean isVisible, boolean isFreeForm,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException;

    void movePage(FolderPath pageFolderPath, FolderPath destPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    PageList getProjectPages(ProjectKey projectId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    PageList getTopLevelProjectPages(ProjectKey projectId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    PageList getFreeformPages(PageKey pageId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    PageDO getPageData(PageKey pageId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    PageComponentDO[] getPageComponentDataWithVersionCheck(PageKey pageId, UserSessionKey... sessionKey);

    boolean isHomePage(PageKey pageKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    PageKey getProjectHomeKey(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    PageComponentDO createHtmlComponent(PageKey pageId, String compName, String content, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException;

    PageComponentDO createLifeCycleMetricComponent(PageKey pageId, String compName, String content,
            NamedValues metricProperties, boolean topOfPage, ComponentVisibility visibility,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException;

    PageComponentDO createNewsComponent(PageKey pageId, String compName, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException;

    PageComponentDO createGraphComponent(PageKey pageId, String compName, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException;

    PageComponentDO createDocumentsComponent(PageKey pageId, String compName, String documentFolder, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException;

    PageComponentDO createTrackerComponent(PageKey pageId, String compName, String[] trackerSearchesIds, String count,
            boolean topOfPage, ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException;

    PageComponentDO createSubprojectsComponent(PageKey pageId, String compName, String count, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException;

    PageComponentDO createWikiComponent(PageKey pageId, String compName, String wikiTopic, boolean topOfPage,
            ComponentVisibility visibility, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException;

    PageComponentDO createReportsComponent(PageKey pageId, String compName, java.util.Map<String,String> settings,
            boolean topOfPage, ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException;

    PageComponentDO getPageComponentData(PageComponentKey compKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    PageComponentDO[] getPageComponentData(PageKey pageId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    boolean setPageDisplayOrder(FolderKey folderKey, PageKey[] childrenPageIds, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void setComponentDisplayOrder(PageKey pageId, PageComponentDO[] components, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void setPageComponentData(PageComponentDO pageComponent, UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException, FieldValueLengthException;

    void deletePage(PageKey pageKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            CannotDeleteHomePageException;

    void deletePageComponent(PageComponentKey pageCompKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void updateProjectHome(ProjectKey projectId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    AttachmentDO addImage(ProjectKey projectId, StoredFileDO imageFile, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    List<AttachmentData> listImages(ProjectKey projectId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Lists pages in the given project.
     *
     * @param projectKey
     *            Project to which pages belong
     * @return List of pages for a given project
     */
    PageList listProjectPages(ProjectKey projectKey, UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    /**
     * Lists all the PageComponentDO data for a given page
     *
     * @param pageKey
     *            PageKey whose children are to listed
     * @return PageComponentDO[] array of PageComponentDO
     */
    PageComponentDO[] listPageComponets(PageKey pageKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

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
    void transformHtmlLinks(ProjectKey sourceProjectId, ProjectDO targetProjectData, String[] contentChoices,
            boolean fromTemplate, UserSessionKey... sessionKey);

    /**
     * Lists all the project Pages which satisfy the given filter condition.
     *
     * @param filter
     * @return PageList
     */
    PageList listPages(Filter filter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException;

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
    PageComponentDO createIntegratedAppPageComponent(PageKey pageKey, String appName, String projectLinkId,
            String[] content, boolean topOfPage, ComponentVisibility visibility, String itemsPerPage,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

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
    PageComponentDO createChartComponent(PageKey pageId, String componentName, String[] trackerIds, String[] chartType,
            String[] chartLabel, boolean topOfPage, ComponentVisibility visibility, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * Update the chart page component.
     *
     * @param pageComponent
     *            The modified PageComponentDO.
     * @throws NoSuchObjectException
     * @throws VersionMismatchException
     * @throws FieldValueLengthException
     */
    void setChartComponentData(PageComponentDO pageComponent, String[] trackerIds, String[] chartType,
            String[] chartLabel, UserSessionKey... sessionKey) throws NoSuchObjectException, VersionMismatchException,
            FieldValueLengthException;

    void prepareForDeletePageComponent(PageComponentKey pageCompKey, boolean projectDeleteContext,
            UserSessionKey... sessionKey);

    void prepareForDeletePage(PageKey pageKey, boolean projectDeleteContext, UserSessionKey... sessionKey);

    void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException;

    void setProjectHomeKey(ProjectPath projectPath, PageKey projectHomeKey, UserSessionKey... sessionKey);
}
