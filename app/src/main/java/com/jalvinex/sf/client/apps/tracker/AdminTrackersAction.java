/*
 * Handles the tracker admin page and decides where each request goes next. It copies four license
 * flags from the user's license map into request attributes, then requires tracker admin or
 * tracker delete permission before going on. On submit with a tracker selected, delete is
 * rechecked against delete permission on that tracker and forwarded to deleteTracker, and edit is
 * forwarded to editTracker. Delete or edit with no tracker selected adds a trackerNotSelected
 * error. Every other path saves the collected errors and returns to the adminTrackers view.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class AdminTrackersAction extends AbstractAction {
    /**
     * Values compared against getSubmittedValue(); only delete and edit are acted on here, and any
     * other value, create included, falls through to the admin page.
     */
    public static final String FORM_OPTION_DELETE = "delete";
    public static final String FORM_OPTION_EDIT = "edit";
    public static final String FORM_OPTION_CREATE = "create";

    public AdminTrackersAction() {
        super();
    }

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException,
            NoSuchObjectException {

        ProjectPath projectPath = getProjectPath();
        ActionErrors errors = new ActionErrors();

        boolean hasTrackerAdminPermissions;
        boolean hasTrackerDeletePermissions;
        boolean almMode;
        boolean scmMode;
        boolean devOpsMode;
        boolean trackerMode;
        // Each lookup below unboxes a Boolean, so the map must hold entries for ALM, SCM, DEVOPS
        // and TRACKERS; a missing key throws a NullPointerException.
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();

        almMode = licenseMap.get(LicenseType.ALM);
        scmMode = licenseMap.get(LicenseType.SCM);
        devOpsMode = licenseMap.get(LicenseType.DEVOPS);
        trackerMode = licenseMap.get(LicenseType.TRACKERS);

        request.setAttribute("almMode", almMode);
        request.setAttribute("scmMode", scmMode);
        request.setAttribute("devOpsMode", devOpsMode);
        request.setAttribute("trackerMode", trackerMode);

        // On first display the permissions are checked against this project with licensing
        // ignored, so a user without a trackers license still gets in if they hold either
        // permission.
        if (isSubmitted() == false) {

            hasTrackerAdminPermissions = AccessControl.hasGeneralPermissionIgnoringLicense(request,
                    TrackerType.CATEGORY_ADMIN.ADMIN,
                    projectPath);
            hasTrackerDeletePermissions = AccessControl.hasGeneralPermissionIgnoringLicense(request,
                    TrackerType.CATEGORY_DELETE.DELETE,
                    projectPath);
            // Either permission is enough to see the page; access is refused only when both are
            // missing.
            if (!hasTrackerAdminPermissions && !hasTrackerDeletePermissions) {
                throw new RBACPermissionDeniedException(TrackerType.CATEGORY_ADMIN.ADMIN);
            }

        } else {
            // On submit the checks use the general permission form with no project path, and again
            // pass if either permission is held.
            hasTrackerAdminPermissions = AccessControl.hasGeneralPermission(request,
                    TrackerType.CATEGORY_ADMIN.ADMIN);
            hasTrackerDeletePermissions = AccessControl.hasGeneralPermission(request,
                    TrackerType.CATEGORY_DELETE.DELETE);
            if (!hasTrackerAdminPermissions && !hasTrackerDeletePermissions) {
                throw new RBACPermissionDeniedException(TrackerType.CATEGORY_ADMIN.ADMIN);
            }

            AdminTrackersForm formBean = (AdminTrackersForm) form;
            // A null or empty selection goes to the else branch, which only reports an error for
            // delete or edit.
            if (formBean.getSelectedTracker() != null && formBean.getSelectedTracker().length() > 0) {
                String sfsubmit = getSubmittedValue();

                if (sfsubmit != null) {
                    // Path of the selected tracker within the current project, also exposed to the
                    // view as trackerPath.
                    FolderPath trackerPath = new FolderPath(projectPath, formBean.getSelectedTracker());
                    request.setAttribute("trackerPath", trackerPath);

                    // For this certain request (deleteTracker transition), make sure the user has the
                    // permission to delete. The RBAC check above only determines if they
                    // have any of the options. So once user clicks on delete link, we need to perform
                    // a permission check before transitioning.
                    if (sfsubmit.equals(FORM_OPTION_DELETE)) {
                        if (formBean.getSelectedTracker() != null && formBean.getSelectedTracker().length() > 0) {
                            // Checked against the specific tracker, so admin permission alone does
                            // not reach the delete flow.
                            if (!AccessControl.hasGeneralPermission(request, TrackerType.CATEGORY_DELETE.DELETE, trackerPath)) {
                                throw new RBACPermissionDeniedException("User does not have RBAC permission to delete tracker: " +
                                        trackerPath.toStringFolderPath());
                            }
                            // Delete forwards relative to the current folder path, while edit
                            // below forwards relative to the tracker's own path.
                            return findForward(mapping, getFolderPath(), "deleteTracker");
                        }
                        // trying to delete a tracker without selecting any of them - generate a error
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.trackerNotSelected",
                                new Object() {
                                }));

                    } else if (sfsubmit.equals(FORM_OPTION_EDIT)) {
                        if (formBean.getSelectedTracker() != null && formBean.getSelectedTracker().length() > 0) {
                            // Edit has no extra check here; the admin-or-delete gate above is the
                            // only one on this path.
                            return findForward(mapping, trackerPath, "editTracker");
                        }
                        // trying to edit a tracker without selecting any of them - generate a error
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.trackerNotSelected",
                                new Object() {
                                }));

                    }
                }
            } else {
                String sfsubmit = getSubmittedValue();
                // Constant-first equals stays null-safe when nothing was submitted; for example,
                // delete with an empty selection yields one trackerNotSelected message and the
                // page is shown again.
                if (FORM_OPTION_DELETE.equals(sfsubmit) || FORM_OPTION_EDIT.equals(sfsubmit)) {
                    // trying to delete or edit a tracker without selecting any of them - generate a error
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.trackerNotSelected",
                            new Object() {
                            }));
                }
            }
        }

        // Saved even when empty, so the page shows whatever messages were collected on the way
        // here.
        saveErrors(request, errors);
        request.setAttribute("selectedLink", "tracker");
        return mapping.findForward("adminTrackers");
    }
}
