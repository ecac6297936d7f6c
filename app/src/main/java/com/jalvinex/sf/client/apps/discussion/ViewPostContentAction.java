/*
 * Handles a request to view one discussion post: it loads the enclosing forum, fills the request's
 * permission maps for editing and creating posts (using the private-post permission categories
 * when the forum is private), then loads the topic's post list, the post itself and its author's
 * user record, and forwards to the view page. Request attributes postData, postsInTopic and
 * createdBy carry the results to the page; failures while loading the posts or the author surface
 * as SfSystemException.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewPostContentAction extends AbstractDiscussionAction {

    public ActionForward protectedExecute (ActionMapping mapping, ActionForm form,
                                              HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {

        PostList postsInTopic = null;
        PostDO postData = null;

        // get forum data for the topic
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        // The forum is looked up from the parent of the current folder path, so the current folder
        // is treated as the topic inside that forum; the private flag read here selects both the
        // permission categories and the listPosts mode below.
        ForumDO forumData = discussion.getForumData(getFolderPath().getParentFolderPath(), new UserSessionKey[] {getSessionKey()});

        //get permissions for private and non-private post,
        if (forumData.getPrivateForum()) {
            AccessControl.populatePermissionMapGeneral(request, PostType.CATEGORY_EDIT.EDIT_PRIVATE_POST);
            ListTopicsAction.populatePostPermissionMap(request, forumData, getProjectPath(), TopicType.CATEGORY_CREATE.CREATE_PRIVATE_POST);
        } else {
            AccessControl.populatePermissionMapGeneral(request, PostType.CATEGORY_EDIT.EDIT);
            ListTopicsAction.populatePostPermissionMap(request, forumData, getProjectPath(), TopicType.CATEGORY_CREATE.CREATE_POST);
        }
       // get user data
        getUserData();

        try
        {
            // retrieve posts in topic
            if (forumData.getPrivateForum()) {
                // The third argument is true for a private forum and false otherwise; apart from
                // that value the two branches make the same call.
                postsInTopic = discussion.listPosts(getFolderPath(), null, true, new UserSessionKey[]{getSessionKey()});
            }
            else {
                postsInTopic = discussion.listPosts(getFolderPath(), null, false, new UserSessionKey[]{getSessionKey()});
            }
            postData = discussion.getPostData(getItemPath(), new UserSessionKey[] {getSessionKey()});
            request.setAttribute("postData", postData);
            // Only the number of rows in the topic reaches the page, not the post list itself.
            request.setAttribute("postsInTopic", postsInTopic.getRowCount());
        }
        catch (Exception e)
        {
            // Every exception in the block, including NoSuchObjectException and
            // PermissionDeniedException which the method otherwise declares, is rethrown wrapped,
            // so postData has been assigned whenever execution reaches the title step.
            throw new SfSystemException(e);
        }

         /*
          * Override the page title for this post
          */
        setActionPageTitle(request, postData);

        //add post author
        try {
            // The author is resolved from the post's createdBy value, which is why this runs after
            // postData is loaded; an unknown username becomes SfSystemException.
            UserDO createdBy = getUserService().getUserData(postData.getCreatedBy(), new UserSessionKey[]{getSessionKey()});
            request.setAttribute("createdBy", createdBy);
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        return findForward(mapping, "view");
    }
}
