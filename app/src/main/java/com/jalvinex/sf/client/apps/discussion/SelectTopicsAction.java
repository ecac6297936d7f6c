/*
 * Handles a form post from a forum's topic or post list that acts on the ticked items, choosing
 * its branch from the submitted button value. Delete removes each selected topic after a
 * permission check on that topic. Reject, Approve and Trust first require the current user to
 * moderate the forum, then act on each selected post and record results as session messages.
 * Monitor, Unmonitor and any unrecognised value return the user to the submitting page, while
 * Delete, moderation and non-submitted requests end with a forward to the "list" view.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidPostApprovalException;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectTopicsAction extends AbstractAction {

    /**
     * Compared by exact string equality with the submitted value in protectedExecute; a value
     * matching none of these falls through to the monitoring checks.
     */
    public static final String FORM_OPTION_DELETE = "Delete";
    public static final String FORM_OPTION_APPROVE = "Approve";
    public static final String FORM_OPTION_REJECT = "Reject";
    public static final String FORM_OPTION_TRUST = "Trust";

    /** Class Logger. */
    private static final Logger smLogger = Logger.getLogger(SelectTopicsAction.class);

    /**
     * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component
     * that will create it), with provision for handling exceptions thrown by the business logic. The base class
     * implementation initializes the request according to some generic requirements, then forwards to the subclass
     * <code>protectedExecute()</code> method.
     * 
     * @param actionMapping The ActionMapping used to select this instance
     * @param actionForm The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @exception com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                if the user is denied access
     * @exception NoSuchObjectException if the object doesn't exist
     * @exception PermissionDeniedException if the user does not have sufficient privilege to call the WS method
     * @return the forward resulting from this execute
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, PermissionDeniedException {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        UserDO userData;
        // Looked up before the branches but read only in the Trust branch, where its username
        // marks posts whose author cannot be made trusted.
        UserDO nobodyUser = getUserService().getNobodyUserData(
                new UserSessionKey[] {getSessionKey()});
        // Carries only the selectedTab parameter, set in the moderation branch when posts still
        // await approval; the Delete branch forwards with it empty.
        Map params = new HashMap();
        if (isSubmitted()) {
            userData = getUserData();
            String sfsubmit = getSubmittedValue();
            // Used as the return target by the Monitor, Unmonitor and fallback branches.
            String submitterURL = ListSelectUtil.getSubmitterURL(request);
            if (sfsubmit.equals(FORM_OPTION_DELETE)) {
                String[] selectedTopics = ListSelectUtil.getSelectedItems(request);
                // With no selection nothing is deleted and no message is added; the request still
                // forwards to the list.
                if (selectedTopics != null && selectedTopics.length >= 1) {
                    Operation deleteOperation = null;
                    
                    // Whether the forum is private is read once for the whole batch, so every
                    // topic in it is checked against the same operation.
                    if (discussion.getForumData(getFolderPath(), new UserSessionKey[] {
                            getSessionKey()}).getPrivateForum()) {
                        deleteOperation = TopicType.CATEGORY_DELETE.DELETE_PRIVATE_TOPIC;
                    } else {
                        deleteOperation = TopicType.CATEGORY_DELETE.DELETE;
                    }
                    for (int i = 0; i < selectedTopics.length; i++) {
                        TopicKey topicKey = new TopicKey(selectedTopics[i]);
                        // The topic's folder path is resolved per key because deleteTopic takes a
                        // path while the selection carries keys.
                        FolderPath topicPath = getCoreService().getFolderPath(topicKey, new UserSessionKey[] {
                                getSessionKey()});
                        // Runs for each topic immediately before that topic's deletion, so a topic
                        // is removed only after its own check.
                        AccessControl.checkPermission(request, getProjectPath(), deleteOperation, topicKey);
                        discussion.deleteTopic(topicPath, new UserSessionKey[] {getSessionKey()});
                    }
                    // The count is the number of selected topics, e.g. three ticked topics give
                    // "3".
                    SessionMessages.addSessionMessage(request, "list_topics.message.delete.success",
                            new Object[] {String.valueOf(selectedTopics.length)});
                }
            } else if (sfsubmit.equals(FORM_OPTION_REJECT) || sfsubmit.equals(FORM_OPTION_APPROVE) || sfsubmit.equals(FORM_OPTION_TRUST)) {
                String[] selectedTopics = ListSelectUtil.getSelectedItems(request);
                // An empty selection returns here, before the moderator check, and sets
                // selectedTab as a request attribute rather than a forward parameter.
                if (selectedTopics.length == 0) {
                    SessionMessages.addSessionMessage(request, "ListTopicsAction.error.noTopicsSelected");
                    request.setAttribute("selectedTab", "awaitApprove");
                    return findForward(actionMapping, "list");
                }
                ForumDO forumData = discussion.getForumData(getFolderPath(), new UserSessionKey[] {
                    getSessionKey()});
                boolean moderator = false;
                boolean allTrust = true;
                moderator = discussion.isModerator(userData.getId().getGuid(),
                        forumData.getId().getGuid(), new UserSessionKey[] {getSessionKey()});
                // A non-moderator gets only this message and no post is touched, but the
                // approval-queue lookup below still runs.
                if (!moderator) {
                    SessionMessages.addSessionMessage(request, "ListTopicsAction.error.not_moderator");
                } else {
                    if (selectedTopics != null && selectedTopics.length >= 1) {
                        // Indexed like the selection; a slot stays null when its post failed or
                        // the action was not Reject. With three posts where the second fails, the
                        // array holds key, null, key and rejectedCount is 2.
                        ObjectKey[] selectedKeysToDelete = new ObjectKey[selectedTopics.length];
                        int rejectedCount = 0;
                        for (int i = 0; i < selectedTopics.length; i++) {
                            String postId = selectedTopics[i];
                            // Each post has its own try, so one failure adds a message and the
                            // loop goes on to the next post; posts already handled stay processed.
                            try {
                                PostKey postKey = new PostKey(postId);
                                ItemPath postPath = getCoreService().getItemPath(postKey,
                                        new UserSessionKey[] {getSessionKey()});
                                if (sfsubmit.equals(FORM_OPTION_REJECT)) {
                                    discussion.rejectPost(postPath, new UserSessionKey[] {getSessionKey()});
                                    selectedKeysToDelete[i] = postKey;
                                    rejectedCount++;
                                } else if (sfsubmit.equals(FORM_OPTION_TRUST)) {
                                    PostKey item = new PostKey(postId);
                                    // The poster's username decides whether trust is possible and
                                    // is used below to find their user id.
                                    String poster = discussion.getPostData(item, new UserSessionKey[] {getSessionKey()}).getCreatedBy();
                                    // Approval comes before the nobody-user check, so such a post
                                    // is still approved even though its author is not trusted.
                                    discussion.approvePost(postPath, new UserSessionKey[] {getSessionKey()});
                                    // A post by the nobody user cannot make its author trusted;
                                    // clearing allTrust switches the final message from trust
                                    // success to approve success.
                                    if(!nobodyUser.getUsername().equals(poster)) {
                                        // Resolves the poster's username to a user id and records
                                        // that user as trusted in this forum.
                                        discussion.createTrustedUser(forumData.getId().getGuid(), getUserService().getUserData(poster,
                                                new UserSessionKey[] {getSessionKey()}).getId().getGuid(), new UserSessionKey[] {getSessionKey()});
                                    } else {
                                        allTrust = false;
                                        SessionMessages.addSessionMessage(request, "list_topics.message.trust.guest.fail");
                                    } 
                                } else {
                                    discussion.approvePost(postPath, new UserSessionKey[] {getSessionKey()});
                                }
                            } catch (InvalidPostApprovalException nsoex) {
                                SessionMessages.addSessionMessage(request,
                                        "list_topics.message.approvereject.fail");
                            } catch (InvalidUsernameException iueex) {
                                SessionMessages.addSessionMessage(request,
                                        "list_topics.message.approvereject.fail");
                            } catch (PermissionDeniedException pdeex) {
                                SessionMessages.addSessionMessage(request,
                                        "list_topics.message.approvereject.fail");
                            }
                        }
                        // The reject message counts the rejected posts; the others count the selected
                        // posts, including any that failed above.
                        if (sfsubmit.equals(FORM_OPTION_REJECT)) {
                            // Exposes the rejected keys, null slots included, to the list view.
                            request.setAttribute("deletedKey", selectedKeysToDelete);
                            SessionMessages.addSessionMessage(request,
                                    "list_topics.message.reject.success", new Object[] {String
                                            .valueOf(rejectedCount)});
                        } else if (sfsubmit.equals(FORM_OPTION_TRUST)) {
                            // allTrust only picks which message key is used; the count is the same
                            // in both cases.
                            if(allTrust) {
                                SessionMessages.addSessionMessage(request,
                                        "list_topics.message.trust.success", new Object[] {String
                                                .valueOf(selectedTopics.length)});
                            } else {
                                SessionMessages.addSessionMessage(request,
                                        "list_topics.message.approve.success", new Object[] {String
                                        .valueOf(selectedTopics.length)});
                            }
                        } else {
                            SessionMessages.addSessionMessage(request,
                                    "list_topics.message.approve.success", new Object[] {String
                                            .valueOf(selectedTopics.length)});
                        }
                    } else {
                        SessionMessages.addSessionMessage(request, "ListTopicsAction.error.noTopicsSelected");
                    }
                }
                try {
                    // Runs for moderators and non-moderators alike with a null filter; a non-empty
                    // result makes the list open on the awaiting-approval tab.
                    PostList mailApprovalList = discussion.listApprovalMails(getProjectPath(),
                            userData.getId().getGuid(), forumData.getId().getGuid(), null, new UserSessionKey[] {
                                getSessionKey()});
                    if (!mailApprovalList.isEmpty()) {
                        // Select the tab with posts awaiting approval
                        params.put("selectedTab", "awaitApprove");
                    }
                } catch (SearchQuerySyntaxException e) {
                    // Both checked exceptions are wrapped in SfSystemException, which the method
                    // does not declare.
                    throw new SfSystemException(e);
                } catch (PermissionDeniedException e) {
                    throw new SfSystemException(e);
                }
            } else if (MonitoringUtil.isSubmittedMonitor(request)) {
                MonitoringUtil.monitorItems(request, ListSelectUtil.getSelectedItems(request));
                return findURL(submitterURL);
            } else if (MonitoringUtil.isSubmittedUnMonitor(request)) {
                MonitoringUtil.unMonitorItems(request, ListSelectUtil.getSelectedItems(request));
                return findURL(submitterURL);
            } else {
                // Any other submitted value performs no action and just returns to the submitting
                // page.
                return findURL(submitterURL);
            }
            // Reached only from the Delete and moderation branches; every other submitted branch
            // has already returned.
            return findForward(actionMapping, "list", params);
        } else {
            // A request without a submission just shows the list.
            return findForward(actionMapping, "list");
        }
    }
}
