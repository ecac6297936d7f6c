/*
 * Rejects moderated discussion posts with a shared comment and prepares the follow-up view. A
 * submitted request whose value is "submitComment" splits the colon-separated topic ids from
 * RejectCommentForm. For each post it checks moderator rights on the post's forum, then rejects
 * it. It publishes the rejected keys and a count message, and picks the tab to show from whether
 * approval mails remain for that forum. A request that is not submitted only fills the form with
 * the post id taken from the "reject" parameter or the query string. Both paths forward to
 * "success".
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
 * The Action that rejects one or more posts with a comment.
 */
public class RejectCommentAction extends AbstractAction
{

    /**
     * Only this submitted value runs the rejection loop; other submitted values skip it but still
     * select a tab and report completion.
     */
    private static final String SUBMIT_COMMENT = "submitComment";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServerResponse) throws InvalidPathException, NoSuchObjectException, RBACPermissionDeniedException
    {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        RejectCommentForm form = (RejectCommentForm)actionForm;

        if (isSubmitted())
        {
            String submittedValue = getSubmittedValue();

            //Get the post to show next when coming from the detail view
            String fwdPostId = httpServletRequest.getParameter("fwdPostId");
            // The parameter is present when the dialog was opened from the detail view, and these
            // attributes let the result page move on to that post.
            if (fwdPostId != null)
            {
                httpServletRequest.setAttribute("detailView", "true");
                httpServletRequest.setAttribute("fwdPostId", fwdPostId);
                PostKey postKey = new PostKey(fwdPostId);
                ItemPath fwdPostPath = getCoreService().getItemPath(postKey, new UserSessionKey[]{getSessionKey()});
                httpServletRequest.setAttribute("fwdPostPath", fwdPostPath.getPathString());
            }

            // Ends up as the forum folder of the last post processed in the loop, and that folder
            // is what the tab selection below queries; it stays null if no post path was resolved.
            FolderPath forumFolder = null;

            if (submittedValue != null && submittedValue.equals(SUBMIT_COMMENT))
            {

                String selectedTopics = form.getTopicIds();
                String comment = form.getComment();
                // For example, "p1:p2" yields two ids, and each id is rejected independently.
                String[] selectedPosts = selectedTopics.split(":");
                if (selectedPosts != null && selectedPosts.length >= 1)
                {
                    // Indexed like the submitted ids, so a post that fails keeps a null slot and
                    // the positions still line up with the input.
                    ObjectKey[] selectedKeysToDelete = new ObjectKey[selectedPosts.length];
                    int rejectedCount = 0;
                    for (int i = 0; i < selectedPosts.length; i++)
                    {
                        PostKey postKey = new PostKey(selectedPosts[i]);
                        ItemPath postPath = getCoreService().getItemPath(postKey, new UserSessionKey[]{getSessionKey()});
                        // The moderator check and the tab lookup use the parent of the folder
                        // holding the post.
                        forumFolder = postPath.getFolderPath().getParentFolderPath();
                        try
                        {
                            // Checking before rejecting means a denied check never rejects the
                            // post. Either caught exception only adds a session message, so the
                            // loop goes on with the remaining posts.
                            AbstractDiscussionAction.checkModerator(forumFolder);
                            discussion.rejectPostWithComment(postPath, comment, new UserSessionKey[]{getSessionKey()});
                            selectedKeysToDelete[i] = postKey;
                            rejectedCount++;
                        }
                        catch (InvalidPostApprovalException e)
                        {
                            SessionMessages.addSessionMessage(httpServletRequest, "list_topics.message.approvereject.fail");
                        }
                        catch (PermissionDeniedException e)
                        {
                            SessionMessages.addSessionMessage(httpServletRequest, "list_topics.message.approvereject.permissionDenied");
                        }

                    }
                    httpServletRequest.setAttribute("deletedKey", selectedKeysToDelete);
                    // The count includes only the posts that were rejected.
                    SessionMessages.addSessionMessage(httpServletRequest, "list_topics.message.reject.success", new Object[]{String.valueOf(rejectedCount)});
                    // Passes the stored message key on as a "_message=" parameter string so the
                    // result page can show the messages added above.
                    httpServletRequest.setAttribute("messageKeyString", "_message=" + SessionMessages.getMessageKey(httpServletRequest));
                }
            }


            // The "awaitApprove" tab is chosen when listApprovalMails returns entries for the
            // current user and forum, otherwise "allTopics". Its checked exceptions are rethrown
            // as SfSystemException.
            try
            {
                UserDO userData = getUserData();
                ForumDO forumData = discussion.getForumData(forumFolder, new UserSessionKey[]{getSessionKey()});
                PostList mailApprovalList = discussion.listApprovalMails(getProjectPath(), userData.getId().getGuid(), forumData.getId().getGuid(), null, new UserSessionKey[]{getSessionKey()});
                Map params = new HashMap();
                if (!mailApprovalList.isEmpty())
                {
                    httpServletRequest.setAttribute("selectedTab", "awaitApprove");
                }
                else
                {
                    httpServletRequest.setAttribute("selectedTab", "allTopics");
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

            // Tells the view that the submission finished, as opposed to the form-display path
            // below, which does not set this flag.
            httpServletRequest.setAttribute("completed", Boolean.TRUE);
            return findForward(actionMapping, "success");

        }


        String postId = "";

        if (httpServletRequest.getParameter("reject") != null)
        {
            postId = httpServletRequest.getParameter("reject");
        }

        String queryStringFull = httpServletRequest.getQueryString();
        // From the detail view, the post id is read from the raw query string and overrides the
        // "reject" parameter. For "detailView=true&reject=p7&nextPost=p9", postId becomes "p7" and
        // fwdPostId becomes "p9".
        if (queryStringFull != null && queryStringFull.contains("detailView"))
        {
            String[] queryStringArr = queryStringFull.split("&");
            if (queryStringFull.contains("reject"))
            {
                for (int i = 0; i < queryStringArr.length; i++)
                {
                    if (queryStringArr[i].contains("reject"))
                    {
                        // The last pair containing "reject" wins. The -1 limit keeps a trailing
                        // empty value, so "reject=" gives "" instead of a one-element array.
                        postId = queryStringArr[i].split("=", -1)[1];
                    }
                }
            }

            for (int i = 0; i < queryStringArr.length; i++)
            {
                // The loop stops at the first pair naming nextPost or prevPost, so only that post
                // is forwarded to.
                if (queryStringArr[i].contains("nextPost") || queryStringArr[i].contains("prevPost"))
                {
                    String fwdPostId = queryStringArr[i].split("=")[1];
                    httpServletRequest.setAttribute("detailView", "true");
                    httpServletRequest.setAttribute("fwdPostId", fwdPostId);
                    break;
                }
            }
        }
        // Putting the id into the form makes the next submission carry it back as the topic id
        // list.
        form.setTopicIds(postId);
        httpServletRequest.setAttribute("postId",postId);
        ItemPath path = getItemPath();
        return findForward(actionMapping, "success");
    }
}
