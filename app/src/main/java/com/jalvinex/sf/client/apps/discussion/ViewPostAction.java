package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for viewing of a post.
 * 
 */
public class ViewPostAction extends AbstractDiscussionAction {

    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it), with
     * provision for handling exceptions thrown by the business logic. The base
     * class implementation initializes the request according to some generic
     * requirements, then forwards to the subclass <code>protectedExecute()</code>
     * method.
     * 
     * @param actionMapping
     *                The ActionMapping used to select this instance
     * @param actionForm
     *                The ActionForm bean for this request (if any)
     * @param request
     *                The HTTP request we are processing
     * @param response
     *                The HTTP response we are creating
     * @exception InvalidPathException
     *                    if the item path is invalid
     * @exception PermissionDeniedException   if the user does not have sufficient privilege to call the WS method
     * @return the forward resulting from this execute
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws InvalidPathException,
            PermissionDeniedException {
        // There is no separate post page. The request redirects into its topic's post list with
        // every post on one page (pageSize=-1), anchored at "post_" plus the post's GUID.
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        ObjectKey postKey = getCoreService().getObjectKey(getItemPath(), new UserSessionKey[] {getSessionKey()});
        FolderPath topicFolder = getFolderPath();

        // The post is read only to set the page title before redirecting.
        PostDO postDO = discussion.getPostData(getItemPath(), new UserSessionKey[] {getSessionKey()});
        setActionPageTitle(request, postDO);

        return findURL("/discussion/do/listPosts/" + topicFolder.getPathString() + "?pageSize=-1#post_" + postKey.getGuid());
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isTrackableAction() {
        // Views through this redirect are recorded as trackable actions.
        return true;
    }
}
