/*
 * Deletes one discussion post and returns to its topic. The post at the item path is deleted
 * through the discussion service, and its key is exposed in the request as a deleted-key array. A
 * success message is also added to the session before the forward. Permission failures and
 * refusals to delete a topic's first post propagate as declared exceptions.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.discussion.CannotDeleteFirstPostException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class that deletes a post given its name.
 */
public class DeletePostAction extends AbstractDiscussionAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws CannotDeleteFirstPostException, PermissionDeniedException {

        DiscussionService dService = ServiceUtil.getDiscussionService();

        UserSessionKey sessionKey = getSessionKey();

        // The topic path is read before the delete so the forward can still point at the topic the
        // post belonged to.
        FolderPath topicPath = getFolderPath();

        dService.deletePost(getItemPath(), sessionKey);
        // Wrapped in a one-element array, as the "deletedKey" attribute holds an array of keys.
        request.setAttribute("deletedKey", new ObjectKey[] { getItemKey() });
        SessionMessages.addSessionMessage(request, "list_posts.message.delete.success");

        return findForward(mapping, topicPath, "success");
    }

}
