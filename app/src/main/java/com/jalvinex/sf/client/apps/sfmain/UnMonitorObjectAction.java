/*
 * Removes the logged-in user's monitoring subscription on the object named by the request, then
 * shows a success message and redirects. Before deleting, the monitoring service is asked whether
 * the user monitors the object at the current path. For an object that is not monitored, nothing
 * is deleted but the same success message is still shown. The message names the object type in its
 * localized form where one exists, and the redirect target is the sanitized monitorReturnTo
 * parameter.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Unmonitors an object monitored by user.
 */
public class UnMonitorObjectAction extends AbstractAction {

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse httpServletResponse) throws InvalidPathException,
            RBACPermissionDeniedException {

        // Placed before any use of the session key or user name below.
        requireUserLoggedIn();
        UserSessionKey sessionKey = getSessionKey();

        Path path = getPath();
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        ObjectKey objectKey = getObjectKey();
        try {
            boolean isMonitored = monitoringService.isObjectMonitoredByUser(getUserName(), path, objectKey,
                    new UserSessionKey[] { sessionKey });
            // Deleting only when isMonitored is true avoids a delete call for an object the user
            // is not subscribed to.
            if (isMonitored) {
                monitoringService.deleteMonitoringSubscription(objectKey, getUserName(),
                        new UserSessionKey[] { sessionKey });
            }
        }
        catch (InvalidUsernameException e) {
            // An unknown user name is treated as a system failure, not a user-facing message.
            throw new SfSystemException(e);
        }

        String itemType = objectKey.getObjectType().getObjectTypeName();
        // For an object type name T this looks up the common key "ObjectType.T". If the key does
        // not exist the result is null and the raw type name is used instead.
        String itemTypeString = MessageUtil.renderCommonStringIfExists(request, "ObjectType." + itemType);

        if (itemTypeString == null) {
            itemTypeString = itemType;
        }

        SessionMessages.addCommonSessionMessage(request, "unmonitor.item.monitor.success", itemTypeString);
        // Redirects to the return URL from the request, after passing it through the sanitizing
        // helper.
        return findURL(RequestUtil.sanitzeForwardUrl(request.getParameter("monitorReturnTo")));
    }
}
