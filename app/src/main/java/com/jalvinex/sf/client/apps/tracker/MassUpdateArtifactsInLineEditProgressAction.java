/*
 * Answers a polling request with the state of a running mass update, writing JSON straight to the
 * response. It looks up the progress object cached in the tracker session group under the guid
 * request parameter. If none is found and a user is logged in, it caches a fresh zero progress;
 * otherwise it builds an invalid progress carrying a permission-denied failure and reports it as
 * 100 percent. The JSON holds the percentage capped at 100, the failure count and map when
 * failures exist, and a stored session message key once the run is complete or has failures.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.json.simple.JSONObject;

public class MassUpdateArtifactsInLineEditProgressAction extends AbstractAction {

    public static final String PROGRESS_GUID_NAME = "progressGuid";
    protected final static Logger smLogger = Logger.getLogger(MassUpdateArtifactsInLineEditProgressAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {

        final String progressGuid = request.getParameter(PROGRESS_GUID_NAME);

        MassUpdateProgress updateProgress = null;
        if (!StringUtil.isEmpty(progressGuid)) {
            updateProgress = (MassUpdateProgress)CacheManager.getObject(CacheGroup.TRACKER_SESSION, request, progressGuid);
            request.setAttribute(PROGRESS_GUID_NAME, progressGuid);
        }

        JSONObject json = new JSONObject();

        // A missing entry for a logged-in user is replaced by a zero progress stored under the
        // same guid, so the next poll with that guid finds it.
        if (updateProgress == null && isLoggedIn()) {

            updateProgress = new MassUpdateProgress(0, "massUpdate");
            CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, progressGuid, updateProgress);
        } else if (updateProgress == null) { // means user is not logged in

            smLogger.info("progress was null.. removed form the cache");
            updateProgress = new MassUpdateProgress(0, "massUpdate");
            updateProgress.setInvalidProgress(true);

            String message = MessageUtil.renderString(request, "common", "error.permission-denied.not-logged-in");
            updateProgress.addFailure("", message);

            // report the progress as complete
            json.put("progress", 100);
        }

        // Caps the reported percentage at 100; for example, a progress reporting 130 is sent as
        // 100.
        if (json.get("progress") == null) { // the progress is only set already when no user is logged in
            json.put("progress", updateProgress.getPercentComplete() > 100 ? 100 : updateProgress.getPercentComplete());
        }

        // Provide any failures to the client; an invalid progress with no progress yet is reported as complete.
        if (updateProgress.getFailureMap() != null && updateProgress.getFailureMap().size() > 0) {
            // The failure count and the full map are sent side by side, so the client gets both a
            // total and the individual messages.
            json.put("errors", updateProgress.getFailureMap().size());
            json.put("errorMap", updateProgress.getFailureMap());
            if (updateProgress.isInvalidProgress()) {
                int currentProgress = (Integer)json.get("progress");
                if (currentProgress == 0) {
                    json.put("progress", 100);
                }
            }
        }
        // Compares the text form, so the check matches 100 whichever boxed number type was stored
        // under progress.
        if (String.valueOf(json.get("progress")).equals("100")) {
            if (updateProgress.getCompleted() > 0) {
                json.put("updateMessage", SessionMessages.storeSessionMessage(request, new ActionMessage("view.artifacts.save.message.success", updateProgress.getCompleted())));
            }
        }
        if (updateProgress.getFailed() > 0) {
            // Uses the same updateMessage key as the success message, so when a run has both
            // completed and failed artifacts the client receives only the error message.
            json.put("updateMessage", SessionMessages.storeSessionMessage(request, new ActionError("view.artifacts.save.message.error", updateProgress.getFailed())));
        }

        // The JSON is written by hand with this content type, and no page is rendered for this
        // action.
        response.setContentType("text/x-json;charset=UTF-8");
        
        try {
			json.writeJSONString(response.getWriter());
		} catch (IOException e) {
			smLogger.info("Writing the in-line edit progress to the response failed: " + e);
		}

        request.setAttribute("progressGuidName", PROGRESS_GUID_NAME);

        // Returning null tells Struts the response has already been written and no forward
        // follows.
        return null;
    }

}
