package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Show user monitoring subscriptions, and allow user to delete subscriptions
 * from the list.
 */
public class EditMonitoredObjectsAction extends AbstractAction {

    /**
     * Handle requests to delete monitoring subscriptions, then go back to the
     * monitoring settings page.
     *
     * @param mapping   mapping to apply
     * @param form      dynamic bean with properties
     * @param request   servlet request
     * @param httpServletResponse      servlet response
     * @return forward to the monitoring settings page
     * @throws NoSuchObjectException if an element can't be found
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse httpServletResponse) throws NoSuchObjectException { // NOPMD
        UserSessionKey userSessionKey = getSessionKey();
        String submitMode = getSubmittedValue();

        // Only an UnMonitor submit deletes anything. Every other request just redirects to the
        // settings page.
        if (isSubmitted() && submitMode.equals("UnMonitor")) {
            String[] selectedSubscriptions = ListSelectUtil.getSelectedItems(request);
            for (int i = 0; i < selectedSubscriptions.length; i++) {
                String selectedSubscription = selectedSubscriptions[i];
                // A NoSuchObjectException here leaves the method mid-loop. Subscriptions deleted
                // for earlier items stay deleted, and no message is added.
                ObjectKey subObject = getCoreService().getObjectKey(selectedSubscription, new UserSessionKey[]{ userSessionKey });

                try {
                    ServiceUtil.getMonitoringService().deleteMonitoringSubscription(subObject, getUserName(), new UserSessionKey[]{ userSessionKey });
                } catch (InvalidUsernameException e) {
                    // Should never happen, since we are always submitting the current user's name
                    throw new SfSystemException(e);
                }
            }
            // Reports the number of selected items. It is added even when the selection is empty.
            SessionMessages.addSessionMessage(request, "sfmain",
                    "edit_monitoring_subscriptions.message.unmonitor.success", new Integer(selectedSubscriptions.length));
        }

        // Assume submit mode was 'Cancel' and fall through to silently ignore
        // any further processing.

        // redirect to the basic load mode
        Map params = new HashMap();
        // Reopens the settings page on the monitored objects tab.
        params.put("selectedTab", "objects");
        return findForward(mapping, "myMonitoringSettings", params);
    }
}
