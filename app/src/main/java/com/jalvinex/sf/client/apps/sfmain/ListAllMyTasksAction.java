/*
 * Builds the "my assigned tasks" page. It publishes localized status and priority choices and a
 * creator list taken from every task assigned to the user across the projects branch, unfiltered.
 * It then reads the saved filter, lists project titles and fetches the filtered tasks for the
 * current project path. The task service is called twice: once without a filter for the creator
 * choices, once with the filter for the listing. A bad filter only adds a session message; the
 * filter stays null and the listing is still fetched.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.util.RequestUtils;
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

public class ListAllMyTasksAction extends ListAllMyAction {


    /**
     * The task manager application name serves as the message bundle for the status labels.
     */
    private static final String TASKMGR_APP_NAME = TaskMgrApplication.getName();

    /*
    * (non-Javadoc)
    *
    * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
    *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse)
    */
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws RBACPermissionDeniedException {

        requireUserLoggedIn();

        TaskService taskMgr = ServiceUtil.getTaskService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = this.getProjectPath();

        List statusList = new ArrayList();
        List statusNames = new ArrayList();

        // The code and label lists run in parallel: index i of statusList is labelled by index i
        // of statusNames, in the fixed order Alert, Warning, OK, NotStarted, Complete.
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

        // The inherited helper fills both lists in parallel before they are published.
        populatePriorities(priorityList, priorityNames, request);
        request.setAttribute("priorityNames", priorityNames);
        request.setAttribute("priorityList", priorityList);

        List submittedBy = new ArrayList();
        List submittedByFull = new ArrayList();

        //When the task list is retrieved for every user to populate the filters populate only
        //list of theirs name as other names not present in their task list is not useful.
        try {
            // Querying the whole projects branch with a null filter makes the creator choices
            // independent of the current project and of any active filter.
            TaskList allMyArtifacts = taskMgr.listMyAssignedTasks(ProjectPath.PROJECTS_BRANCH, null, -1, new UserSessionKey[]{sessionKey});
            // The two output lists are filled in parallel, index for index.
            populateUserList(allMyArtifacts, submittedBy, submittedByFull);
            request.setAttribute("createdByUserName", submittedBy);
            request.setAttribute("createdByFullName", submittedByFull);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }


        Filter filter = null;

        try {
            FilterableCollection filterables = new TaskListFilter();
            // "myAllTasks" must match the key given to prepareDataList below, so the filter and
            // the listing share their state.
            filter = FilterManager.getFilter(request, "sfmain", "myAllTasks", filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(
                    request, "common", "invalid.filter.error");
        }

        //Project Filter on My Assigned Tasks Section
        ProjectList myProjects = RequestUtils.getUserProjectList();
         // Project titles appear in the iteration order of the user's project list.
         ArrayList projectTitleList = new ArrayList();
         Iterator i = myProjects.iterator();
         while (i.hasNext()) {
             ProjectRow projectRow = (ProjectRow) i.next();
             projectTitleList.add(projectRow.getTitle());
         }
         request.setAttribute("projectTitleList", projectTitleList);


        // Get the TaskList by ProjectPath.
        TaskList taskList = null;
        try {
            // The filter may be null here after a FilterException, the same value the creator
            // query passes.
            taskList = taskMgr.listMyAssignedTasks(projectPath, filter, -1, new UserSessionKey[] {sessionKey});
            DataListUtil.prepareDataList(request, "sfmain", "myAllTasks", (DataList) taskList);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }

        // The forward is resolved straight from the mapping, not through the findForward helper
        // used by the other actions.
        return actionMapping.findForward("viewMyAllTasks");

    }

    /**
     * Reduces the tasks to unique creators. HashMap.put keeps the last full name seen for each
     * username, and the output order follows HashMap iteration.
     */
    private void populateUserList(TaskList allMyArtifacts, List submittedBy, List submittedByFull) {

        HashMap submittedNames = new HashMap();

        Iterator a = allMyArtifacts.iterator();
        TaskRow ar = null;
        while (a.hasNext()) {
            ar = (TaskRow) a.next();
            submittedNames.put(ar.getCreatedByUsername(), ar.getCreatedByFullName());
        }

        String key = null;
        // The username and full name are appended in the same step, so the two lists stay
        // index-aligned.
        for (Iterator i = submittedNames.keySet().iterator(); i.hasNext();) {
            key = (String) i.next();
            submittedBy.add(key);
            submittedByFull.add(submittedNames.get(key));
        }
    }
}
