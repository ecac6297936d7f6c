/*
 * Clipboard operations for categories, where only moving is supported and copying throws
 * UnsupportedOperationException. A move resolves the clipboard source path to a folder key and
 * asks the categorization service to move that category under the request's current folder.
 * isValidPasteProject allows item paths anywhere, and allows other paths only while the user is
 * viewing the project they came from.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

public class CategoriesClipboardOperations extends ClipboardOperations {

    private static final long serialVersionUID = -1302639334972313689L;

    @Override
    public boolean copy(Path source, HttpServletRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean move(Path source, HttpServletRequest request) throws ObjectAlreadyExistsException {
        CategorizationService catApi = ServiceUtil.getCategorizationService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        try {
            // The source is cast to FolderPath, so only folder paths can be moved; both keys are
            // then cast to CategoryKey for the service.
            FolderKey folderId = getCoreService().getFolderKey(((FolderPath) source), new UserSessionKey[]{sessionKey});
            catApi.moveCategory((CategoryKey) folderId,
                    (CategoryKey) RequestUtil.getFolderKey(request),
                    new UserSessionKey[]{sessionKey});
            return true;
        } catch (RBACPermissionDeniedException e) {
            // A permission denial is wrapped as a system error, while ObjectAlreadyExistsException
            // passes straight to the caller.
            throw new SfSystemException(e);
        }
    }

    @Override
    public boolean isValidPasteProject(HttpServletRequest request, Path clipboardObjectsPath) {
        //item paths can always be pasted
        if (clipboardObjectsPath instanceof ItemPath) {
            return true;
        }

        ProjectPath currentProjectPath = RequestUtil.getProjectPath(request);
        // For example, a category cut while in one project can be pasted only while that same
        // project is the current one.
        if (currentProjectPath.equals(PathHelper.getProjectPath(clipboardObjectsPath))) {
            return true;
        } else {
            return false;
        }
    }
}
