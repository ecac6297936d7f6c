/*
 * Handles a categorization search request. It first sets the request's folder path, either from a
 * "cat" category key or from the request with a root fallback. It then either reuses the project
 * list cached by an earlier search, when the submit is a display toggle, or runs a combined
 * project-and-category search and caches its result. The cache entry "searchProjectList" in the
 * CATEGORIZATION group links a search to later toggle requests: a toggle with no cached list shows
 * an empty result. Two session attributes hold the toggle states, and two more hold the category
 * and query values, which this action resets on every request. After either path, the list is
 * paged and the page size, query and return URL are put on the request.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryListFilter;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Runs the categorization search, or on a "showDetails" or "subCategories" submit reuses the last cached result so
 * only display state changes. Either way the list is paged into the request and
 * "SearchResultsPage" is shown.
 */
public class SearchCategoriesAction extends AbstractAction {
	
   /**
    * Session keys for the last category and query; both are cleared on each request, and only the
    * query one is set again, after a non-empty search.
    */
   public static final String SEARCH_CATEGORIES_CAT_PARAM = "SearchCategoriesActionCatParam";
   public static final String SEARCH_CATEGORIES_QUERY_PARAM = "SearchCategoriesActionQueryString";

   /**
    * Session keys for the two display toggles; each holds "none" or "" once a toggle has been
    * submitted, and may be unset before that.
    */
   public static final String PROJECT_DETAILS_INITIAL = "projectDetailsInitial";
   public static final String SUBCATEGORIES_INITIAL = "subCategoriesInitial";

   public ActionForward protectedExecute(
         ActionMapping actionMapping,
         ActionForm actionForm,
         HttpServletRequest request,
         HttpServletResponse response)
         throws RBACPermissionDeniedException, NoSuchObjectException {
      UserSessionKey sessionKey = getSessionKey();

      HttpSession session = request.getSession();

      // A non-empty "cat" parameter is taken as a category key and resolved through the core
      // service, so it overrides any folder path already on the request.
      String catParam = request.getParameter("cat");
      if (!StringUtil.isEmpty(catParam)) {
         FolderPath path = getCoreService().getFolderPath(
               new CategoryKey(catParam), new UserSessionKey[] {sessionKey});
         RequestProcessor.setFolderPath(request, path);
      }
      else {
         // Retrieve folder path from the request, falling back to the categorization root.
         FolderPath path = RequestUtil.getFolderPath(request);
         // With no folder path on the request, the categorization root under "projects" is used.
         if (path == null) {
            path = new FolderPath("projects", "categorization.root");
            RequestProcessor.setFolderPath(request, path);
         }
         // The path is stored even when it came from the request, so the request processor holds a
         // path after this branch in every case.
         RequestProcessor.setFolderPath(request, path);
      }

      String queryString = request.getParameter("query");
      
      // Both values are cleared even on toggle submits, so after a toggle the stored query is
      // empty although the cached search results are still shown.
      session.setAttribute(SEARCH_CATEGORIES_CAT_PARAM, "");
      session.setAttribute(SEARCH_CATEGORIES_QUERY_PARAM, "");            

      ExtraDetailedProjectList projectList;
      // Either toggle value may be null when it has never been set in this session.
      String currentShowDetails = (String) request.getSession().getAttribute(PROJECT_DETAILS_INITIAL);
      String currentShowSubCategories = (String) request.getSession().getAttribute(SUBCATEGORIES_INITIAL);
      // The && keeps submittedValue from being compared unless isSubmitted() is true.
      String submittedValue = getSubmittedValue();
      if (isSubmitted() && (submittedValue.equals("showDetails")
            || submittedValue.equals("subCategories"))) {
         // A toggle submit reuses the list stored by the last search request; when nothing is
         // cached, an empty list is shown instead.
         projectList = (ExtraDetailedProjectList)
            CacheManager.getObject(CacheGroup.CATEGORIZATION, request, "searchProjectList");

         if (projectList == null) {
            projectList = new ExtraDetailedProjectList();
         }

         // Each toggle flips between "none" and "": "none" becomes "", while "" or an unset (null)
         // value becomes "none". Only the toggle that was submitted is written back.
         String showDetailsNewValue = "none";
         String showSubCategoriesNewValue = "none";
         if (submittedValue.equals("showDetails")) {
            if ("none".equals(currentShowDetails)) {
               showDetailsNewValue = "";
            }
            request.getSession().setAttribute(PROJECT_DETAILS_INITIAL, showDetailsNewValue);
         }
         if (submittedValue.equals("subCategories")) {
            if ("none".equals(currentShowSubCategories)) {
               showSubCategoriesNewValue = "";
            }
            request.getSession().setAttribute(SUBCATEGORIES_INITIAL, showSubCategoriesNewValue);
         }

      }
      else {
         // The same query text drives both filters, one over projects and one over category titles
         // of the category type, and one service call merges the two into a single list.
         if (!StringUtil.isEmpty(queryString)) {
            try {
               Filter projectFilter = SearchFilter.newSearchFilter(
                     ProjectListFilter.PROJECT, queryString, true, false, false);
               Filter categoryFilter = SearchFilter.newSearchFilter(
                     CategoryListFilter.TITLE, queryString, CategoryType.getType(), true, false, false);
               projectList = getCoreService().searchProjectsAndCategories(
                     projectFilter, categoryFilter, new UserSessionKey[] {sessionKey});
            }
            catch (SearchQuerySyntaxException sqse) {
               //in case of an exception, return an empty dataList
               projectList = new ExtraDetailedProjectList();
            }

            // This runs after the try/catch, so a query that failed with a syntax error is still
            // stored in the session.
            session.setAttribute(SEARCH_CATEGORIES_QUERY_PARAM, queryString);
         }
         else {
            // An empty query gives an empty list, and that empty list replaces whatever the cache
            // held.
            projectList = new ExtraDetailedProjectList();
         }
         // Only this non-toggle path writes the cache, which is why a later toggle shows the
         // results of the most recent search.
         CacheManager.storeObject(CacheGroup.CATEGORIZATION, request, "searchProjectList", projectList);
      }

      // This call is relied on to put the current page under the request attribute
      // "projectListPage", which is read straight after it with no null check.
      DataListUtil.prepareDataList(request, "categorization", "projectList",
            (DataList)projectList);
       
      // Add projectListPageSize to the request attribute.
      ExtraDetailedProjectList projectListPage = (ExtraDetailedProjectList)
         request.getAttribute("projectListPage");
      // This is the size of the displayed page, not the total number of matches.
      request.setAttribute("projectListPageSize", new Integer(projectListPage.size()));

      // Put the search query in the request.
      request.setAttribute("query", queryString);

      // Set up the return URL.
      request.setAttribute("returnURL",
            !StringUtil.isEmpty(request.getParameter("returnURL")) ?
            getHtmlEscapedParameter("returnURL") : request.getAttribute("_returnUrl"));

      return findForward(actionMapping, "SearchResultsPage");
   }
}
