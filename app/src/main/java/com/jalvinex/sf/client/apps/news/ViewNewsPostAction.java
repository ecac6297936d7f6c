/*
 * Shows one news post. It first requires view permission on the current project, then loads the
 * post at the current item path and looks up its creator. It places the post data, page title and
 * creator's full name on the request before forwarding to the view page.
 */
package com.jalvinex.sf.client.apps.news;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.news.service.NewsService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.news.NewsPostDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewNewsPostAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {
        NewsService news = ServiceUtil.getNewsService();

        // Runs before any data is read, so a user without view permission gets
        // RBACPermissionDeniedException and nothing is loaded.
        getAccessControlService().checkPermission(getProjectPath(), ProjectType.CATEGORY_VIEW.VIEW, getProjectPath(),
                new UserSessionKey[]{getSessionKey()});

        NewsPostDO newsPostData = news.getNewsPostData(getItemPath(), new UserSessionKey[]{getSessionKey()});
        UserDO user = null;
        try {
            // An author name the user service rejects does not stop the page: a session message is
            // queued and the nobody user's data stands in, so user is set on both paths before its
            // full name is read.
            user = getUserService().getUserData(newsPostData.getCreatedBy(), new UserSessionKey[]{getSessionKey()});
        }
        catch (InvalidUsernameException e) {
            SessionMessages.addSessionMessage(httpServletRequest,
                    new BundledActionMessage("ViewNewsPostAction.error.invalid_news_author"));
            user = getUserService().getNobodyUserData(new UserSessionKey[]{getSessionKey()});
        }
        httpServletRequest.setAttribute("newsPostData", newsPostData);
        setActionPageTitle(httpServletRequest, newsPostData);
        httpServletRequest.setAttribute("newPostCreatedBy", user.getFullName());
        return actionMapping.findForward("view");
    }

    @Override
    protected boolean isTrackableAction() {
        // Reports this action as trackable to AbstractAction on every call.
        return true;
    }
}
