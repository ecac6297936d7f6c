/*
 * Shows one project linked application. After checking the user's view permission on the project,
 * it loads the application's data and builds the URL the page will open. The user name, project
 * id, item id and, when single sign-on is enabled, a one-time login token are added first; the
 * current request's own parameters are appended after them. The data and the finished URL are set
 * as request attributes for the "view" forward. The static addLinkedAppParams builds the Sf
 * parameters by itself and needs no action instance.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays a LinkedApplication.
 */
public class ViewLinkedApplicationAction extends AbstractAction {

    /**
     * @see AbstractAction#protectedExecute
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        // -- Check permission
        getAccessControlService().checkPermission(getProjectPath(), ProjectType.CATEGORY_VIEW.VIEW, getProjectPath(),
                                                  new UserSessionKey[]{getSessionKey()});
        // -- Get the requested linkedapplication
        LinkedApplicationDO linkedApplicationDO = linkedApplications.getLinkedApplicationData((LinkedApplicationKey) getItemKey()
                , new UserSessionKey[]{getSessionKey()});
        // The base URL is copied into a buffer that the helpers extend in place, leaving the
        // stored application URL unchanged.
        StringBuffer applicationUrl = new StringBuffer(linkedApplicationDO.getApplicationUrl());
        // getItemData() is passed as the object id, so sfObjectId is added only when that value is
        // non-empty.
        addLinkedAppParams(getSessionKey(), applicationUrl, getUserName(), getProjectKey(), getItemData(),
                           linkedApplicationDO.getSingleSignonEnabled());
        // append query string params if any
        Map parameterMap = httpServletRequest.getParameterMap();
        if (parameterMap.size() > 0) {
            // Each request parameter is appended with a leading "&". This is valid only because
            // addLinkedAppParams has already added "?" or "&" and sfUsername.
            appendAsParamString(parameterMap, applicationUrl);
        }
        // -- Return the "view" ActionForward
        httpServletRequest.setAttribute("linkedApplicationData", linkedApplicationDO);
        httpServletRequest.setAttribute("applicationUrl", applicationUrl.toString());
        return actionMapping.findForward("view");
    }

    /**
     * Appends the Sf parameters to applicationUrl in place. It adds "?" if the URL has no query
     * yet, otherwise "&", then sfUsername. sfProjectId follows when projectKey is non-null,
     * sfObjectId when objectIdStr is non-empty, and sfLoginToken when single sign-on is on. For
     * example, a base of "tool" with user "ann", no project and no object gives
     * "tool?sfUsername=ann". Values are appended exactly as given, without URL encoding.
     */
    public static void addLinkedAppParams(UserSessionKey userSessionKey, StringBuffer applicationUrl,
                                          String username, ProjectKey projectKey, String objectIdStr, boolean enableSingleSignOn) {
        if (applicationUrl.indexOf("?") < 0) {
            applicationUrl.append("?");
        } else {
            applicationUrl.append("&");
        }
        applicationUrl.append("sfUsername=");
        applicationUrl.append(username);
        if (projectKey != null) {
            applicationUrl.append("&sfProjectId=");
            applicationUrl.append(projectKey.getGuid());
        }
        if (!StringUtil.isEmpty(objectIdStr)) {
            applicationUrl.append("&sfObjectId=");
            applicationUrl.append(objectIdStr);
        }
        if (enableSingleSignOn) {
            String oneTimeToken = null;
            try {
                // A fresh one-time token is requested on each call. An invalid session key is
                // rethrown as InvalidUserSessionException, which must be unchecked because this
                // method declares no exceptions.
                oneTimeToken = getAuthenticationService().getOneTimeToken(new UserSessionKey[]
                        { userSessionKey });
            } catch (InvalidSessionKeyException e) {
                throw new InvalidUserSessionException();
            }

            applicationUrl.append("&sfLoginToken=");
            applicationUrl.append(oneTimeToken);
        }
    }

    /**
     * Appends every request parameter as "&key=value", one pair per value: a parameter "a" with
     * values 1 and 2 yields "&a=1&a=2". The map's iteration order decides the order of the pairs.
     */
    private void appendAsParamString(Map parameterMap, StringBuffer buffer) {
        Set entrySet = parameterMap.entrySet();
        String paramKey, paramValue;
        String[] paramValues;
        for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            paramKey = (String) entry.getKey();
            paramValues = (String[]) entry.getValue();
            for (int i = 0; i < paramValues.length; i++) {
                paramValue = paramValues[i];
                buffer.append("&");
                // request parameters arrive decoded, so encode them again for the URL
                try {
                    // UTF-8 is a charset every Java platform must support, so the
                    // UnsupportedEncodingException cannot occur in practice and is only rethrown
                    // as IllegalStateException.
                    buffer.append(URLEncoder.encode(paramKey, "UTF-8"));
                    buffer.append("=");
                    buffer.append(URLEncoder.encode(paramValue, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
