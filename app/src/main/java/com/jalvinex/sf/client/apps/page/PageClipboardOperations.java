package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * Clipboard support for project pages: whole pages can be moved within one project, but nothing
 * can be copied.
 */
public class PageClipboardOperations extends ClipboardOperations {
    private static final long serialVersionUID = -2387654986153565417L;

    /**
     * Copy an object in the clipboard.
     */
    @Override
    public boolean copy(Path path, HttpServletRequest request) {
        // Copy always fails with a system exception.
        throw new SfSystemException("Copy operation not implemented for Project Page");
    }

    /**
     * Move an object in the clipboard.
     *
     * @param path    path of the object to move.
     * @param request HttpServletRequest instance.
     * @return true if move can be performed.
     * @throws ObjectAlreadyExistsException the object already exists in the target folder.
     */
    @Override
    public boolean move(Path path, HttpServletRequest request)
            throws ObjectAlreadyExistsException {
        PageService pageApp = ServiceUtil.getPageService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        // Only folder paths (pages) can move; the target is the folder of the current request.
        if (path instanceof FolderPath) {
            try {
                pageApp.movePage((FolderPath) path, RequestUtil.getFolderPath(request), new UserSessionKey[]{sessionKey});
                return true;
            } catch (RBACPermissionDeniedException e) {
                // Permission denial is rethrown as an unchecked system exception, so callers get
                // no boolean false.
                throw new SfSystemException(e);
            }
        } else {
            throw new SfSystemException("Move operation not implemented for Project Page Components");
        }
    }

    /**
     * Find out if an object can be pasted into a specified folder.
     *
     * @param request                HttpServletRequest instance.
     * @param clipboardObjectsPath
     * @return true if the object can be pasted into a specified folder.
     */
    @Override
    public boolean isValidPasteProject(HttpServletRequest request, Path clipboardObjectsPath) {
        // Item paths (page components) can never be pasted.
        if (clipboardObjectsPath instanceof ItemPath) {
            return false;
        }

        // Valid if object was cut from the same project
        ProjectPath currentProjectPath = RequestUtil.getProjectPath(request);
        // Pasting is allowed only into the project the object was cut from.
        return currentProjectPath.equals(PathHelper.getProjectPath(clipboardObjectsPath));
    }
}
