/*
 * Builds the pending-approvals page for the logged-in user. It fetches the change-approval items
 * under the current project path, or under the whole projects branch when there is none, and
 * applies the user's saved filter. The rows feed the data list, a de-duplicated requestor list and
 * a map of transactions to exclude. The exclusion check asks the change-approval and task
 * services, for each row, whether the pending change moves the end date of a task that has
 * successors. When the filter cannot be obtained, a session message is added and the page is still
 * forwarded, just without the list-derived attributes.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemListFilter;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemRow;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListAllMyTaskApprovalsAction extends AbstractAction {

    /**
     * One key names both the saved filter and the prepared data list, so the filter state and the
     * listing state line up.
     */
    public static final String TASK_APPROVAL_LIST = "MyTaskApprovalsList";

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
        // Outside a project the list spans every project under the projects branch, instead of
        // failing on a null path.
        if (projectPath == null) {
            projectPath = ProjectPath.PROJECTS_BRANCH;
        }

        // Project Filter on My Approvals Section
        ProjectList myProjects = RequestUtils.getUserProjectList();
        // The project-title dropdown is filled before the filter is read, so it is present even
        // when the filter step fails.
        ArrayList projectTitleList = new ArrayList();
        Iterator i = myProjects.iterator();
        while (i.hasNext()) {
            ProjectRow projectRow = (ProjectRow) i.next();
            projectTitleList.add(projectRow.getTitle());
        }
        request.setAttribute("projectTitleList", projectTitleList);

        Filter filter = null;

        // Get the ChangeApprovalItemList by ProjectPath.
        ChangeApprovalItemList taskApprovalList = null;
        try {
            FilterableCollection filterables = new ChangeApprovalItemListFilter();
            // The ChangeApprovalItemListFilter collection describes which fields may be filtered,
            // and the saved filter is looked up under "sfmain" plus the list key.
            filter = FilterManager.getFilter(request, "sfmain", TASK_APPROVAL_LIST, filterables);

            // The session key goes in a one-element array, the same form used for every service
            // call in this class.
            taskApprovalList = taskMgr.getChangeApprovalItemList(
                    projectPath,
                    filter,
                    -1,
                    new UserSessionKey[] {sessionKey});

            // The list is registered under the same key as the filter, so paging and sorting state
            // match the filter that produced it.
            DataListUtil.prepareDataList(request, "sfmain", TASK_APPROVAL_LIST, (DataList) taskApprovalList);

            // Requestor choices come from the already filtered result, so only people who made one
            // of the shown requests are offered.
            request.setAttribute("filterMemberList", getRequestorsList(taskApprovalList));

            // The keys are ChangeTransactionKey values mapped to Boolean.TRUE. A transaction
            // missing from the map is treated as not excluded.
            Map excludeMap = new HashMap();
            try {
                Iterator i2 = taskApprovalList.iterator();
                while (i2.hasNext()) {
                    ChangeApprovalItemRow row = (ChangeApprovalItemRow)i2.next();
                    // Each row triggers several service calls, so the cost grows with the number
                    // of listed approvals.
                    checkForCascadingDateExclusion(request, row.getId(), excludeMap);
                }
            }
            catch (NoSuchObjectException e) {
                // A row whose transaction or task is gone aborts the whole page as a system
                // exception.
                throw new SfSystemException(e);
            }
            request.setAttribute("excludeMap", excludeMap);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (FilterException e) {
            // Any step after getFilter in the try is skipped when this path is taken, so the view
            // gets no list, requestor or exclusion attributes.
            SessionMessages.addSessionMessage(
                    request, "common", "invalid.filter.error");
        }

        return findForward(actionMapping, "viewAllMyTaskApprovals");
    }


    /**
     * Marks the transaction as excluded when it changes the end date of a task that has successor tasks.
     *
     * @param trxId The pending change id.
     * @param excludeMap The map to put the exclude status into.
     */
    private void checkForCascadingDateExclusion(HttpServletRequest request, ChangeTransactionKey trxId, Map excludeMap)
            throws NoSuchObjectException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        UserSessionKey session = SessionManager.getUserSessionKey(request);
        ChangeTransactionDO changeData = ServiceUtil.getChangeApprovalService().getChangeTransactionData(trxId, new UserSessionKey[] { session });
        // The cast requires that the change targets a task; any other target type fails here.
        TaskDO taskData = taskMgr.getTaskData((TaskKey)changeData.getTargetId(), new UserSessionKey[] { session });
        Date endDate = taskData.getEndDate();
        // A task that has no current end date is never excluded.
        if (endDate != null) {
            Map allPendingChanges = ServiceUtil.getChangeApprovalService().getPendingChanges(changeData.getTargetId(), new UserSessionKey[] { session });
            // The pending changes map is keyed by the transaction data object. Its value for this
            // transaction maps field names to proposed values.
            Map pendingChanges = (Map)allPendingChanges.get(changeData);
            Date newEndDate = (Date)pendingChanges.get("endDate");
            // A change that does not set "endDate" leaves the map untouched.
            if (newEndDate != null) {
                try {
                    TaskList taskList = taskMgr.listSuccessorTasks(taskData.getId(), new UserSessionKey[] { session });
                    // Suppose the end date moves by one day and the task has two successors: the
                    // transaction is excluded. If the date is unchanged, or there are no
                    // successors, nothing is added.
                    if (!newEndDate.equals(endDate) && taskList.size() > 0) {
                        excludeMap.put(trxId, Boolean.valueOf(true));
                    }
                } catch (RBACPermissionDeniedException rpde) {
                    // Both service failures are rethrown wrapped, so one bad row stops the whole
                    // listing.
                    throw new SfSystemException(rpde);
                } catch (NoSuchObjectException rpde) {
                    throw new SfSystemException(rpde);
                }
            }
        }
    }


    /**
     * Collapses the rows into one UserList entry per requestor username, with the order following
     * HashMap iteration rather than row order.
     */
    private UserList getRequestorsList(ChangeApprovalItemList changeApprovalList) {
        Map users = new HashMap();

        Iterator iterator = changeApprovalList.iterator();
        while (iterator.hasNext()) {
            ChangeApprovalItemRow row = (ChangeApprovalItemRow) iterator.next();
            // The first full name seen for a username is kept, unless it was null; a later row may
            // then replace it.
            if(users.get(row.getCreatedByUsername()) == null) {
                users.put(row.getCreatedByUsername(), row.getCreatedByFullName());
            }
        }

        UserList userList = new UserList();
        // These column names match the two setters used on each UserRow below.
        userList.setColumnNames(new String[] { "username", "fullName" });

        Set usernames = users.keySet();
        Iterator iterator1 = usernames.iterator();
        while (iterator1.hasNext()) {
            String username = (String) iterator1.next();
            UserRow row = new UserRow();
            row.setUsername(username);
            row.setFullName((String)users.get(username));
            userList.add(row);
        }

        return userList;
    }
}
