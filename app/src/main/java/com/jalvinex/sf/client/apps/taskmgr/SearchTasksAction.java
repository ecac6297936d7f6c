/*
 * Runs the task search page: it always loads the task groups under the application root and places
 * the cancel link, status and priority choices and user picker context on the request for the
 * form. On a submitted request it turns the SearchTasksForm fields into an AND group of filters.
 * Text goes into an OR over the checked fields, dates are parsed into before or after bounds,
 * dropdowns become OR groups through the two addFilterForDropdownField overloads, and user lists
 * are resolved to usernames. Problems are collected in one ActionErrors object, and the task
 * search runs only when at least one filter exists and no error was recorded. Every path forwards
 * to "search" with a showResults flag.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractSearchAction;
import com.jalvinex.sf.client.struts.AbstractSearchForm;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.NumericFilterable;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskConstants;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.services.taskmgr.TaskStatus;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action for searching for tasks.
 */
public class SearchTasksAction extends AbstractSearchAction {

    /**
     * Dropdown value meaning no restriction: if it appears among a field's selections, no filter
     * is added for that field.
     */
    public static final String ANY_VALUE_ID = "any";
    /**
     * Dropdown value for separator entries, which are skipped and never become filters.
     */
    public static final String SEPARATOR_ID = "-";

