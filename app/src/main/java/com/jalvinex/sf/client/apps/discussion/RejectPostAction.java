/*
 * Rejects the single post addressed by the request's item path, with no comment, after a moderator
 * check on its forum folder. A successful rejection records the key under "deletedKey" and adds a
 * success message with a count of 1. Rejection or permission failures become session messages
 * instead of exceptions. A request whose query string mentions detailView then forwards to the
 * "view" of the next or previous post. Any other request forwards to the forum folder, adding
 * selectedTab=awaitApprove when approval mails remain.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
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
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The Action that rejects a single post.
 */
public class RejectPostAction extends AbstractAction
{
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm form, HttpServletRequest request,
                                          HttpServletResponse httpServerResponse)
            throws InvalidPathException, NoSuchObjectException, RBACPermissionDeniedException
    {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        UserSessionKey sessionKey = getSessionKey();
        // The forum folder is the parent of the request's folder. It is used both for the
        // moderator check and for the final forward target.
        FolderPath forumFolder = getFolderPath().getParentFolderPath();
        ItemPath postPath = getItemPath();

        String queryStringFull = request.getQueryString();

        try
        {
            ItemKey postKey = getItemKey();
            // The check runs before rejectPost, so a denied moderator never rejects. The attribute
            // and success message below are set only when rejectPost returns.
            AbstractDiscussionAction.checkModerator(forumFolder);
            discussion.rejectPost(postPath, new UserSessionKey[]{sessionKey});
            request.setAttribute("deletedKey", new ObjectKey[]
            {postKey});
            SessionMessages.addSessionMessage(request,"list_topics.message.reject.success", new Object[] {String.valueOf(1)});
        }
        catch (InvalidPostApprovalException e)
        {
            SessionMessages.addSessionMessage(request, "list_topics.message.approvereject.fail");
        }
        catch (PermissionDeniedException e)
        {
            SessionMessages.addSessionMessage(request, "list_topics.message.approvereject.permissionDenied");
        }

        // The detail-view branch returns early and skips the tab selection.
        if (queryStringFull != null && queryStringFull.contains("detailView"))
        {
            String[] queryStringArr = queryStringFull.split("&");

            //Find the post to show next in the detail view
            ItemPath fwdPostPath=null;

            // For "detailView=true&nextPost=p42" the forward goes to p42's path. Without a
            // nextPost or prevPost pair, fwdPostPath stays null when passed to findForward.
            for(int i = 0; i < queryStringArr.length; i++)
            {
                if (queryStringArr[i].contains("nextPost") || queryStringArr[i].contains("prevPost"))
                {
                    String fwdPostId = queryStringArr[i].split("=")[1];
                    PostKey postKey = new PostKey(fwdPostId);
                    fwdPostPath = getCoreService().getItemPath(postKey, new UserSessionKey[]{getSessionKey()});
                    break;
                }
            }
                return findForward(actionMapping,fwdPostPath, "view");

        }

        // Stays empty unless approval mails remain, so unlike RejectCommentAction there is no
        // explicit "allTopics" choice here.
        Map params = new HashMap();
        try
        {
            UserDO userData = getUserData();
            ForumDO forumData = discussion.getForumData(forumFolder, new UserSessionKey[]{getSessionKey()});
            PostList mailApprovalList = discussion.listApprovalMails(getProjectPath(), userData.getId().getGuid(), forumData.getId().getGuid(), null,new UserSessionKey[]{getSessionKey()});
            if (!mailApprovalList.isEmpty())
            {
                params.put("selectedTab", "awaitApprove");
            }
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }
        catch (PermissionDeniedException e)
        {
            throw new SfSystemException(e);
        }
        // Returns to the forum folder's "success" view with the tab parameter.
        return findForward(actionMapping, forumFolder, "success", params);
    }
}
