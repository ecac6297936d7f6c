/*
 * Handles clipboard actions for repositories, where only moving is supported. move resolves the
 * clipboard folder path to a repository key through the core service, then asks the SCM service to
 * move that repository into the project of the current request. copy always throws, and a paste
 * target is accepted whenever the clipboard path is a FolderPath.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.scm.IllegalRepositoryMoveException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages Clipboard functionality for repositories.
 */
public class RepositoryClipboardOperations extends ClipboardOperations
{

    private static final long serialVersionUID  = 1538505228942372192L;
    private static Logger smLogger              =
        Logger.getLogger(RepositoryClipboardOperations.class);

    // RepositoryClipboardOperations: ClipboardOperations overrides --------------------------------

    public boolean copy(Path itemsToCopy, HttpServletRequest request) {
        // Copying repositories is unsupported, so this throws MethodNotImplementedException on
        // every call.
        throw new MethodNotImplementedException();
    }

    public boolean move(Path itemsToMove, HttpServletRequest request)
                        throws ObjectAlreadyExistsException {
        final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        // Casts the path to FolderPath and the returned key to RepositoryKey, so a path of another
        // kind fails with ClassCastException; isValidPasteProject checks for FolderPath first.
        final RepositoryKey repositoryKey = (RepositoryKey) getCoreService().getFolderKey(
            (FolderPath) itemsToMove, new UserSessionKey[]{ sessionKey });

        try {
            // The target project comes from the current request, not from the clipboard.
            ServiceUtil.getScmService().moveRepository(
                    repositoryKey, RequestUtil.getProjectKey(request), new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            // A missing repository and an illegal move are both rethrown wrapped in the unchecked
            // SfSystemException, while ObjectAlreadyExistsException passes through as declared.
            throw new SfSystemException(e);
        } catch (IllegalRepositoryMoveException e) {
            throw new SfSystemException(e);
        }

        // Returns true whenever the service call completes without an exception.
        return true;
    }

    public boolean isValidPasteProject(HttpServletRequest request, Path clipboardObjectsPath) {
        // Only the path type is checked; the request is not consulted.
        return (clipboardObjectsPath instanceof FolderPath);
    }
}
