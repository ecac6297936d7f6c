/*
 * Prepares the page that lists the tasks returned by the task service's created-tasks query for
 * the logged-in user. It fills the request attributes the view reads: parallel lists of status
 * codes and localized labels, priority codes and labels, the titles of the user's projects, and
 * username and full-name choices for the people filter. The task service is queried twice. The
 * first call uses no filter and gathers those choices from every matching task. The second call
 * uses the filter read from the request and builds the listing itself. Login is checked before any
 * service call.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.services.taskmgr.TaskRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * List all the tasks that are created by the current user
 */
public class ListAllMyCreatedTasksAction extends ListAllMyAction
{
    /**
     * Listing key used both to look up the saved filter and to prepare the data list, which ties
     * the filter and the listing to the same name.
     */
    public static final String TASKS_CREATED_BY_ME = "myCreatedTasks";
    /**
     * Resolved once when the class loads; used as the message bundle name for the status labels.
     */
    private static final String TASKMGR_APP_NAME = TaskMgrApplication.getName();

    /**
     * This method fetches all the tasks that were created by the current user
     *
     * @param mapping  The mapping used to select the included current instance
     * @param form     The optionally defined form bean for this action
     * @param request  The HttpServletRequest for this request
     * @param response The HttpServletResponse for this request
     * @return A correct forward to the page listing the tasks created by the current user.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException
    {
        // require the user to be logged in
        requireUserLoggedIn();
        TaskService taskMgr = ServiceUtil.getTaskService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();

        // statusList holds the status codes and statusNames holds their localized labels at the
        // same index, so adding to one list without the other would misalign the pairs the view
        // reads.
        List statusList = new ArrayList();
        List statusNames = new ArrayList();

        statusList.add("Alert");
        statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.status.value.Alert"));
        statusList.add("Warning");
        statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.status.value.Warning"));
        statusList.add("OK");
        statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.status.value.OK"));
        statusList.add("NotStarted");
        statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.status.value.NotStarted"));
        statusList.add("Complete");
        statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.status.value.Complete"));

        request.setAttribute("statusList", statusList);
        request.setAttribute("statusNames", statusNames);

        List priorityList = new ArrayList();
        List priorityNames = new ArrayList();
        // The inherited helper fills these two lists as another code and label pair that the view
        // reads side by side.
        populatePriorities(priorityList, priorityNames, request);
        request.setAttribute("priorityNames", priorityNames);
        request.setAttribute("priorityList", priorityList);

        // Stays null when the filter cannot be read, so the second query then gets null in place
        // of a filter.
        Filter filter = null;

        try
        {
            FilterableCollection filterables = new TaskListFilter();
            filter = FilterManager.getFilter(request,
                "sfmain", TASKS_CREATED_BY_ME, filterables);
        }
        catch (FilterException f)
        {
            // A filter that cannot be read is reported through a session message instead of
            // failing the request.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        // Only the project titles reach the view, in the order the user's project list iterates.
        ProjectList myProjects = RequestUtils.getUserProjectList();
        ArrayList projectTitleList = new ArrayList();
        for (Iterator projectIterator = myProjects.iterator(); projectIterator.hasNext();)
        {
            ProjectRow projectRow = (ProjectRow) projectIterator.next();
            projectTitleList.add(projectRow.getTitle());
        }
        request.setAttribute("projectTitleList", projectTitleList);

        TaskList allMyTasksList = null;
        try
        {
            // Unfiltered query whose rows feed only the people choices, not the listing, so the
            // choices stay the same when a filter is applied.
            allMyTasksList = taskMgr.listMyCreatedTasks(projectPath, null, -1, sessionKey);
        }
        catch (SearchQuerySyntaxException e)
        {
            // A query syntax error is wrapped as an unchecked system error instead of being shown
            // to the user.
            throw new SfSystemException(e);
        }

        if (allMyTasksList != null)
        {
            // Keyed by the assigned-to username, so a repeated username collapses into one entry
            // and the last row's full name wins.
            HashMap createdNames = new HashMap();
            List createdBy = new ArrayList();
            List createdByFull = new ArrayList();
            for (Iterator taskIterator = allMyTasksList.iterator(); taskIterator.hasNext();)
            {
                TaskRow taskRow = (TaskRow) taskIterator.next();
                createdNames.put(taskRow.getAssignedToUsername(), taskRow.getAssignedToFullName());
            }

            String key = null;            
            // The nobody entry is dropped so it is not placed among the names in map order; the
            // nobody user is appended last below with a localized label. For rows assigned to two
            // users and to nobody, the lists hold those two users in HashMap order, followed by
            // the nobody user.
            createdNames.remove("nobody");
            Iterator keyIterator = createdNames.keySet().iterator();
            while (keyIterator.hasNext()) {
                key = (String)keyIterator.next();
                createdBy.add(key);
                createdByFull.add(createdNames.get(key));
            }

            // The nobody user's username comes from the user service, looked up with the key held
            // in the HTTP session.
            UserDO nobodyUser = getUserService().getNobodyUserData(SessionManager.getUserSessionKey(request.getSession()));
            createdBy.add(nobodyUser.getUsername());
            createdByFull.add(MessageUtil.renderCommonString(request, "common.nobody.text"));
            // createdBy and createdByFull are parallel like the other pairs; both attributes are
            // set only when the unfiltered query returned a list.
            request.setAttribute("createdBy", createdBy);
            request.setAttribute("createdByFull", createdByFull);
        }

        TaskList taskList = null;
        try
        {
            // Second query, using the filter read above; this result is what the page lists.
            taskList = taskMgr.listMyCreatedTasks(projectPath, filter, -1, sessionKey);
            // The listing key here must match the one used for the filter lookup so the prepared
            // list and its saved filter belong together.
            DataListUtil.prepareDataList(request, "sfmain", TASKS_CREATED_BY_ME, (DataList) taskList);
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }

        return mapping.findForward("viewAllMyCreatedTasks");
    }
}
