/*
 * Clones a tracker within the current project. The source id comes from the "objid" request
 * parameter, or from the form's sourceTrackerId when that parameter is absent, and the user must
 * hold admin permission on the source tracker's own path. The first call builds a fresh form
 * holding the source title and id. A submission requires a non-empty title, derives a unique
 * folder name, calls cloneTracker, and forwards to "success" with a message key and a parentURL
 * pointing to the tracker admin page. A missing title, a failed unique name or an aborted event
 * returns to "create".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action for cloning a tracker.
 * 
 */
public class CloneTrackerAction extends AbstractAction {

    /**
     * Property key under which the empty-title error is stored.
     */
    public static final String TRACKER_TITLE = "trackerTitle";

    /**
     * Shows the clone form, or clones the source tracker into the current
     * project when the form is submitted with a non-empty title.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws NoSuchObjectException,
            InvalidNameException, ObjectAlreadyExistsException,
            RBACPermissionDeniedException {

        TrackerService tracker = ServiceUtil.getTrackerService();

        String sourceTrackerId = request.getParameter("objid");

        // The fallback covers requests where the id travels in the submitted form instead of the
        // query.
        if (sourceTrackerId == null) {
            sourceTrackerId = ((CloneTrackerForm) actionForm)
                    .getSourceTrackerId();
        }
        // The folder key for the id is cast to TrackerKey, so the id is expected to name a tracker
        // folder.
        TrackerKey trackerKey = (TrackerKey) getCoreService().getFolderKey(
                sourceTrackerId, new UserSessionKey[] { this.getSessionKey() });

        TrackerDO trackerDO = tracker.getTrackerData(trackerKey, false,
                new UserSessionKey[] { this.getSessionKey() });

        // Permission is checked on the source tracker's path, not on the current project's path.
        if (!AccessControl.hasPermission(request,
                TrackerType.CATEGORY_ADMIN.ADMIN, trackerDO.getPath())) {
            throw new RBACPermissionDeniedException();
        }

        if (!this.isSubmitted()) {
            // The form was not submitted, so the page is shown for the
            // first time.
            request.setAttribute("projectData", getProjectData());

            // A new form is built rather than reusing actionForm, and it is stored under the
            // attribute name the page reads.
            CloneTrackerForm form = new CloneTrackerForm();
            form.setSourceTrackerTitle(trackerDO.getTitle());
            form.setSourceTrackerId(sourceTrackerId);

            request.setAttribute("cloneTrackerForm", form);

            return actionMapping.findForward("create");
        }

        ActionErrors errors = new ActionErrors();
        CloneTrackerForm form = (CloneTrackerForm) actionForm;

        String trackerTitle = form.getTrackerTitle();
        // Only null or exactly "" is rejected; a whitespace-only title passes here.
        if ((trackerTitle == null) || trackerTitle.equals("")) {
            errors.add(CloneTrackerAction.TRACKER_TITLE, new ActionMessage(
                    "error.clone.tracker.empty_title"));
            saveErrors(request, errors);
            request.setAttribute("projectData", getProjectData());
            return findForward(actionMapping, "create");
        }

        String folderName = SfNameHandler.convertToValidSfName(form
                .getTrackerTitle());

        // When the title converts to null, the uniqueness step is skipped and null goes to
        // cloneTracker as the folder name.
        if (folderName != null) {
            // Does folder name exist in this project folder. If yes, we need to
            // generate unique folder name
            try {
                FolderKey folderId = getCoreService().getFolderKey(
                        TrackerApplication.getApplicationFolder(
                                getProjectPath()),
                        new UserSessionKey[] { this.getSessionKey() });
                // ObjectAlreadyExistsException means no unique name could be made. That error is
                // reported as a session message, not through saveErrors.
                folderName = getCoreService().makeUniqueFolderName(folderId,
                        folderName,
                        new UserSessionKey[] { this.getSessionKey() });
            } catch (ObjectAlreadyExistsException e) {
                // Could not generate a unique folderName. Display the error
                // page
                SessionMessages.addSessionMessage(request,
                        new BundledActionMessage(
                                "error.folder_name.retryCount", "common"));
                request.setAttribute("projectData", getProjectData());
                return this.findForward(actionMapping, "create");
            }
        }

        // We are here because we have a valid trackerTitle and
        // hopefully a corresponding folder name too
        try {
            // An AbortEventException from the clone is turned into a session message built from
            // the event's error string, and the user is sent back to "create".
            tracker.cloneTracker(getProjectKey(), trackerKey, folderName, form
                    .getTrackerTitle(), form.getTrackerDescription(),
                    new UserSessionKey[] { this.getSessionKey() });
        } catch (AbortEventException e) {
            String errorString = UiUtil.getErrorStringFromEventException(e);
            SessionMessages.addSessionMessage(request, "common",
                    "error.abort-event", errorString);
            return this.findForward(actionMapping, "create");
        }

        SessionMessages.addSessionMessage(request,
                "clone.tracker.message.success");
        String[] keys = SessionMessages.getMessageKeys(request);
        request.setAttribute("messageKey", keys[0]);

        String parentURL = null;

        // The parent URL targets the tracker admin page under the current request path, so the
        // success page can link back to it.
        parentURL = UiUtil.generateUrl(request.getContextPath(), "/tracker",
                "/do/adminTrackers", RequestUtil.getRequestPath(request), null);

        request.setAttribute("parentURL", parentURL);
        return findForward(actionMapping, "success");
    }
}
