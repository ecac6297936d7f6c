/*
 * Holds everything a project page view needs: project facts, the viewer's roles and product flags,
 * navigation state, and the list of page components, with per-component queries built on top. A
 * request handler fills the fields through the setters, and page rendering then reads them back
 * through the getters and the per-component methods. Those methods read a component's settings,
 * call the core, tracker, search, document, planning, pluggable and access-control services, and
 * check permissions against the current servlet request. For chart components,
 * canUserViewComponent must run before getVisiblePageComponentChartList, because it records which
 * chart settings to skip. Saved-search results and the visible tracker list are cached per
 * instance, so one instance serves one viewer.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.HTMLUtil;
import com.galroto.ctf.base.util.FileUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.ecyrd.jspwiki.WikiEngine;
import com.jalvinex.sf.client.apps.page.DocumentComponentFolder;
import com.jalvinex.sf.client.apps.page.PageNav;
import com.jalvinex.sf.client.common.RowStyle;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.PagePreferenceUtil;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiURLConstructor;
import com.jalvinex.sf.customization.IProjectData;
import com.jalvinex.sf.customization.widgets.Button;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.page.PageComponentChartList;
import com.jalvinex.sf.server.services.page.PageComponentChartRow;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.search.SearchOrFilterList;
import com.jalvinex.sf.server.services.search.SearchOrFilterRow;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletConfig;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper class around the data that is displayed on the home page.
 */
public class ViewProjectData
{
    /**
     * Used only for debug timings of the slower lookups and for info messages about
     * integrated-application links that can no longer be found.
     */
    private static final Logger smLogger = Logger.getLogger(ViewProjectData.class);
    /**
     * Chart source ids are sorted by which of these two type prefixes they begin with:
     * planning-folder ids on one path and tracker ids on the other.
     */
    private static final String PREFIX_PLANNING = PlanningFolderType.getType().getPrefix();
    private static final String PREFIX_TRACKER = TrackerType.getType().getPrefix();
    /**
     * Joined with the current time in milliseconds to give each chart row a name in
     * getVisiblePageComponentChartList.
     */
    private static final String CHART_NAME_PREFIX = "chart";

    private boolean mHostedMode;
    private IProjectData mProjectData;
    private String mProjectId;
    private List mAdminList;
    private List mAdminGroupList;
    private List mMemberList;
    private boolean mProjectMember;
    /**
     * Disk usage and quota are set by the caller, and only their ratio and the sign of the quota
     * are used here; a quota of zero or less counts as unlimited.
     */
    private long mDiskUsage;
    private long mDiskQuota;
    private List<NewsPostData> mNewsList;
    private Button mJoinProjectButton;
    private com.jalvinex.sf.customization.widgets.Button mRequestRoleButton;
    private boolean mProjectAdmin;
    private boolean mPageAdmin;

    private boolean mUseCustomProjectLogo;
    private String mCustomLogoPathString;
    private String mProjectPath;
    private String mFolderPath;

    private List<PageComponentDO> mComponentList;

    private UserSessionKey mSessionKey;

    private PageDO mCurrentPageData;
    private String mCurrentTopPageName;

    private boolean mIsCurrentPageHomePage;

    private Map mExpandedNavs;
    private ArrayList<PageNav> mSubpageList;

    private boolean mPageConfigAndAdminMode;

    private Map mPermissionMapGeneral; // PermissionLevel for each PageComponent
    private RowStyle mRowStyle;
    private ArrayList<DocumentComponentFolder> mDocumentFolders;
    private boolean mHtmlEditable;
    private boolean mProjectHomePagePresent;
    private String mProjectHomePage;
    private boolean mIsCurrentPageTopLevelPage;
    private boolean mIsCurrentPageFreeFormPage;
    private boolean mIsParentPageFreeFormPage;
    private boolean mHasPageDeletePermissions;

    // Project home page details.
    private List<FolderKey> mAllowedTrackerList = null;
    private boolean mIntegratedAppMoreLink;
    private String mMoreLink;
    private String mProjectHelpPage;
    private boolean mShowRemoteHelp;
    private boolean mPreserveHtmlHead;
    
    private String xsrftoken;

    /**
     * @return moreLink for project Home page
     */
    public String getMoreLink ()
    {
        return mMoreLink;
    }

    public void setMoreLink (String moreLink)
    {
        this.mMoreLink = moreLink;
    }

    /**
     * @return IntegratedAppMoreLink for project Home page
     */
    public boolean isIntegratedAppMoreLink ()
    {
        return mIntegratedAppMoreLink;
    }

    public void setIntegratedAppMoreLink (boolean integratedAppMoreLink)
    {
        this.mIntegratedAppMoreLink = integratedAppMoreLink;
    }

    /**
     * Filled by canUserViewComponent for chart components, keyed by component. Each entry holds
     * the numeric suffixes of chart settings whose source the viewer may not see or that no longer
     * exists. getVisiblePageComponentChartList reads it back to leave those rows out.
     */
    private Map<PageComponentKey, Set<Integer>> mComponentKeyToIgnoredSettingIndexSet = new HashMap<PageComponentKey, Set<Integer>>();
    /**
     * Per-component cache of filtered saved searches, so the visibility check and the later
     * rendering of a tracker component query the services only once. A cached list is reused even
     * if the viewer's trackers change later in the life of this instance.
     */
    private Map<PageComponentKey, SearchOrFilterList> mPageCompIdToSearchListMap =
        new HashMap<PageComponentKey, SearchOrFilterList>();

    /**
     * Product flags for the viewer, all false until set. canUserViewComponent and
     * renderCompInEditMode use them to decide which component types may appear.
     */
    private boolean mIsALMUser = false;
    private boolean mIsSCMUser = false;
    private boolean mIsDevOpsUser = false;
    private boolean mIsVCUser = false;
    private boolean mIsTrackersUser = false;
    private boolean mIsCollaborationUser = false;

    public CategoryList getCategoryList ()
    {
        return mCategoryList;
    }

    public void setCategoryList (CategoryList categoryList)
    {
        this.mCategoryList = categoryList;
    }

    private CategoryList mCategoryList;

    public boolean isHostedMode() {
        return mHostedMode;
    }

    public void setHostedMode(boolean hostedMode) {
        mHostedMode = hostedMode;
    }

    public IProjectData getProjectData()
    {
        return mProjectData;
    }

    public void setProjectData(IProjectData pd)
    {
        mProjectData = pd;
    }

    public String getProjectId()
    {
        return mProjectId;
    }

    public void setProjectId(String projectId)
    {
        this.mProjectId = projectId;
    }

    public List getAdminList()
    {
        return mAdminList;
    }

    public void setAdminList(List adminList)
    {
        this.mAdminList = adminList;
    }

    public List getAdminGroupList()
    {
        return mAdminGroupList;
    }

    public void setAdminGroupList(List adminGroupList)
    {
        this.mAdminGroupList = adminGroupList;
    }

    public List getMemberList()
    {
        return mMemberList;
    }

