/*
 * Lets a forum moderator approve a pending post and, on request, mark the poster as trusted in
 * that forum. The parent of the request's folder path is taken as the forum; checkModerator
 * refuses non-moderators before approvePost runs, and trust is added only after approval and never
 * for the guest user. Outcomes are reported as session messages. A request from the detail view is
 * forwarded to the next or previous post named in the query string; any other request returns to
 * the forum listing, opening the awaiting-approval tab when approval mails remain.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.InvalidPostApprovalException;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ApprovePostAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, 
            ActionForm actionForm,  
            HttpServletRequest request, 
            HttpServletResponse response)
    throws InvalidPathException, NoSuchObjectException,
    RBACPermissionDeniedException              
    {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        // The count of approved posts is always 1 here and is passed as the argument of the
        // success and trust messages.
        int success = 1;
        UserSessionKey sessionKey = getSessionKey();
        // Guest posts are created by the nobody user, so its username is what identifies a poster
        // who cannot be trusted.
        UserDO nobodyUser = getUserService().getNobodyUserData(
            new UserSessionKey[] { getSessionKey() });
        // The raw query string is kept so the detail-view forward can find the next or previous
        // post.
        String queryStringFull = request.getQueryString();

        // Trust is switched on by trust=true, or when the item data is exactly "trust".
        boolean trustUser = "true".equals(request.getParameter("trust"));
        String itemData = getItemData();
        if ("trust".equals(itemData)) {
            trustUser = true;
        }
            
        ItemPath postPath = getItemPath();
        FolderPath forumFolder = getFolderPath().getParentFolderPath();
        try {
            // A non-moderator's RBACPermissionDeniedException leaves the method uncaught, while a
            // PermissionDeniedException from reading the forum is turned into the trust failure
            // message below.
            AbstractDiscussionAction.checkModerator(forumFolder);
            // Approval comes before any trust step, so a trust failure below still leaves the post
            // approved.
            discussion.approvePost(postPath, 
                    new UserSessionKey[] { sessionKey });
            if (trustUser) {
                ForumDO forumData = discussion.getForumData(forumFolder, 
                        new UserSessionKey[] { getSessionKey() });
                String poster = discussion.getPostData(
                        postPath, 
                        new UserSessionKey[] { getSessionKey() }
                        ).getCreatedBy();
                // guest posters cannot be trusted
                if (!nobodyUser.getUsername().equals(poster)) {
                    // The trusted-user record joins the forum's GUID with the poster's user GUID,
                    // looked up by username; an unknown username lands in the
                    // InvalidUsernameException handler.
                    discussion.createTrustedUser(forumData.getId().getGuid(), 
                            getUserService().getUserData(poster, new UserSessionKey[] { sessionKey }).getId().getGuid(), 
                            new UserSessionKey[] { sessionKey });
                    SessionMessages.addSessionMessage(request, 
                            "list_topics.message.trust.success", 
                            new Object[] { String.valueOf(success) });
                    
                } else {
                    // A guest's post is still approved, so the approval message is shown together
                    // with the note that guests cannot be trusted.
                    SessionMessages.addSessionMessage(request, 
                           "list_topics.message.approve.success", 
                           new Object[] { String.valueOf(success) });
                    SessionMessages.addSessionMessage(request, 
                            "list_topics.message.trust.guest.fail");
                }
            } else {
                SessionMessages.addSessionMessage(request, 
                        "list_topics.message.approve.success", 
                        new Object[] { String.valueOf(success) });
            }
        } catch (InvalidPostApprovalException e) {
            // An approval the discussion service refuses shows the shared approve/reject failure
            // message, and the method still goes on to the forward.
            SessionMessages.addSessionMessage(request, 
                    "list_topics.message.approvereject.fail");
        
        } catch (InvalidUsernameException e) {
            SessionMessages.addSessionMessage(request, 
                    "list_topics.message.trust.fail", 
                    new Object[] { String.valueOf(success) });
        } catch (PermissionDeniedException e) {
            SessionMessages.addSessionMessage(request, 
                    "list_topics.message.trust.fail");
        }
        // The test looks for a substring of the whole query string, not for a parameter name.
        if (queryStringFull != null && queryStringFull.contains("detailView")) {
            String [] queryStringArr = queryStringFull.split("&");
            ItemPath fwdPostPath = null;
            for (int i = 0; i < queryStringArr.length; i++) {
                if (queryStringArr[i].contains("nextPost") || 
                        queryStringArr[i].contains("prevPost")) {
                    // The value after the first "=" names the post, so "nextPost=abc" gives "abc";
                    // a matching part with no "=" throws an ArrayIndexOutOfBoundsException.
                    String fwdPostId = queryStringArr[i].split("=")[1];
                    PostKey postKey = new PostKey(fwdPostId);
                    fwdPostPath = getCoreService().getItemPath(
                            postKey, 
                            new UserSessionKey[] { getSessionKey() });
                    break;
                }
            }
            // If no part names a next or previous post, fwdPostPath stays null when it is passed
            // to the view forward.
            return findForward(actionMapping, fwdPostPath, "view");
        }
        Map params = new HashMap();
        try {
            UserDO userData = getUserData();
            ForumDO forumData = discussion.getForumData(forumFolder, 
                    new UserSessionKey[] { getSessionKey() });
            
            // The pending approval mails are listed for the current user and this forum; a
            // non-empty list makes the forum page open on the awaiting-approval tab.
            PostList mailApprovalList = discussion.listApprovalMails(getProjectPath(),                        
                    userData.getId().getGuid(),                         
                    forumData.getId().getGuid(),  
                            null, 
                            new UserSessionKey[] { getSessionKey() });
            if (!mailApprovalList.isEmpty()) {
                params.put("selectedTab", "awaitApprove");
            }
         } catch (SearchQuerySyntaxException e) {
             throw new SfSystemException(e);             
         } catch (PermissionDeniedException e) {
             throw new SfSystemException(e);
         }
        return findForward(actionMapping, forumFolder, "success", params);
    }

}
