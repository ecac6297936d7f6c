/*
 * Subscribes the logged-in user to monitoring of one object, then stores a success message and
 * forwards to a return URL. Permission for a planning folder is checked against the project's
 * tracker application folder instead of the mapping's object type. The subscription is created
 * only when the user does not already monitor the object. The message depends on the object type
 * and takes the localized type name as its argument.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionMapping;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.TeamType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MonitorObjectAction extends AbstractAction {

    /**
     * A planning folder defines no operations of its own: it is checked with the tracker application's view, as the
     * planning folder page checks it. Every other type takes the mapping's permission.
     */
    @Override
    protected void checkPermission(HttpServletRequest request, SfActionMapping sfActionMapping, ObjectType permissionObjectType)
            throws RBACPermissionDeniedException {
        // Types are compared by object type name, not by instance.
        if (PlanningFolderType.getType().getObjectTypeName().equals(permissionObjectType.getObjectTypeName())) {
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                    TrackerApplication.getApplicationFolder(getProjectPath()));
        } else {
            super.checkPermission(request, sfActionMapping, permissionObjectType);
        }
    }

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws InvalidPathException, RBACPermissionDeniedException {

        // make sure the user is logged in
        requireUserLoggedIn();

        // Path and key come from inherited AbstractAction getters for the current request; the
        // key's object type later picks the message.
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        UserSessionKey sessionKey = getSessionKey();
        Path path = getPath();
        ObjectKey key = getObjectKey();

        try {
            // if object is already monitored, then do not create another subscription
            boolean monitored =
                    monitoringService.isObjectMonitoredByUser(getUserName(), path, key, new UserSessionKey[] {sessionKey});
            // The check-then-create pair keeps a repeated request from adding a second
            // subscription for the same user, path and key.
            if (!monitored) {
                monitoringService.createMonitoringSubscription(path, key, getUserName(), new UserSessionKey[] {sessionKey});
            }
        } catch (InvalidUsernameException e) {
            // this should never occur because we validate that the user is logged in above
            throw new SfSystemException(e);
        }

        String itemType = key.getObjectType().getObjectTypeName();
        // The label comes from the common resource key "ObjectType." plus the type name. A result
        // starting with "??" is taken as a missing key and replaced by the raw type name.
        String itemTypeString = MessageUtil.renderCommonString(httpServletRequest, "ObjectType." + itemType);
        if (itemTypeString.startsWith("??")) {
            itemTypeString = itemType;
        }

        String property;
        // Planning folders and teams have their own success messages; every other type uses the
        // generic item message.
        if (PlanningFolderType.getType().getObjectTypeName().equals(itemType)) {
            property = "monitor.planning.folder.monitor.success";
        } else if (TeamType.getType().getObjectTypeName().equals(itemType)) {
            property = "monitor.team.monitor.success";
        } else {
            property = "monitor.item.monitor.success";
        }

        SessionMessages.addCommonSessionMessage(httpServletRequest, property, itemTypeString);

        // The return target is read from the monitorReturnTo request parameter and passed through
        // RequestUtil.sanitzeForwardUrl before findURL turns it into the forward.
        return findURL(RequestUtil.sanitzeForwardUrl(httpServletRequest.getParameter("monitorReturnTo")));
    }

}