    public ActionForward executeSearch(ActionMapping actionMapping, AbstractSearchForm actionForm,
                                       HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {

        SearchTasksForm form = (SearchTasksForm) actionForm;
        ActionErrors errors = new ActionErrors();
        TaskService taskMgr = ServiceUtil.getTaskService();
        FolderPath rootFolderPath =
            TaskMgrApplication.getApplicationFolder(getProjectPath());
        TaskGroupList taskGroupsList = taskMgr.listTaskGroups(rootFolderPath,
            new UserSessionKey[]{getSessionKey()});

        String cancelLink;
        // From the application root, cancel returns to the summary view; from any other folder it
        // returns to the task list.
        if (rootFolderPath.equals(getFolderPath())) {
            cancelLink = "/do/viewSummary";
        } else {
            cancelLink = "/do/listTasks";
        }

        request.setAttribute("cancelLink", cancelLink);
        request.setAttribute("taskGroupsList", taskGroupsList);
        request.setAttribute("statusArray", TaskStatus.STATUS_ARRAY);
        request.setAttribute("priorityArray", TaskConstants.PRIORITY_ARRAY);
        request.setAttribute("userPickerContext", rootFolderPath);

        // Stays false unless the task search below runs without throwing.
        boolean showResults = false;

        if (isSubmitted()) {
            // create the filter
            FilterCombiner filters = new FilterAndCombiner(null, true,
                false, false);

            // task id
            if (!StringUtil.isEmpty(form.getTaskId())) {
                // The task id is matched exactly rather than searched as text.
                filters.add(StringFilter.newEqualsFilter(TaskListFilter.ID, form.getTaskId()));
            }

            // create filter on the text fields.
            if (!StringUtil.isEmpty(form.getSearchText())) {

                // The same text is searched in each checked field, joined by OR. The progress
                // checkbox alone adds three fields: accomplished, planned and issues.
                FilterOrCombiner orCombiner = new FilterOrCombiner();
                if (form.isInTitle()) {
                    orCombiner.add(SearchFilter.newSearchFilter(TaskListFilter.TITLE,
                        form.getSearchText(), false));
                }
                if (form.isInDescription()) {
                    orCombiner.add(SearchFilter.newSearchFilter(TaskListFilter.DESCRIPTION,
                        form.getSearchText(), false));
                }
                if (form.isInProgress()) {
                    orCombiner.add(SearchFilter.newSearchFilter(TaskListFilter.ACCOMPLISHED,
                        form.getSearchText(), false));
                    orCombiner.add(SearchFilter.newSearchFilter(TaskListFilter.PLANNED,
                        form.getSearchText(), false));
                    orCombiner.add(SearchFilter.newSearchFilter(TaskListFilter.ISSUES,
                        form.getSearchText(), false));
                }

                // Text with no checked field records an error. The empty OR group is still added
                // below, but the recorded error stops the search from running.
                if (orCombiner.getFilterSet().size() == 0) {
                    errors.add("searchText",
                        new ActionMessage("search.tasks.error.noTextFieldsSelected"));
                }

                filters.add(orCombiner);
            }


            // Holds the name of the date field being parsed so the catch block attaches its error
            // to that field. A ParseException ends the whole try block, so later date fields are
            // neither parsed nor filtered. Example: a valid startDateAfter and a bad
            // startDateBefore give one error on startDateBefore, and the two end-date fields are
            // skipped.
            String propertyName = null;
            try {
                // create filter for date fields.
                if (!StringUtil.isEmpty(form.getStartDateAfter())) {
                    propertyName = "startDateAfter";
                    // "After" bounds are converted with false as the second argument and "before"
                    // bounds with true; the same pattern holds for the end-date fields.
                    Date afterDate = DateUtil.convertStringToRoundedDate(form.getStartDateAfter(),
                        false, request, true);
                    filters.add(DateFilter.newAfterFilter(TaskListFilter.START_DATE, afterDate));
                }
                if (!StringUtil.isEmpty(form.getStartDateBefore())) {
                    propertyName = "startDateBefore";
                    Date beforeDate = DateUtil.convertStringToRoundedDate(form.getStartDateBefore(),
                        true, request, true);
                    filters.add(DateFilter.newBeforeFilter(TaskListFilter.START_DATE, beforeDate));
                }

                if (!StringUtil.isEmpty(form.getEndDateAfter())) {
                    propertyName = "endDateAfter";
                    Date afterDate = DateUtil.convertStringToRoundedDate(form.getEndDateAfter(),
                        false, request, true);
                    filters.add(DateFilter.newAfterFilter(TaskListFilter.END_DATE, afterDate));
                }
                if (!StringUtil.isEmpty(form.getEndDateBefore())) {
                    propertyName = "endDateBefore";
                    Date submittedBeforeDate = DateUtil.convertStringToRoundedDate(
                        form.getEndDateBefore(), true, request, true);
                    filters.add(DateFilter.newBeforeFilter(TaskListFilter.END_DATE,
                        submittedBeforeDate));
                }
            } catch (ParseException e) {
                errors.add(propertyName, new ActionMessage("errors.dateformat"));
            }

            // The overload is chosen by the static type of each field constant: StringFilterable
            // fields use equals or starts-with filters, NumericFilterable fields parse each
            // selection as an integer.
            addFilterForDropdownField(TaskListFilter.STATUS, form.getStatus(), filters);
            addFilterForDropdownField(TaskListFilter.PRIORITY, form.getPriority(), filters);

            // The value is a comma-separated list that is split and resolved to usernames for an
            // IN filter. The raw string is also stored on the request so the picker can show it
            // again.
            String allAssignedToUsers = form.getAssignedTo();
            if (!StringUtil.isEmpty(allAssignedToUsers)) {
                String[] assignedUsers =
                    getUserService().getUsernames(allAssignedToUsers.split(","),
                        new UserSessionKey[] {getSessionKey()});
                request.setAttribute("allAssignedToUsers", allAssignedToUsers);
                filters.add(StringFilter.newInFilter(TaskListFilter.ASSIGNED_TO_USERNAME,
                    assignedUsers));
            }

            String allCreatedByUsers = form.getCreatedBy();
            if (!StringUtil.isEmpty(allCreatedByUsers)) {
                String[] createdByUsers =
                    getUserService().getUsernames(allCreatedByUsers.split(","),
                        new UserSessionKey[] {getSessionKey()});
                request.setAttribute("allCreatedByUsers", allCreatedByUsers);
                filters.add(StringFilter.newInFilter(TaskListFilter.CREATED_BY_USERNAME,
                    createdByUsers));
            }

            // Task groups use the string overload, which matches folder paths exactly because this
            // field's name is "folderPath".
            addFilterForDropdownField(TaskListFilter.FOLDER_PATH, form.getTaskGroups(),
                filters);

            // Checks only the number of entries in the top-level AND group. With none, a session
            // message is shown and no search runs; with one or more and no errors, the search
            // runs.
            if (filters.getFilterSet().size() == 0) {
                SessionMessages.addSessionMessage(request, "error.search.tasks.noSearchCriteria");
            } else if (errors.isEmpty()) {
                // The search is scoped to the project path, so narrowing to particular folders
                // depends only on the task groups selection.
                try {
                    TaskList taskList = taskMgr.listTasks(getProjectPath(), filters, true,
                        new UserSessionKey[]{getSessionKey()});
                    DataListUtil.prepareDataList(request, "taskmgr", "taskList",
                        (DataList) taskList);
                    // Passes on whether the service cut the result list short.
                    setResultTruncated(taskList.isTruncated());
                    showResults = true;
                } catch (OverlyVagueSearchQueryException e) {
                    showResults = false;
                    errors.add("searchText",
                        new ActionMessage("search.tasks.error.vague_search_text"));
                } catch (SearchQuerySyntaxException e) {
                    showResults = false;
                    errors.add("searchText",
                        new ActionMessage("search.tasks.error.invalid_search_text"));
                }

            }
            // Errors from text fields, dates and the query are saved together in one call.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
            }
        }
        // Set on every path, so an unsubmitted request shows the form with no result list.
        request.setAttribute("showResults", showResults);
        return findForward(actionMapping, "search");
    }

