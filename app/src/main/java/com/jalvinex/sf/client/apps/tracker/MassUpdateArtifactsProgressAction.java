/*
 * Prepares the popup page that shows the progress of a mass update or a plan-for operation. It
 * reads the progress object cached in the tracker session group under the guid request parameter.
 * When the guid is empty or the entry is gone, it falls back to an invalid zero progress. It
 * exposes the progress and the guid parameter name as request attributes. Only at exactly 100
 * percent with no failures does it add a success session message and pass that message's key to
 * the page before forwarding to the view.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.types.FolderPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MassUpdateArtifactsProgressAction extends AbstractPopupAction {

    public static final String PROGRESS_GUID_NAME = "progressGuid";
    protected final static Logger smLogger = Logger.getLogger(MassUpdateArtifactsProgressAction.class);

    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        final String progressGuid = request.getParameter(PROGRESS_GUID_NAME);

        MassUpdateProgress progress = null;
        if (!StringUtil.isEmpty(progressGuid)) {
            progress = (MassUpdateProgress)CacheManager.getObject(CacheGroup.TRACKER_SESSION, request, progressGuid);
            request.setAttribute(PROGRESS_GUID_NAME, progressGuid);
        }

        // The placeholder lets the page render even after the cache entry has been removed; being
        // flagged invalid marks it apart from a real run at zero.
        if (progress == null) {
            smLogger.info("progress was null.. removed form the cache");
            progress = new MassUpdateProgress(0, "massUpdate");
            progress.setInvalidProgress(true);
        }

        request.setAttribute("updateProgress", progress);

        //take care of session messages
        request.setAttribute("progressGuidName", PROGRESS_GUID_NAME);
        if (progress.getPercentComplete() == 100 && progress.getFailed() == 0) { // if the progress is 100% and the number of failed is zero

            // The progress name picks the message: massUpdate reports only a count, and any other
            // name is handled as plan-for, whose message depends on whether a folder path is set.
            if ("massUpdate".equals(progress.getName())) {
                SessionMessages.addSessionMessage(request, "tracker", "mass_update.success", progress.getCompleted());
            } else { // planfor

                FolderPath planningFolderPath = progress.getFolderPath();

                // With no folder path the remove-success message is used; otherwise the message
                // also names the folder, rendered for the current session key.
                if (planningFolderPath == null) {
                    SessionMessages.addSessionMessage(request, "tracker", "planfor.artifacts.message.remove.success", progress.getCompleted());
                } else {
                    SessionMessages.addSessionMessage(request, "tracker", "planfor.artifacts.message.success", new Object[] {progress.getCompleted(),
                            PlanningFolderUtil.generatePlanningFolderDisplay(getSessionKey(), planningFolderPath)});
                }
            }

            // Keeps the session messages for the page and hands it the first stored key, relying
            // on at least one key existing after the message added above.
            request.setAttribute("cleanSessionMessages", "false");

            String[] keys = SessionMessages.getMessageKeys(request);
            request.setAttribute("messageKey", keys[0]);
        }

        return findForward(actionMapping, "view");
    }
}
