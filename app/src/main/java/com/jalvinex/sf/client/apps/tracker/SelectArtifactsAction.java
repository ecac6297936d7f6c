/*
 * Handles a submitted list of tracker artifacts and dispatches on the chosen operation. Paste and
 * three mass-update variants run without a selection, and the mass-update variants pass the
 * selection on to a later page through a cache key. Edit, delete, monitor, unmonitor, cut and copy
 * run only once at least one artifact is selected. Each branch either returns a named forward or
 * leaves the forward null, and a null forward sends the user back to the page that submitted the
 * list. Whether the current folder is a planning folder changes how paste and cut behave and how
 * an artifact's item path is found.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Performs different operations on items selected on a form retaining both the selected items and the original source list.
 */
public class SelectArtifactsAction extends AbstractAction {

    /**
     * These values are compared with the submitted operation name in protectedExecute and
     * handleArtifactsSelected.
     */
    public static final String FORM_OPTION_EXPORT = "export";

    public static final String FORM_OPTION_EDIT = "edit";

    public static final String FORM_OPTION_DELETE = "delete";

    public static final String FORM_OPTION_MASS_UPDATE = "massUpdate";

    public static final String FORM_OPTION_MASS_UPDATE_CROSS_TRACKER = "massUpdateCrossTracker";

