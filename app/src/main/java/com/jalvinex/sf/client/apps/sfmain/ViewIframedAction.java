package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.apps.linkedapplication.ViewLinkedApplicationAction;
import com.jalvinex.sf.client.uiframework.ButtonBar;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for viewing internal linked applications.
 *
 */
public class ViewIframedAction extends ViewLinkedApplicationAction {

    /**
     * Resolves the linked application's URL for the project and either redirects to it or renders
     * it inside an iframe page, depending on the project's BuildAndTestAppType preference.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        // The project root folder key is used for both the URL lookup and the two project
        // preference lookups below.
        FolderKey projectRootFolderKey = getCoreService().getFolderKey(
                getProjectPath().getRootFolderPath(),
                new UserSessionKey[]{getSessionKey()});

        // The base URL goes in first and the project binding parameters follow it in the same
        // buffer, so the order of these two calls matters.
        StringBuffer targetUrl = new StringBuffer();

        // create the U&T or URM url
        targetUrl.append(ButtonBar.getBuildAndTestUrl(getSessionKey(), request, projectRootFolderKey));

        // add the associated U&T project binding parameters
        addLinkedAppParams(getSessionKey(),
                targetUrl,
                getUserName(),
                getProjectKey(),
                getItemData(),
                isBuildAndTestSingleSignOnEnabled(getSessionKey(), projectRootFolderKey));

        // check if forward is required
        try {
            // get the application type from the project preference
            String appType = (String) getCoreService().getPreferenceValue(
                    ProjectType.getType(), null,
                    projectRootFolderKey,
                    "BuildAndTestAppType",
                    new UserSessionKey[]{getSessionKey()});

            // iframed is the default if the app type isn't set
            if ((appType != null) && (!"iframe".equals(appType))) {
                // Any value set other than the exact, case-sensitive "iframe" sends the browser
                // straight to the target URL.
                return findURL(targetUrl.toString());
            }
        } catch (InvalidUsernameException e) {
            // treated as an unset preference
        }

        // set url string as a page parameter and forward to the page which loads iframe
        request.setAttribute("iframeUrl", targetUrl.toString());
        // Null or "iframe" reaches here; the full URL is put on the request as "iframeUrl" for the
        // "view" forward.
        return mapping.findForward("view");
    }


    /**
     * Utility method which checks if single sig-on is enabled for the u&t or urm instance,
     * by accessing the BuildAndTestSingleSignOn project preference.
     *
     * @param sessionKey       The user session key for the authenticated user.
     * @param projectRootFolderKey The folder key of the project root folder.
     * @return true if SSO for the associated u&t instance is enabled, false if disabled or if
     *         the preference value is null.
     */
    public static boolean isBuildAndTestSingleSignOnEnabled(UserSessionKey sessionKey,
                                                            FolderKey projectRootFolderKey) {

        // Starts false, so a missing preference or an InvalidUsernameException both give false.
        boolean singleSignonEnabled = Boolean.FALSE;

        try {
            String singleSignonEnabledStr = (String) getCoreService().getPreferenceValue(
                    ProjectType.getType(), null,
                    projectRootFolderKey,
                    "BuildAndTestSingleSignOn",
                    new UserSessionKey[]{sessionKey});
            if (singleSignonEnabledStr != null) {
                // Case-sensitive match against "true": "TRUE" or "yes" count as disabled.
                singleSignonEnabled = Boolean.TRUE.toString().equals(singleSignonEnabledStr);
            }

        } catch (InvalidUsernameException e) {
            // treated as disabled
        }

        return singleSignonEnabled;
    }
}
