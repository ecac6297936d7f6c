/*
 * Builds the request attributes for one forum's topic listing page and forwards to the "list"
 * mapping. protectedExecute takes the project and folder path from the base action and chooses the
 * allTopics or awaitApprove tab. It then loads the project's forums, the current forum's summary
 * and data, the moderator and trusted-user counts, the mailing list address and the permission
 * flags. Next come the topic list and, for moderators, the mails awaiting approval. The one filter
 * read from the request is applied only to the list that belongs to the selected tab, and the
 * other list is fetched unfiltered. populatePostPermissionMap adds the posting permission to the
 * "perm" map after the general permissions are placed there.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.util.RssFeedUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.DiscussionUtil;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.ForumList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.TopicSummaryList;
import com.jalvinex.sf.server.services.discussion.TopicSummaryListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action that handles displaying a list of topics in a particular forum. That is, this action
 * handles displaying a full list of all of the topics in a forum.
 * 
 */
public class ListTopicsAction extends AbstractDiscussionAction {
    public static final String TOPIC_LIST = "topicList";

    /**
     * Method to handle displaying all the topics in a particular forum.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        ProjectPath projectPath = getProjectPath();

        Map parameterMap = request.getParameterMap();
        String selectedTab = getSelectedTab();
        String requestedTab = null;

        // When selectedTab is present, _submitterURL is not consulted, even if it names the
        // approval tab.
        if (parameterMap.containsKey("selectedTab")) {
            requestedTab = request.getParameter("selectedTab");
        } else if (parameterMap.containsKey("_submitterURL")) {
            requestedTab = request.getParameter("_submitterURL");
        }

        // Matching is by substring, so a submitter URL such as
        // ".../listTopics?selectedTab=awaitApprove" also selects the approval tab. Anything else,
        // including no parameter at all, falls back to allTopics, and the value from
        // getSelectedTab is replaced in both cases.
        if (requestedTab != null && requestedTab.contains("awaitApprove")) {
            selectedTab = "awaitApprove";
        } else {
            // Otherwise the 'allTopics' tab is selected.
            selectedTab = "allTopics";
        }

        request.setAttribute("selectedTab", selectedTab);

        // Read the list of forums, used to populate the list of forums in the forum selection popup.
        ForumList forumList = null;
        // The forums are listed with a null filter, so a SearchQuerySyntaxException here does not
        // come from user input and is rethrown as SfSystemException rather than shown as a
        // message.
        try {
            // Do not filter the returned list of forums.
            forumList = discussion.listForumsWithMonitoring(projectPath, null, new UserSessionKey[] { getSessionKey() });
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException();
        }

        request.setAttribute("forumList", forumList);

        // Read the data for the current forum, used for displaying the name of the forum.
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // getFolderPath identifies the current forum for this summary lookup and for every later
        // call that needs the forum's path.
        ForumSummaryDO forumSummaryData = discussion.getForumSummaryData(getFolderPath(), new UserSessionKey[] { getSessionKey() });
        // Place it on the request so that the topics tile can access it.
        request.setAttribute("forumSummary", forumSummaryData);

        ForumDO forumData = discussion.getForumData(getFolderPath(), new UserSessionKey[] { getSessionKey() });
        request.setAttribute("forumDO", forumData);
        // The feed link is added only when RSS and the discussion feed are both enabled. Its path
        // "post/<project guid>?forumId=<forum guid>" carries the forumId parameter that PostsFeed
        // reads. When either switch is off, NoPostFeed is set instead.
        if (configDO.getEnableRss() && configDO.getEnableDiscussionFeed()) {
            RssFeedUtil.linkPage(request, MessageUtil.renderString(request, DiscussionApplication.getName(), "feed_icon_title"),
                    "post/" + getProjectKey().getGuid() + "?forumId="
                            + forumData.getId().getGuid());
        } else {
            request.setAttribute("NoPostFeed", "true");
        }

        // Moderated forums show the number of moderators and trusted users.
        if (forumData.getForumType().equals("MF")) {
            // Only forums whose type code is "MF" get these counts. A null moderator array leaves
            // moderatorsCount unset, while a null trusted-user array is reported as 0.
            UserDO[] moderators = discussion.getUserDataForModerators(forumData.getId().getGuid(), false,
                    new UserSessionKey[] { getSessionKey() });
            if (null != moderators) {
                request.setAttribute("moderatorsCount", moderators.length);
            }
            UserDO[] trustedUsers = discussion.getUserDataForTrustedUsers(forumData.getId().getGuid(), false,
                    new UserSessionKey[] { getSessionKey() });
            int trustedUsersCount = trustedUsers == null ? 0 : trustedUsers.length;
            request.setAttribute("trustedUsersCount", trustedUsersCount);
        }

        // Populate request with attributes for pop-up and mailto functionality

        String mtaHostname = SfConfiguration.getConfiguration().getEmailFqdn();
        String projectName = getProjectPath().getProjectName();
        request.setAttribute("projectName", projectName);
        // The address is built from the project path, the forum's list name and the email host
        // name from the configuration.
        String listAddress = DiscussionUtil.getFullForumListAddress(projectPath, forumData.getListName(), mtaHostname);
        request.setAttribute("mailingListAddress", listAddress);

        // Set up permission map for this forum.
        if (forumData.getPrivateForum()) {
            // Private forums use the private delete and private create operations, and public
            // forums use the plain ones, while the edit operation is the same in both branches.
            // The general map calls run before populatePostPermissionMap because that method adds
            // its entry to the general permission map already on the request.
            AccessControl.populatePermissionMapGeneral(request, TopicType.CATEGORY_DELETE.DELETE_PRIVATE_TOPIC);
            AccessControl.populatePermissionMapGeneral(request, ForumType.CATEGORY_DELETE.DELETE_PRIVATE_FORUM);
            AccessControl.populatePermissionMap(request, ForumType.CATEGORY_EDIT.EDIT);
            populatePostPermissionMap(request, forumData, projectPath, ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC);
        } else {
            AccessControl.populatePermissionMapGeneral(request, TopicType.CATEGORY_DELETE.DELETE);
            AccessControl.populatePermissionMapGeneral(request, ForumType.CATEGORY_DELETE.DELETE);
            AccessControl.populatePermissionMap(request, ForumType.CATEGORY_EDIT.EDIT);
            populatePostPermissionMap(request, forumData, projectPath, ForumType.CATEGORY_CREATE.CREATE_TOPIC);
        }

        // Monitoring permissions are added after the forum-specific ones.
        AccessControl.populatePermissionMapMonitoring(request);

        // Get the filter
        Filter filter = null;

        // If the stored filter is invalid, a session message is queued and filter stays null, so
        // both lists below are then fetched without filtering.
        try {
            FilterableCollection filterables = new TopicSummaryListFilter();
            filter = FilterManager.getFilter(request, "discussion", "topicList", filterables);
        } catch (FilterException fex) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        // Fills the value choices for the created-by and last-post-by filter fields.
        FilterUtil.setFilterValues(request, "createdByUsername", "createdByFilterValues");
        FilterUtil.setFilterValues(request, "lastPostByUserName", "lastPostFilterValues");

        TopicSummaryList topicList = null;
        try {
            // On the allTopics tab the topics use the request's filter. On awaitApprove they are
            // listed unfiltered because the filter then applies to the approval list.
            if (selectedTab != null && selectedTab.equals("allTopics")) {
                topicList = discussion.listTopicSummary(getFolderPath(), filter, new UserSessionKey[] { getSessionKey() });
            } else {
                topicList = discussion.listTopicSummary(getFolderPath(), null, new UserSessionKey[] { getSessionKey() });
            }
        } catch (SearchQuerySyntaxException e) {
            // A bad filter query gives a session message and an empty list, so prepareDataList
            // below always gets a non-null list and the page still renders.
            SessionMessages.addSessionMessage(request, new ActionMessage("ListTopicsAction.error.invalid_topicSummary_list_filter"));
            topicList = new TopicSummaryList();
        } catch (PermissionDeniedException e) {
            // Denied access is handled the same way, with its own message and an empty list,
            // instead of propagating.
            SessionMessages.addSessionMessage(request, new ActionMessage("ListTopicsAction.error.invalid_topicSummary_permission_denied"));
            topicList = new TopicSummaryList();
        }
        DataListUtil.prepareDataList(request, "discussion", "topicList", (DataList) topicList);

        UserDO userData = getUserData();
        // isModerator is called only when user data exists, so a request without it never gets
        // isModerator or any approval-list attributes.
        if ((userData != null)
                && discussion.isModerator(userData.getId().getGuid(), forumData.getId().getGuid(), new UserSessionKey[] { getSessionKey() })) {
            request.setAttribute("isModerator", "true");

            PostList mailApprovalList = null;
            try {
                // This mirrors the topic-list choice: the filter is applied here only on the
                // awaitApprove tab.
                if (selectedTab != null && selectedTab.equals("awaitApprove")) {
                    mailApprovalList = discussion.listApprovalMails(projectPath, userData.getId().getGuid(), forumData.getId().getGuid(), filter,
                            new UserSessionKey[] { getSessionKey() });
                } else {
                    mailApprovalList = discussion.listApprovalMails(projectPath, userData.getId().getGuid(), forumData.getId().getGuid(), null,
                            new UserSessionKey[] { getSessionKey() });
                }
            } catch (Exception e) {
                // Any failure here, not only a filter error, gives this message and an empty
                // PostList, so mailApprovalCount becomes 0.
                SessionMessages.addSessionMessage(request, new ActionMessage("ListTopicsAction.error.invalid_pendingTopicSummary_filter"));
                mailApprovalList = new PostList();
            }
            DataListUtil.prepareDataList(request, "discussion", "mailApprovalList", (DataList) mailApprovalList);
            request.setAttribute("mailApprovalCount", mailApprovalList.getRowCount());

        }
        // Go to the topic list.
        return actionMapping.findForward("list");
    }

    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    /**
     * Decides whether the current user may post in the forum. The answer is stored in the "perm"
     * request attribute under the key "<type>.<category>.<name>" of the given operation. The
     * forum's web posting setting is first passed through getMostRestrictiveForumWebPosting
     * together with the project path. In a private forum, FORUM_ADMINS requires the create-forum
     * permission, and any other setting requires the private-topic create permission. In a public
     * forum, ALL_WEB_USERS, or LOGGED_IN_WEB_USERS with a logged-in user, allows posting.
     * FORUM_POSTERS and FORUM_ADMINS map to the topic and forum create permissions, and any other
     * value leaves it false.
     */
    static void populatePostPermissionMap(HttpServletRequest request, ForumDO forumData, ProjectPath projectPath, Operation operation) {
        // Set up permission map for this forum.
        boolean hasPermission = false;
        Integer webPosting = ForumPermissionSettingUtil.getMostRestrictiveForumWebPosting(projectPath, forumData.getWebPosting());
        if (forumData.getPrivateForum()) {
            // equals is called on the constants, so a null setting matches none of them. In a
            // private forum it falls to the private-topic check, and in a public forum it denies
            // posting.
            if (DiscussionConstants.FORUM_ADMINS.equals(webPosting)) {
                hasPermission = AccessControl.hasPermission(request, DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM);
            } else {
                hasPermission = AccessControl.hasPermission(request, ForumType.CATEGORY_CREATE.CREATE_PRIVATE_TOPIC);
            }
        } else {
            // The forum is public.
            if ((DiscussionConstants.LOGGED_IN_WEB_USERS.equals(webPosting) && isLoggedIn())
                    || DiscussionConstants.ALL_WEB_USERS.equals(webPosting)) {
                hasPermission = true;
            } else if (DiscussionConstants.FORUM_POSTERS.equals(webPosting)) {
                hasPermission = AccessControl.hasPermission(request, ForumType.CATEGORY_CREATE.CREATE_TOPIC);
            } else if (DiscussionConstants.FORUM_ADMINS.equals(webPosting)) {
                hasPermission = AccessControl.hasPermission(request, DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM);
            }
        }
        // Adding to the map returned for the request lets this entry sit beside the permissions
        // set earlier. A new map is made only when none exists, and either way it is stored as
        // "perm".
        Map<String, Boolean> permissionMap = AccessControl.getPermissionMapGeneral(request);
        if (permissionMap == null) {
            permissionMap = new HashMap<String, Boolean>();
        }
        // An operation with type string T, category name C and name N gives the key "T.C.N". Both
        // values are stored as Boolean objects, so the page sees an explicit FALSE rather than a
        // missing key.
        String permissionString = operation.getObjectType().getTypeString() + "." + operation.getCategoryName() + "." + operation.getName();
        Boolean permission = Boolean.FALSE;
        if (hasPermission) {
            permission = Boolean.TRUE;
        }
        permissionMap.put(permissionString, permission);
        request.setAttribute("perm", permissionMap);
    }
}
