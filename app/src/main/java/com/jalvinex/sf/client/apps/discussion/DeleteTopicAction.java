/*
 * Deletes the discussion topic at the current folder path through the discussion service. It then
 * forwards to "success" under the project path, since the topic itself no longer exists. Invalid
 * paths and permission failures propagate as declared exceptions.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class that deletes a Topic given its name and forum.
 */
public class DeleteTopicAction extends AbstractDiscussionAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws InvalidPathException, PermissionDeniedException {

        DiscussionService dService = ServiceUtil.getDiscussionService();

        UserSessionKey sessionKey = getSessionKey();

        FolderPath discussionPath = getFolderPath();

        dService.deleteTopic(discussionPath, sessionKey);

        // The forward targets the enclosing project path rather than the deleted topic's path.
        return findForward(mapping, discussionPath.getProjectPath(), "success");
    }

}
