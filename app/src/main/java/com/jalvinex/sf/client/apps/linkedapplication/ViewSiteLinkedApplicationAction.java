/*
 * Opens a linked application, site-wide or project-owned, chosen by the "id" request parameter. It
 * requires a logged-in user, loads the application, and checks project view permission only when
 * the application lies outside the site-wide branch. The URL gets the user name, the request's
 * project id if there is one, and a one-time login token when single sign-on is on; unlike the
 * project view, no object id or request parameters are added. Applications of type "iframe" go to
 * the "view" forward, and all other types go to the "redirect" forward.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewSiteLinkedApplicationAction extends AbstractAction {

    /**
     * @see AbstractAction#protectedExecute
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        // A logged-in user is required before the application is loaded.
        requireUserLoggedIn();
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        // -- Get the requested linkedapplication
        LinkedApplicationDO linkedAppDO = linkedApplications.getLinkedApplicationData
                (new LinkedApplicationKey(httpServletRequest.getParameter("id")),
                 new UserSessionKey[]{getSessionKey()});
        // A site-wide application is open to every user; a project's application needs the
        // project's view permission, as on the project's own page.
        ProjectPath appProjectPath = linkedAppDO.getPath().getProjectPath();
        if (!ProjectPath.SITE_LINKED_APPLICATIONS_BRANCH.equals(appProjectPath)) {
            // The check uses the application's own project path, not the request's project.
            // Opening a project's application through this action therefore still needs view
            // permission on the project that owns it.
            getAccessControlService().checkPermission(appProjectPath, ProjectType.CATEGORY_VIEW.VIEW, appProjectPath,
                    new UserSessionKey[]{getSessionKey()});
        }
        // The project key comes from the request and may be null, in which case sfProjectId is
        // left out of the URL.
        ProjectKey projectKey = RequestUtil.getProjectKey(httpServletRequest);
        String projectGuid = projectKey != null ? projectKey.getGuid() : null;
        StringBuffer applicationUrl = generateLinkedAppUrlWithParams(getSessionKey(), getUserName(),
                                                                    linkedAppDO.getApplicationUrl(), linkedAppDO.getSingleSignonEnabled(), projectGuid);
        // put them in the request
        httpServletRequest.setAttribute("linkedApplicationData", linkedAppDO);
        // sfMast is set to the application's guid for the page.
        httpServletRequest.setAttribute("sfMast", linkedAppDO.getId().getGuid());
        if(linkedAppDO.getApplicationType().equals("iframe")) {
            httpServletRequest.setAttribute("applicationUrl", applicationUrl.toString());
            return actionMapping.findForward("view");
        } else {
            // The redirect forward gets an empty hidden-field map, and the full parameterised URL
            // as returnUrl.
            httpServletRequest.setAttribute("hiddenFields", new HashMap());
            httpServletRequest.setAttribute("returnUrl", applicationUrl.toString());
            return actionMapping.findForward("redirect");
        }

    }

    /**
     * Builds a new buffer from appUrl, then adds "?" or "&" depending on whether appUrl already
     * has a query, followed by sfUsername. sfProjectId is added when projectGuid is non-null, and
     * sfLoginToken when single sign-on is on. For a base of "tool?x=1", user "ann" and guid "g",
     * the result is "tool?x=1&sfUsername=ann&sfProjectId=g". Values are not URL-encoded.
     */
    public static StringBuffer generateLinkedAppUrlWithParams(UserSessionKey sessionKey, String username,
                                                              String appUrl, boolean singleSignonEnabled, String projectGuid) {
        StringBuffer applicationUrl = new StringBuffer(appUrl);
        if (applicationUrl.indexOf("?") < 0) {
            applicationUrl.append("?");
        } else {
            applicationUrl.append("&");
        }
        applicationUrl.append("sfUsername=");
        applicationUrl.append(username);
        if (projectGuid != null) {
            applicationUrl.append("&sfProjectId=");
            applicationUrl.append(projectGuid);
        }
        if (singleSignonEnabled) {
            String oneTimeToken = null;
            try {
                // Each call fetches a new one-time token; an invalid session key is rethrown as
                // the unchecked InvalidUserSessionException.
                oneTimeToken = getAuthenticationService().getOneTimeToken(new UserSessionKey[]
                        { sessionKey });
            } catch (InvalidSessionKeyException e) {
                throw new InvalidUserSessionException();
            }
            applicationUrl.append("&sfLoginToken=");
            applicationUrl.append(oneTimeToken);
        }
        return applicationUrl;
    }
}