    public void setMemberList(List memberList)
    {
        this.mMemberList = memberList;
    }

    public boolean isProjectMember()
    {
        return mProjectMember;
    }

    public void setProjectMember(boolean projectMember)
    {
        this.mProjectMember = projectMember;
    }

    public long getDiskUsage()
    {
        return mDiskUsage;
    }

    public void setDiskUsage(long diskUsage)
    {
        this.mDiskUsage = diskUsage;
    }

    /**
     * Percent is computed in whole numbers and rounded down, for example usage 250 and quota 1000
     * gives 25000 / 1000 = 25. A zero quota returns 0 instead of dividing by zero.
     */
    public long getPercentDiskUsage()
    {
        if (mDiskQuota == 0)
            return 0;
        return (mDiskUsage * 100) / mDiskQuota;
    }

    public long getDiskQuota()
    {
        return mDiskQuota;
    }

    /**
     * Only a positive quota counts as a limit, so zero means no quota is shown.
     */
    public boolean isDiskQuotaLimited()
    {
        return getDiskQuota() > 0;
    }

    public void setDiskQuota(long diskQuota)
    {
        this.mDiskQuota = diskQuota;
    }

    public List<NewsPostData> getNewsList()
    {
        return mNewsList;
    }

    public void setNewsList(List<NewsPostData> newsList)
    {
        this.mNewsList = newsList;
    }

    public Button getJoinProjectButton()
    {
        return mJoinProjectButton;
    }

    public void setJoinProjectButton(Button joinProjectButton)
    {
        this.mJoinProjectButton = joinProjectButton;
    }

    public com.jalvinex.sf.customization.widgets.Button getRequestRoleButton()
    {
        return mRequestRoleButton;
    }

    public void setRequestRoleButton(com.jalvinex.sf.customization.widgets.Button requestRoleButton)
    {
        this.mRequestRoleButton = requestRoleButton;
    }

    public boolean isProjectAdmin()
    {
        return mProjectAdmin;
    }

    public boolean hasPageDeletePermissions()
    {
        return mHasPageDeletePermissions;
    }

    public boolean isPageAdmin()
    {
        return mPageAdmin;
    }

    public boolean isUseCustomProjectLogo()
    {
        return mUseCustomProjectLogo;
    }

    public String getCustomLogoPathString()
    {
        return mCustomLogoPathString;
    }

    public void setProjectAdmin(boolean projectAdmin)
    {
        this.mProjectAdmin = projectAdmin;
    }

    public void setPageAdmin(boolean pageAdmin)
    {
        this.mPageAdmin = pageAdmin;
    }

    public void setUseCustomProjectLogo(boolean useCustomProjectLogo)
    {
        this.mUseCustomProjectLogo = useCustomProjectLogo;
    }

    public void setCustomLogoPathString(String customLogoPathString)
    {
        this.mCustomLogoPathString = customLogoPathString;
    }

    public void setPageDeletePermission(boolean pageDelete)
    {
        mHasPageDeletePermissions = pageDelete;
    }

    public String getProjectPath()
    {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath)
    {
        mProjectPath = projectPath;
    }

    public String getFolderPath()
    {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath)
    {
        this.mFolderPath = folderPath;
    }

    public List<PageComponentDO> getComponentList()
    {
        return mComponentList;
    }

    /**
     * The component list must be set first; this method does not handle a missing list.
     */
    public int getComponentListSize()
    {
        return mComponentList.size();
    }

    public void setComponentList(List<PageComponentDO> componentList)
    {
        this.mComponentList = componentList;
    }

    public UserSessionKey getSessionKey()
    {
        return mSessionKey;
    }

    public void setSessionKey(UserSessionKey sessionKey)
    {
        this.mSessionKey = sessionKey;
    }

    /**
     * Resolves the component's document folder from its first setting and lists that folder's
     * documents for this session, then sorts them by title, A to Z. A missing or unusable folder
     * path comes back as null, and any other failure is wrapped in SfSystemException.
     */
    public DocumentList getDocumentList(PageComponentDO component)
    {
        long startTime = System.currentTimeMillis();
        DocumentList dlist;

        try {
            // getDocumentFolderPath returns null when the folder is not allowed or not found; the
            // NullPointerException or IllegalArgumentException from a null or bad path is caught
            // below and turned into a null result.
            FolderPath folderPath = FolderPath
                    .createFolderPathFromString(getDocumentFolderPath(component));
            // No conditions are added to this combined filter before it is passed to
            // listDocuments.
            Filter filter = new FilterAndCombiner();

            dlist = ServiceUtil.getDocumentService()
                    .listDocuments(folderPath, filter,
                            new UserSessionKey[] { getSessionKey() });

            DataListSorter dataListSorter = new DataListSorter();
            DataListComparator comparator = new ColumnComparator("title",
                    DataListSortOrder.ASCENDING);
            dataListSorter.addComparator(comparator);
            // Sorting is done in place on the returned list, which is why it is cast to DataList
            // here.
            dataListSorter.sort((DataList) dlist);
        }
        catch (NullPointerException e) {
            return null;
        }
        catch (IllegalArgumentException e) {
            return null;
        }
        catch (Exception e) {
            throw new SfSystemException(
                    "Unable to load document component contents", e);
        }
        // Elapsed time is computed and logged only when debug logging is on, so normal requests
        // pay only for the start-time read.
        if (smLogger.isDebugEnabled()) {
            long elapsed = System.currentTimeMillis() - startTime;
            smLogger.debug("PCE: getDocumentList for "
                    + component.getId().getGuid() + " took " + elapsed + " ms");
        }
        return dlist;
    }

    /**
     * True exactly when getDocumentFolderPath yields a path, so it follows the same rules as that
     * method, including the check of the folder list for ALM users.
     */
    public boolean documentFolderExists(PageComponentDO comp)
    {
        return getDocumentFolderPath(comp) != null;
    }

    /**
     * Takes the folder path from the component's first setting. For ALM users, the path is
     * returned only if it equals the system folder of one of the configured document folders. It
     * is null when no folders are set or none match, which includes a null setting value. For
     * every other user, the setting is returned unchecked. An empty settings list throws from
     * getFirstSetting.
     */
    public String getDocumentFolderPath(PageComponentDO comp)
    {
        String folderPath = getFirstSetting(comp);
        if (isALMUser()) {
            ArrayList<DocumentComponentFolder> documentFoldersList = getDocumentFolders();
            if (documentFoldersList != null) {
                Iterator<DocumentComponentFolder> iter = documentFoldersList.iterator();

                while (iter.hasNext()) {
                    DocumentComponentFolder docComp = iter.next();
                    if (docComp.getSystemFolder().equals(folderPath)) {
                        return folderPath;
                    }
                }
            }
            return null;
        }
        else {
            return folderPath;
        }
    }

