/*
 * Handles the second step of the cross-project clone. It shows a details form for the source
 * tracker picked in the first step and, when submitted, clones that tracker into the current
 * project with a new title, description and folder name. Each request checks tracker admin
 * permission on the current project and view permission on the tracker named by the
 * sourceTrackerId request parameter. loadTracker and loadSourceData fill in the form's display
 * titles, and showErrorAndForward reloads them before returning to "create". On success a session
 * message is added, and its first key is exposed as messageKey before forwarding to "success".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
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
 * Action for cloning a tracker details.
 */
public class CloneTrackerAcrossProjectDetailsAction extends AbstractAction {

    /**
     * Converts the title to a valid name and, if that is non-null, makes it unique inside the
     * tracker application folder of the current project. Any failure during the lookup or the
     * uniqueness step returns null.
     */
    private String getValidFolderName(String trackerTitle) {
        String folderName = SfNameHandler.convertToValidSfName(trackerTitle);
        if (folderName != null) {
            try {
                FolderKey folderId = getCoreService().getFolderKey(
                        TrackerApplication.getApplicationFolder(
                                getProjectPath()),
                        new UserSessionKey[] { this.getSessionKey() });
                folderName = getCoreService().makeUniqueFolderName(folderId,
                        folderName,
                        new UserSessionKey[] { this.getSessionKey() });
            } catch (Exception e) {
                return null;
            }
        }
        return folderName;
    }

    /**
     * Whitespace-only titles count as empty.
     */
    private boolean isEmptyTrackerTitle(String trackerTitle) {
        return ((trackerTitle == null) || "".equals(trackerTitle.trim()));
    }

    /**
     * The source data is reloaded from the request parameter named by parameterId, not from the
     * submitted form, so the page's display titles are refilled before the error is shown.
     */
    private ActionForward showErrorAndForward(String parameterId,
                                              String errorKey,
                                              ActionMessage errorMessage,
                                              ActionForm actionForm,
                                              HttpServletRequest request,
                                              ActionMapping actionMapping) {
        loadSourceData(actionForm, request, request.getParameter(parameterId));
        ActionErrors errors = new ActionErrors();
        errors.add(errorKey, errorMessage);
        saveErrors(request, errors);
        return actionMapping.findForward("create");
    }

    /**
     * The entry point for the class. Loads parent details and then
     * clones. If any error occurs, redirect to the same page with
     * the proper error message. If successful, forward to the success page.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws ObjectAlreadyExistsException,
                   RBACPermissionDeniedException, NoSuchObjectException {

        CloneTrackerAcrossProjectDetailsForm form = (CloneTrackerAcrossProjectDetailsForm) actionForm;
        TrackerService tracker = ServiceUtil.getTrackerService();
        ProjectPath path = getProjectPath();

        // Same target-project admin check as the id step, and the same view check of the source
        // tracker, whose id comes again as a parameter.
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(request,
                TrackerType.CATEGORY_ADMIN.ADMIN, path)) {
            throw new RBACPermissionDeniedException();
        }
        // loadTracker wraps every lookup failure in SfSystemException, so an unknown source id
        // fails here as a system error rather than as a form message.
        AccessControl.checkPermission(request, TrackerType.CATEGORY_VIEW.VIEW,
                loadTracker(request.getParameter("sourceTrackerId")).getPath());

        // The first display fills the form's source fields from the request parameter.
        if (!isSubmitted()) {
            loadSourceData(actionForm, request, request
                    .getParameter("sourceTrackerId"));
            return findForward(actionMapping, "create");
        }

        // Get source tracker info
        TrackerDO trackerDO = loadTracker(form.getSourceTrackerId());
        if (isEmptyTrackerTitle(form.getTrackerTitle())) {
            return showErrorAndForward("sourceTrackerId",
                    "sourceTrackerEmptyTitleError", new ActionMessage(
                            "clone.tracker.source.title.empty.error"),
                    actionForm, request, actionMapping);
        }
        // The result may be null, and it is passed on to the clone call unchanged.
        String validFolderName = getValidFolderName(form.getTrackerTitle());

        // The clone lands in the current project. An ObjectAlreadyExistsException from the service
        // propagates out of this method.
        tracker.cloneTrackerAcrossProject(getProjectKey(), trackerDO.key(),
                validFolderName, form.getTrackerTitle(), form
                        .getTrackerDescription(),
                new UserSessionKey[] { getSessionKey() });
        SessionMessages.addSessionMessage(request,
                "clone.tracker.message.success");
        // Exposes the first message key held in the session so the success page can show it.
        String[] keys = SessionMessages.getMessageKeys(request);
        request.setAttribute("messageKey", keys[0]);
        return actionMapping.findForward("success");
    }

    /**
     * Uses the two-argument getTrackerData, unlike the first step. Any exception, including a cast
     * failure on the key, is wrapped in SfSystemException.
     */
    private TrackerDO loadTracker(String trackerId) {
        TrackerService tracker = ServiceUtil.getTrackerService();
        TrackerDO result = null;
        try {
            result = tracker
                    .getTrackerData(
                            (TrackerKey) ServiceUtil
                                    .getApplicationRegistryService()
                                    .getObjectKey(trackerId),
                            new UserSessionKey[] { getSessionKey() });
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
        return result;
    }

    private void loadSourceData(ActionForm actionForm,
                                HttpServletRequest request,
                                String sourceTrackerId) {

        CloneTrackerAcrossProjectDetailsForm form = (CloneTrackerAcrossProjectDetailsForm) actionForm;
        form.setSourceTrackerId(sourceTrackerId);

        // Get source tracker and project info
        TrackerDO trackerDO = null;
        ProjectDO projectDO = null;
        try {
            trackerDO = loadTracker(sourceTrackerId);
            // The project is looked up by the tracker's project id, so this is the source project,
            // not the current one.
            projectDO = getCoreService().getProjectData(
                    trackerDO.getProjectId(),
                    new UserSessionKey[] { this.getSessionKey() });
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Tracker and project title is needed only for display purposes
        form.setSourceTrackerTitle(trackerDO.getTitle());
        form.setSourceProjectTitle(projectDO.getTitle());
    }
}