    /**
     * A null array means the field was not sent, and no filter is added. Scanning stops at the
     * first "any", and any "any" in the array discards the whole field, even if values come before
     * it. Example: ["open","-","closed"] adds an OR of two filters, while ["open","any"] adds
     * nothing.
     */
    private void addFilterForDropdownField(StringFilterable field, String[] selectedValues,
                                           FilterCombiner filters) {
        if (selectedValues == null) {
            return;
        }
        FilterOrCombiner orCombiner = new FilterOrCombiner();
        boolean anySelected = false;
        for (int i = 0; i < selectedValues.length; i++) {
            String selection = selectedValues[i];
            if (ANY_VALUE_ID.equals(selection)) {
                anySelected = true;
                break;
            } else if (!SEPARATOR_ID.equals(selection)) {
                // Folder paths are matched exactly, because a prefix match on "a/b" would also
                // match "a/bc". All other string fields are matched by prefix.
                if (field.getFieldName().equals("folderPath")) {
                    orCombiner.add(StringFilter.newEqualsFilter(field, selection));
                } else {
                    orCombiner.add(StringFilter.newStartsWithFilter(field, selection));
                }
            }
        }
        // An empty selection array still reaches this point and adds an OR group with no members.
        if (!anySelected) {
            filters.add(orCombiner);
        }
    }

    /**
     * Applies the same "any" and separator rules as the string overload, but each remaining value
     * is parsed with Integer.valueOf. A value that is not numeric throws NumberFormatException,
     * and nothing here catches it.
     */
    private void addFilterForDropdownField(NumericFilterable field, String[] selectedValues,
                                           FilterCombiner filters) {
        if (selectedValues == null) {
            return;
        }
        FilterOrCombiner orCombiner = new FilterOrCombiner();
        boolean anySelected = false;
        for (int i = 0; i < selectedValues.length; i++) {
            String selection = selectedValues[i];
            if (ANY_VALUE_ID.equals(selection)) {
                anySelected = true;
                break;
            } else if (!SEPARATOR_ID.equals(selection)) {
                orCombiner.add(NumericFilter.newEqualFilter(field, Integer.valueOf(selection)));
            }
        }
        if (!anySelected) {
            filters.add(orCombiner);
        }
    }
}