    /**
     * Returns the cached list for this component key if there is one; otherwise it builds the list
     * once and stores it, so later calls for the same component skip the service round trips.
     */
    public SearchOrFilterList getAuthorizedSavedSearchList(PageComponentDO component)
    {
        SearchOrFilterList searchList = mPageCompIdToSearchListMap.get(component.key());
        if (null == searchList) {
            searchList = getAuthorizedSavedSearchListInternal(component);
            mPageCompIdToSearchListMap.put(component.key(), searchList);
        }
        return searchList;
    }

    /**
     * Builds the saved-search list for a tracker component in three steps. It loads the trackers
     * this session can list (once per instance), collects every search id from the component's
     * "trackerSearch" settings, and fetches those searches as public searches. It then removes
     * each search the viewer may not use.
     */
    private SearchOrFilterList getAuthorizedSavedSearchListInternal(PageComponentDO component)
    {
        long startTime = System.currentTimeMillis();
        TrackerService trackers = ServiceUtil.getTrackerService();
        SearchService search = ServiceUtil.getSearchService();

        // The tracker list is built lazily and kept for the life of this instance. If listing is
        // denied or the project is missing, the list stays empty, and the filter below then
        // removes every saved search.
        if (mAllowedTrackerList == null) {
            mAllowedTrackerList = new ArrayList<FolderKey>();
            try {
                TrackerList trackerList = trackers.listTrackers(
                        new ProjectKey(getProjectId()),
                        new UserSessionKey[] { getSessionKey() });
                // Only tracker ids are kept, because the filter below compares each search's
                // folder id against them.
                for (Object aTrackerList : trackerList) {
                    TrackerRow trackerRow = (TrackerRow) aTrackerList;
                    mAllowedTrackerList.add(trackerRow.getId());
                }
            }
            catch (RBACPermissionDeniedException e) {
                // ignore
            }
            catch (NoSuchObjectException e) {
                // ignore
            }
        }

        List<String> searchIdStrList = new ArrayList<String>();
        List settings = component.getSettings();
        for (Object setting : settings) {
            PageComponentSettingDO settingDO = (PageComponentSettingDO) setting;
            if ("trackerSearch".equals(settingDO.getSettingKey())
                    && settingDO.getSettingValue() != null) {
                // The value is split on commas with no trimming, so "a,b" yields ids "a" and "b",
                // while "a, b" yields "a" and " b". Ids from several "trackerSearch" settings are
                // all added to one list.
                String[] searchIds = settingDO.getSettingValue().split(",");
                for (int i = 0; i < searchIds.length; i++) {
                    String searchId = searchIds[i];
                    searchIdStrList.add(searchId);
                }
            }
        }
        SearchOrFilterList searchList = search
                .getPartialSearchOrFilterList(searchIdStrList, "public_search",
                        new UserSessionKey[] { getSessionKey() });
        // Removal goes through the iterator so rows can be dropped during the loop without a
        // ConcurrentModificationException.
        for (Iterator it = searchList.iterator(); it.hasNext();) {
            SearchOrFilterRow searchRow = (SearchOrFilterRow) it.next();

            // if the search is an application-level search,
            // only show it if the user can see all trackers.
            if (searchRow.getFolderId() instanceof TrackerAppFolderKey) {
                // if the tracker list is empty,
                // this means that the user has no trackers that they can see
                if (mAllowedTrackerList.size() == 0) {
                    it.remove();
                }
            } else {
                // A search tied to a single tracker is kept only if that tracker's id is among the
                // trackers this session could list.
                if (!mAllowedTrackerList.contains(searchRow.getFolderId())) {
                    it.remove();
                }
            }

        }
        if (smLogger.isDebugEnabled()) {
            long elapsed = System.currentTimeMillis() - startTime;
            smLogger.debug("PCE: getAuthorizedSavedSearchListInternal for "
                    + component.getId().getGuid() + " took " + elapsed + " ms");
        }
        return searchList;
    }

    public boolean isReportEnabled()
    {
        return PagePreferenceUtil.isReportEnabled(getProjectPath());
    }

    /**
     * Reads the first "trackerCount" setting as a number of rows and returns 0 when none exists. A
     * non-numeric value throws NumberFormatException.
     */
    public int getTrackerSearchDisplayRow(PageComponentDO component)
    {
        List settings = component.getSettings();
        for (Object setting : settings) {
            PageComponentSettingDO settingDO = (PageComponentSettingDO) setting;
            if ("trackerCount".equals(settingDO.getSettingKey())) {
                return Integer.parseInt(settingDO.getSettingValue());
            }
        }
        return 0;
    }

    /**
     * Returns every report setting with a non-empty value in a LinkedHashMap, so the keys come
     * back in the sorted order. If two settings share a key, the later value replaces the earlier
     * one but keeps the first one's position.
     */
    public Map<String, String> getReportsSettings(PageComponentDO component)
    {
        Map<String, String> reportsSetting = new LinkedHashMap<String, String>();

        List settings = component.getSettings();
        // Sorts the component's own settings list in place by key, so the component's settings
        // stay in this order afterwards. A null key would make compareTo throw.
        Collections.sort(settings, new Comparator<PageComponentSettingDO>()
        {
            @Override
            public int compare(PageComponentSettingDO o1, PageComponentSettingDO o2)
            {
                return o1.getSettingKey().compareTo(o2.getSettingKey());
            }
        });

        for (Object setting : settings) {
            PageComponentSettingDO settingDO = (PageComponentSettingDO) setting;
            if (settingDO.getSettingValue() != null && !settingDO.getSettingValue().isEmpty()) {
                reportsSetting.put(settingDO.getSettingKey(), settingDO.getSettingValue());
            }
        }

        return reportsSetting;
    }

    public int getTotalSubprojects()
    {
        return getTotalSubprojects(null);
    }

    /**
     * Any exception from the count call, including a permission denial, yields 0 instead of
     * failing the page.
     */
    public int getTotalSubprojects(PageComponentDO component)
    {
        int total = 0;
        try {
            total = getCoreService().getSubprojectCount(
                    new ProjectKey(getProjectId()),
                    new UserSessionKey[] { getSessionKey() });
        } catch (Exception e) {
            return 0;
        }

        return total;
    }

    /**
     * Fixed limit used by the no-argument getSubprojectList.
     */
    public int getSubprojectsBoxLimit()
    {
        return 3;
    }

    public ProjectList getSubprojectList()
    {
        return getSubprojectList(null, getSubprojectsBoxLimit());
    }

