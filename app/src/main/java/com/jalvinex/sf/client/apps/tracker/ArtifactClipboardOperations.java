/*
 * Handles the artifact side of the clipboard: moving an artifact into the tracker the request
 * currently points at. A move first works out the new assignee from the artifact's current one
 * through the inherited assignee logic. It then resolves the artifact key from its path and calls
 * the tracker service with the target tracker key. Copying is not supported, and only item paths
 * are accepted for pasting.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * Clipboard operations for artifacts.
 */
public class ArtifactClipboardOperations extends ClipboardOperations {

    private static final long serialVersionUID = 8342148912304016790L;

    @Override
    public boolean copy(Path path, HttpServletRequest request) {
        // Artifacts cannot be copied; every copy attempt throws MethodNotImplementedException.
        throw new MethodNotImplementedException();
    }

    @Override
    public boolean move(Path sourcePath, HttpServletRequest request)
            throws ObjectAlreadyExistsException {
        TrackerService tracker = ServiceUtil.getTrackerService();

        try {
            // Computed before the move, while the artifact is still in its source tracker; this
            // step resolves the artifact key and loads the artifact data on its own.
            String newAssignee = getNewAssignee(sourcePath, request);
            UserSessionKey sessionKey = SessionManager
                    .getUserSessionKey(request);
            ArtifactKey artifactKey = (ArtifactKey) getCoreService()
                    .getObjectKey(sourcePath, new UserSessionKey[]{sessionKey});
            // The folder the request targets must be a tracker, since its key is cast to
            // TrackerKey.
            TrackerKey targetTrackerKey = (TrackerKey) RequestUtil
                    .getFolderKey(request);
            tracker.moveArtifact(artifactKey, targetTrackerKey, newAssignee,
                    new UserSessionKey[]{sessionKey});
            return true;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (PlanningFolderRuleViolationException e) {
            // A planning folder rule violation does not end the request with an error: a message
            // is queued in the session under planning, and false tells the caller the move did not
            // happen.
            SessionMessages.addSessionMessage(request, "planning",
                    "error.planning_folder_rule.artifact_move");
            return false;
        }
    }

    /**
     * Gets the new assignee by passing on logic to the common method.
     *
     * @return The new assignee
     */
    private String getNewAssignee(Path sourcePath, HttpServletRequest request) {
        TrackerService tracker = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request
                .getSession());
        ArtifactKey artifactKey = (ArtifactKey) getCoreService().getObjectKey(
                sourcePath, new UserSessionKey[]{sessionKey});
        ArtifactDO artifactData = null;
        try {
            artifactData = tracker.getArtifactData(artifactKey,
                    new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // The current assignee is handed to the inherited getNewAssignee together with the
        // artifact edit permission category, which yields the assignee passed to moveArtifact.
        String oldAssignee = artifactData.getAssignedTo();
        try {
            return getNewAssignee(request, oldAssignee,
                    ArtifactType.CATEGORY_EDIT.EDIT);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Any ItemPath is accepted whatever the request holds; every other path type is rejected.
     */
    @Override
    public boolean isValidPasteProject(HttpServletRequest request,
                                       Path clipboardObjectsPath) {
        // Only items can be pasted.
        return clipboardObjectsPath instanceof ItemPath;
    }

}
