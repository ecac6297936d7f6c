/*
 * Loads one replica request for display to users with the global view permission. The GUID comes
 * from the first URL component or, when there are none, from the requestId attribute. The data
 * returned by the SCM service is stored under the req attribute before the input forward is
 * returned.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.ReplicaRequestDO;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View a replica request.
 */
public class ViewReplicaRequestAction extends AbstractAction {

    public static final String REPLICA_REQUEST_ATTRIBUTE = "req";


    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        requireGlobalViewPerm();
        String[] urlComponents = (String[]) httpServletRequest.getAttribute("urlComponents");
        // Any non-empty component array uses its first element, so extra path segments are
        // ignored.
        String requestGuid = (urlComponents.length > 0) ? urlComponents[0]
                : (String) httpServletRequest.getAttribute("requestId");
        // Null is possible here only when the URL has no components and no requestId attribute was
        // set.
        if (requestGuid == null) {
            throw new NoSuchObjectException("(no object specified)");
        }
        RequestKey requestKey = new RequestKey(requestGuid);
        ReplicaRequestDO requestData = ServiceUtil.getScmService()
                .getReplicaRequestData(requestKey, new UserSessionKey[]{getSessionKey()});
        httpServletRequest.setAttribute(REPLICA_REQUEST_ATTRIBUTE, requestData);

        return findInputForward(actionMapping);
    }
}
