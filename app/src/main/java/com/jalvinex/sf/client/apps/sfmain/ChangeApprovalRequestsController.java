/*
 * Builds the pending change-approval list page from one Tiles call to perform. It reads the
 * listing filter from the request or flags it as bad, then fetches the change approval items for
 * the request's folder. It publishes the list, a list of distinct requestors, a map of items to
 * exclude and a row count as request attributes. getRequestorsList and
 * checkForCascadingDateExclusion each work over the fetched rows. Each path through perform that
 * ends without an exception sets both permissionDenied and badSearchFilter, so the page can choose
 * which error, if any, to show.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemListFilter;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemRow;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Extends Struts Action but implements only the Tiles Controller method perform, which the Tiles
 * framework calls with the tile's context.
 */
public class ChangeApprovalRequestsController extends Action implements Controller {

    /**
     * Name under which the filter and the prepared data list are registered with FilterManager and
     * DataListUtil, both in the sfmain scope.
     */
    public static final String CHANGE_APPROVAL_ITEM_LIST = "changeApprovalItemList";
    /**
     * Request attribute whose value is the name of another request attribute that holds the folder
     * list.
     */
    public static final String FILTER_FOLDER_LIST_NAME = "folderListName";
    public static final String FILTER_FOLDER_PATH_COLUMN = "folderListPathColumn";
    public static final String FILTER_FOLDER_TITLE_COLUMN = "folderListTitleColumn";
    public static final String FILTER_ACTION = "filterAction";
    /**
     * Request attribute carrying the number of rows in the fetched change approval list, 0 for an
     * empty list.
     */
    private static final String CHANGE_APPROVAL_ITEM_COUNT = "numPendingChanges";

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        TaskService taskMgr = ServiceUtil.getTaskService();

        /* Fix the folder list name. */
        String folderListKey = (String) request.getAttribute(ChangeApprovalRequestsController.FILTER_FOLDER_LIST_NAME);
        // Indirection: if folderListName holds, say, "projectFolders", the list stored under
        // projectFolders is republished as folderList. With no key attribute, folderList is left
        // as it was.
        if (folderListKey != null) {
            request.setAttribute("folderList", request.getAttribute(folderListKey));
        }

        /* Retrieve DataList from Change Approval Request Manager. */
        Filter filter = null;
        // A bad filter leaves filter null, and the list below is still fetched with it; the page
        // is still told that the filter was bad.
        boolean badSearchFilter = false;
        try {
            // Filtering is switched on for the request, then getFilter builds this list's filter
            // from the request, with ChangeApprovalItemListFilter passed as the filterable
            // collection.
            FilterManager.enableFiltering(request);
            FilterableCollection filterables = new ChangeApprovalItemListFilter();
            filter = FilterManager.getFilter(request, "sfmain", CHANGE_APPROVAL_ITEM_LIST, filterables);
        } catch (FilterException e) {
            // Set the bad filter as a request attribute to display an error message
            request.setAttribute("permissionDenied", Boolean.FALSE);
            request.setAttribute("badSearchFilter", Boolean.TRUE);
            // Remembered so the success path below reports the bad filter again instead of
            // resetting it to FALSE.
            badSearchFilter = true;
        }
        try {
            // The folder path comes from the request and access is checked with the current user's
            // session key. RBACPermissionDeniedException and SearchQuerySyntaxException from this
            // call fall to the catch blocks below.
            ChangeApprovalItemList list = taskMgr.getChangeApprovalItemList(RequestUtil.getFolderPath(request),
                    filter, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
            // Registers the fetched list with the listing framework under the same sfmain and
            // changeApprovalItemList names used for the filter.
            DataListUtil.prepareDataList(request, "sfmain", CHANGE_APPROVAL_ITEM_LIST, list);
            UserList uList = getRequestorsList(list);
            request.setAttribute("filterMemberList", uList);
            // Filled by checkForCascadingDateExclusion, keyed by change transaction key with TRUE
            // for excluded items; items that are not excluded get no entry.
            Map excludeMap = new HashMap();
            try {
                for (Iterator i = list.iterator(); i.hasNext();) {
                    ChangeApprovalItemRow row = (ChangeApprovalItemRow) i.next();
                    checkForCascadingDateExclusion(request, row.getId(), excludeMap);
                }
            } catch (NoSuchObjectException e) {
                // A missing transaction or task is not shown as a page message. It propagates as
                // SfSystemException, which must be unchecked because perform does not declare it.
                throw new SfSystemException(e);
            }
            request.setAttribute("excludeMap", excludeMap);
            request.setAttribute(CHANGE_APPROVAL_ITEM_COUNT, new Integer(list.getRowCount()));
            request.setAttribute("permissionDenied", Boolean.FALSE);
            request.setAttribute("badSearchFilter", Boolean.valueOf(badSearchFilter));
        } catch (RBACPermissionDeniedException e) {
            // Set the permission denied request attribute to display permission denied
            // error on the jsp.
            request.setAttribute("permissionDenied", Boolean.TRUE);
            request.setAttribute("badSearchFilter", Boolean.FALSE);
        } catch (SearchQuerySyntaxException e) {
            // Set the bad search filter as a request attribute to display an error message
            request.setAttribute("permissionDenied", Boolean.FALSE);
            request.setAttribute("badSearchFilter", Boolean.TRUE);
        }
    }


