/*
 * Handles two submit buttons of the tracker administration list: deleting the checked trackers and
 * saving a new display order. Deletion checks delete permission per tracker, reports results
 * through session messages, then redirects to the page that submitted the selection. Reordering
 * needs general tracker admin permission. Every other path, including a delete with nothing
 * selected, forwards to the list.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Delete, reorder trackers.
 * 
 */
public class SelectTrackersAction extends AbstractAction
{
    /**
     * Form fields, actions submitted in button.
     */
    public final static Object DELETE = "delete";

    /**
     * Button value that saves a new order from the comma-separated tracker id field.
     */
    public final static String FORM_APPLY_CHANGES = "ApplyChanges";

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
        HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException
    {
        // ensure the user is logged in
        requireUserLoggedIn();

        TrackerService tracker = ServiceUtil.getTrackerService();

        if (isSubmitted())
        {
            String submitValue = getSubmittedValue();
            // Ids of the checked list rows; may be null when nothing was checked.
            String[] selectList = ListSelectUtil.getSelectedItems(request);
            AdminTrackersForm form = (AdminTrackersForm) actionForm;

            if (submitValue.equals(DELETE))
            {
                if (selectList != null && selectList.length > 0)
                {
                    boolean deletedTrackers = false;
                    for (int i = 0; i < selectList.length; i++)
                    {
                        String trackerIdString = selectList[i];
                        TrackerKey trackerId = new TrackerKey(trackerIdString);
                        // Each tracker is checked separately, so a mixed selection deletes what it
                        // may and adds one error message per denied tracker.
                        if (AccessControl.hasPermission(request, TrackerType.CATEGORY_DELETE.DELETE, trackerId))
                        {
                            tracker.deleteTracker(trackerId, new UserSessionKey[] { getSessionKey() });
                            deletedTrackers = true;

                        }
                        else
                        {
                            SessionMessages.addSessionMessage(request, "tracker", "delete.tracker.message.error");
                        }
                    }
                    // The success message is added at most once, and only if at least one tracker
                    // was deleted.
                    if (deletedTrackers)
                    {
                        SessionMessages.addSessionMessage(request, "tracker", "delete.tracker.message.success");
                    }
                    // Redirects to the page that submitted the list rather than forwarding to the
                    // list view.
                    return findURL(ListSelectUtil.getSubmitterURL(request));
                }
            }
            else if (submitValue.equals(FORM_APPLY_CHANGES))
            {
                // The trackers' order is the project's tracker administration.
                AccessControl.checkGeneralPermission(request, TrackerType.CATEGORY_ADMIN.ADMIN);
                // A missing or empty id field leaves the order unchanged.
                if (form.getTrackerIds() != null && form.getTrackerIds().length() > 0)
                {
                    // e.g. "t1,t2,t3" becomes three keys in that order, sent as the new display
                    // order of the current project.
                    String[] reorderedTrackerIds = form.getTrackerIds().split(",");
                    TrackerKey[] reorderedTrackerKeys = new TrackerKey[reorderedTrackerIds.length];
                    for (int i = 0; i < reorderedTrackerIds.length; i++)
                    {
                        reorderedTrackerKeys[i] = new TrackerKey(reorderedTrackerIds[i]);
                    }

                    tracker.setTrackerDisplayOrder(getProjectKey(), reorderedTrackerKeys,
                        new UserSessionKey[] { getSessionKey() });
                }
            }
        }

        return findForward(mapping, "list");
    }

}
