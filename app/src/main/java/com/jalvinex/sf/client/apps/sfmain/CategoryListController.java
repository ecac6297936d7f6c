/*
 * Tiles controller that prepares the category browsing page. It checks that categorization is
 * enabled and resolves the folder path being browsed from the "cat" parameter or from the request.
 * It builds the filters and loads the category list, the category data and the filtered project
 * list into request attributes. A POST that submits "showDetails" or "subCategories" skips the
 * service calls: it reloads those three objects from the CATEGORIZATION cache written by an
 * earlier full load and toggles a session flag. Filter option labels come from the message bundle
 * and pair by index with fixed or date-based value lists.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.apps.categorization.CategoryFilterUtil;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.categorization.CategoryDO;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tiles controller for the category browsing page
 * 
 */
public class CategoryListController implements Controller {

    public static final String FOLDER_PATH_CATEGORY_MAP = "folderPathCategoryMap";
    /**
     * Used both as the cache key for the stored category list and as the request attribute the
     * page reads it from.
     */
    public static final String CATEGORY_LIST = "categoryList";
    /**
     * Request attribute holding a Boolean that is true when any filter is active.
     */
    private static final String SHOW_FILTERS = "showFilters";

    /**
     * These lists are built once, on the first request, from that request's locale, and are shared
     * by every later request. The last-activity dates alone are built again for each request.
     */
    private static List smFilterActivityRankingDisplayList = null;
    /**
     * Filter expressions offered as options. Each one pairs by position with the label at the same
     * index in the matching display list read from the bundle.
     */
    private static final List FILTER_ACTIVITY_RANKING_VALUES_LIST = new ArrayList();
    private static List smFilterMemberCountDisplayList = null;
    private static final List FILTER_MEMBER_COUNT_VALUES_LIST = new ArrayList();
    private static List smFilterLastActivityDisplayList = null;
    private static List smFilterLastActivityValueList = null;
    private static List smFilterDownloadedDisplayList = null;
    private static final List FILTER_DOWNLOADED_VALUES_LIST = new ArrayList();

    /**
     * Session attribute that holds "none" while project details are hidden and "" while they are
     * shown; SUBCATEGORIES_INITIAL below uses the same two values.
     */
    public static final String PROJECT_DETAILS_INITIAL = "projectDetailsInitial";
    public static final String SUBCATEGORIES_INITIAL = "subCategoriesInitial";

    static {
        // The order here is the order of the options on the page and must match the order of the
        // bundle labels: seven activity ranking values, three member count values and two
        // downloaded values.
        FILTER_ACTIVITY_RANKING_VALUES_LIST.add(">0.90");
        FILTER_ACTIVITY_RANKING_VALUES_LIST.add(">0.80");
        FILTER_ACTIVITY_RANKING_VALUES_LIST.add(">0.70");
        FILTER_ACTIVITY_RANKING_VALUES_LIST.add(">0.60");
        FILTER_ACTIVITY_RANKING_VALUES_LIST.add(">0.50");
        FILTER_ACTIVITY_RANKING_VALUES_LIST.add(">0.40");
        FILTER_ACTIVITY_RANKING_VALUES_LIST.add(">0.30");
        FILTER_MEMBER_COUNT_VALUES_LIST.add(">100");
        FILTER_MEMBER_COUNT_VALUES_LIST.add("10-100");
        FILTER_MEMBER_COUNT_VALUES_LIST.add("<10");
        FILTER_DOWNLOADED_VALUES_LIST.add(Boolean.TRUE);
        FILTER_DOWNLOADED_VALUES_LIST.add(Boolean.FALSE);
    }

