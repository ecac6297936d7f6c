package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.util.HtmlSanitizer;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * TopIncludeAction extends ThirdPartyTopAction by adding attributes for the url base, the broadcast message and
 * enabling or disabling the button bar.
 */
public class TopIncludeAction extends ThirdPartyTopAction {

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {
        // This may be null. The broadcast message is only fetched when a session key exists.
        UserSessionKey sessionKey = getSessionKey();

        String urlBase = request.getParameter("base");
        // Only the presence of "base" matters. Its value is never used, and the app server root
        // URL replaces it.
        if (urlBase != null) {
            // when a base is requested, the application server root url is used
            // instead of the passed value
            urlBase = NetworkUtil.getAppServerRootUrl();
            // set the urlBase in the user's request
            // so that its available to jsps
            RequestUtil.setUrlBase(request, urlBase);
        }
        // flags SCM testing using HTTP
        String isHttpTest = request.getParameter("isHttpTest");
        // Any value, even an empty one, turns the flag on.
        if (isHttpTest != null) {
            request.setAttribute("scmHttpTest", true);
        }

        // The button bar shows for a logged-in user with view permission on the project, or for
        // any visitor when the project's access level is the default "all" user class.
        if ((isLoggedIn() && getProjectPath() != null
                && AccessControl.hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, getProjectPath()))
                || (getProjectData() != null
                        && RBACConstants.DEFAULT_USER_CLASS_ALL.equals(getProjectData().getAccessLevel()))) {
            request.setAttribute("showButtonBar", true);
        }
        if (null != sessionKey) {
            // The message is sanitized as HTML first and then encoded, so it can sit inside an
            // HTML attribute.
            request.setAttribute("broadcastMessage",
                    Encoder.encodeHtmlAttribute(HtmlSanitizer.sanitize(getCoreService().getBroadcastMessage(
                            "BROADCAST_MESSAGE", new UserSessionKey[] { sessionKey }))));
        }

        // This must stay last. The parent adds helpTopicId and returnTo and returns the "frametop"
        // forward.
        return super.protectedExecute(actionMapping, actionForm, request, response);
    }

}
