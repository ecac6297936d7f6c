/*
 * Adapts the generic inter-project paste action to tracker artifacts. It supplies the tracker's
 * CREATE_ARTIFACT permission and the artifact EDIT permission through its getters. It looks up an
 * item's assigned user through the tracker service. It runs the paste itself through ClipboardUtil
 * with the artifact edit and view permissions and the tracker success message key.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.sfmain.PasteInterProjectAction;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

public class PasteArtifactsAction extends PasteInterProjectAction {
	protected Operation getCreateItemPermission() {
		return TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT;
	}

	protected Operation getAssignedToPermission() {
		return ArtifactType.CATEGORY_EDIT.EDIT;
	}

	protected String getItemAssignedTo(ObjectKey key) {
		TrackerService tracker;
		try {
			tracker = ServiceUtil.getTrackerService();
			// The key is cast to ArtifactKey, so a key of any other type fails with
			// ClassCastException. A missing artifact's checked NoSuchObjectException is rethrown
			// wrapped in the unchecked SfSystemException.
			return tracker.getAssignedUser((ArtifactKey) key, new UserSessionKey[] { getSessionKey() });
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	protected void doPaste(HttpServletRequest request) {
		// The create permission comes from getCreateItemPermission rather than being repeated, so
		// both stay in step.
		ClipboardUtil.doPaste(request, ArtifactType.CATEGORY_EDIT.EDIT, ArtifactType.CATEGORY_VIEW.VIEW,
				getCreateItemPermission(), "paste.artifact.message.success",
				"tracker", null);
	}
}
