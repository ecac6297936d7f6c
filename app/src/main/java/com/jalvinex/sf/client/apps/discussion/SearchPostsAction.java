/*
 * Runs a post search for the current project and fills the page's selection lists, whether or not
 * the form was submitted. It first loads the project's forums and the users who posted in them. On
 * submit, generateFilters builds an AND of date, forum, poster and text criteria. Each builder
 * appends to one shared FilterCombiner and records problems in one shared ActionErrors. The search
 * runs only when no error was recorded and at least one filter exists. It then calls listPosts
 * twice, with the third boolean false and then true, and merges the two results; an unsubmitted
 * request instead seeds form defaults.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractSearchAction;
import com.jalvinex.sf.client.struts.AbstractSearchForm;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.tracker.SearchTrackerUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.ForumSummaryList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryRow;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Searches for posts based on the form parameters
 */

public class SearchPostsAction extends AbstractSearchAction {
  /**
   * Sentinel selection value: if it appears among the selected posters or forums, that criterion
   * adds no filter at all.
   */
  public static final String ANY_VALUE_ID = "any";

  /**
   * Error property key that ties relative-date messages to the period-count field.
   */
  public static final String OFFVALUE = "offValue";

  /**
   * Error property key for the range start; it is also used for an inverted range if only the
   * start was parsed.
   */
  public static final String FROM_POSTED_DATE = "fromPostedDate";

  /**
   * Error property key for the range end; the error for an empty range is also filed under it.
   */
  public static final String TO_POSTED_DATE = "toPostedDate";