    /**
     * Prepares the category browsing page.
     * 
     * @param tileContext
     *            tile component context
     * @param request
     *            ServletRequest
     * @param response
     *            ServletResponse
     * @param servletContext
     *            ServletContext
     * @exception ServletException
     *                if an error occurs in the action container
     * @exception IOException
     *                if a read/write error occurs
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
        ServletContext servletContext) throws ServletException, IOException {

        CategorizationService catApi = ServiceUtil.getCategorizationService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        ExtraDetailedProjectList projectList = null;
        CategoryDO categoryDO = null;
        CategoryList categoryList = null;
        HttpSession session = request.getSession();

        // if removal of the filters was submitted then clear
        // the category filters.
        if (FilterManager.isFilterRemoveSubmitted(request)) {

            CategoryFilterUtil.clearCategoryFilters(request);
        }

        // check if categorization is enabled
        if (!catApi.isCategorizationEnabled(new UserSessionKey[] { sessionKey })) {

            throw new InvalidUrlException(request.getRequestURI());
        }

        // Runs on every request, including toggles, because the option lists are request
        // attributes and are not carried over.
        setFilterDisplayLists(request);

        // Can return null when filter parsing failed before a filter was built; the project list
        // call and the showFilters check both accept null.
        PostProcessorFilter postProcessorFilter = getPostProcessorFilter(request);

        Set categoryFilterSet = CategoryFilterUtil.getCategoryFilters(request);

        // With a "cat" parameter, the HTML-encoded value is both exposed to the page and used as
        // the category key for the lookup. A key that does not exist becomes an SfSystemException.
        String catParam = request.getParameter("cat");
        FolderPath path;
        if (!StringUtil.isEmpty(catParam)) {

            try {

                // Encode the parameter as an HTML attribute
                String encodedCatParam = Encoder.encodeHtmlAttribute(catParam);
                request.setAttribute("cat", encodedCatParam);
                path = ServiceUtil.getCoreService().getFolderPath(new CategoryKey(encodedCatParam),
                    new UserSessionKey[] { sessionKey });

            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            RequestProcessor.setFolderPath(request, path);

        } else {

            // Without a parameter, the page gets a fixed default key, while the path comes from
            // the request or falls back to the root path "projects"/"categorization.root".
            request.setAttribute("cat", "cat1001");

            path = RequestUtil.getFolderPath(request);
            if (path == null) {

                path = new FolderPath("projects", "categorization.root");
            }

            RequestProcessor.setFolderPath(request, path);
        }

        // get values from session
        String currentShowDetails = (String) request.getSession().getAttribute(PROJECT_DETAILS_INITIAL);
        String currentShowSubCategories = (String) request.getSession().getAttribute(SUBCATEGORIES_INITIAL);

        if (currentShowDetails == null) {

            // initial set to hide
            request.getSession().setAttribute(PROJECT_DETAILS_INITIAL, "none");

        }

        if (currentShowSubCategories == null) {

            // initial set to show
            request.getSession().setAttribute(SUBCATEGORIES_INITIAL, "");
        }

        String submittedValue = getSubmittedValue();

        // Toggle path. It makes no service calls and depends on the cache written by an earlier
        // full load. Missing lists are replaced with empty ones, and categoryDO stays null if
        // nothing was cached.
        if (isSubmitted()
            && (submittedValue.equals("showDetails") || submittedValue.equals("subCategories"))) {

            // reload values from cache
            categoryList = (CategoryList) CacheManager.getObject(CacheGroup.CATEGORIZATION, request,
                CATEGORY_LIST);

            if (categoryList == null) {

                categoryList = new CategoryList();
            }

            projectList = (ExtraDetailedProjectList) CacheManager.getObject(CacheGroup.CATEGORIZATION, request,
                "projectList");

            if (projectList == null) {

                projectList = new ExtraDetailedProjectList();
            }

            categoryDO = (CategoryDO) CacheManager.getObject(CacheGroup.CATEGORIZATION, request, "category");

            // Both start as "none", so a submitted toggle turns a stored "none" into "" (shown)
            // and anything else into "none" (hidden). For example, subcategories start as "", so
            // the first toggle hides them.
            String showDetailsNewValue = "none";
            String showSubCategoriesNewValue = "none";

            if (submittedValue.equals("showDetails")) {

                // invert the previous value retrieved from the session
                if ("none".equals(currentShowDetails)) {
                    showDetailsNewValue = "";
                }
                request.getSession().setAttribute(PROJECT_DETAILS_INITIAL, showDetailsNewValue);
            }

            if (submittedValue.equals("subCategories")) {

                // invert the previous value retrieved from the session
                if ("none".equals(currentShowSubCategories)) {
                    showSubCategoriesNewValue = "";
                }
                request.getSession().setAttribute(SUBCATEGORIES_INITIAL, showSubCategoriesNewValue);
            }

        } else {

            // Full load path: the category list, then the data for the browsed path, then the
            // filtered project list.
            categoryList = catApi.listCategories(new UserSessionKey[] { sessionKey });

            // Get the category data for the category that is being browsed
            try {
                // Turns the folder path into its folder key, casts that key to CategoryKey and
                // fetches the category data with it.
                categoryDO = catApi.getCategoryData((CategoryKey) getCoreService().getFolderKey(path,
                    new UserSessionKey[] { sessionKey }), new UserSessionKey[] { sessionKey });

            } catch (NoSuchObjectException e) {

                throw new SfSystemException(e);
            }

            try {
                // Limits the listing to the browsed category. Category filters are passed as a
                // FolderPath array, or as null when there are none, together with the
                // post-processor filter, which may also be null.
                projectList = getCoreService().getExtraDetailedProjectList(
                    categoryDO.getPath(),
                    categoryFilterSet == null ? null : (FolderPath[]) categoryFilterSet
                        .toArray(new FolderPath[0]), null, postProcessorFilter,
                    new UserSessionKey[] { sessionKey });

            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

            // Caches all three results so that later toggle submissions can redraw the page
            // without calling the services again.
            CacheManager.storeObject(CacheGroup.CATEGORIZATION, request, CATEGORY_LIST, categoryList);
            CacheManager.storeObject(CacheGroup.CATEGORIZATION, request, "projectList", projectList);
            CacheManager.storeObject(CacheGroup.CATEGORIZATION, request, "category", categoryDO);
        }

        request.setAttribute(CATEGORY_LIST, categoryList);

        // Include Sub Categories logic
        String showSubCategories = (String) request.getSession().getAttribute(SUBCATEGORIES_INITIAL);

        // Sub categories are shown when the value is empty
        boolean subCategoriesEnabled = ("".equals(showSubCategories) ? true : false);

        // The flag set on the list comes from the session value read just above, which a toggle in
        // this request has already updated.
        projectList.setSubCategoriesEnabled(subCategoriesEnabled);

        DataListUtil.prepareDataList(request, "categorization", "projectList", (DataList) projectList);

        // Reads the "projectListPage" attribute, which this code expects the prepareDataList call
        // above to have set; its size is exposed separately for the page.
        ExtraDetailedProjectList projectListPage = (ExtraDetailedProjectList) request
            .getAttribute("projectListPage");
        request.setAttribute("projectListPageSize", new Integer(projectListPage.size()));
        request.setAttribute("category", categoryDO);

        // True when either the post-processor filter has entries or at least one category filter
        // is selected.
        Boolean showFilters = ((postProcessorFilter != null && postProcessorFilter.size() > 0) || (categoryFilterSet != null && categoryFilterSet
            .size() != 0));

        // show the filters only when any filter is set
        request.setAttribute(SHOW_FILTERS, showFilters);

        String queryString = request.getParameter("query");

        request.setAttribute("query", queryString);

        // reset the session variables needed for carrying over the inputs
        // for completing command from the search page.
        session.setAttribute("SearchCategoriesActionCatParam", "");
        session.setAttribute("SearchCategoriesActionQueryString", "");
    }

    /**
     * Combines the AND filters from FilterManager with one FilterOrCombiner holding every OR
     * combiner. On FilterException it adds a session error message and returns what was built so
     * far, which is null if the failure came from the first call.
     */
    private PostProcessorFilter getPostProcessorFilter(HttpServletRequest request) {

        PostProcessorFilter postProcessorFilter = null;
        try {
            FilterableCollection filterables = new ExtraDetailedProjectListFilter();
            postProcessorFilter = (PostProcessorFilter) FilterManager.getAndFilter(request, "categorization",
                "categoryList", filterables, new PostProcessorFilter());

            // A new empty filter replaces a null result so that the OR combiner can still be added
            // to it.
            if (postProcessorFilter == null) {

                postProcessorFilter = new PostProcessorFilter();
            }

            FilterOrCombiner[] orFilters = FilterManager.getOrFilterCombiners(request, "categorization",
                "categoryList", filterables);
            FilterOrCombiner filterOrCombiner = new FilterOrCombiner();
            // Each OR group becomes one child of a single combiner, which is then added to the AND
            // filter as one element.
            for (int i = 0; i < orFilters.length; i++) {

                FilterOrCombiner orFilter = orFilters[i];
                filterOrCombiner.add(orFilter);
            }
            postProcessorFilter.add(filterOrCombiner);

        } catch (FilterException e) {

            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        return postProcessorFilter;
    }

    /**
     * Label lists are filled only while still null, whereas the last-activity values are rebuilt
     * each time. Eight attributes are exposed as four pairs of displays and values, one pair per
     * filter.
     */
    private void setFilterDisplayLists(HttpServletRequest request) {

        if (smFilterActivityRankingDisplayList == null) {

            smFilterActivityRankingDisplayList = getFilterDisplaysList(request,
                "browse_categories.filter.activity_ranking.display");
        }
        if (smFilterMemberCountDisplayList == null) {

            smFilterMemberCountDisplayList = getFilterDisplaysList(request,
                "browse_categories.filter.member_count.display");
        }
        if (smFilterLastActivityDisplayList == null) {

            smFilterLastActivityDisplayList = getDateFilterDisplaysList(request);
        }
        // The cutoff dates move on with the clock, so they are built anew for each request.
        smFilterLastActivityValueList = getDateFilterValuesList(request);
        if (smFilterDownloadedDisplayList == null) {

            smFilterDownloadedDisplayList = getFilterDisplaysList(request,
                "browse_categories.filter.downloaded.display");
        }

        request.setAttribute("activityRankingDisplays", smFilterActivityRankingDisplayList);
        request.setAttribute("activityRankingValues", FILTER_ACTIVITY_RANKING_VALUES_LIST);
        request.setAttribute("memberCountDisplays", smFilterMemberCountDisplayList);
        request.setAttribute("memberCountValues", FILTER_MEMBER_COUNT_VALUES_LIST);
        request.setAttribute("lastActivityDisplays", smFilterLastActivityDisplayList);
        request.setAttribute("lastActivityValues", smFilterLastActivityValueList);
        request.setAttribute("downloadedDisplays", smFilterDownloadedDisplayList);
        request.setAttribute("downloadedValues", FILTER_DOWNLOADED_VALUES_LIST);
    }

    /**
     * Returns six strings, each ">" followed by a date formatted for this request: one week, four
     * weeks, twelve weeks, six months, one year and two years before now. The order must match
     * label indices 0 to 5 from getDateFilterDisplaysList.
     */
    private List getDateFilterValuesList(HttpServletRequest request) {

        List dateFilterList = new ArrayList();
        // 1 week
        Date date1 = DateUtil.getPreviousDate(Calendar.WEEK_OF_YEAR, 1);
        String string1 = DateUtil.formatDisplayDate(date1, request);
        dateFilterList.add(">" + string1);

        // 4 weeks
        date1 = DateUtil.getPreviousDate(Calendar.WEEK_OF_YEAR, 4);
        string1 = DateUtil.formatDisplayDate(date1, request);
        dateFilterList.add(">" + string1);

        // 12 weeks
        date1 = DateUtil.getPreviousDate(Calendar.WEEK_OF_YEAR, 12);
        string1 = DateUtil.formatDisplayDate(date1, request);
        dateFilterList.add(">" + string1);

        // 6 months
        date1 = DateUtil.getPreviousDate(Calendar.MONTH, 6);
        string1 = DateUtil.formatDisplayDate(date1, request);
        dateFilterList.add(">" + string1);

        // 1 year
        date1 = DateUtil.getPreviousDate(Calendar.YEAR, 1);
        string1 = DateUtil.formatDisplayDate(date1, request);
        dateFilterList.add(">" + string1);

        // 2 years
        date1 = DateUtil.getPreviousDate(Calendar.YEAR, 2);
        string1 = DateUtil.formatDisplayDate(date1, request);
        dateFilterList.add(">" + string1);

        return dateFilterList;
    }

    private List getDateFilterDisplaysList(HttpServletRequest request) {

        List dateDisplayList = new ArrayList();
        // The fixed count of six has to match the six entries built by getDateFilterValuesList,
        // because labels and values pair by index.
        for (int i = 0; i < 6; i++) {

            dateDisplayList.add(MessageUtil.renderString(request, "categorization",
                "browse_categories.filter.last_activity.display" + i));
        }

        return dateDisplayList;
    }

    /**
     * Reads the keys prefix0, prefix1 and so on until a key is missing or renders empty; a gap
     * ends the list. For example, if display0 to display2 exist and display3 does not, three
     * labels are returned.
     */
    private static List getFilterDisplaysList(HttpServletRequest request, String filterPropertyPrefix) {

        List list = new ArrayList();
        String displayValue;
        // The loop has no upper bound and ends only at the first absent or empty key.
        for (int pos = 0;; pos++) {

            String prefix = filterPropertyPrefix + pos;
            displayValue = MessageUtil.renderStringIfExists(request, "categorization", prefix);

            if (displayValue == null || displayValue.length() == 0) {

                break;
            }
            list.add(displayValue);
        }

        return list;
    }

    private String getSubmittedValue() {

        // Reads from the request held by SfActionServlet rather than from the request passed to
        // perform; isSubmitted below does the same.
        return RequestUtil.getSubmittedValue(SfActionServlet.getRequest());
    }

    private boolean isSubmitted() {

        HttpServletRequest request = SfActionServlet.getRequest();

        // Only a POST that RequestProcessor also treats as submitted counts, so a GET never takes
        // the cached toggle path.
        return "POST".equalsIgnoreCase(request.getMethod()) && RequestProcessor.isSubmitted(request);
    }

    private CoreService getCoreService() {

        return ServiceUtil.getCoreService();
    }
}
