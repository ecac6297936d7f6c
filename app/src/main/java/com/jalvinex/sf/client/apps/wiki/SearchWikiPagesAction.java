/*
 * Handles the wiki page search screen, both for a search the user submits and for the predefined
 * "recent", "orphaned" and "all" lists picked by a request parameter. A submitted search is built
 * as an AND of filter groups: a keyword OR-group over name, title and content, an editor OR-group,
 * and date bounds. That combined filter is passed to the wiki service together with the result
 * columns from getWikiSearchColumns. Results, selection markers and the showResults flag are left
 * as request attributes. Every path that does not return early forwards to "search" after saving
 * any errors and setting the form's project context.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.wiki.service.WikiService;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.struts.AbstractSearchAction;
import com.jalvinex.sf.client.struts.AbstractSearchForm;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageListFilter;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiApplication;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Wiki Page search action
 */
public class SearchWikiPagesAction extends AbstractSearchAction {
    /**
     * Request attribute key that holds the WikiPageList, set by both the submitted and the
     * predefined branches.
     */
    public static final String RESULTS_LIST = "wikiPageSearchList";

    /**
     * Request parameter naming a predefined search; only "recent", "orphaned" and "all" are
     * recognised, and any other value or no value shows the form without results.
     */
    public static final String PARAM_PREDEFINED = "defined";