    public static final String FORM_OPTION_MASS_UPDATE_IN_LINE_EDIT = "massUpdateInLineEdit";

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException {

        // Read before any branch so it is available for the fallback at the end of the method.
        String submitterURL = ListSelectUtil.getSubmitterURL(request);
        ActionForward forward = null;
        if (isSubmitted()) {

            boolean requestFromPlanningFolder = PlanningFolderUtil.isPlanningFolder(getFolderPath());

            String sfsubmit = getSubmittedValue();
            String[] selectedArtifacts = ListSelectUtil.getSelectedItems(request);
            // Paste is tested before the operation name and needs no selection. Into a planning
            // folder it moves clipboard items there and returns to the submitting page. Anywhere
            // else it pastes under delete, view and create-artifact permissions and goes to the
            // list.
            if (ClipboardUtil.isPasteAction(request)) {
                if (requestFromPlanningFolder) {
                    ClipboardUtil.doMoveToPlanningFolder(request, "paste.artifact.message.success", "tracker",
                            "error.paste.invalid-location", "common");
                } else {
                    ClipboardUtil.doPaste(request, ArtifactType.CATEGORY_DELETE.DELETE,
                            ArtifactType.CATEGORY_VIEW.VIEW, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
                            "paste.artifact.message.success", "tracker", null);
                    forward = findForward(mapping, "list");
                }
            } else if (FORM_OPTION_MASS_UPDATE.equals(sfsubmit)) {
                // The selected ids are stored in the tracker session cache, and only the returned
                // key is passed on as a parameter.
                String selectedArtifactListKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, selectedArtifacts);
                Map parameterMap = new HashMap();
                parameterMap.put("selectedArtifactList", selectedArtifactListKey);
                // The viewed-list key comes straight from the dataListKey request parameter and is
                // null when that parameter is absent.
                parameterMap.put("viewedArtifactList", request.getParameter("dataListKey"));
                parameterMap.put("sourceList", "selectedList");
                forward = findForward(mapping, "massUpdate", parameterMap);
            } else if (FORM_OPTION_MASS_UPDATE_CROSS_TRACKER.equals(sfsubmit)) {
                // The cross-tracker variant passes only the selection key, with no viewed list or
                // source marker.
                String selectedArtifactListKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, selectedArtifacts);
                Map parameterMap = new HashMap();
                parameterMap.put("selectedArtifactList", selectedArtifactListKey);
                forward = findForward(mapping, "massUpdateCrossTracker", parameterMap);
            } else if (FORM_OPTION_MASS_UPDATE_IN_LINE_EDIT.equals(sfsubmit)) {

                String selectedArtifactListKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, selectedArtifacts);
                Map parameterMap = new HashMap();
                parameterMap.put("selectedArtifactList", selectedArtifactListKey);
                parameterMap.put("viewedArtifactList", request.getParameter("dataListKey"));
                forward = findForward(mapping, "massUpdateInLineEdit", parameterMap);
            } else if (selectedArtifacts == null || selectedArtifacts.length < 1) {
                SessionMessages.addSessionMessage(request, "tracker", "error.singleArtifactNotSelected");
            } else {
                forward = handleArtifactsSelected(mapping, actionForm, request, response, sfsubmit, selectedArtifacts,
                        requestFromPlanningFolder);

            }
        }

        // Any branch that left forward null, including a request that was not submitted at all,
        // returns to the submitting URL.
        if (forward == null) {
            forward = findURL(submitterURL);
        }
        return forward;
    }

    /**
     * Returns null for delete, monitor, unmonitor, a planning-folder cut and any unrecognised
     * operation, so protectedExecute falls back to the submitting page.
     */
    private ActionForward handleArtifactsSelected(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response, String sfsubmit, String[] selectedArtifacts,
            boolean requestFromPlanningFolder) throws RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException {

        ActionForward forward = null;

        TrackerService tracker = ServiceUtil.getTrackerService();

        if (FORM_OPTION_EDIT.equals(sfsubmit)) {
            // Edit opens only the first selected artifact; any other selections are ignored.
            ItemPath artifactPath = getItemPath(selectedArtifacts[0], requestFromPlanningFolder);
            forward = findForward(mapping, artifactPath, "edit");
        } else if (FORM_OPTION_DELETE.equals(sfsubmit)) {
            // Each artifact is permission-checked and then deleted in turn. An exception on a
            // later artifact leaves the earlier ones deleted and skips the success message, whose
            // count is the full selection size.
            for (int i = 0; i < selectedArtifacts.length; i++) {
                ArtifactKey artifactKey = new ArtifactKey(selectedArtifacts[i]);

                ItemPath artifactPath = getItemPath(selectedArtifacts[i], requestFromPlanningFolder);
                AccessControl.checkPermission(request, ArtifactType.CATEGORY_DELETE.DELETE, artifactPath);
                tracker.deleteArtifact(artifactKey, new UserSessionKey[] { getSessionKey() });
            }

            SessionMessages.addSessionMessage(request, "tracker", "delete.artifact.message.success",
                    selectedArtifacts.length);

        } else if (MonitoringUtil.isSubmittedMonitor(request)) {
            MonitoringUtil.monitorItems(request, ListSelectUtil.getSelectedItems(request));
        } else if (MonitoringUtil.isSubmittedUnMonitor(request)) {
            MonitoringUtil.unMonitorItems(request, ListSelectUtil.getSelectedItems(request));
        } else if (ClipboardUtil.isCutAction(request)) {
            // Cutting within a planning folder needs edit permission and stays on the submitting
            // page; elsewhere it needs delete permission and goes to the list.
            if (requestFromPlanningFolder) {
                ClipboardUtil.doCut(ArtifactType.getType(), new ArtifactClipboardOperations(), request,
                        ArtifactType.CATEGORY_EDIT.EDIT, "cut.artifact.message.success", "tracker");
            } else {
                ClipboardUtil.doCut(ArtifactType.getType(), new ArtifactClipboardOperations(), request,
                        ArtifactType.CATEGORY_DELETE.DELETE, "cut.artifact.message.success", "tracker");
                forward = findForward(mapping, "list");
            }
        } else if (ClipboardUtil.isCopyAction(request)) {
            // Copy is refused with an error message, and the user is sent to the list.
            SessionMessages.addSessionMessage(request, "tracker", "error.copy-artifact-not-supported");
            forward = findForward(mapping, "list");
        }
        return forward;
    }

    private ItemPath getItemPath(String selectedArtifact, boolean requestFromPlanningFolder)
            throws NoSuchObjectException {

        ItemPath artifactPath;

        // In a planning folder the artifact's path is looked up by its key through the core
        // service rather than built from the folder path. Otherwise the path is the current folder
        // path joined with the artifact id.
        if (requestFromPlanningFolder) {
            artifactPath = getCoreService().getItemPath(new ArtifactKey(selectedArtifact),
                    new UserSessionKey[] { getSessionKey() });
        } else {
            artifactPath = new ItemPath(getFolderPath(), selectedArtifact);
        }
        return artifactPath;
    }
}
