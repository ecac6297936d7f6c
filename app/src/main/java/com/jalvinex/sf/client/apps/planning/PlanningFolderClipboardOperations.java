/*
 * Handles clipboard actions for planning folders. Copy is refused. Move relocates a folder path
 * through the planning folder service into the folder path taken from the current request. Paste
 * validity requires a non-item path from the request's current project. Failed moves return false;
 * a rule violation also queues a session message, while a permission denial does not.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulates clipboard operations for planning folders.
 */
public class PlanningFolderClipboardOperations extends ClipboardOperations {
    private static final long serialVersionUID = -1029234485749565870L;

    /**
     * @see ClipboardOperations#copy(Path, HttpServletRequest)
     */
    public boolean copy(Path path, HttpServletRequest httpServletRequest) {
        // Copy always reports failure, so planning folders can only be moved, never copied,
        // through the clipboard.
        return false;
    }

    /**
     * @see ClipboardOperations#move(Path, HttpServletRequest)
     */
    public boolean move(Path fromPath, HttpServletRequest httpServletRequest) throws ObjectAlreadyExistsException {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(httpServletRequest.getSession());
        // Only folder paths are moved; any other path type returns false without calling the
        // service.
        if (fromPath instanceof FolderPath) {
            try {
                // The destination is the folder path of the current request, with the caller's
                // session as the only session key.
                planningApp.movePlanningFolder((FolderPath) fromPath, RequestUtil.getFolderPath(httpServletRequest),
                        new UserSessionKey[]{sessionKey});
            } catch (PlanningFolderRuleViolationException e) {
                // A rule violation queues a message from the planning bundle before returning
                // false.
                SessionMessages.addSessionMessage(httpServletRequest, "planning",
                        "error.planning_folder_rule.planning_folder_move");
                return false;
            } catch (RBACPermissionDeniedException e) {
                // A permission denial returns false with no message; ObjectAlreadyExistsException
                // is not caught and reaches the caller.
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * @see ClipboardOperations
     */
    public boolean isValidPasteProject(HttpServletRequest request, Path pasteFolderPath) {
        //clipboard objects should not have item paths
        if (pasteFolderPath instanceof ItemPath) {
            return false;
        }
        // Any path whose project differs from the request's project falls through to false.
        ProjectPath currentProjectPath = RequestUtil.getProjectPath(request);
        //just verify clipboard objects are from the current project
        if (currentProjectPath.equals(PathHelper.getProjectPath(pasteFolderPath))) {
            return true;
        }
        return false;
    }

}
