package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.struts.SfActionMapping;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for viewing of full post (in a popup window).
 * 
 */
public class ViewFullPostAction extends AbstractPopupAction {

    /**
     * <p>Check if the user has sufficient permissions to execute the method.</p>
     *
     * @param request        The request, which can optionally be used to obtain the security
     *                       key
     * @param mapping        the SfActionMapping
     * @param objectType     the requested object type
     * @throws RBACPermissionDeniedException if the user does not have sufficient privilege to call the WS method
     */
    protected void checkPermission(HttpServletRequest request, SfActionMapping mapping, ObjectType objectType)
            throws RBACPermissionDeniedException {
        try {
            AbstractDiscussionAction.checkDiscussionPermission(request, mapping, objectType);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }    
    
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
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws InvalidPathException,
            PermissionDeniedException {
        // Shows the full text of a single post in a popup. The request carries the post, the page
        // title and the author's user data.
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        // An invalid item path or a denied read propagates to the caller instead of being wrapped.
        PostDO postData = discussion.getPostData(getItemPath(), new UserSessionKey[] {getSessionKey()});

        request.setAttribute("postData", postData);
        setActionPageTitle(request, postData);

        try {
            // The post's creator username is resolved to user data for display. An unknown
            // username is a system error.
            UserDO createdBy = getUserService().getUserData(postData.getCreatedBy(),
                    new UserSessionKey[] {getSessionKey()});
            request.setAttribute("createdBy", createdBy);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        return findForward(actionMapping, "view");
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isTrackableAction() {
        // Views of this popup are recorded as trackable actions.
        return true;
    }
}
