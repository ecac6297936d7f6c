/*
 * Runs the planning-folder popup that assigns selected artifacts to a folder while reporting
 * progress. Every request first finds or creates a MassUpdateProgress object in the tracker
 * session cache and publishes its cache key as a request attribute for the progress poller. On a
 * submit where either "none" is selected or a folder key is present, the comma-separated artifact
 * IDs become ArtifactKeys and their count is recorded. The assignment is then handed to
 * ClipboardUtil and no forward is returned. All other requests fall through to the parent popup
 * action.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class PlanForPopupAction extends PlanningFolderPopupAction {
	/** The action name. */
	public static final String ACTION_NAME = "planForPopup";

	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response)
			throws NoSuchObjectException, RBACPermissionDeniedException {
		MassUpdateProgress updateProgress;
		String progressCacheKey = request.getParameter("progressCacheKey");

		// With no key in the request, a fresh progress object (count 0, tag "planFor") is stored.
		// Later requests that send back the generated key reach the same object.
		if (StringUtil.isEmpty(progressCacheKey)) {
			updateProgress = new MassUpdateProgress(0, "planFor");
			progressCacheKey =
				CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, updateProgress);
		}
		else {
			// The cast relies on this cache key having been stored above as a MassUpdateProgress.
			updateProgress =
				(MassUpdateProgress) CacheManager.getObject(CacheGroup.TRACKER_SESSION, request, progressCacheKey);
		}

		// Make progress cache key available to the UI for progress poller to use.
		request.setAttribute("progressCacheKey", progressCacheKey);

		if (isSubmitted()) {
			DynaActionForm popupForm = (DynaActionForm) actionForm;
			Boolean isNoneSelected = (Boolean) popupForm.get("isNoneSelected");
			PlanningFolderKey planningFolderKey = (PlanningFolderKey) getFolderKey();

			// With isNoneSelected true the assignment proceeds even when no folder key is set, so
			// a null folder key is passed on.
			if (isNoneSelected || (planningFolderKey != null)) {
				String artifactIds = (String) popupForm.get("selectedArtifactIds");
				// For example "a1,a2,a3" yields three keys; an empty string yields one key with an
				// empty ID, because split returns [""].
				String[] artifactIdArray = artifactIds.split(",");
				ArtifactKey[] artifactKeys = new ArtifactKey[artifactIdArray.length];

				for (int i = 0; i < artifactIdArray.length; ++i) {
					artifactKeys[i] = new ArtifactKey(artifactIdArray[i]);
				}

				updateProgress.setTotalArtifactCount(artifactKeys.length);

				// The folder path is recorded on the progress object only when the assignment call
				// reports success.
				if (ClipboardUtil.assignPlanningFolder(
						request,
						planningFolderKey,
						artifactKeys,
						null,
						updateProgress,
						null, null)) {
					// Set the folder in the progress object so the progress page can display it.
					updateProgress.setFolderPath(getFolderPath());
				}

				// A null forward means Struts renders no page for the submit; the client follows
				// progress through the cached object instead.
				return null;
			}
		}

		// Reached when the form was not submitted, or when neither "none" nor a folder was chosen.
		return super.protectedExecute(actionMapping, actionForm, request, response);
	}

	protected boolean isHistoryEnabledAction() {
		return true;
	}
}