    /**
     * Marks a transaction as excluded when its pending change moves the target task's end date and
     * that task has successors. A task with no end date, or a pending change with no new end date,
     * leaves the map untouched. Example: end date the 10th, pending end date the 12th, one
     * successor task: the key maps to TRUE. With the same date or no successors, no entry is made.
     */
    private void checkForCascadingDateExclusion(HttpServletRequest request, ChangeTransactionKey trxId, Map excludeMap) throws NoSuchObjectException {
        TaskService task = ServiceUtil.getTaskService();
        UserSessionKey session = SessionManager.getUserSessionKey(request);
        ChangeTransactionDO changeData = ServiceUtil.getChangeApprovalService().getChangeTransactionData(trxId,
                new UserSessionKey[]{session});
        // The cast requires the transaction's target id to be a TaskKey.
        TaskDO taskData = task.getTaskData((TaskKey) changeData.getTargetId(), new UserSessionKey[]{session});

        Date endDate = taskData.getEndDate();
        if (endDate != null) {
            // The result is used as a map from a change transaction to its map of changed fields,
            // and this transaction's fields are looked up by its ChangeTransactionDO.
            Map allPendingChanges = ServiceUtil.getChangeApprovalService().getPendingChanges(changeData.getTargetId(),
                    new UserSessionKey[]{session});
            Map pendingChanges = (Map) allPendingChanges.get(changeData);
            Date newEndDate = (Date) pendingChanges.get("endDate");
            if (newEndDate != null) {
                try {
                    // Failures of the successor query are wrapped in SfSystemException rather than
                    // declared by this method.
                    TaskList taskList = task.listSuccessorTasks(taskData.getId(), new UserSessionKey[]{session});
                    // Date.equals compares milliseconds, so moving only the time of day still
                    // counts as a changed end date.
                    if (!newEndDate.equals(endDate) && (taskList.size() > 0)) {
                        excludeMap.put(trxId, Boolean.TRUE);
                    }
                } catch (RBACPermissionDeniedException e) {
                    throw new SfSystemException(e);
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
        }
    }

    /**
     * Builds a two-column UserList of the distinct creators of the rows. The HashMap keeps the
     * first non-null full name seen for each username. Result order follows HashMap iteration, not
     * row order. An empty list gives a UserList with column names and no rows.
     */
    private UserList getRequestorsList(ChangeApprovalItemList changeApprovalList) {
        Map users = new HashMap();
        for (Iterator i = changeApprovalList.iterator(); i.hasNext();) {
            ChangeApprovalItemRow row = (ChangeApprovalItemRow) i.next();
            if (users.get(row.getCreatedByUsername()) == null) {
                users.put(row.getCreatedByUsername(), row.getCreatedByFullName());
            }
        }
        UserList userList = new UserList();
        userList.setColumnNames(new String[]{"username", "fullName"});
        Set usernames = users.keySet();
        for (Iterator i = usernames.iterator(); i.hasNext();) {
            String username = (String) i.next();
            UserRow row = new UserRow();
            row.setUsername(username);
            row.setFullName((String) users.get(username));
            userList.add(row);
        }
        return userList;
    }
}