    /**
     * Fetches up to displayRows subprojects for this session. A missing project or a denied
     * permission is rethrown as SfSystemException instead of returning an empty list.
     */
    public ProjectList getSubprojectList(PageComponentDO component, int displayRows)
    {
        try {
            ProjectList subprojects = getCoreService().getSubprojectList(
                    new ProjectKey(getProjectId()),
                    displayRows,
                    new UserSessionKey[] { getSessionKey() });
            return subprojects;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Same lookup as getTrackerSearchDisplayRow but for the "subprojectsCount" key: the first
     * match is parsed as an int, and 0 is returned when there is none.
     */
    public int getSubprojectsDisplayRow(PageComponentDO component)
    {
        List settings = component.getSettings();
        for (Object setting : settings) {
            PageComponentSettingDO settingDO = (PageComponentSettingDO) setting;
            if ("subprojectsCount".equals(settingDO.getSettingKey())) {
                return Integer.parseInt(settingDO.getSettingValue());
            }
        }
        return 0;
    }

    /**
     * Many component types keep their main value (folder path, wiki topic) in the first setting,
     * so list order matters. A null or empty settings list throws SfSystemException; the returned
     * value itself may still be null.
     */
    public String getFirstSetting(PageComponentDO comp)
    {
        if (comp.getSettings() == null || comp.getSettings().isEmpty())
            throw new SfSystemException(
                    "Unable to retrieve setting for component");
        // The cast assumes every entry in the settings list is a PageComponentSettingDO.
        Object setting = comp.getSettings().get(0);
        return ((PageComponentSettingDO) setting).getSettingValue();
    }

    /**
     * Returns true if the message is invalid or the format args were not found in the string.
     */
    public boolean isInvalidMsg(String message)
    {
        // Null or empty text counts as invalid. Otherwise only text that begins with "???" is
        // invalid: "???compName???" gives index 0 and true, while "Title ???" gives index 6 and
        // false.
        if (StringUtils.isEmpty(message)) {
            return true;
        }
        int missingIndex = message.indexOf("???"); // default string would be ???compName???
        return missingIndex == 0;
    }

    public PageDO getCurrentPageData()
    {
        return mCurrentPageData;
    }

    public void setCurrentTopPageId(String pageId)
    {
        mCurrentTopPageName = pageId;
    }

    public String getCurrentTopPageId()
    {
        return mCurrentTopPageName;
    }

    public void setCurrentPageData(PageDO pageData)
    {
        this.mCurrentPageData = pageData;
    }

    public boolean isCurrentPageHomePage()
    {
        return mIsCurrentPageHomePage;
    }

    public void setIsCurrentPageHomePage(boolean isHomePage)
    {
        this.mIsCurrentPageHomePage = isHomePage;
    }

    public boolean isCurrentPageTopLevelPage()
    {
        return mIsCurrentPageTopLevelPage;
    }

    public void setIsCurrentPageTopLevelPage(boolean isTopPage)
    {
        this.mIsCurrentPageTopLevelPage = isTopPage;
    }

    public boolean isCurrentPageFreeFormPage()
    {
        return mIsCurrentPageFreeFormPage;
    }

    public void setIsCurrentPageFreeFormPage(boolean isCurrentPageFreeFormPage)
    {
        mIsCurrentPageFreeFormPage = isCurrentPageFreeFormPage;
    }

    public boolean isParentPageFreeFormPage()
    {
        return mIsParentPageFreeFormPage;
    }

    public void setIsParentPageFreeFormPage(boolean isParentPageFreeFormPage)
    {
        mIsParentPageFreeFormPage = isParentPageFreeFormPage;
    }
    

    /**
     * Only the presence of the page id as a key matters, not the value. setExpandedNavs must be
     * called first.
     */
    public boolean isExpanded(String pageId)
    {
        return mExpandedNavs.containsKey(pageId);
    }

    public void setExpandedNavs(Map expandedNavList)
    {
        mExpandedNavs = expandedNavList;
    }

    public boolean isConfigAdminMode()
    {
        return mPageConfigAndAdminMode;
    }

    public void setConfigAdminMode(boolean configMode)
    {
        this.mPageConfigAndAdminMode = configMode;
    }

    public ArrayList<PageNav> getNavPageList()
    {
        return mSubpageList;
    }

    public void setNavPageList(ArrayList<PageNav> navPageList)
    {
        this.mSubpageList = navPageList;
    }

    public Map getPermissionMapGeneral()
    {
        return mPermissionMapGeneral;
    }

    public void setPermissionMapGeneral(Map permissionMapGeneral)
    {
        this.mPermissionMapGeneral = permissionMapGeneral;
    }

    /**
     * Return the default visibility for a PageComponent on an edit page or a
     * project administrator.
     *
     * @return The default visibility for PageComponents.
     */
    public static ComponentVisibility getDefaultComponentVisibility()
    {
        return ComponentVisibility.getDefault();
    }

    /**
     * Return the set of possible PageComponent visibility levels.
     *
     * @return The default set of PageComponent visibility levels.
     */
    public static Set<ComponentVisibility> getComponentVisibilitySet()
    {
        // The set is sized for every visibility value but holds only VISIBLE and HIDDEN, in that
        // order, so the two options are listed in a fixed order.
        Set<ComponentVisibility> visibilitySet = new LinkedHashSet<ComponentVisibility>(
                ComponentVisibility.values().length);
        visibilitySet.add(ComponentVisibility.VISIBLE);
        visibilitySet.add(ComponentVisibility.HIDDEN);
        return visibilitySet;
    }

    /**
     * Return <code>true</code> if the specified PageComponent is visible to
     * the current user. The PageComponent must not only have its Visibility
     * property set to VISIBLE, but the user must have the appropriate rights
     * to view the subcomponent (document list for a specific document folder
     * or wiki text, for instance). If the component is hidden for the
     * viewing user, simply return <code>false</code>.
     *
     * @param pageComponent The page component to check.
     * @return <code>true</code> if the component is visible to <b>this</b> user, <code>false</code> otherwise.
     */
    public boolean canUserViewComponent(final PageComponentDO pageComponent)
    {
        FolderPath fpath;

        // Any visibility code other than VISIBLE ends in the default branch and returns false. For
        // VISIBLE, each known component type adds its own product-flag and permission checks;
        // unknown types fall through to true.
        switch (ComponentVisibility
                .getVisibilityFromId(pageComponent.getVisibility())) {
            case VISIBLE:
                // Document components need the ALM or collaboration flag and view permission on
                // the folder. getDocumentFolderPathObject throws NullPointerException when the
                // folder setting is not allowed or not found, and that is treated as not visible.
                if (pageComponent.getComponentType().equals("documents")) {
                    if (!(isALMUser() || isCollaborationUser()))
                        return false;
                    try {
                        fpath = getDocumentFolderPathObject(pageComponent);
                        return AccessControl.hasPermission(SfActionServlet.getRequest(), DocumentFolderType.CATEGORY_VIEW.VIEW,
                                fpath);
                    }
                    catch (NullPointerException e) {
                        // The document folder object cannot be found
                        return false;
                    }

                }
                else if (pageComponent.getComponentType().equals("wiki")) {
                    // Wiki components have no product-flag check here. The topic comes from the
                    // first setting, so a component with no settings throws SfSystemException,
                    // which is not caught.
                    try {
                        String wikiName = getFirstSetting(pageComponent);
                        // The special topic "$ProjectHome" is checked against project view
                        // permission on the current page's project, so the current page data must
                        // be set.
                        if ("$ProjectHome".equals(wikiName)) {
                            return AccessControl.hasPermission(SfActionServlet.getRequest(), ProjectType.CATEGORY_VIEW.VIEW,
                                    (getCurrentPageData().getPath().getProjectPath()));
                        }

                        // Any other topic is checked as an item under the project's "wiki" area,
                        // for example topic "Intro" in the current project path.
                        ItemPath wikiPath = ItemPath.createItemPathFromString(getProjectPath(), "wiki", wikiName);
                        return AccessControl.hasPermission(SfActionServlet.getRequest(), WikiPageType.CATEGORY_VIEW.VIEW,
                                wikiPath);
                    }
                    catch (InvalidPathException e) {
                        // The wiki object cannot be found
                        return false;
                    }
                } else if (pageComponent.getComponentType().equals("tracker")) {
                    // Tracker components need the ALM or trackers flag and are visible only when
                    // at least one saved search survives the filter. This call also fills the
                    // cache that rendering reuses.
                    if (!(isALMUser() || isTrackersUser()))
                        return false;
                    SearchOrFilterList searchList = getAuthorizedSavedSearchList(pageComponent);
                    if (searchList != null && searchList.getRowCount() > 0)
                        return true;
                    else
                        return false;
                }
                else if (pageComponent.getComponentType()
                        .equals("IntegratedApplication"))
                {
                    // The first "intAppLink" setting alone decides: its link id is resolved to a
                    // plugin id, and the viewer needs that plugin's permission mapped to "View". A
                    // link that no longer resolves is logged and treated as not visible, and a
                    // component with no such setting is not visible.
                    List settings = pageComponent.getSettings();

                    for (Iterator it = settings.iterator(); it.hasNext();)
                    {
                        // The service is fetched again on each pass of the loop; it holds no state
                        // that the loop depends on.
                        PluggableService plugCompObj = ServiceUtil
                                .getPluggableService();
                        PageComponentSettingDO pageSetDO = (PageComponentSettingDO) it
                                .next();
                        String plugId;
                        if (pageSetDO.getSettingKey().equals("intAppLink"))
                        {
                            String projectLink = pageSetDO.getSettingValue();
                            try
                            {
                                plugId = plugCompObj.findIntegratedAppIdByLinkId(
                                        projectLink,
                                        new UserSessionKey[] { getSessionKey() });

                                ObjectType permissionObjectType = ObjectType
                                        .findObjectType("PluggableLink");
                                String permission = plugCompObj
                                        .getPermissionByDefaultMappedTo(plugId,
                                                "View",
                                                new UserSessionKey[] { getSessionKey() });
                                // The operation name repeats the mapped permission twice after the
                                // plugin id: plugin "p1" with permission "read" gives
                                // "p1.read.read".
                                Operation operation = permissionObjectType
                                        .findOperationByName(plugId + "."
                                                + permission + "." + permission);

                                // Permission is checked on a folder path made of the project path
                                // and the link id.
                                FolderPath folderPath = new FolderPath(
                                        getProjectPath(), projectLink);
                                return AccessControl.hasGeneralPermission(SfActionServlet.getRequest(), operation,
                                        folderPath);
                            }
                            catch (NoSuchObjectException e)
                            {
                                smLogger.info("IntegratedApp Component ProjectLinkId "
                                        + projectLink + " not found", e);
                                return false;
                            }
                        }
                    }

                    // no integrated application link setting found
                    return false;
                }
                else if (pageComponent.getComponentType().equals("chart")) {
                    // Chart components need the ALM or trackers flag. The viewer's view permission
                    // on the project's tracker-application folder is fetched once and reused for
                    // every planning-folder source below.
                    if (!(isALMUser() || isTrackersUser())) {
                        return false;
                    }

                    ProjectPath projectPath = getCurrentPageData().getPath().getProjectPath();
                    FolderPath appFolder = TrackerApplication.getApplicationFolder(projectPath);
                    // The application folder key is looked up with this session; the current page
                    // data must be set for the project path above.
                    FolderKey appFolderKey = getCoreService().getFolderKey(appFolder, new UserSessionKey[] {getSessionKey()});

                    String username = SessionManager.getUserName(SfActionServlet.getRequest());
                    boolean hasTrackerAppViewPerm;
                    // An unknown user name is treated as having no permission instead of failing
                    // the page.
                    try {
                        hasTrackerAppViewPerm = getAccessControlService().hasPermission(
                                username,
                                TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                                appFolderKey,
                                new UserSessionKey[] {getSessionKey()});
                    } catch (InvalidUsernameException e) {
                        hasTrackerAppViewPerm = false;
                    }

                    // Each chart is described by settings that share a numeric suffix; only the
                    // "chartConfSource_" settings are checked here. A suffix that fails the checks
                    // goes into the ignored set so rendering skips that whole chart.
                    List settings = pageComponent.getSettings();
                    Set<Integer> ignoredSettingIndexSet = new HashSet<Integer>();
                    boolean hasVisibleChart = false;
                    for (Iterator it = settings.iterator(); it.hasNext();) {
                        PageComponentSettingDO settingDO = (PageComponentSettingDO) it.next();
                        String key = settingDO.getSettingKey();
                        if (key.startsWith("chartConfSource_")) {
                            // The index is the text after the prefix, so "chartConfSource_2" gives
                            // 2. A non-numeric suffix throws NumberFormatException.
                            int index = Integer.valueOf(key.substring("chartConfSource_".length()));
                            String sourceId = settingDO.getSettingValue();
                            // An empty source neither marks the chart visible nor adds it to the
                            // ignored set; rendering later shows it with an empty source id.
                            if (StringUtils.isEmpty(sourceId)) {
                                // empty source won't display chart
                            } else if (sourceId.startsWith(PREFIX_PLANNING)) {
                                // A planning source counts only if the viewer can view the tracker
                                // application and the folder still resolves to a path.
                                if (!hasTrackerAppViewPerm) {
                                    ignoredSettingIndexSet.add(index);
                                } else {
                                    try {
                                        getCoreService().getObjectPath(
                                                new PlanningFolderKey(sourceId),
                                                new UserSessionKey[] { getSessionKey() });
                                        // if we can get the path, then the planning folder still exists.
                                        hasVisibleChart = true;
                                    } catch (NoSuchObjectException e) {
                                        ignoredSettingIndexSet.add(index);
                                    }
                                }

                            } else if (sourceId.startsWith(PREFIX_TRACKER)) {
                                // A tracker source needs view permission on that tracker and must
                                // still exist; sources with any other prefix are neither ignored
                                // nor counted as visible.
                                boolean hasTrackerViewPerm;
                                try {
                                    hasTrackerViewPerm = getAccessControlService().hasPermission(
                                            username,
                                            TrackerType.CATEGORY_VIEW.VIEW,
                                            new TrackerKey(sourceId),
                                            new UserSessionKey[] {getSessionKey()});
                                } catch (InvalidUsernameException e) {
                                    hasTrackerViewPerm = false;
                                }

                                if (!hasTrackerViewPerm)
                                {
                                    // current user does NOT have permission
                                    ignoredSettingIndexSet.add(index);
                                } else {
                                    try {
                                        getCoreService().getObjectPath(
                                                new TrackerKey(sourceId),
                                                new UserSessionKey[] { getSessionKey() });

                                        // if we can get the path, then the tracker still exists.
                                        hasVisibleChart = true;
                                    } catch (NoSuchObjectException e) {
                                        ignoredSettingIndexSet.add(index);
                                    }
                                }
                            }
                        }
                    }

                    // Replaces any set stored earlier for this component, so the latest check
                    // decides what rendering skips. The set is stored even when it is empty.
                    mComponentKeyToIgnoredSettingIndexSet.put(pageComponent.key(),
                            ignoredSettingIndexSet);
                    // The component is visible if at least one source passed both the permission
                    // and the existence check, for example sources 0 and 1 where only 1 passes
                    // still give true.
                    return hasVisibleChart;
                } else if (pageComponent.getComponentType().equals("metrics")) {
                    // Metrics components need the ALM flag and view permission on the current
                    // page.
                    if (!isALMUser()) {
                        return false;
                    }
                    return AccessControl.hasPermission(SfActionServlet.getRequest(), PageType.CATEGORY_VIEW.VIEW, getCurrentPageData().getPath());
                } else if (pageComponent.getComponentType().equals("reports")) {
                    // Reports need page view permission and also project membership, page-admin or
                    // project-admin rights; the product flags are not checked for this type.
                    return AccessControl.hasPermission(SfActionServlet.getRequest(), PageType.CATEGORY_VIEW.VIEW, getCurrentPageData().getPath())
                            && (isProjectMember() || isPageAdmin() || isProjectAdmin());
                }

                // Any other component type that is marked VISIBLE is shown without further checks.
                return true;
            default:
                return false;
        }
    }

    /**
     * Compares only the stored visibility code; unlike canUserViewComponent it checks no
     * permissions or product flags.
     */
    public boolean isComponentVisible(PageComponentDO pageComponent)
    {
        return pageComponent.getVisibility() == ComponentVisibility.VISIBLE
                .getCode();
    }

    public boolean canUserViewPage()
    {
        SessionManager.getUserName(SfActionServlet.getRequest());
        return true;
    }

    /**
     * Return the component visibility inherited from the containing page. This
     * is necessary when the user adds a component and we need to know the
     * default visibility. Generally, page visibility is used to determine the
     * PageComponent visibility, but if the creating page was not visible to
     * "Joe User", but the page component in question was not hidden by its
     * page, then <code>ComponentVisibility.VISIBLE</code> will be returned.
     * In <b>all cases</b>, <code>ComponentVisibility.VISIBLE</code> will be
     * returned.
     *
     * @return The ComponentVisibility inherited from the PageDO at add time.
     */
    static public ComponentVisibility getComponentVisibilityInheritedFromPage()
    {
        return ComponentVisibility.VISIBLE;
    }

    /**
     * This is the service to used to get the style class.
     */
    public String getNextStyleClass()
    {
        // The RowStyle is created on first use and shared by every later call, so each call
        // advances the same sequence, and the order of calls across the page decides which class
        // each row gets.
        if (mRowStyle == null) {
            mRowStyle = new RowStyle();
        }
        return mRowStyle.getNextStyleClass();
    }

    /**
     * This is needed for EL visibility.
     */
    public ArrayList<DocumentComponentFolder> getDocumentFolders()
    {
        return mDocumentFolders;
    }

    public void setDocumentFolders(
            ArrayList<DocumentComponentFolder> documentFolders)
    {
        mDocumentFolders = documentFolders;
    }

    /**
     * Return <code>true</code> if the specified PageComponent allows this
     * user to create documents, <code>false</code> otherwise.
     *
     * @param pageComponent The PageComponent to check for the "create
     * documents"
     * permission.
     * @return <code>true</code> if the specified PageComponent allows this
     * user to create documents, <code>false</code> otherwise.
     */
    public boolean canCreateDocuments(PageComponentDO pageComponent)
    {
        // Checks create-document permission on the component's folder. A folder that is not
        // allowed or not found raises NullPointerException from the helper, which is returned as
        // false.
        FolderPath path2;

        try {
            path2 = getDocumentFolderPathObject(pageComponent);

            return AccessControl.hasPermission(SfActionServlet.getRequest(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT,
                    path2);
        }
        catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Return the document folder path object from a document component. This
     * is primarily used for permissions checking and for showing information
     * about document folders to the user. This is a private utility method to
     * get a document folder path and return a FolderPath object.
     *
     * @param pageComponent The document component to create the FolderPath from
     * @return The FolderPath object created for the specified document
     * component
     * @throws NullPointerException Thrown when the component has no usable
     * document folder path.
     */
    private FolderPath getDocumentFolderPathObject(PageComponentDO pageComponent)
    throws NullPointerException
    {
        int split;
        // Uses the same allow-list rules as getDocumentFolderPath, so ALM users get null for
        // folders not in the configured list.
        String path = getDocumentFolderPath(pageComponent);

        // The NullPointerException thrown here is the signal callers catch to mean "no usable
        // folder".
        if (path == null)
            throw new NullPointerException();

        // Split into project part and folder part
        split = path.indexOf("/");
        // Splits at the first slash into project and folder parts: "proj.alpha/docs/specs" gives
        // project "proj.alpha" and folder "docs/specs". The path must contain a slash.
        return new FolderPath(path.substring(0, split), path.substring(
                split + 1, path.length()));
    }

    /**
     * Return the HTML editor security setting.
     * @return <code>true</code> if HTML editing is enabled, <code>false</code> otherwise.
     */
    public boolean isHtmlEditable()
    {
        return mHtmlEditable;
    }

    public boolean isWikiEditable(PageComponentDO comp)
    {
        // Edit permission is checked on the wiki item named by the first setting, inside the
        // current project's "wiki" area.
        String wikiTopic = getFirstSetting(comp);
        return AccessControl.hasPermission(SfActionServlet.getRequest(), WikiPageType.CATEGORY_EDIT.EDIT,
                ItemPath.createItemPathFromString(getProjectPath(), "wiki", wikiTopic));
    }

    public void setHtmlEditable(boolean htmlEditable)
    {
        this.mHtmlEditable = htmlEditable;
    }

    public boolean isValidWikiTopic(PageComponentDO comp)
    {
        String wikiTopic = getFirstSetting(comp);
        try {
            // Only whether the page can be loaded matters; the result is discarded, and any
            // exception means the topic is invalid.
            WikiHelper.getWikiPage(getSessionKey(), new ProjectPath(getProjectPath()), wikiTopic);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Loads the wiki page named by the first setting and checks view permission. It then sets the
     * wiki context for this request and renders the page to HTML with the wiki engine. A missing
     * permission or any exception yields an empty string, so the page shows nothing instead of an
     * error.
     */
    public String getWikiContent(PageComponentDO comp)
    {
        String wikiTopic = getFirstSetting(comp);
        try {
            ProjectPath projectPath = new ProjectPath(getProjectPath());
            WikiPageDO wikiPage = WikiHelper.getWikiPage(getSessionKey(), projectPath,
                    wikiTopic);

            // The permission check is made against the wiki page's own path with this session,
            // separately from the lookup above.
            boolean hasWikiViewPermission = getAccessControlService().hasPermission(projectPath,
                    WikiPageType.CATEGORY_VIEW.VIEW, wikiPage.getPath(), new UserSessionKey[] {getSessionKey()});
            if (!hasWikiViewPermission) {
                return "";
            }
            // The page path, project, session, referrer name, view URL and request locale are
            // stored in the wiki context before rendering starts.
            GalroToWikiContext.setWikiItemPath(wikiPage.getPath());
            GalroToWikiContext.setProjectPath(projectPath);
            GalroToWikiContext.setSessionKey(getSessionKey());
            GalroToWikiContext.setReferrerPageName(wikiPage.getName());
            String requestURI = GalroToWikiURLConstructor
            .getViewPageURL(wikiPage.getName(), projectPath);
            GalroToWikiContext.setRequestURI(requestURI);
            GalroToWikiContext.setLocale(SfActionServlet.getRequest().getLocale());


            // The engine instance comes from the servlet config, so setServletConfig must be
            // called before this method.
            WikiEngine engine = WikiEngine.getInstance(mServletConfig);

            return engine.getHTML(wikiPage.getName());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Utility method used to format a file size for display, using the
     * locale of the current request.
     *
     * @param size The size of a file in bytes
     * @return The size of a file in a display format
     */
    public String formatFileSize(long size)
    {
        // The request's locale is used, so the same size can be formatted differently for
        // different viewers.
        return FileUtil.formatFileSize(size, SfActionServlet.getRequest().getLocale());
    }

    /**
     * Retuns true if there is a project home page for a project
     * @return true if project home page is available for a project
     */
    public boolean isProjectHomePagePresent()
    {
        return mProjectHomePagePresent;
    }

    /**
     * Set the property to true if home page is available for a Project
     * @param mIsProjectHomePagePresent - By default is set to False.
     */
    public void setProjectHomePagePresent(boolean mIsProjectHomePagePresent)
    {
        this.mProjectHomePagePresent = mIsProjectHomePagePresent;
    }

    /**
     * @return the url for the project Home page
     */
    public String getProjectHomePage()
    {
        return mProjectHomePage;
    }

    /**
     * Sets the url for the Home page of a project.
     * @param projectHomePage url for project home page
     */
    public void setProjectHomePage(String projectHomePage)
    {
        this.mProjectHomePage = projectHomePage;
    }
       public void setRemoteHelpPage(String projectHelpPage)
     {
          this.mProjectHelpPage=projectHelpPage;
     }

       public String getRemoteHelpPage()
      {
          return mProjectHelpPage;
      }

      public boolean isShowRemoteHelp()
      {
          return mShowRemoteHelp;
      }

      public void setShowRemoteHelp(boolean showRemoteHelp)
      {
          this.mShowRemoteHelp=showRemoteHelp;
      }
    /**
     * Checks if IntegratedApplication is avaliable as pageComponent
     */
    public boolean isIntegratedAppAvailable(List settings)
    {
        // The first "intAppLink" setting alone decides: the result is true if its link still
        // resolves to an integrated application and false if not. A list with no such setting,
        // including an empty list, gives false.
        for (Iterator it = settings.iterator(); it.hasNext();)
        {
            PageComponentSettingDO pageSetDO = (PageComponentSettingDO) it
                    .next();
            PluggableService plugComp = ServiceUtil.getPluggableService();
            if (pageSetDO.getSettingKey().equals("intAppLink"))
            {
                String projectLink = pageSetDO.getSettingValue();
                try
                {
                    plugComp.findIntegratedAppIdByLinkId(projectLink,
                            new UserSessionKey[] { getSessionKey() });
                    return true;
                }
                catch (NoSuchObjectException e)
                {
                    // The log message reads the project title, so project data must be set before
                    // this path is taken.
                    smLogger.info("IntegratedAppId " + projectLink + " got removed from the project "
                            + getProjectData().getTitle() + " and unavailable as pce component", e);
                    return false;

                }
            }
        }
        return false;

    }

    /**
     * @return true if the file to be uploaded has <html><head> elements
     */
    public boolean isHtmlHeadPreserved()
    {
        return mPreserveHtmlHead;
    }

    /**
     * The attribute to be set by either creates or updates services, when the file to be
     * uploaded has <html><head> elements
     * @param preserveHtmlHead
     */
    public void setPreserveHtmlHead(boolean preserveHtmlHead)
    {
        this.mPreserveHtmlHead = preserveHtmlHead;
    }

    /**
     * If the HTML project home page in database has <html><head> elements,
     * gives the HTML content without <html><head> elements
     * @return HTMl file to be included
     */
    public String getHtmlWithOutHead()
    {
        // Drops everything up to and including the first platform file separator in the stored
        // home-page path and resolves the rest under the configured remote publish directory. For
        // example, "proj/index.html" on a "/" platform becomes "index.html"; a path with no
        // separator is used whole, since indexOf gives -1. The home-page path must be set.
        String filePath = getProjectHomePage();
        int index = filePath.indexOf(File.separator);
        filePath = filePath.substring(index + 1);
        return HTMLUtil.filterHtmlHead(new File(
                SfConfiguration.getConfiguration().getRemotePublishDir(), filePath));
    }

    public boolean isALMUser()
    {
        return mIsALMUser;
    }

    public void setIsALMUser(boolean isALMUser)
    {
        this.mIsALMUser = isALMUser;
    }

    public boolean isSCMUser()
    {
        return mIsSCMUser;
    }

    public void setIsSCMUser(boolean isSCMUser)
    {
        this.mIsSCMUser = isSCMUser;
    }

    public boolean isDevOpsUser()
    {
        return mIsDevOpsUser;
    }

    public void setIsDevOpsUser(boolean isDevOpsUser)
    {
        this.mIsDevOpsUser = isDevOpsUser;
    }

    public boolean isVCUser()
    {
        return mIsVCUser;
    }

    public void setIsVCUser(boolean isVCUser)
    {
        this.mIsVCUser = isVCUser;
    }

    public boolean isTrackersUser()
    {
        return mIsTrackersUser;
    }

    public void setIsTrackersUser(boolean isTrackersUser)
    {
        this.mIsTrackersUser = isTrackersUser;
    }

    /**
     * @return the isCollaborationUser
     */
    public boolean isCollaborationUser ()
    {
        return mIsCollaborationUser;
    }

    /**
     * @param isCollaborationUser the isCollaborationUser to set
     */
    public void setIsCollaborationUser (boolean isCollaborationUser)
    {
        this.mIsCollaborationUser = isCollaborationUser;
    }

    public boolean renderCompInEditMode(String componentType) {

        // Edit-mode rendering uses only the product flags: documents and wiki need ALM or
        // collaboration, chart and tracker need ALM or trackers, and every other type needs ALM.
        if ("documents".equals(componentType) || "wiki".equals(componentType)) {
            return isALMUser() || isCollaborationUser();
        } else if ("chart".equals(componentType) || "tracker".equals(componentType)) {
            return isALMUser() || isTrackersUser();
        }

        return isALMUser();
    }

    public PageComponentChartList getVisiblePageComponentChartList(PageComponentDO component)
    {
        // Passes the ignored indexes recorded by canUserViewComponent. If that check has not run
        // for this component, the set is null and no chart is skipped.
        return getVisiblePageComponentChartList(
                getSessionKey(),
                component,
                mComponentKeyToIgnoredSettingIndexSet.get(component.key()),
                getProjectId());
    }

    /**
     * Groups the component's settings into one chart row per numeric suffix and fills in its
     * source data, type and title, skipping suffixes in the ignored set. Planning sources get
     * summary counts, and all other sources are read as trackers. A source that is missing or
     * denied is left with an empty id. Rows come back sorted by suffix, each with a width share of
     * the table.
     */
    public static PageComponentChartList getVisiblePageComponentChartList(UserSessionKey sessionKey,
            PageComponentDO component,
            Set<Integer> ignoredSettingIndexSet,
            String projectId)
    {
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();

        List settings = component.getSettings();

        // the map is used to make sure the property and value are always on the same row.
        SortedMap<Integer, PageComponentChartRow> sortedRowMap = new TreeMap<Integer, PageComponentChartRow>();
        // Every setting key is expected to carry a numeric suffix after its first underscore.
        for (Iterator it = settings.iterator(); it.hasNext();) {
            PageComponentSettingDO chartSetting = (PageComponentSettingDO) it.next();

            String settingKey = chartSetting.getSettingKey();
            // The index is the text after the first underscore: "chartConfType_1" gives 1. A key
            // without an underscore is parsed whole, and any non-numeric text throws
            // NumberFormatException.
            int settingIndex = Integer.valueOf(settingKey.substring(settingKey.indexOf("_") + 1));
            if (ignoredSettingIndexSet != null
                    && ignoredSettingIndexSet.contains(settingIndex)) {
                continue;
            }
            // The TreeMap keeps rows in ascending suffix order and merges the source, type and
            // label settings of one chart into a single row. The unique name set just below is
            // rewritten for each of a row's settings, so the last one processed wins.
            PageComponentChartRow row = sortedRowMap.get(settingIndex);
            if (row == null) {
                row = new PageComponentChartRow();
                sortedRowMap.put(settingIndex, row);
            }
            // the row maybe a new one or an old one.
            row.setUniqueName(CHART_NAME_PREFIX + System.currentTimeMillis());
            if (chartSetting.getSettingKey().startsWith("chartConfSource_")) {
                String chartSourceId = chartSetting.getSettingValue();
                if (!StringUtils.isEmpty(chartSourceId)) {
                    try {

                        FolderKey folderKey;
                        // Only planning-prefixed ids take this branch; any other non-empty id is
                        // treated as a tracker key.
                        if (chartSourceId.startsWith(PREFIX_PLANNING)) {
                            PlanningFolderKey pfKey = new PlanningFolderKey(chartSourceId);
                            FolderPath folderPath = getCoreService().getFolderPath(pfKey,
                                    new UserSessionKey[] {sessionKey});

                            folderKey = pfKey;
                            row.setModule("planning");
                            PlanningFolderSummaryData statsData = planningApp.getPlanningFolderSummaryCounts(projectId,
                                    folderPath,
                                    false,
                                    new UserSessionKey[] {sessionKey});
                            row.setPlanningFolderSummaryData(statsData);
                        } else {
                            TrackerKey trackerKey = new TrackerKey(chartSourceId);
                            folderKey = trackerKey;
                            row.setModule("tracker");

                            TrackerSummaryList summaryList = trackerApp.listTrackerSummary(trackerKey,
                                    new UserSessionKey[] {sessionKey});

                            // The first row of the tracker summary list is used as the chart's
                            // data.
                            row.setSummaryRow((DataRow) summaryList.get(0));
                        }
                        // The folder path is looked up again from the chosen key, for both
                        // planning and tracker sources, and stored on the row for linking.
                        FolderPath folderPath = getCoreService().getFolderPath(folderKey,
                                new UserSessionKey[] {sessionKey});
                        row.setFolderPath(folderPath);
                    } catch (NoSuchObjectException e) {
                        // The chart source is not available.
                        chartSourceId = "";
                    } catch (RBACPermissionDeniedException e) {
                        // The chart source is not accessible to the user.
                        chartSourceId = "";
                    } catch (PermissionDeniedException e) {
                        // The chart source is not accessible to the user.
                        chartSourceId = "";
                    }
                }
                // Stores the id, which the catches above set to an empty string when the source is
                // missing or denied.
                row.setChartSourceId(chartSourceId);
            } else if (chartSetting.getSettingKey().startsWith("chartConfType_")) {
                row.setChartType(chartSetting.getSettingValue());
            } else if (chartSetting.getSettingKey().startsWith("chartConfLabel_")) {
                row.setChartTitle(chartSetting.getSettingValue());
            }
        }
        // Width depends on the number of rows left: 3 gives "33%", 2 gives "50%", and any other
        // count, including 1 or 4, gives "100%".
        String chartTdWidth = "100%";
        if (sortedRowMap.size() == 3) {
            chartTdWidth = "33%";
        } else if (sortedRowMap.size() == 2) {
            chartTdWidth = "50%";
        }
        PageComponentChartList<PageComponentChartRow> chartList = new PageComponentChartList();
        for (PageComponentChartRow row : sortedRowMap.values()) {
            row.setChartTdWidth(chartTdWidth);
            // A chart with no label setting gets an empty title instead of null.
            if (row.getChartTitle() == null) {
                row.setChartTitle("");
            }
            chartList.add(row);
        }
        return chartList;
    }

    /**
     * Needed by getWikiContent to get the wiki engine instance.
     */
    private ServletConfig mServletConfig;
    public void setServletConfig(ServletConfig servletConfig){
        mServletConfig=servletConfig;
    }
    /**
     * Static so the static chart-list builder can use it too; each call fetches the service from
     * ServiceUtil.
     */
    private static CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }

    private static AccessControlService getAccessControlService()
    {
        return ServiceUtil.getAccessControlService();
    }

    public void setXsrftoken(String xsrftoken)
    {
        this.xsrftoken = xsrftoken;
    }

    public String getXsrfToken()
    {
        return xsrftoken;
    }
    
    /**
     * Fixed parameter name under which the token from getXsrfToken is sent back.
     */
    public String getXsrfTokenName()
    {
      return "_xsrftoken";
    }
}