  /**
   * Process the request supplied by the AbstractAction that we are supposed to
   * implement
   */
  @Override
  public ActionForward executeSearch(ActionMapping actionMapping, AbstractSearchForm actionForm, HttpServletRequest request,
      HttpServletResponse response) throws RBACPermissionDeniedException {
    // Cast the form passed in from the calling method, to the correct form type
    SearchPostsForm form = (SearchPostsForm) actionForm;
    // Filled by generateFilters; if it is non-empty, the search is skipped and the errors are
    // saved to the request.
    ActionErrors errors = new ActionErrors();
    ProjectPath projectPath = getProjectPath();

    // Getting the list of forums for the SELECTFORUMS combobox
    DiscussionService discussion = ServiceUtil.getDiscussionService();
    ForumSummaryList forumSummaryList = null;
    try {
    	// Fetched on every request because it fills the forum list and supplies the forum ids for
    	// the poster lookup below.
    	forumSummaryList = discussion.listForumSummary(projectPath, null, new UserSessionKey[] {getSessionKey()});
    } catch (SearchQuerySyntaxException e) {
    	throw new SfSystemException(e);
    } catch (PermissionDeniedException e) {
    	throw new SfSystemException(e);
    }
    // Stays null when no summary list came back, and is passed to getProjectPosters as null in
    // that case.
    String[] forums = null;
    request.setAttribute("forumList", forumSummaryList);
    String currentUserName = SessionManager.getUserName(request);
    if(forumSummaryList != null) {
        // Holds one GUID per forum in iteration order, e.g. three forums give an array of length
        // three.
        forums = new String[ forumSummaryList.size() ];
        int i = 0;
        for(Object item : forumSummaryList) {
            ForumSummaryRow forumSummaryRow = (ForumSummaryRow) item;
            forums[i] = forumSummaryRow.getId().getGuid();
            i++;
        }
    }

    // get the list of users who hav posted in the project's forum
    UserList userList = null;
    try {
      userList = getCoreService().getProjectPosters(getProjectKey(), forums, new UserSessionKey[] {getSessionKey()});
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
    if(userList != null) {
        for(Object user : userList) {
            UserRow userRow = (UserRow) user;
            // Flags that the current user is among the posters; a selected poster value of "me" is
            // later resolved to this same user name.
            if(currentUserName.equals(userRow.getUsername())) {
                request.setAttribute("showme",Boolean.valueOf("true"));
            }
        }
    }
    request.setAttribute("userList",userList);


    // Defaulting to "anyDate" means addFiltersForDate adds no date filter until another type is
    // chosen.
    if (form.getPostedDateType() == null || form.getPostedDateType().equals("")) {
       // set the initial value
       form.setPostedDateType("anyDate");
    }

    if (isSubmitted()) {

      FilterCombiner filters = generateFilters(form, currentUserName, request, errors);

      if (!errors.isEmpty()) {
        // There is some error creating filters
        saveErrors(request, errors);
      } else if (filters.size() == 0) {
        // The user did not define any filters
        SessionMessages.addSessionMessage(request, "error.search.post.noSearchCriteria");
      } else {
        // Conduct the search
        PostList postList = null;
        PostList privateList = null;
        try {
        	try {
        		// Each call turns a permission failure into an empty list, so one denied query
        		// does not discard the other's rows; only a query syntax error aborts the search.
        		postList = discussion.listPosts(projectPath, filters, true, true, false, new UserSessionKey[] {getSessionKey()});
        	} catch (RBACPermissionDeniedException rbe) {
        		postList = new PostList();
        	} catch (PermissionDeniedException e) {
        		postList = new PostList();
        	}
        	try {
        		privateList = discussion.listPosts(projectPath, filters, true, true, true, new UserSessionKey[] {getSessionKey()});
        	} catch (RBACPermissionDeniedException rbe) {
        		privateList = new PostList();
        	} catch (PermissionDeniedException e) {
        		privateList = new PostList();
        	}
        	// The second result's rows are appended to the first, so the count and the data list
        	// cover both queries.
        	postList.addAll(privateList);
        	request.setAttribute("postFilter", filters);
        } catch (SearchQuerySyntaxException ex) {
          errors.add("searchText", new ActionError("errors.invalid-query"));
          saveErrors(request, errors);
          // Returns early, skipping the result attributes and the saved-search attributes set
          // further down.
          return findForward(actionMapping, "search");
        }

        // Store the results in the dataList
        DataListUtil.prepareDataList(request,
                                     "discussion",
                                      "postSearchList",
                                      postList);
        // Results are flagged as truncated if any one of the three lists was truncated.
        setResultTruncated(postList.isTruncated() || privateList.isTruncated() || forumSummaryList.isTruncated());
        request.setAttribute("postSearchCount",
                             postList != null ? postList.getRowCount() : 0);
        request.setAttribute("showResults",
                                 true);
      }
    } else {
      // If it's not submitted, set the default values for the Selected Forums
      if (request.getParameter("forumId") != null) {
        // Preselects the forum named by the forumId parameter in the forum selection.
        form.setSelectedForums(new String[] {request.getParameter("forumId")});
      }

      // If none of Body/Subject/Attachments is checked, check Body and Subject
      if(!form.isInBody() && !form.isInSubject() && !form.isInAttachments()) {
         form.setInBody(true);
         form.setInSubject(true);
      }
    }

    // Get the searchID from the request if there is one
    WidgetParams widgetParams = (WidgetParams) request.getAttribute("_widgetParams");
    if (widgetParams != null) {
      Map paramMap = WidgetParams.getSaveParameters(request);
      // Only the first _searchId value is used, e.g. ["42"] becomes "searchId=42"; a _pagenum of 3
      // adds "&pageNumber=3".
      String[] searchId = ((String[]) paramMap.get("_searchId"));
      if (searchId != null && searchId.length > 0) {
         request.setAttribute("searchId","searchId=" + searchId[0]);
         if(request.getParameter("_pagenum") != null){
            request.setAttribute("pageNumber", "&pageNumber="  + request.getParameter("_pagenum"));
         }
      }
    }

    // Send the appropriate page back to the requester
    return findForward(actionMapping, "search");
  }

  /**
   * Builds the top-level AND combiner from the search text, two fixed flags and the attachments
   * flag. It then appends criteria in order: date, forum, poster, text. Each builder may add to
   * the caller's errors, and the caller must check errors before using the result.
   */
  public FilterCombiner generateFilters(SearchPostsForm form,String currentUserName, HttpServletRequest request,
      ActionErrors errors) {
    FilterCombiner filters = new FilterAndCombiner(form.getSearchText(), true, false, form.isInAttachments());

    // Date, forum, poster and text filters are combined with AND
    addFiltersForDate(filters, form, request, errors);
    addFilterForForumTitle(filters, form);
    addFiltersForSubmittedBy(filters,currentUserName,form);
    addFiltersForPostFields(filters, form, errors);

    // Text fields were selected but no search text was entered
    if ( errors.isEmpty() && filters.size() == 0 && (form.isInSubject() || form.isInBody() || form.isInAttachments())) {
      errors.add("searchText", new ActionMessage("error.search.discussion.noTextEntered"));
    }
    return filters;
  }

  private void addFiltersForDate(FilterCombiner filters, SearchPostsForm form, HttpServletRequest request, ActionErrors errors) {
     // Tracks which field is being processed, so the catch blocks below file their error under
     // that field.
     String propertyName = null;
     try {
        Date fromDate = null;
        Date toDate   = null;
        // A null type or "anyDate" adds nothing, and so does any type not matched below.
        if (form.getPostedDateType() == null || form.getPostedDateType().equals("anyDate")) {
           // do nothing
         } else if (form.getPostedDateType().equals("relativeDates")){
            if (form.getOffValue() == null || form.getOffValue().trim().length() == 0) {
               propertyName = OFFVALUE;
               errors.add(propertyName, new ActionMessage("error.numberOfPeriods.required"));
               return;
            }
            propertyName = OFFVALUE;
            // Non-numeric text, or a negative value such as "-2" (thrown explicitly), ends in the
            // errors.integer message under offValue.
            int iNofPeriods = Integer.parseInt(form.getOffValue());
            if(iNofPeriods < 0){
                throw new NumberFormatException();
            }
            Calendar date = Calendar.getInstance();
            // Moves now back by that many periods; e.g. if the period maps to
            // Calendar.DAY_OF_MONTH, "3" gives now minus three days.
            date.add(SearchTrackerUtil.convertPeriodToCalendarField( form.getPeriodValue() ), -iNofPeriods);
            // "beforeTheLast" matches posts created before that instant and "withinTheLast"
            // matches posts between it and now; any other quantifier adds no filter.
            if (form.getQuantifier().equals("beforeTheLast")) {
               filters.add(DateFilter.newBeforeFilter(PostListFilter.CREATED_DATE, date.getTime()));
            } else if (form.getQuantifier().equals("withinTheLast")) {
               filters.add(DateFilter.newBetweenFilter(PostListFilter.CREATED_DATE, date.getTime(), Calendar.getInstance().getTime()));
            }
         } else if (form.getPostedDateType().equals("dateRange")) {
            if (!StringUtil.isEmpty(form.getFromPostedDate())) {
               propertyName = FROM_POSTED_DATE;
               // The result is unused; a ParseException from this or the next call lands in the
               // catch with propertyName set to this field.
               DateUtil.parseDisplayDate(form.getFromPostedDate().trim(), request);
               fromDate = DateUtil.convertStringToRoundedDate(form.getFromPostedDate(), false, request, true);
               filters.add(DateFilter.newAfterFilter(PostListFilter.CREATED_DATE,
                                                fromDate));
            }
            if (!StringUtil.isEmpty(form.getToPostedDate())) {
                propertyName = TO_POSTED_DATE;
                DateUtil.parseDisplayDate(form.getToPostedDate().trim(), request);
                toDate = DateUtil.convertStringToRoundedDate(form.getToPostedDate(), true, request, true);
                filters.add(DateFilter.newBeforeFilter(PostListFilter.CREATED_DATE,
                                                toDate));
            }
            if (StringUtil.isEmpty(form.getFromPostedDate()) &&
                StringUtil.isEmpty(form.getToPostedDate())) {
              errors.add(TO_POSTED_DATE, new ActionMessage("errors.dateformat"));
            }
            // Example: from 05/10 and to 05/01 records an error under TO_POSTED_DATE, the last
            // field parsed. The date filters already added stay, but the error blocks the search.
            if (fromDate != null && toDate != null && fromDate.getTime() > toDate.getTime()) {
              errors.add(propertyName, new ActionMessage("error.todatelesserthanfromdate"));
              return;
            }
         }
     } catch (ParseException pe) {
         // "MM/dd/yyyy" is passed only as the message argument and is not used for parsing here.
         errors.add(propertyName, new ActionMessage("errors.dateformat", "MM/dd/yyyy"));
     } catch (NumberFormatException e) {
        errors.add(propertyName, new ActionMessage("errors.integer", "The number"));
     }
  }

  /**
   * Builds an OR of exact creator-name matches. "any" stops the loop and drops the whole OR, even
   * entries added before it. With no posters selected, an empty OR is still added.
   */
  private void addFiltersForSubmittedBy(FilterCombiner filters, String currentUserName, SearchPostsForm form) {
    FilterOrCombiner orCombiner = new FilterOrCombiner();
    boolean anySelected = false;

    String[] postedByUsernames = form.getSelectedPosters();
    if (postedByUsernames != null) {
       for (int i = 0; i < postedByUsernames.length; i++) {
          String submittedByUsername = postedByUsernames[i];
          if (SearchPostsAction.ANY_VALUE_ID.equals(submittedByUsername)) {
             anySelected = true;
             break;
          } else if ("me".equals(submittedByUsername)) {
             orCombiner.add(StringFilter.newEqualsFilter(PostListFilter.CREATED_BY_USER_NAME, currentUserName));
          } else {
             orCombiner.add(StringFilter.newEqualsFilter(PostListFilter.CREATED_BY_USER_NAME, submittedByUsername));
          }
       }
    }

    if (! anySelected) {
       filters.add(orCombiner);
    }
  }

  /**
   * Same pattern as the poster filter, matching FORUM_ID exactly. "any" drops the criterion, and a
   * null selection still adds an empty OR.
   */
  private void addFilterForForumTitle(FilterCombiner filters, SearchPostsForm form) {
    FilterOrCombiner orCombiner = new FilterOrCombiner();
    String[] forumNames = form.getSelectedForums();
    boolean anySelected = false;
    if (forumNames != null) {
       for (int i=0; i<forumNames.length; i++) {
          String forumName = forumNames[i];
          if (SearchPostsAction.ANY_VALUE_ID.equals(forumName)) {
             anySelected = true;
             break;
          }
          orCombiner.add(StringFilter.newEqualsFilter(PostListFilter.FORUM_ID, forumName));
       }
    }
    if (! anySelected) {
       filters.add(orCombiner);
    }
  }

  /**
   * Blank or whitespace-only text adds no text filter at all, whatever boxes are checked.
   */
  private void addFiltersForPostFields(FilterCombiner filters, SearchPostsForm form, ActionErrors errors) {
    if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
       FilterOrCombiner orCombiner = new FilterOrCombiner(form.getSearchText(), true, false, form.isInAttachments());

       boolean allFields = false;
       // Subject plus Body uses one POST filter with the third argument true; the Attachments box
       // then adds no separate filter and reaches only the combiner's constructor.
       if (form.isInSubject() && form.isInBody()) {
          allFields = true;
       }

       if (allFields) {
          // When both InSubject and InBody are selected, use one filter for all
          orCombiner.add(SearchFilter.newSearchFilter(PostListFilter.POST, form.getSearchText(), true));
       } else {
          if (form.isInSubject()) {
             orCombiner.add(SearchFilter.newSearchFilter(PostListFilter.TITLE, form.getSearchText(), false));
          }
          if (form.isInBody()) {
             orCombiner.add(SearchFilter.newSearchFilter(PostListFilter.CONTENT, form.getSearchText(), false));
          }
          if (form.isInAttachments()) {
             orCombiner.add(SearchFilter.newSearchFilter(PostListFilter.POST, form.getSearchText(), false));
          }
       }

       // Text entered but no field checked records noFieldsSelected. The empty OR is still added,
       // but the error blocks the search.
       if (orCombiner.getFilterSet().size() == 0) {
          errors.add("searchFields", new ActionMessage("error.search.discussion.noFieldsSelected"));
       }

       filters.add(orCombiner);
    }
  }
}
