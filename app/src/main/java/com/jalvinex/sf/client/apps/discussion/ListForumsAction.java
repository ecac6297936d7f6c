/*
 * Builds the forum listing page for the current project. It first records the edit, delete,
 * create-forum, delete-private-forum and monitoring permissions in the request. Next it loads the
 * forum summaries and the user's forum monitoring subscriptions. Each subscription is turned into
 * a map from the forum guid to a readable subscription description. Each summary row is stamped
 * with its entry, and forums without a subscription get null. The summary list and the map go into
 * request attributes, and the list is registered as a data list before forwarding to "list".
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryRow;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * @see com.jalvinex.sf.client.struts.AbstractAction
 */
public class ListForumsAction extends AbstractAction {

    /**
     * Serves both as the request attribute name and as the list id passed to
     * DataListUtil.prepareDataList.
     */
    public static final String FORUM_SUMMARY_LIST = "forumSummaryList";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException {
        ProjectPath projectPath = getProjectPath();
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        ForumSummaryList forumSummaryList = null;
        MonitoringSubscriptionList subscriptionList = null;
        // Maps a forum guid to the text from MonitoringUtil.getSubscriptionTypeDescription. It is
        // also exposed to the page as "forumSubscriptionMap".
        Map forumSubscriptionMap = new HashMap();
        // Permissions are put in the request before the service calls, so the page has them even
        // when the listing fails below.
        AccessControl.populatePermissionMapGeneral(request, ForumType.CATEGORY_EDIT.EDIT);
        AccessControl.populatePermissionMapGeneral(request, ForumType.CATEGORY_DELETE.DELETE);
        AccessControl.populatePermissionMap(request, DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM);
        AccessControl.populatePermissionMapGeneral(request, ForumType.CATEGORY_DELETE.DELETE_PRIVATE_FORUM);
        AccessControl.populatePermissionMapMonitoring(request);
        try {
            forumSummaryList = discussion
                    .listForumSummary(projectPath, null, new UserSessionKey[] {getSessionKey()});
            // Only subscriptions of the current user on objects of type "forum" are fetched.
            subscriptionList = monitoringService.getMonitoringSubscriptionsByUser(getUserName(), "forum", new UserSessionKey[] {getSessionKey()});
            for (Iterator i = subscriptionList.iterator();i.hasNext();) {
                MonitoringSubscriptionRow subscriptionRow = (MonitoringSubscriptionRow) i.next();
                // If two subscriptions share a guid, the later one overwrites the earlier one's
                // description.
                forumSubscriptionMap.put(subscriptionRow.getObjectKey().getGuid(), MonitoringUtil.getSubscriptionTypeDescription(subscriptionRow.getSubscriptionType(), request));
            }
            for (Iterator i = forumSummaryList.iterator();i.hasNext();) {
                ForumSummaryRow forumSummaryRow = (ForumSummaryRow)i.next();
                // A forum missing from the map gets null here, which means the user has no
                // subscription to it.
                forumSummaryRow.setSubscriptionType((String)forumSubscriptionMap.get(forumSummaryRow.getId().getGuid()));
            }
            
        } catch (SearchQuerySyntaxException e) {
            SessionMessages.addSessionMessage(request,
                    new ActionMessage("ListForumsAction.error.invalid_list_filter"));
            forumSummaryList = new ForumSummaryList();
        } catch (PermissionDeniedException e) {
            SessionMessages.addSessionMessage(request,
                    new ActionMessage("ListForumsAction.error.invalid_list_filter"));
            forumSummaryList = new ForumSummaryList();
        }
        // Filtering is turned off before the list is registered, so the page offers no filter
        // controls for it.
        FilterManager.disableFiltering(request);
        request.setAttribute(FORUM_SUMMARY_LIST, forumSummaryList);
        request.setAttribute("forumSubscriptionMap", forumSubscriptionMap);
        DataListUtil.prepareDataList(
                request,
                "discussion",
                FORUM_SUMMARY_LIST,
                (DataList) forumSummaryList);
        // Both the success path and the caught failures reach this forward.
        return mapping.findForward("list");
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#isHistoryEnabledAction()
     */
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    /**
     * The page shows the project's forums, whatever the URL names after the project, so it answers as its
     * mapping's type.
     */
    @Override
    protected ObjectType getRequestedObjectType() {
        return DiscussionAppFolderType.getType();
    }
}
