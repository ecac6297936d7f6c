/*
 * Loads one repository request for display after checking the site-wide SCM view permission
 * against the servlet request. It resolves the request GUID and fetches the request data from the
 * SCM service under the current session. The data is exposed under the req attribute for the view
 * behind the input forward.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.RepositoryRequestDO;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewRepositoryRequestAction extends AbstractAction {
    /**
     * Attribute key read by the view; it holds a RepositoryRequestDO.
     */
    public static final String REPOSITORY_REQUEST_ATTRIBUTE = "req";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws NoSuchObjectException, RBACPermissionDeniedException {
        AccessControl.checkSiteWideGeneralPermission(httpServletRequest, IntegrationType.CATEGORY_VIEW.VIEW_SCM);
        String[] urlComponents = (String[]) httpServletRequest.getAttribute("urlComponents");
        String requestGuid;
        // A single URL component is the GUID; with none or with more than one, the requestId
        // attribute must supply it or NoSuchObjectException is thrown.
        if (urlComponents.length != 1) {
            requestGuid = (String) httpServletRequest.getAttribute("requestId");
            if (requestGuid == null) {
                throw new NoSuchObjectException("(no object specified)");
            }
        } else {
            requestGuid = urlComponents[0];
        }

        RequestKey requestKey = new RequestKey(requestGuid);
        RepositoryRequestDO requestData = ServiceUtil.getScmService().getRepositoryRequestData(requestKey, new UserSessionKey[]{getSessionKey()});
        httpServletRequest.setAttribute(REPOSITORY_REQUEST_ATTRIBUTE, requestData);

        return findInputForward(actionMapping);
    }
}
