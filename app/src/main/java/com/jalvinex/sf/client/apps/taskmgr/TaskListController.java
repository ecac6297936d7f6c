/*
 * Sets the request attributes that the task list tile renders from, in one of three modes. In
 * search mode it takes an existing results list, ranks it by searchScore, caches it for export,
 * and turns off per-row and editing controls. Otherwise it derives button visibility from
 * permission attributes already on the request, sets the clipboard operation categories and a
 * paste URL, builds status and priority filter choices, and fills permission maps. In document
 * search mode it then reuses the results list with filtering disabled. In the normal folder view
 * it applies the request's filters, loads the folder's tasks from the task service, and caches
 * them for export and navigation.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.ListNavigation;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller to display a list of tasks. This controller is not invoked directly but
 * instead receives control from Tiles upon reaching the task list component. This and
 * similar controllers initialize all page-specific attributes for each page, leaving the
 * view responsible only for page layout.
 *
 */
public class TaskListController implements Controller {

    public static final String TASK_LIST = "taskList";
    /**
     * Resolved once when the class loads and used as the application name for looking up localized
     * status labels.
     */
    private static final String TASKMGR_APP_NAME = TaskMgrApplication.getName();

    public void perform(
        ComponentContext tileContext,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext)
        throws ServletException, IOException {
        // A missing attribute becomes the string "null", which Boolean.valueOf treats as false, so
        // only a value that reads "true" in any case selects search mode.
        if (tileContext != null &&
                Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode"))))) {
            FilterManager.disableFiltering(request); 
            TaskList taskList =
                    (TaskList) request.getAttribute("resultsList");
            DataListUtil.prepareListForSearchMode(request, taskList, "searchScore");
            
            // Store the data in the cache for later export or printing
            DataListUtil.prepareDataList(request, "taskmgr", TASK_LIST, (DataList) taskList, "taskSearchList", false);
            // The search results are stored in the EXPORT cache group, and the returned key is
            // exposed to the view as taskListKey.
            String dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, taskList);
            request.setAttribute("taskListKey", dataListKey);           
            // This is the same object as taskList, republished under TASK_LIST for the view.
            request.setAttribute(TASK_LIST, request.getAttribute("resultsList"));

            // Set up bean properties for the page
            request.setAttribute("showAddButton", Boolean.FALSE);
            request.setAttribute("showProjectColumn", Boolean.TRUE);
            request.setAttribute("showFolderColumn", Boolean.TRUE);
            request.setAttribute("showCheckboxes", Boolean.FALSE);  // no check boxes in search
            request.setAttribute("showExportButton", Boolean.TRUE);
            request.setAttribute("showTitle", Boolean.FALSE);  // standard Search List behavior
            request.setAttribute("numCols", "11");  // 10 list columns plus action
            request.setAttribute("showConfigureButton", Boolean.FALSE); // no configuration  in searchMode
        } else {
			  // Set up bean properties for page
            if       ("true".equals((String) request.getAttribute("deleteTaskPermission"))
                    && "false".equals((String) request.getAttribute("createPermission")) 
                    && "false".equals((String) request.getAttribute("editPermission")) ) {
             	// This branch covers users who can delete but neither create nor edit. Both of
             	// those attributes must be exactly "false", so a missing one fails this test. If
             	// neither branch matches, the edit, delete, add and clipboard attributes are not
             	// set at all.
             	request.setAttribute("showEditButton", Boolean.FALSE);
                request.setAttribute("showDeleteButton", Boolean.TRUE);
                request.setAttribute("showAddButton", Boolean.FALSE);
				request.setAttribute("showClipboardButtons", Boolean.FALSE);
            }
            else if ("true".equals((String) request.getAttribute("createPermission"))   
                    || "true".equals((String) request.getAttribute("editPermission")) ) {
				request.setAttribute("showExportButton", Boolean.TRUE);
                request.setAttribute("showEditButton", Boolean.TRUE);
			 	// Delete visibility is decided separately here because create or edit permission
			 	// does not imply delete permission.
			 	if ("true".equals((String) request.getAttribute("deleteTaskPermission"))) {
                 	request.setAttribute("showDeleteButton", Boolean.TRUE);
            	}
            	else {
                 	request.setAttribute("showDeleteButton", Boolean.FALSE);
            	}

                request.setAttribute("showAddButton", Boolean.TRUE);
                request.setAttribute("showClipboardButtons", Boolean.TRUE);

            }
            // Export and monitor are shown whatever the permission attributes say, including when
            // neither branch above matched.
            request.setAttribute("showExportButton", Boolean.TRUE);
			request.setAttribute("showMonitorButton", Boolean.TRUE);
            request.setAttribute("selectAction", "listTasksSelect");  // select action
            request.setAttribute("selectModule", "taskmgr");  // select module
            request.setAttribute("showProjectColumn", Boolean.FALSE);
            request.setAttribute("showFolderColumn", Boolean.FALSE);
			request.setAttribute("showCheckboxes",Boolean.TRUE); 
            request.setAttribute("showTitle", Boolean.TRUE);  // show title for task list
            request.setAttribute("numCols", "9");
            request.setAttribute("showConfigureButton", Boolean.TRUE);  // configuration button
			// These are the same categories that SelectTasksAction passes to ClipboardUtil: edit
			// for cut, view for copy, and create-task on the group for paste.
			request.setAttribute("cutOperation", TaskType.CATEGORY_EDIT.EDIT);
			request.setAttribute("copyOperation", TaskType.CATEGORY_VIEW.VIEW);
			request.setAttribute("pasteOperation", TaskGroupType.CATEGORY_CREATE.CREATE_TASK);
			request.setAttribute("showCustomPasteButton", Boolean.TRUE);
			// The paste URL targets /do/pasteTasks in the taskmgr module and carries the current
			// request path, so the paste applies to the folder being viewed.
			String pasteActionUrl = UiUtil.generateUrl(
				request.getContextPath(),
				"/taskmgr",
				"/do/pasteTasks",
				RequestUtil.getRequestPath(request),
				null);
			request.setAttribute("customPasteActionUrl", pasteActionUrl);

            // Prepare the task status options and names for the view
            List statusList = new ArrayList();  // status list for choosing status filter
            // statusList and statusNames are parallel by index, so an entry added to one must be
            // added at the same position in the other. This order differs from
            // TaskHelper.getStatusOptions.
            List statusNames = new ArrayList(); // status names corresponding to status filter
            statusList.add("Alert");
            statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME,"Task.status.value.Alert"));
            statusList.add("Warning");
            statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME,"Task.status.value.Warning"));
            statusList.add("OK");
            statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME,"Task.status.value.OK"));
            statusList.add("NotStarted");
            statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME,"Task.status.value.NotStarted"));
            statusList.add("Complete");
            statusNames.add(MessageUtil.renderString(request, TASKMGR_APP_NAME,"Task.status.value.Complete"));

            // Prepare the task priority options and names for the view
            List priorityList = new ArrayList();  // priority list for choosing priority filter
            List priorityNames = new ArrayList();  // priority names corresponding to priority filter
            // Priorities 1 to 5 are stored as Integer values, each with its plain digit as the
            // label, for example Integer 3 with label "3".
            for (int i = 1; i <= 5; i++) {
                priorityList.add(new Integer(i));
                priorityNames.add(String.valueOf(i));
            }
			// These calls come after the button decisions above, which read permission attributes
			// that were already on the request.
			AccessControl.populatePermissionMapGeneral(request,TaskType.CATEGORY_DELETE.DELETE);
			AccessControl.populatePermissionMapGeneral(request,TaskType.CATEGORY_EDIT.EDIT);
			AccessControl.populatePermissionMap(request, TaskGroupType.CATEGORY_CREATE.CREATE_TASK);
			AccessControl.populatePermissionMapMonitoring(request);
            
            // Document search mode reuses the existing results list, hides Add, and disables
            // filtering. It never sets the status and priority choice lists.
            if (tileContext != null &&
                    Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("documentSearchMode"))))) {
                request.setAttribute(TASK_LIST, request.getAttribute("resultsList"));
                request.setAttribute("showAddButton", Boolean.FALSE);
                ListNavigation.storeListForNavigation(
                    request, (TaskList) request.getAttribute("resultsList"), "name");
                FilterManager.disableFiltering(request);
            } else {
    		    // The filter choice lists are published only in the normal folder view, where
    		    // filtering is active.
    		    request.setAttribute("statusList", statusList);
    		    request.setAttribute("statusNames", statusNames);
    		    request.setAttribute("priorityList", priorityList);
    		    request.setAttribute("priorityNames", priorityNames);

                // Determine if "incomplete" filter should be applied or not
                String status = request.getParameter("status");

                TaskService taskMgr = ServiceUtil.getTaskService();
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

		        // A non-empty status parameter is added as a forced string filter before getFilter
		        // runs, so it is part of the filter that getFilter builds.
		        if (status != null && status.length() > 0) {
		            FilterUtil.addForcedFilter(request, "status", "string", status);
		        }
                // If the stored filter settings are invalid, an error message is queued and filter
                // stays null. The listing below still runs.
                Filter filter = null;
                try {
                    FilterableCollection filterables = new TaskListFilter();
                    filter = FilterManager.getFilter(request, "taskmgr", "taskList",
                        filterables);
                } catch (FilterException ex) {
                    // Invalid filter configuration in session variables.
                    SessionMessages.addSessionMessage(request, "common",
                        "invalid.filter.error");
                }
                
               FilterUtil.setFilterValues(request, "assignedToUsername", "assignedToFilterValues");
                
                try {
                    // The third argument is TRUE whenever a status parameter is present, even an
                    // empty one, and FALSE only when it is absent.
                    TaskList taskList = taskMgr.listTasks(
                        RequestUtil.getFolderPath(request), filter, (status == null ? Boolean.FALSE : Boolean.TRUE),
                        new UserSessionKey [] { sessionKey });
                    // On success the list is prepared for display, stored for next and previous
                    // navigation keyed by name, and cached for export under taskListKey.
                    DataListUtil.prepareDataList(request, "taskmgr", TASK_LIST, (DataList) taskList);
                    ListNavigation.storeListForNavigation(
                        request, (DataList) taskList, "name");
                    String dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, taskList);
                    request.setAttribute("taskListKey", dataListKey);
                

                } catch (RBACPermissionDeniedException e) {
                    // They don't have access to the project, and they probably
                    // shouldn't even be here. However, this is not within
                    // the scope of this servlet to determine; let's allow it
                    // to fall through to give the appropriate error if
                    // possible.
                    request.setAttribute("permissioniDenied", Boolean.TRUE);
                } catch (SearchQuerySyntaxException e) {
                    // Shouldn't get here because we don't perform a search, but if
                    // we do, then throw an unexpected exception.
                    throw new SfSystemException(e);
                }
            }
        }
    }
}