    /* (non-Javadoc)
     * @see com.jalvinex.sf.client.struts.AbstractSearchAction#executeSearch(org.apache.struts.action.ActionMapping, com.jalvinex.sf.client.struts.AbstractSearchForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected ActionForward executeSearch(ActionMapping actionMapping, AbstractSearchForm searchForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {
        SearchWikiPagesForm wikiPagesForm = (SearchWikiPagesForm) searchForm;
        WikiService wiki = ServiceUtil.getWikiService();
        FilterAndCombiner filters;
        ActionErrors errors = new ActionErrors();

        // The wiki application folder of the current project is set as the user-picker context
        // before any branch runs, so it is present even when the form is redisplayed after an
        // error.
        FolderPath appPath = WikiApplication.getApplicationFolder(getProjectPath());
        request.setAttribute("userPickerContext", appPath);

        if (isSubmitted()) {
            ProjectPath context;
            // getKeywordQuery() is dereferenced directly, so the form must return an empty string
            // rather than null when no keyword is given.
            boolean keywordQueryNotEmpty = wikiPagesForm.getKeywordQuery().length() > 0;
            // With no criteria at all, the search returns at once with a session message and no
            // results; no filters are built and the form context is not set on this path.
            if (!wikiPagesForm.containsData()) {
                SessionMessages.addSessionMessage(request, "error.search.wikipages.noSearchCriteria");
                request.setAttribute("showResults", Boolean.FALSE);
                return findForward(actionMapping, "search");
            } else if (keywordQueryNotEmpty) {
                String keywordQuery = wikiPagesForm.getKeywordQuery();

                // Add filters for keyword search
                filters = new FilterAndCombiner(keywordQuery, true, false, wikiPagesForm.isInAttachments());
                // A page matches the keyword when its name, its title or its content matches, and
                // this OR-group is ANDed with any editor and date filters added later.
                FilterOrCombiner keywordFilters = new FilterOrCombiner();
                keywordFilters.add(SearchFilter.newSearchFilter(WikiPageListFilter.NAME, keywordQuery, false));
                keywordFilters.add(SearchFilter.newSearchFilter(WikiPageListFilter.TITLE, keywordQuery, false));
                keywordFilters.add(SearchFilter.newSearchFilter(WikiPageListFilter.WIKI_PAGE_CONTENT, keywordQuery, true));
                filters.add(keywordFilters);
            } else {
                //trivial AND combiner -> no query
                filters = new FilterAndCombiner();
            }
            // Any non-null all-versions scope value, even an empty one, widens the search to every
            // page version instead of only current ones.
            boolean currentVersionsOnly = true;
            if (wikiPagesForm.getAllVersionsScope() != null) {
                currentVersionsOnly = false;
            }

            context = getProjectPath();
            // Editors arrive as one comma-separated string, so "a,b" becomes two entries; the user
            // service maps them to usernames before filtering.
            if (!StringUtil.isEmpty(wikiPagesForm.getEditor()) && wikiPagesForm.getEditor().length() > 0) {
                String editors = wikiPagesForm.getEditor();
                String[] editorsArray = getUserService().getUsernames(editors.split(","),new UserSessionKey[]{getSessionKey()});
                // A page matches when any of its creator, its last modifier or the creator of a
                // version is in the editor list.
                FilterOrCombiner editorFilters = new FilterOrCombiner();
                editorFilters.add(StringFilter.newInFilter(WikiPageListFilter.CREATED_BY, editorsArray));
                editorFilters.add(StringFilter.newInFilter(WikiPageListFilter.LAST_MODIFIED_BY, editorsArray));
                editorFilters.add(StringFilter.newInFilter(WikiPageListFilter.VERSION_CREATED_BY, editorsArray));
                filters.add(editorFilters);
                // The raw editor string, not the resolved usernames, is echoed back so the form
                // can show what the user typed.
                request.setAttribute("searchCriteriaEditors", editors);
            }

            // Date parse problems are recorded in errors instead of being thrown, so the check
            // below decides whether the search runs.
            addFiltersForDate(wikiPagesForm, filters, errors, request);
            // When a date is invalid the search is skipped, and control reaches the save of errors
            // at the end, which redisplays the form with the messages.
            if (errors.isEmpty() == false) {
                //fall through to re-display the search form
            } else {
                WikiPageList resultsList;

                try {
                    //Get a list of wiki pages that match the search
                    resultsList = wiki.listWikiPages(context, getWikiSearchColumns(), filters, true, currentVersionsOnly, true,
                            new UserSessionKey[]{getSessionKey()});
                    // Records whether the service cut the result list short, so the search page
                    // can tell the user.
                    this.setResultTruncated(resultsList.isTruncated());
                } catch (OverlyVagueSearchQueryException e) {
                    // Each search failure saves its error and returns to the input page at once,
                    // which skips the final context update and the results attributes.
                    errors.add("search", new ActionError("errors.vague-query"));
                    saveErrors(request, errors);
                    return findInputForward(actionMapping);
                } catch (SearchQuerySyntaxException e) {
                    errors.add("search", new ActionError("errors.invalid-query"));
                    saveErrors(request, errors);
                    return findInputForward(actionMapping);
                } catch (PermissionDeniedException e) {
                    errors.add("search", new ActionError("errors.invalid-query"));
                    saveErrors(request, errors);
                    return findInputForward(actionMapping);
                }
                request.setAttribute(RESULTS_LIST, resultsList);
                request.setAttribute("showResults", Boolean.TRUE);
            }
        } else {
            // Reached when the form was not submitted, which is how the predefined list links are
            // served.
            String definedSearchType = request.getParameter(PARAM_PREDEFINED);

            WikiPageList resultsList = null;
            String predefinedSearchType = "";

            boolean validType = false;

            // Predefined wiki searches
            if ("recent".equals(definedSearchType)) {
                filters = new FilterAndCombiner();
                // The window runs from midnight 14 days back up to now; for example, a request at
                // 10:30 on the 15th yields a start of 00:00 on the 1st and an end of 10:30 on the
                // 15th.
                Calendar calendar = Calendar.getInstance();
                Date endDate = calendar.getTime();
                calendar.setTime(endDate);
                calendar.add(Calendar.DATE, -14);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date startDate = calendar.getTime();

                // add filter for after start date and before end date
                filters.add(DateFilter.newAfterFilter(WikiPageListFilter.DATE_LAST_MODIFIED, startDate));
                // Both bounds go on the same last-modified field, so only pages changed inside the
                // window are listed.
                filters.add(DateFilter.newBeforeFilter(WikiPageListFilter.DATE_LAST_MODIFIED, endDate));

                try {
                    resultsList = wiki.listWikiPages(getProjectPath(),
                            getWikiSearchColumns(), filters, false, true, true, new UserSessionKey[]{getSessionKey()});
                    // The marker attribute and type label are set only after the service call
                    // returns, so a failure leaves the page without a selected row.
                    request.setAttribute("predefined_recent", "rowSelected");
                    predefinedSearchType = "recentlyModified";
                    validType = true;
                } catch (SearchQuerySyntaxException e) {
                    // this shouldn't happen
                    throw new SfSystemException(e);
                } catch (PermissionDeniedException e) {
                    // this shouldn't happen
                    throw new SfSystemException(e);
                }
            }

            else if ("orphaned".equals(definedSearchType)) {
                try {
                    // Orphaned pages come from a dedicated service call, with no filter or column
                    // set.
                    resultsList = wiki.listOrphanedWikiPages(getProjectPath(), new UserSessionKey[]{getSessionKey()});
                } catch (PermissionDeniedException e) {
                    throw new SfSystemException(e);
                }
                request.setAttribute("predefined_orphaned", "rowSelected");
                predefinedSearchType = "orphaned";
                validType = true;
            } else if ("all".equals(definedSearchType)) {
                try {
                    // A null filter lists every page in the project, still limited to current
                    // versions.
                    resultsList = wiki.listWikiPages(getProjectPath(),
                            getWikiSearchColumns(), null, false, true, true, new UserSessionKey[]{getSessionKey()});
                    request.setAttribute("predefined_all", "rowSelected");
                    predefinedSearchType = "all";
                    validType = true;
                } catch (SearchQuerySyntaxException e) {
                    // this shouldn't happen
                    throw new SfSystemException(e);
                } catch (PermissionDeniedException e) {
                    // this shouldn't happen
                    throw new SfSystemException(e);
                }
            }

            // validType is true only when one of the three known types produced a list, so an
            // unknown parameter leaves showResults unset.
            if(validType) {
                WidgetParams.registerParameter(request, PARAM_PREDEFINED);
                request.setAttribute(RESULTS_LIST, resultsList);
                request.setAttribute("predefinedSearchType", predefinedSearchType);
                request.setAttribute("showPredefined", Boolean.TRUE);
                request.setAttribute("showResults", Boolean.TRUE);
            }

        }

        // Collects date errors from the submitted branch; the predefined branch never adds errors.
        if (errors.isEmpty() == false) {
            saveErrors(request, errors);
        }
        // Sets the form's context to the current project path on every path that reaches the final
        // forward.
        wikiPagesForm.setContext(getProjectPath().toStringProjectPath());
        return findForward(actionMapping, "search");
    }

    /**
     * Adds a creation-date range and a modification-date range to the combiner, using an after
     * filter for each start date and a before filter for each end date; blank or null fields add
     * nothing. Because the four fields are parsed in order, the first ParseException stops the
     * rest and no later filters are added.
     */
    private void addFiltersForDate(SearchWikiPagesForm form, FilterCombiner filters, ActionErrors errors,
                                   HttpServletRequest request) {
        // Tracks the field being parsed, so the date format error is attached to the input that
        // failed rather than to a fixed one.
        String propertyName = null;

        try {
            if (form.getCreatedStartDate() != null && form.getCreatedStartDate().length() > 0) {
                propertyName = "createdStartDate";
                // Start dates pass false and end dates pass true as the second argument, so the
                // two ends of a range are rounded differently.
                Date createdStartDate = DateUtil.convertStringToRoundedDate(form.getCreatedStartDate(), false, request,
                        true);
                filters.add(DateFilter.newAfterFilter(WikiPageListFilter.DATE_CREATED, createdStartDate));
            }
            if (form.getCreatedEndDate() != null && form.getCreatedEndDate().length() > 0) {
                propertyName = "createdEndDate";
                Date createdEndDate = DateUtil.convertStringToRoundedDate(form.getCreatedEndDate(), true, request, true);
                filters.add(DateFilter.newBeforeFilter(WikiPageListFilter.DATE_CREATED, createdEndDate));
            }
            if (form.getModifiedStartDate() != null && form.getModifiedStartDate().length() > 0) {
                propertyName = "modifiedStartDate";
                Date modifiedStartDate = DateUtil.convertStringToRoundedDate(form.getModifiedStartDate(), false, request,
                        true);
                filters.add(DateFilter.newAfterFilter(WikiPageListFilter.DATE_LAST_MODIFIED, modifiedStartDate));
            }
            if (form.getModifiedEndDate() != null && form.getModifiedEndDate().length() > 0) {
                propertyName = "modifiedEndDate";
                Date modifiedEndDate = DateUtil.convertStringToRoundedDate(form.getModifiedEndDate(), true, request,
                        true);
                filters.add(DateFilter.newBeforeFilter(WikiPageListFilter.DATE_LAST_MODIFIED, modifiedEndDate));
            }
        } catch (ParseException e) {
            errors.add(propertyName, new ActionMessage("errors.dateformat"));
        }
    }


    /**
     * Builds a new insertion-ordered set of the column names the wiki service fills in for each
     * result row; both the submitted search and the recent and all lists use it.
     */
    public static Set<String> getWikiSearchColumns() {
        Set<String> selectedColumns = new LinkedHashSet<String>();
        selectedColumns.add("lastModifiedBy");
        selectedColumns.add("lastModifiedByFullName");
        selectedColumns.add("dateLastModified");
        selectedColumns.add("monitoringUserId");
        selectedColumns.add("dateCreated");
        selectedColumns.add("dateLastModified");
        selectedColumns.add("versionCreatedBy");
        selectedColumns.add("createdBy");
        return selectedColumns;
    }
}
